package apps.ipsofacto.swiftopen.Floating;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Opens the settings screens as the previous screen asked, and taps their preference rows. */
final class SettingsScreens {

    private SettingsScreens() {
    }

    static Activity start(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    static int position(Activity screen, String key) {
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++)
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey()))
                return i;
        throw new AssertionError(key);
    }

    /** Taps the preference's row in the screen's list, as a user does. */
    static void click(Activity screen, String key) {
        ((ListView) screen.findViewById(android.R.id.list)).performItemClick(null, position(screen, key), 0);
        ShadowLooper.idleMainLooper();
    }
}
