/*
 * Checks what the advanced settings do when their accessibility row is clicked: the system
 * accessibility page is always started, and when overlays may be drawn a FloatingPermissionsGuide
 * window with a hint naming the app appears over it on the first visit only. A touch closes the
 * guide, and the second visit opens the page with no guide. Without the overlay permission no
 * guide service is created and a toast shows the hint. Services.deliver runs the guide from its
 * recorded start intent and Services.get reads its window.
 */
package apps.ipsofacto.swiftopen;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import apps.ipsofacto.swiftopen.Settings.AdvancedSettingsActivity;
import apps.ipsofacto.swiftopen.Settings.FloatingPermissionsGuide;
import wei.mark.standout.ui.Window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The floating hint shown over the system page the advanced settings send the user to. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsGuideTest {

    private Application mApp;
    private Activity mAdvanced;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // the phone's settings app answers the accessibility page
        ShadowPackageManager pm = shadowOf(mApp.getPackageManager());
        ComponentName page = new ComponentName("com.android.settings", "com.android.settings.AccessibilityPage");
        pm.addActivityIfNotPresent(page);
        IntentFilter filter = new IntentFilter(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(page, filter);
        mAdvanced = Robolectric.buildActivity(AdvancedSettingsActivity.class,
                new Intent(mApp, AdvancedSettingsActivity.class)).setup().get();
    }

    @Test
    public void accessibilityRowOpensTheSystemPageUnderTheGuideOnce() {
        // Overlays allowed, so the guide window can be drawn.
        ShadowSettings.setCanDrawOverlays(true);
        clickPreference("accessibility_settings");
        // getNextStartedActivity consumes the intent, so the later check sees only the second
        // visit's start.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(mAdvanced).getNextStartedActivity().getAction());
        Services.deliver();
        Window guide = Services.get(FloatingPermissionsGuide.class).getWindow(0);
        String hint = ((TextView) guide.findViewById(R.id.permissions_guide_hint_tv)).getText().toString();
        assertTrue(hint, hint.contains(mApp.getString(R.string.app_name)));

        long t = SystemClock.uptimeMillis();
        // A touch down anywhere on the guide, here at (100, 100), must close it; window 0 is then
        // gone.
        guide.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        Services.deliver();
        assertNull(Services.get(FloatingPermissionsGuide.class).getWindow(0));

        // the second visit opens the page without the guide
        clickPreference("accessibility_settings");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(mAdvanced).getNextStartedActivity().getAction());
        Services.deliver();
        assertNull(Services.get(FloatingPermissionsGuide.class).getWindow(0));
    }

    @Test
    public void withoutOverlayPermissionAToastTakesTheGuidesPlace() {
        ShadowSettings.setCanDrawOverlays(false);
        clickPreference("accessibility_settings");
        Services.deliver();
        // The guide service was never started, so Services holds no instance at all.
        assertNull(Services.get(FloatingPermissionsGuide.class));
        assertEquals(mApp.getString(R.string.first_permission_settings_accessibility), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Clicks the preference with the given key; preferences carry no view ids, so the fragment's
     * list adapter is searched item by item, and a missing key fails the test with its name.
     */
    private void clickPreference(String key) {
        PreferenceFragment fragment = (PreferenceFragment) mAdvanced.getFragmentManager()
                .findFragmentById(R.id.advanced_settings_frame);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }
}
