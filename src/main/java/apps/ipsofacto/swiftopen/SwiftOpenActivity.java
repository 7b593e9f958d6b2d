/*
 * Acts as the launcher entry point and shows no UI of its own. It starts a background thread that
 * installs crash reporting, subscribes to update messages and seeds the installed-apps and
 * border-detector databases when they are empty. Meanwhile, on the main thread, it picks either
 * the setup wizard or the main settings screen from a stored version code, then finishes. That
 * thread runs concurrently with the next activity starting, so neither path waits for the other.
 * The lifecycle overrides record launch timing for Firebase Performance.
 */
package apps.ipsofacto.swiftopen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import apps.ipsofacto.swiftopen.Database.BorderDetectorsDBAccess;
import apps.ipsofacto.swiftopen.Database.DatabaseHelper;
import apps.ipsofacto.swiftopen.Database.InstalledAppsDBAccess;
import apps.ipsofacto.swiftopen.utils.CustomExceptionHandler;
import apps.ipsofacto.swiftopen.utils.Prefs;
import apps.ipsofacto.swiftopen.wizard.WizardBDActivity;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.metrics.AppStartTrace;

import io.fabric.sdk.android.Fabric;

public class SwiftOpenActivity extends Activity
{

    Context mContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("apps.ipsofacto.swiftopen.SwiftOpenActivity");
        super.onCreate(savedInstanceState);

        mContext = this;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The instanceof check keeps a second CustomExceptionHandler from being installed
                // when this activity is created again in the same process. The handler is only set
                // when crash email is enabled in the prefs.
                if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler) &&
                         Prefs.isCrashEmailEnabled(mContext)) {
                    //set custom exception handler to get crash log
                    Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(getResources().getString(R.string.contact_email),
                            getApplicationContext()));
                }

                if (Prefs.isCrashlyticsEnabled(mContext)) {
                    Fabric.with(mContext, new Crashlytics());
                    Crashlytics.setUserIdentifier(Prefs.getUUIDCrash(mContext));
                }

                // Every flavor whose flavor_play string is not "xda" (compared ignoring case)
                // subscribes to the "app_update" messaging topic.
                if (!"xda".equalsIgnoreCase(SwiftOpenActivity.this.getString(R.string.flavor_play)))
                    FirebaseMessaging.getInstance().subscribeToTopic("app_update");

                InstalledAppsDBAccess napDB = new InstalledAppsDBAccess(mContext);
                // The installed-apps table is filled only on its first run, when it is empty, so
                // later launches skip the scan.
                if(napDB.isDatabaseEmpty())
                    new InstalledAppsDBAccess(mContext).addAllAppsToDB(mContext);

                DatabaseHelper.getInstance(mContext).callDatabase();

                BorderDetectorsDBAccess bdDB=new BorderDetectorsDBAccess(mContext);
                // Seeds exactly one border detector when none exist, so the app always has at
                // least one detector after launch.
                if(bdDB.isDatabaseEmpty())
                    bdDB.addNewDetector(true,mContext);
            }
        });

        thread.start();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(SwiftOpenActivity.this);
        // When "lastAppVersion" has never been stored, the default of -1 applies. Because -1 is
        // below 13, a first install goes to the wizard.
        int lastVersionCode=sharedPref.getInt("lastAppVersion",-1);

        if(lastVersionCode<13){
            startActivity(new Intent(SwiftOpenActivity.this,WizardBDActivity.class));
        }
        else startActivity(new Intent(SwiftOpenActivity.this,SettingsActivityMain.class));
        // finish() removes this activity from the back stack, so pressing back from the next
        // screen does not return here.
        finish();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("apps.ipsofacto.swiftopen.SwiftOpenActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("apps.ipsofacto.swiftopen.SwiftOpenActivity");
        super.onStart();
    }
}
