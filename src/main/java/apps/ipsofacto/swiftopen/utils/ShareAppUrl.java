/*
 * An Activity with no layout that builds a plain-text ACTION_SEND intent, with the app name as
 * subject and an encouragement line plus the app URL as body, shows the system chooser and
 * finishes at once. Its lifecycle hooks report timings to Firebase Performance's app start trace.
 */
package apps.ipsofacto.swiftopen.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import apps.ipsofacto.swiftopen.R;

import com.google.firebase.perf.metrics.AppStartTrace;

public class ShareAppUrl extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each lifecycle hook records its time before calling super.
        AppStartTrace.setLauncherActivityOnCreateTime("apps.ipsofacto.swiftopen.utils.ShareAppUrl");
        super.onCreate(savedInstanceState);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().
                getString(R.string.app_name));
        String shareBody = "\n" + getString(R.string.share_app_encourage) +
                "\n" +
                getString(R.string.app_url);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sendIntent,
                getString(R.string.share_app_choose_how)));
        // Finishing right after the chooser starts means this activity never stays on screen.
        finish();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("apps.ipsofacto.swiftopen.utils.ShareAppUrl");
        super.onStart();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("apps.ipsofacto.swiftopen.utils.ShareAppUrl");
        super.onResume();
    }

}
