/*
 * Collects a crash report when a thread dies with an uncaught exception, offers to send it by
 * email, and then passes the exception on. The report joins the app version and API level, usage
 * counters read from Prefs, a timestamp and the full stack trace. Crash counters are bumped before
 * they are read, so the report already counts the current crash. The handler that was the default
 * at construction time gets the throwable last, whether or not an email client exists.
 */
package apps.ipsofacto.swiftopen.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import apps.ipsofacto.swiftopen.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler{

	/**
	 * Captured once in the constructor; if the default handler changes later, this still points at
	 * the earlier one.
	 */
	private Thread.UncaughtExceptionHandler defaultUEH;
	private String email;
	Context application;

	public CustomExceptionHandler(String email, Context application) {
		this.email = email;
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		this.application = application;
	}

	@Override
	public void uncaughtException(Thread thread, final Throwable throwable) {

		// datetime of crash
		Date date = new Date();
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		final String formattedDate = time.format(date);

		// retrieve the stacktrace
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		throwable.printStackTrace(printWriter);
		final String stacktrace = result.toString();
		printWriter.close();

		// These writes come before usageData is built, so its crash counts include this crash.
		Prefs.incrementTimesAppCrashed(application);
		Prefs.incrementTimesCrashedLastVersion(application);
		Prefs.setLastCrash(application, System.currentTimeMillis());

		String apiLevel;
		String versionName;
		String versionCode;

		// get version of the app
		String appsInfo = "";

		String usageData = "tos:" + Prefs.getTimesOpenedSettings(application)
		+ " tla:" + Prefs.getTimesLaunchedApp(application)
		+ " tac:" + Prefs.getTimesAppCrashed(application)
		+ " tclv:" + Prefs.getTimesCrashedLastVersion(application) + "\n";

		// If the package lookup fails, appsInfo stays empty and the report starts straight with
		// the usage counters.
		try {
			final PackageManager manager = application.getPackageManager();
			final PackageInfo info = manager.getPackageInfo(application.getPackageName(), 0);

			versionName  = info.versionName;
			versionCode  = "" + info.versionCode;
			apiLevel     = "" + android.os.Build.VERSION.SDK_INT;

			appsInfo = "Version name: " +  versionName + "\n" +
					"Version code: " +  versionCode + "\n" +
					"Current API: " + apiLevel + "\n";
		} catch (final Exception e) {
			Log.e("YourActivity", "Error getting version");
		}

		// intent to send email with stacktrace
		final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setData(Uri.parse("mailto:"));
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {email});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "launcher crash report");
		emailIntent.putExtra(Intent.EXTRA_TEXT, appsInfo + usageData + formattedDate + "\n \n \n" + stacktrace);
		// NEW_TASK lets startActivity work from a non-Activity Context such as an application
		// context.
		emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		Log.d("email", "stacktrace: " + stacktrace);

		if (emailIntent.resolveActivity(application.getPackageManager()) != null) {
			// Toast needs a thread with a Looper, so a fresh thread prepares one and loops to show
			// the message.
			new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					Toast.makeText(application, application.getResources().getString(R.string.send_email_crash), Toast.LENGTH_SHORT).show();
					Looper.loop();
				}
			}.start();

			// give the toast time to show before opening the email client
			try {
				Thread.sleep(3000);
				application.startActivity(emailIntent);
			}
			catch (InterruptedException e) { }
		} else {
			// A RuntimeException from showing the toast is only logged, so the default handler
			// call below still runs.
			try {
				Toast.makeText(application, application.getResources().getString(R.string.toast_no_email_clients), Toast.LENGTH_SHORT).show();
			} catch (final RuntimeException e) {
				Log.e("YourActivity", "Error showing toast");
			}
		}

		// call original handler
		defaultUEH.uncaughtException(thread, throwable);
	}
}
