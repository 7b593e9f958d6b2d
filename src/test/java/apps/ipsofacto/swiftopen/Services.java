package apps.ipsofacto.swiftopen;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric only records startService and stopService; this plays Android's part for the tests:
 * each recorded intent reaches its service, created on its first intent and destroyed once it
 * stops, so the app's own sendData / show / close calls run the service as on a device.
 */
public final class Services {

    private static Application sApplication;
    private static final Map<String, ServiceController<? extends Service>> sRunning = new HashMap<>();
    private static int sStartId;

    private Services() {
    }

    /** Delivers every intent started or stopped so far, and those that they start in turn. */
    public static void deliver() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != sApplication) { // a new test: the services of the last one are gone
            sApplication = app;
            sRunning.clear();
        }
        ShadowApplication shadowApp = shadowOf(app);
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            Intent stopped = shadowApp.getNextStoppedService();
            if (stopped != null) {
                destroy(stopped.getComponent().getClassName());
                continue;
            }
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null)
                return;
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = sRunning.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass(name), intent).create();
                sRunning.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++sStartId);
            if (shadowOf(controller.get()).isStoppedBySelf())
                destroy(name);
        }
    }

    /** The running instance of the service, or null. */
    public static <T extends Service> T get(Class<T> cls) {
        ServiceController<? extends Service> controller = sRunning.get(cls.getName());
        return controller == null ? null : cls.cast(controller.get());
    }

    private static void destroy(String name) {
        ServiceController<? extends Service> controller = sRunning.remove(name);
        if (controller != null)
            controller.destroy();
    }

    private static Class<? extends Service> serviceClass(String name) {
        try {
            return Class.forName(name).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
