package apps.ipsofacto.swiftopen;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

/** What a phone has besides this app: a home screen and a few launchable apps. */
public final class Device {

    private Device() {
    }

    /** Installs an app whose activity answers MAIN/LAUNCHER, as the app lists expect. */
    public static ComponentName installApp(String packageName, String label) {
        return install(packageName, label, Intent.CATEGORY_LAUNCHER);
    }

    /** Installs a home screen app (the launcher's "home" action and its tests resolve it). */
    public static ComponentName installHome() {
        return install("com.example.home", "Home", Intent.CATEGORY_HOME);
    }

    private static ComponentName install(String packageName, String label, String category) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(packageName, packageName + ".MainActivity");
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = packageName;
        app.name = label;
        app.nonLocalizedLabel = label;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = app;
        pm.installPackage(info);
        ActivityInfo activity = pm.addActivityIfNotPresent(component);
        activity.applicationInfo = app;
        activity.nonLocalizedLabel = label;
        activity.exported = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        if (Intent.CATEGORY_HOME.equals(category))
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(component, filter);
        return component;
    }
}
