/*
 * Shows a collapsible list of suggestion rows and turns clicks on them into actions. Callers add
 * suggestions with addSuggestion, which keeps a sorted priority list so that each row is inserted
 * in priority order, and removeSuggestion, which drops the data and priority after the row is
 * gone. A single onClick handles three kinds of clicks: the header toggles the list, a row's menu
 * button opens a snooze or remove popup, and a row click opens the suggestion. The follow-up work
 * for each of these goes through the SuggestionsManager given to setManager.
 */
package apps.ipsofacto.swiftopen.Settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import apps.ipsofacto.swiftopen.Models.SuggestionData;
import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.UserData.SuggestionsManager;
import apps.ipsofacto.swiftopen.utils.SettingsUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class SuggestionsViewManager implements View.OnClickListener {


    private LinearLayout mRootLL;
    LinearLayout listLL;
    private RelativeLayout collapseLayout;
    private ImageView collapseIcon;
    private ArrayList<SuggestionData> mSuggestions;
    /**
     * mSuggestions keeps suggestions in the order they were added, while mPriorities is kept
     * sorted ascending and parallels the child order of listLL, so an index found in mPriorities
     * is the child index where a row goes.
     */
    private ArrayList<Integer> mPriorities;
    SuggestionsManager mManager;

    public LinearLayout getmRootLL() {
        return mRootLL;
    }

    Context mContext;

    /**
     * suggestionsLL must contain the suggestions_rl header, the suggestions_list container and the
     * collapse icon; the context is later cast to Activity, so it must be one.
     */
    public SuggestionsViewManager(LinearLayout suggestionsLL, Context context) {
        mContext = context;
        mRootLL = suggestionsLL;
        mRootLL.setOnClickListener(SuggestionsViewManager.this);
        collapseLayout = (RelativeLayout) mRootLL.findViewById(R.id.suggestions_rl);
        listLL = (LinearLayout) mRootLL.findViewById(R.id.suggestions_list);
        collapseIcon = (ImageView) mRootLL.findViewById(R.id.collapse);
        mSuggestions = new ArrayList<>();
        mPriorities = new ArrayList<>();


        // Tint the collapse icon
        Drawable iconDrawable = collapseIcon.getDrawable();
        Drawable wrapDrawable = DrawableCompat.wrap(iconDrawable);
        // The wrapped drawable is mutated so the tint stays on this icon instead of spreading to
        // other drawables that share the same resource state.
        wrapDrawable = wrapDrawable.mutate();
        TypedValue typedValue = new TypedValue();
        // With resolveRefs set to true, typedValue.data holds the resolved theme colour, which is
        // used as the tint.
        mContext.getTheme().resolveAttribute(R.attr.general_icon_grey_color, typedValue, true);
        DrawableCompat.setTint(wrapDrawable, typedValue.data);
        collapseIcon.setImageDrawable(wrapDrawable);
    }

    /**
     * Must be called before any row or menu click, because onClick calls mManager without a null
     * check.
     */
    public void setManager(SuggestionsManager manager) {
        mManager = manager;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.suggestions_ll) {

            // True when the list was visible before this click, meaning the click collapses it; it
            // is logged under "value".
            boolean collapse = listLL.getVisibility() == View.VISIBLE;

            if (listLL.getVisibility() == View.VISIBLE) {
                listLL.setVisibility(View.GONE);
                collapseIcon.setRotation(0);
            } else {
                listLL.setVisibility(View.VISIBLE);
                collapseIcon.setRotation(180);
            }

            Bundle bundle = new Bundle();
            bundle.putBoolean("value", collapse);
            FirebaseAnalytics.getInstance(mContext.getApplicationContext()).logEvent(mContext.getApplicationContext().getResources().getString(R.string.event_suggestions_collapse), bundle);
        } else if (v.getId() == R.id.menu) {
            // createRow tags each menu button with its row view, and the row itself is tagged with
            // its SuggestionData.
            final View row = (View) v.getTag();
            int menu;
            // Menu code 1 offers only snooze and 2 only remove; any other non-zero code offers
            // both. A code of 0 never reaches here because createRow hides that button.
            switch (((SuggestionData) row.getTag()).getMenu()) {
                case 1:
                    menu = R.menu.suggestion_snooze;
                    break;
                case 2:
                    menu = R.menu.suggestion_remove;
                    break;
                default:
                    menu = R.menu.suggestion_both;
                    break;
            }

            PopupMenu popup = new PopupMenu(mContext, v);
            //inflating menu from xml resource
            popup.getMenuInflater().inflate(menu, popup.getMenu());

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                public boolean onMenuItemClick(MenuItem item) {
                    SuggestionData suggestionData = (SuggestionData) row.getTag();
                    // The row goes first, so that removeSuggestion sees the list empty after the
                    // last one and hides the header.
                    if (item.getItemId() == R.id.action_remove) {
                        mManager.onClickRemove(row);
                        removeSuggestion(suggestionData);
                    } else {

                        mManager.onClickSnooze(row);
                        removeSuggestion(suggestionData);
                    }

                    return false;
                }

            });

            popup.show();

        } else {
            // Plain row click: the manager is notified first, then the suggestion is opened if the
            // row carries data.
            SuggestionData data = (SuggestionData) v.getTag();
            mManager.onClickedSuggestion(v, mContext.getApplicationContext());
            if (data != null) {

                Intent intent = ((SuggestionData) v.getTag()).getIntent();
                // Type 1 suggestions go to the accessibility settings screen instead of their
                // intent, which relies on mContext being an Activity.
                if (data.getType() == 1) {
                    SettingsUtils.takeToAccessibilitySettings((Activity) mContext, null);
                } else {
                    if (intent != null)
                        mContext.startActivity(intent);
                }
            }
        }
    }

    public ArrayList<SuggestionData> getSuggestions() {
        return mSuggestions;
    }

    /**
     * Synchronized so that concurrent callers update both lists together and each computes its
     * insertion index from a consistent mPriorities.
     */
    public synchronized void addSuggestion(SuggestionData suggestion) {
        mSuggestions.add(suggestion);

        int pos = mPriorities.size();
        // Get the position
        for (int i = 0; i < pos; i++) {
            if (suggestion.getmPriority() < mPriorities.get(i)) {
                pos = i;
                break;
            }
        }
        Log.d("adsgg", "pos:" + pos + " prio:" + suggestion.getmPriority() + " chldC:" + listLL.getChildCount() + " text:" + suggestion.getTitle());
        mPriorities.add(pos, suggestion.getmPriority());
        final int fPosition = pos;
        final SuggestionsViewManager manager = this;
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The header is hidden when the list empties, so it is shown again when any
                // suggestion arrives.
                if (collapseLayout.getVisibility() != View.VISIBLE)
                    collapseLayout.setVisibility(View.VISIBLE);
                View row = createRow(suggestion);

                // Set background ripple
                row.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ripple_transparent_background_button));
                listLL.addView(row, fPosition);
                row.setOnClickListener(manager);
            }
        });

    }

    /**
     * Drops the data and one matching priority but leaves listLL's views alone; the row view has
     * to be removed elsewhere.
     */
    public void removeSuggestion(SuggestionData suggestion) {
        Log.d("mnu", "remove suggestion:" + suggestion.getTitle());
        mSuggestions.remove(suggestion);

        // Removes the first stored priority equal to the suggestion's; equal values are
        // interchangeable, so the remaining list stays sorted and in step with the rows.
        for (int i = 0; i < mPriorities.size(); i++) {
            if (suggestion.getmPriority() == mPriorities.get(i)) {
                mPriorities.remove(i);
                break;
            }
        }
        if (listLL.getChildCount() == 0)
            collapseLayout.setVisibility(View.GONE);
    }

    /**
     * Counts the data list, which is updated before the posted row insertion runs, so it can
     * briefly be ahead of listLL's child count.
     */
    public int getCount() {
        return mSuggestions.size();
    }

    private View createRow(SuggestionData data) {
        boolean summary = data.isShowsummary();

        LayoutInflater vi = LayoutInflater.from(mContext);
        // Inflated against mRootLL for layout parameters but not attached; addSuggestion places it
        // into listLL.
        View mView = vi.inflate(summary ? R.layout.settings_row_summary : R.layout.settings_row, mRootLL, false);
        TextView title = (TextView) mView.findViewById(R.id.permissions_textview);

        TextView summaryTV = (TextView) mView.findViewById(R.id.summary);
        ImageView icon = (ImageView) mView.findViewById(R.id.icon);
        ImageButton menuBtn = (ImageButton) mView.findViewById(R.id.menu);
        // Menu code 0 means the row has no menu, so the button is hidden and gets no listener.
        if (data.getMenu() == 0) {
            menuBtn.setVisibility(View.GONE);
        } else {
            menuBtn.setTag(mView);
            menuBtn.setOnClickListener(SuggestionsViewManager.this);
        }

        title.setText(data.getTitle());
        if (summary) {
            summaryTV.setText(data.getmSummary());
        }

        mView.setTag(data);
        // Menu button icon
        Drawable menuIconDrawable = mContext.getResources().getDrawable(R.drawable.ic_more_vert);
        Drawable wrapMenuIconD = DrawableCompat.wrap(menuIconDrawable);
        wrapMenuIconD = wrapMenuIconD.mutate();

        TypedValue typedValue = new TypedValue();
        mContext.getTheme().resolveAttribute(R.attr.general_icon_grey_color, typedValue, true);

        // The suggestion's own icon is tinted in place with the same grey as the menu icon;
        // getIcon must not return null.
        Drawable iconDrawable = data.getIcon();
        iconDrawable.mutate();

        // Tint the both icons
        DrawableCompat.setTint(wrapMenuIconD, typedValue.data);
        DrawableCompat.setTint(iconDrawable, typedValue.data);
        menuBtn.setImageDrawable(wrapMenuIconD);
        icon.setImageDrawable(iconDrawable);

        return mView;
    }
}
