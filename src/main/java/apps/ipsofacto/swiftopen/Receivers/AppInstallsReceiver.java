/*
 * Keeps the installed-apps database in step with package broadcasts: an added package is inserted,
 * a changed one is updated and a removed one is deleted. Each is keyed by the package name taken
 * from the intent's data URI. Each branch makes a fresh InstalledAppsDBAccess and calls run()
 * directly on its Runnable, so the database work happens synchronously on the thread that delivers
 * the broadcast.
 */
package apps.ipsofacto.swiftopen.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import apps.ipsofacto.swiftopen.Database.InstalledAppsDBAccess;

public class AppInstallsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Package broadcasts carry a "package:<name>" URI, and getSchemeSpecificPart yields the
        // name after the scheme. Intents without data are ignored.
        if(intent.getData() != null){
            if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)){
                Log.d("airpro","added " + intent.getData().getSchemeSpecificPart());
                new Runnable() {
                    @Override
                    public void run() {
                        InstalledAppsDBAccess db = new InstalledAppsDBAccess(context);
                        db.addAppToDB(intent.getData().getSchemeSpecificPart(),context.getApplicationContext());
                    }
                }.run();
            }
            else if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)){
                Log.d("airpro","removed " + intent.getData().getSchemeSpecificPart());
                // The removal of this app's own package is not written to the database.
                if(!intent.getData().getSchemeSpecificPart().equals(context.getApplicationContext().getPackageName())) {
                    new Runnable() {
                        @Override
                        public void run() {
                            InstalledAppsDBAccess db = new InstalledAppsDBAccess(context);
                            db.removeApp(intent.getData().getSchemeSpecificPart());
                        }
                    }.run();
                }
            }
            else if(intent.getAction().equals(Intent.ACTION_PACKAGE_CHANGED)){
                Log.d("airpro","changed " + intent.getData().getSchemeSpecificPart());
                new Runnable() {
                    @Override
                    public void run() {
                        InstalledAppsDBAccess db = new InstalledAppsDBAccess(context);
                        db.updateApp(intent.getData().getSchemeSpecificPart(),context.getApplicationContext());
                    }
                }.run();
            }
        }
    }
}
