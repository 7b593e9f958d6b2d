/*
 * Robolectric tests of the about screen, opened from main settings' last row, with its privacy
 * dialog and its thanks and share screens, and of the help and long-press hint dialogs on main
 * settings. Every test starts from openMain, which builds the main settings activity and waits
 * until its start-up thread has stored "lastAppVersion", then runs what that thread posted. Rows
 * are clicked by position, offset by the list's header count, and each screen a row starts is
 * launched from the recorded intent with start. Dialogs are read through ShadowDialog as the
 * latest one shown or by scanning every dialog shown.
 */
package apps.ipsofacto.swiftopen.Floating;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.locks.LockSupport;

import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.SettingsActivityMain;
import apps.ipsofacto.swiftopen.utils.Prefs;

import static apps.ipsofacto.swiftopen.Floating.SettingsScreens.click;
import static apps.ipsofacto.swiftopen.Floating.SettingsScreens.position;
import static apps.ipsofacto.swiftopen.Floating.SettingsScreens.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The about screen (main settings' last row), and the help and do-not-show-again dialogs. */
@RunWith(RobolectricTestRunner.class)
public class AboutAndHelpDialogsTest {

    /**
     * The application context whose preferences the tests set and check.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void aboutShowsVersionPrivacyThanksAndShare() throws Exception {
        ListView main = openMain();
        // Position 5 after any header rows is the about row.
        main.performItemClick(null, main.getHeaderViewsCount() + 5, 0);
        // The about screen is launched from the intent main settings recorded.
        Activity about = start(shadowOf((Activity) main.getContext()).getNextStartedActivity());
        assertTrue(((TextView) about.findViewById(R.id.about_version_tv)).getText().toString().contains("0.9.3"));

        click(about, "privacy");
        MaterialDialog privacy = (MaterialDialog) ShadowDialog.getLatestDialog();
        CheckBox email = (CheckBox) privacy.getCustomView().findViewById(R.id.email_checkbox);
        CheckBox reports = (CheckBox) privacy.getCustomView().findViewById(R.id.background_checkbox);
        // Reports and e-mail are linked: unchecking reports ticks the e-mail box and disables it.
        reports.setChecked(false); // without reports the e-mail is forced on
        assertTrue(email.isChecked() && !email.isEnabled());
        // With reports back on, the e-mail box can be unticked; the positive button stores both
        // choices.
        reports.setChecked(true);
        email.setChecked(false);
        privacy.getActionButton(DialogAction.POSITIVE).performClick();
        // Polls up to 100 x 20 ms, stopping as soon as the stored e-mail choice reads false.
        for (int i = 0; i < 100 && Prefs.isCrashEmailEnabled(mApp); i++) // stored on a thread
            LockSupport.parkNanos(20_000_000);
        assertFalse(Prefs.isCrashEmailEnabled(mApp));
        assertTrue(Prefs.isCrashlyticsEnabled(mApp));

        click(about, "thanks");
        Activity thanks = start(shadowOf(about).getNextStartedActivity());
        // The thanks list has five entries.
        assertEquals(5, ((ListView) thanks.findViewById(R.id.thanks_listview)).getAdapter().getCount());

        click(about, "share_app");
        // The share screen sends a chooser around a text intent holding the app's link, and
        // finishes itself straight away.
        Activity share = start(shadowOf(about).getNextStartedActivity());
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(mApp.getString(R.string.app_url)));
        assertTrue(share.isFinishing());
    }

    @Test
    public void longPressOnAMainRowOpensItsHelpAlsoUnderASuggestion() throws Exception {
        // The suggestion adds one header, so every row's position moves down by one.
        Prefs.setShowAccessibilitySuggestion(mApp, true); // shown above the rows, as a list header
        ListView main = openMain();
        assertEquals(1, main.getHeaderViewsCount());
        // The third row, counting the header, as the long-press listener receives it.
        int tablet = main.getHeaderViewsCount() + 2;
        // The listener is called directly with the header-inclusive position.
        main.getOnItemLongClickListener().onItemLongClick(main, main.getChildAt(tablet), tablet, tablet);
        MaterialDialog help = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.help_resize_window), help.getContentView().getText().toString());
    }

    @Test
    public void longPressHintStopsOnceConfirmedWithItsBoxTicked() throws Exception {
        // With the tour marked as seen, opening main settings shows the long-press hint dialog.
        Prefs.setShowSettingsShowcase(mApp, false); // the tour of the rows was seen
        openMain();
        Dialog hint = null;
        // The hint is the shown dialog holding the do-not-show box; if several do, the last one is
        // taken.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.findViewById(R.id.do_not_show_checkbox) != null)
                hint = d;
        // The box starts ticked, so confirming at once is enough to turn the hint off.
        assertTrue(((CheckBox) hint.findViewById(R.id.do_not_show_checkbox)).isChecked());
        ((MaterialDialog) hint).getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(Prefs.isShowSettingsLongclick(mApp));
    }

    // --- helpers ---

    /** Opens main settings and waits for its start-up thread; returns its list of rows. */
    private ListView openMain() {
        // setup runs the activity through create, start and resume.
        SettingsActivityMain main = Robolectric.buildActivity(SettingsActivityMain.class).setup().get();
        // Polls up to 250 x 20 ms for the value its start-up thread stores last.
        for (int i = 0; i < 250 && !PreferenceManager.getDefaultSharedPreferences(mApp).contains("lastAppVersion"); i++)
            LockSupport.parkNanos(20_000_000); // its start-up thread stores the version last
        // Runs the list updates that thread posted to the main thread.
        ShadowLooper.idleMainLooper();
        return (ListView) main.findViewById(R.id.list_of_settings);
    }
}
