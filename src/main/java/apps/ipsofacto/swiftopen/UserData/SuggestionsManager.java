/*
 * Manages the suggestion cards of a settings list. Type 0 cards announce a new app version and
 * type 1 cards suggest accessibility. New SuggestionData entries go to SuggestionsViewManager, and
 * the view manager's root layout becomes a ListView header once the count first reaches one. Click
 * handlers take a card view whose tag is its SuggestionData and detach it; for accessibility cards
 * they also log an analytics event and turn off the stored preference on a background thread. The
 * suggestionViewAdded flag is set when the header is attached and cleared when the last card view
 * leaves its parent.
 */
package apps.ipsofacto.swiftopen.UserData;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import apps.ipsofacto.swiftopen.Models.SuggestionData;
import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.Settings.SuggestionsViewManager;
import apps.ipsofacto.swiftopen.utils.Prefs;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class SuggestionsManager {

    SuggestionsViewManager mViewManager;
    private ArrayList<SuggestionData> mSuggestions;
    Context mContext;
    ListView mParentLV;

    // Saves whether the suggestion view is currently added to the UI
    boolean suggestionViewAdded = false;

    /**
     * Registers itself with the view manager before reading its suggestion list, which the type
     * lookups below walk; the ListView is where the header is later attached.
     */
    public SuggestionsManager(SuggestionsViewManager viewManager, Context context, ListView parent) {
        mViewManager = viewManager;
        mViewManager.setManager(this);
        mSuggestions = mViewManager.getSuggestions();
        mContext = context;
        mParentLV = parent;
    }

    // Suggestion type 0: new app version, menu 0
    public void onDifferentAppVersion(String version, String url) {
        // Only the first type 0 entry is reused: its title, summary, menu and intent are rewritten
        // in place, so a call with version "2.2" after "2.1" changes the card text instead of
        // adding a second card. The reused entry keeps its icon.
        boolean existing = false;
        for (SuggestionData data : mSuggestions) {
            if (data.getType() == 0) {
                data.setmTitle(mContext.getString(R.string.suggestion_version_title, version));
                data.setmSummary(mContext.getString(R.string.suggestion_version_summary));
                data.setShowSummary(true);
                data.setMenu(0);
                data.setIntent(urlIntent(url));
                // Runs on both paths, but it attaches the header only when the view manager holds
                // exactly one suggestion and the header is not yet marked as added.
                onAddSuggestion();
                existing = true;
                break;
            }
        }
        if (!existing) {
            SuggestionData data = new SuggestionData();
            data.setmTitle(mContext.getString(R.string.suggestion_version_title, version));
            data.setmSummary(mContext.getString(R.string.suggestion_version_summary));
            data.setShowSummary(true);
            data.setIntent(urlIntent(url));
            data.setMenu(0);
            data.setType(0);
            data.setmIcon(getIcon(0));
            mViewManager.addSuggestion(data);
            onAddSuggestion();
        }
    }

    // Suggestion type 1: accessibility, menu 1
    public void addAccessibilitySuggestion() {
        // An accessibility entry that already exists is left untouched, so the analytics event
        // below is logged only when the entry is first created.
        boolean existing = false;
        for (SuggestionData data : mSuggestions) {
            if (data.getType() == 1) {
                existing = true;
                break;
            }
        }
        if (!existing) {
            SuggestionData data = new SuggestionData();
            data.setmTitle(mContext.getString(R.string.suggestion_accessibility_title));
            data.setmSummary(mContext.getString(R.string.suggestion_accessibility_summary));
            data.setShowSummary(true);
            data.setType(1);
            data.setmIcon(getIcon(1));
            data.setMenu(1);
            mViewManager.addSuggestion(data);
            onAddSuggestion();
            // Log in analytics that the suggestion has been added
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext.getApplicationContext());
            String eventName = mContext.getApplicationContext().getResources().getString(R.string.event_suggestion_accessibility_add);
            mFirebaseAnalytics.logEvent(eventName, null);
        }
    }

    private Intent urlIntent(String url) {
        Intent browseIntent = new Intent(Intent.ACTION_VIEW);
        browseIntent.setData(Uri.parse(url));
        return browseIntent;
    }

    /**
     * Type 0 gets the download icon; every other type, including 1, gets the about icon.
     */
    private Drawable getIcon(int type) {
        Drawable icon;
        switch (type) {
            case 0: {
                icon = mContext.getResources().getDrawable(R.drawable.ic_file_download);
                break;
            }
            default: {
                icon = mContext.getResources().getDrawable(R.drawable.ic_about_24dp);
                break;
            }
        }
        return icon;
    }

    // When the first suggestion is added, add the suggestion view to the list header
    private void  onAddSuggestion() {
        // The header is added through post, so it runs later on the ListView's thread; the flag is
        // set inside that runnable, not when the runnable is posted.
        if (mViewManager.getCount() == 1 && !suggestionViewAdded) {
            mParentLV.post(new Runnable() {
                @Override
                public void run() {
                    mParentLV.addHeaderView(mViewManager.getmRootLL());
                    suggestionViewAdded = true;
                }
            });
        }
    }

    // Called when a suggestion is removed.
    // Could be when the cross is pressed or when Do It is clicked
    private void onRemoveSuggestion(final View suggestion) {
        // A view with no parent is skipped. When the parent has no children left, the flag is
        // cleared so that onAddSuggestion may attach the header again once the count returns to
        // one.
        ViewGroup parent = (ViewGroup) suggestion.getParent();
        if (parent != null) {
            parent.removeView(suggestion);
            if (parent.getChildCount() == 0) {
                suggestionViewAdded = false;
            }
        }
    }

    /**
     * Only the view is detached; the entry stays in the view manager's list.
     */
    public void onClickRemove(final View suggestion) {
        onRemoveSuggestion(suggestion);
    }

    public void onClickSnooze(final View suggestion) {
        onRemoveSuggestion(suggestion);
        // The view's tag must hold its SuggestionData or the cast fails. Snoozing a type 0 card
        // only hides it, while a type 1 card also logs the event and stores the preference that
        // stops the accessibility suggestion, both off the calling thread.
        SuggestionData data = (SuggestionData) suggestion.getTag();
        if (data.getType() == 1) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext.getApplicationContext());
                    String eventName = mContext.getApplicationContext().getResources().getString(R.string.event_suggestion_accessibility_snooze);
                    mFirebaseAnalytics.logEvent(eventName, null);
                    Prefs.setShowAccessibilitySuggestion(mContext, false);
                }
            }).start();
        }
    }

    /**
     * The mContext parameter shadows the field, so the background work uses the context passed
     * here. A type 1 card leaves both the layout and the view manager before the thread starts;
     * for type 0 the switch has no case, so the thread does nothing.
     */
    public void onClickedSuggestion(final View suggestion, final Context mContext) {
        final SuggestionData data = (SuggestionData) suggestion.getTag();
        if (data.getType() == 1) {
            onRemoveSuggestion(suggestion);
            mViewManager.removeSuggestion(data);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                switch (data.getType()) {
                    case 1: {
                        Prefs.setShowAccessibilitySuggestion(mContext, false);
                        // Log in analytics that the suggestion has been clicked
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext.getApplicationContext());
                        String eventName = mContext.getApplicationContext().getResources().getString(R.string.event_suggestion_accessibility_click);
                        mFirebaseAnalytics.logEvent(eventName, null);
                        break;
                    }
                }
            }
        }).start();
    }
}
