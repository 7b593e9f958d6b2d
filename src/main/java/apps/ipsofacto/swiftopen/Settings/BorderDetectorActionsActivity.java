/*
 * Lets the user edit a border detector's actions as sectors of a semicircle that opens to the
 * right of its left edge: each action gets an icon at the middle of its sector and a delete button
 * further out, and each boundary between neighbouring sectors gets a draggable selector at its
 * angle. Angles are degrees from the top of the semicircle (0) to its bottom (180). mDegrees holds
 * the boundaries, one fewer than the actions; mActionIcons, mActionDelete and mActions stay
 * index-aligned, and mDegreeSelectors follows mDegrees. Actions and boundaries are loaded from the
 * database in onCreate, then positioned again once the semicircle has been laid out and resized.
 * Adding, deleting and dragging change mDegrees, reposition views through setIconInPosition and
 * obtainMarginsForIcon, and write the count and boundaries back through BorderDetectorsDBAccess; a
 * tap inside the semicircle opens ChooseCellContentActivity for the sector under the finger.
 */
package apps.ipsofacto.swiftopen.Settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import com.transitionseverywhere.TransitionManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import apps.ipsofacto.swiftopen.CustomViews.ActionsSemicircle;
import apps.ipsofacto.swiftopen.Database.BorderDetectorsDBAccess;
import apps.ipsofacto.swiftopen.Database.GridsDBAccess;
import apps.ipsofacto.swiftopen.Models.BorderDetectorActions;
import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.UserData.UserDataUtils;
import apps.ipsofacto.swiftopen.utils.CellData;
import apps.ipsofacto.swiftopen.utils.GridUtils;
import apps.ipsofacto.swiftopen.utils.ImageUtils;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as click listener for the add button and the delete buttons, and as touch listener for
 * the semicircle and every selector; onClick and onTouch tell the sources apart by view id or tag.
 */
public class BorderDetectorActionsActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener {

    /**
     * mNumActions counts the actions added through addAction and drives delete visibility and the
     * MAX_ACTIONS cap; bdID is the detector row from the intent; actionPressed is the sector index
     * found on the last semicircle press; the extra margins are set once the semicircle is resized
     * and are added to every icon position.
     */
    int mNumActions = 0, bdID, actionPressed = 0, extraMarginLeft = 0, extraMarginTop = 0;
    /**
     * Boundary angles between adjacent sectors, in degrees from the top; n actions have n - 1
     * entries, e.g. three evenly spaced actions give [60, 120].
     */
    List<Integer> mDegrees;
    List<CellData> mActions;
    /**
     * View lists parallel to mActions (icons, delete buttons) and to mDegrees (selectors); the
     * selector list stays null until a second action is added.
     */
    ArrayList<ImageView> mActionIcons, mActionDelete, mDegreeSelectors;
    RelativeLayout parentView, rootRL;
    ActionsSemicircle semicircleView;
    FloatingActionButton addActionButton;
    Context mContext;
    Toolbar toolbar;
    MaterialMenuDrawable materialMenu;
    /**
     * ICON, DELETE and SELECTOR choose the path passed to setIconInPosition; MAX_ACTIONS caps the
     * number of actions and hides the add button when it is reached.
     */
    private static final int ICON = 0, DELETE = 2, MAX_ACTIONS = 5, MIN_DEGREES = 20;
    private static final int SELECTOR = 3;
    /**
     * Movement in dp beyond which a semicircle release is not treated as a tap; it is multiplied
     * by density, so 12dp is 36px at density 3.
     */
    public static final int CLICK_THRESHOLD = 12;
    DisplayMetrics dm;
    boolean isPortrait;
    /**
     * Raw screen coordinates of a semicircle press; selector drags reuse them to hold the circle
     * centre relative to rootRL.
     */
    float initialX, initialY;
    /**
     * initialAngle is the selector angle stored on ACTION_DOWN; later events compare against it to
     * decide whether the drag is moving toward the top or the bottom.
     */
    double editingAngle = -1, initialAngle;

    int angleStep = 0;

    /**
     * Sets up the UI of the activity
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("apps.ipsofacto.swiftopen.Settings.BorderDetectorActionsActivity");
        // The theme is set before super.onCreate and setContentView so that the inflated views use
        // it.
        ThemeUtils.onActivityCreateSetTheme(this);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Missing extras fall back to detector 1 in portrait.
        bdID = intent.getIntExtra("id", 1);
        isPortrait = intent.getBooleanExtra("orientation", true);
        Log.d("bdfa", "actions ID:" + bdID);
        setContentView(R.layout.detector_actions_layout);
        mContext = this;
        dm = getResources().getDisplayMetrics();
        // Locks the screen to the orientation passed by the caller.
        setRequestedOrientation(isPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        toolbar = (Toolbar) findViewById(R.id.toolbar_detector);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        materialMenu = new MaterialMenuDrawable(this, Color.WHITE, MaterialMenuDrawable.Stroke.THIN);
        toolbar.setNavigationIcon(materialMenu);
        materialMenu.setNeverDrawTouch(true);
        materialMenu.setIconState(MaterialMenuDrawable.IconState.ARROW);
        ThemeUtils.updateActivityTitleForLocale(this);


        rootRL = (RelativeLayout) findViewById(R.id.root_border_detector);
        parentView = (RelativeLayout) findViewById(R.id.parent_rl);
        addActionButton = (FloatingActionButton) findViewById(R.id.fab_add_action);
        semicircleView = (ActionsSemicircle) parentView.findViewById(R.id.semicircle);
        semicircleView.setOnTouchListener(this);
        addActionButton.setOnClickListener(this);
        // On screens under 400dp tall the parent gets 24dp margins on every side; e.g. 720px at
        // density 2 is 360dp, so the margins apply.
        if (dm.heightPixels / dm.density < 400) {
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) parentView.getLayoutParams();
            rl.setMargins((int) (24 * dm.density), (int) (24 * dm.density), (int) (24 * dm.density), (int) (24 * dm.density));
        }
        mActionIcons = new ArrayList<>();
        mActionDelete = new ArrayList<>();
        mDegrees = new ArrayList<>();
        Log.d("aac", "mDeg init");

        // Loads the stored action string, which sets mActions and replaces mDegrees; each action
        // is then added as views with its index, which builds a selector for every action after
        // the first.
        initActionsFromString(new BorderDetectorsDBAccess(mContext).getBorderDetectorActions(bdID, mContext));
        for (int i = 0; i < mActions.size(); i++) {
            addAction(mActions.get(i), i);
        }


        addActionButton = (FloatingActionButton) findViewById(R.id.fab_add_action);
        addActionButton.setOnClickListener(this);
        // Positions depend on the semicircle's measured size, so final placement waits for the
        // first global layout that gives it a non-zero size.
        ViewTreeObserver vto = semicircleView.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (semicircleView.getViewTreeObserver().isAlive()) {
                        if (semicircleView.getWidth() > 0 && semicircleView.getHeight() > 0) {
                            RelativeLayout.LayoutParams rel = (RelativeLayout.LayoutParams) semicircleView.getLayoutParams();
                            // Shrinks the view so its height is twice its width, a semicircle
                            // whose radius is the width, and centres it with extra margins. E.g.
                            // width 400, height 600: extraMarginLeft = (400 - 300) / 2 = 50 and
                            // the width becomes 300.
                            if (semicircleView.getHeight() > semicircleView.getWidth() * 2) {
                                extraMarginTop = (rel.height - semicircleView.getWidth() * 2) / 2;
                                rel.setMargins(rel.leftMargin, rel.topMargin + extraMarginTop, rel.rightMargin, rel.bottomMargin);
                                rel.height = semicircleView.getWidth() * 2;
                            } else {
                                extraMarginLeft = (semicircleView.getWidth() - semicircleView.getHeight() / 2) / 2;
                                rel.setMargins(rel.leftMargin + extraMarginLeft, rel.topMargin, rel.rightMargin, rel.bottomMargin);
                                rel.width = semicircleView.getHeight() / 2;
                            }
                            // Repositions every view after 150ms, once the resized layout has been
                            // measured, then shows the icons; delete buttons are shown only when
                            // more than one action exists.
                            Handler h = new Handler();
                            Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0; i < mActionIcons.size(); i++) {
                                        setIconInPosition(mActionIcons.get(i), ICON, getIconDegrees(i));
                                        setIconInPosition(mActionDelete.get(i), DELETE, getIconDegrees(i));
                                        if (mDegreeSelectors != null && mDegreeSelectors.size() > 0 && i < mDegreeSelectors.size()) {
                                            setIconInPosition(mDegreeSelectors.get(i), SELECTOR, mDegrees.get(i));
                                            // Rotation (angle + 225) mod 360 turns the selector
                                            // graphic to follow its angle; e.g. 90 gives 315.
                                            mDegreeSelectors.get(i).setRotation((mDegrees.get(i) + 225) % 360);
                                        }
                                        mActionIcons.get(i).setVisibility(View.VISIBLE);
                                        if (mNumActions > 1) {
                                            mActionDelete.get(i).setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            };
                            h.postDelayed(r, 150);
                            // Removing the listener makes this resize run only once.
                            semicircleView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                }
            });

        }
    }

    private void cycleFirstActionAngle() {
        Handler h = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                angleStep = (angleStep + 1) % 13;
                Log.d("icpos", "angleStep:" + angleStep);
                setIconInPosition(mActionDelete.get(0), DELETE, angleStep * 15);
                setIconInPosition(mActionIcons.get(0), ICON, angleStep * 15);
                cycleFirstActionAngle();
            }
        };
        h.postDelayed(r, 300);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        int id = item.getItemId();
        switch (id) {
            // Up navigation returns to the config screen for this detector with CLEAR_TOP, so an
            // existing instance in the back stack is reused and the activities above it are
            // finished.
            case android.R.id.home:
                Intent intent = new Intent(this, BorderDetectorConfigActivity.class);
                intent.putExtra("orientation", isPortrait);
                intent.putExtra("id", bdID);
                intent.putExtra("is_create_bd", false);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(intent);
                returnValue = true;
                Log.d("home", "actions act home");
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }


    /**
     * Handles the click on the bottom buttons
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab_add_action:
                // Adds a default action, then respaces all n boundaries evenly at (i + 1) * 180 /
                // (n + 1) with integer division; e.g. four boundaries become 36, 72, 108 and 144.
                if (mNumActions < MAX_ACTIONS) {
                    addAction(null, mActions.size());
                    for (int i = 0; i < mDegrees.size(); i++) {
                        mDegrees.set(i, (i + 1) * 180 / (mDegrees.size() + 1));
                    }
                    semicircleView.setAngles(mDegrees);
                    setMovingViewsInPosition();
                    storeBDActions();
                    // Going from one to two actions makes the first delete button visible, since
                    // addAction hides it while that action is alone.
                    if (mNumActions == 2) {
                        mActionDelete.get(0).setVisibility(View.VISIBLE);
                    }
                }
                // The analytics event and the background user-data update run whether or not the
                // cap allowed an add.
                FirebaseAnalytics.getInstance(mContext).logEvent(getResources().getString(R.string.event_action_added), null);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        UserDataUtils.updateMaxNumBDActions(mContext.getApplicationContext());
                    }
                }).start();
                break;
            case R.id.save_button:
                onSaveActions();
                break;
            default:
                // Delete buttons reach here with their current action index as tag; after the
                // deletion the remaining boundaries are respaced evenly and stored again,
                // replacing what deleteAction wrote.
                if (v.getTag() != null) {
                    deleteAction((int) v.getTag());
                    for (int i = 0; i < mDegrees.size(); i++) {
                        mDegrees.set(i, (i + 1) * 180 / (mDegrees.size() + 1));
                    }
                    semicircleView.setAngles(mDegrees);
                    setMovingViewsInPosition();
                    storeBDActions();
                }
                break;
        }
    }

    /**
     * Stores the actions performed by the border detector
     */
    private void onSaveActions() {
        // Only the action count and the boundary angles are set on this object before it is
        // written.
        BorderDetectorActions bdActions = new BorderDetectorActions();
        bdActions.setmNumberOfActions(mNumActions);
        bdActions.setmActionDividers(mDegrees);
        BorderDetectorsDBAccess bdaccess = new BorderDetectorsDBAccess(mContext);
        bdaccess.updateBorderDetectorActions(bdActions, bdID);
    }

    /**
     * Initializes the actions and the divisions between actions from a String containing this
     * information
     *
     * @param actions
     */
    private void initActionsFromString(String actions) {
        // The BorderDetectorActions constructor parses the string; the log line reads the first
        // action, so the parsed list must hold at least one.
        BorderDetectorActions bdActions = new BorderDetectorActions(bdID, actions, mContext);
        mActions = bdActions.getmActions();
        Log.d("bdfa", "init actions, launchIntent:" + bdActions.getmActions().get(0).getLaunchIntent());
        mDegrees = bdActions.getmActionDividers();
        // setAngles is called again after every change this activity makes to mDegrees.
        semicircleView.setAngles(mDegrees);
    }

    /**
     * Returns the default action to be performed when no prior actions were associated with the  detector
     * which action type is to be determined
     *
     * @return A CellData representing the action
     */
    private CellData getDefaultAction() {
        // Appends a boundary for the new sector: 90 when none exists, otherwise halfway between
        // the last boundary and 180; e.g. a last boundary of 120 gives 150. onClick respaces all
        // boundaries afterwards.
        if (mDegrees.size() == 0) {
            mDegrees.add(90);
        } else {
            mDegrees.add((mDegrees.get(mDegrees.size() - 1) + 180) / 2);
        }
        // Repositions the existing actions for the new boundary list before the new action exists.
        for (int i = 0; i < mActions.size(); i++) {
            setIconInPosition(mActionIcons.get(i), ICON, getIconDegrees(i));
            setIconInPosition(mActionDelete.get(i), DELETE, getIconDegrees(i));
            if (i > 0 && i < mDegreeSelectors.size()) {
                setIconInPosition(mDegreeSelectors.get(i - 1), DELETE, mDegrees.get(i - 1));
            }
        }
        // The default action comes from GridsDBAccess for this detector and the new index, and is
        // appended so that its index equals the old list size.
        mActions.add(new GridsDBAccess(mContext).getDefaultFolderForBD(bdID, mActions.size(), mContext));
        return mActions.get(mActions.size() - 1);
    }

    /**
     * Adds an action for the border detector
     *
     * @param cd the CellData of the action or null if a default action is to be added
     */
    private void addAction(CellData cd, int i) {
        // Starts a delayed transition so the view additions and moves below animate.
        TransitionManager.beginDelayedTransition(rootRL);
        if (cd == null) {
            cd = getDefaultAction();
        }

        final ImageView action = new ImageView(mContext);
        action.setImageResource(getIconImageResource(cd));
        // contact based action types show the contact picture
        if (cd.getType() == 47 || cd.getType() == 15 || cd.getType() == 48
                || cd.getType() == 50 || cd.getType() == 49) {
            action.setImageBitmap(getContactIcon(cd));
        }

        // Action icons use the delete-button size, matching the half-size that
        // obtainMarginsForIcon uses for both the ICON and DELETE paths.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int) getResources().getDimension(R.dimen.border_detector_action_delete_size),
                (int) getResources().getDimension(R.dimen.border_detector_action_delete_size));
        action.setLayoutParams(params);

        final ImageView deleteAction = new ImageView(mContext);
        deleteAction.setBackground(getResources().getDrawable(R.drawable.ic_close_white_24dp));
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                (int) getResources().getDimension(R.dimen.border_detector_action_delete_size),
                (int) getResources().getDimension(R.dimen.border_detector_action_delete_size));
        deleteAction.setLayoutParams(params2);


        // Icons and delete buttons go into parentView, so their margins are relative to it;
        // selectors go into rootRL.
        parentView.addView(action);
        parentView.addView(deleteAction);
        setIconInPosition(action, ICON, getIconDegrees(i));
        setIconInPosition(deleteAction, DELETE, getIconDegrees(i));
        mActionIcons.add(action);
        mActionDelete.add(deleteAction);
        // The tag holds the action index that onClick passes to deleteAction.
        deleteAction.setTag(i);
        deleteAction.setOnClickListener(this);
        action.setVisibility(View.VISIBLE);
        // Every action after the first gets a selector for the boundary before it: action i gets
        // boundary i - 1, tagged with that index for onTouch and placed at mDegrees entry size - 1
        // of the selector list, which equals i - 1 when actions are added in order.
        if (mNumActions > 0) {
            if (mDegreeSelectors == null) {
                mDegreeSelectors = new ArrayList<>();
            }
            ImageView degreeSelector = new ImageView(mContext);
            degreeSelector.setImageResource(R.drawable.selector);

            RelativeLayout.LayoutParams paramsSelector = new RelativeLayout.LayoutParams(
                    (int) getResources().getDimension(R.dimen.border_detector_action_selector_size),
                    (int) getResources().getDimension(R.dimen.border_detector_action_selector_size));
            degreeSelector.setLayoutParams(paramsSelector);
            rootRL.addView(degreeSelector);
            mDegreeSelectors.add(degreeSelector);
            degreeSelector.setOnTouchListener(this);
            setIconInPosition(degreeSelector, SELECTOR, mDegrees.get(mDegreeSelectors.size() - 1));
            degreeSelector.setTag(i - 1);
        } else {
            // A lone action hides its delete button, so the last remaining action cannot be
            // removed from its button.
            deleteAction.setVisibility(View.GONE);
        }
        mNumActions += 1;
        // Reaching MAX_ACTIONS (5) hides the add button; deleteAction shows it again.
        if (mNumActions >= MAX_ACTIONS) {
            addActionButton.setVisibility(View.GONE);
        }

        semicircleView.setAngles(mDegrees);

    }

    /**
     * Returns the drawable corresponding to an action, to be used for the cell content representation
     *
     * @param cd the CellData whose icon needs to be returned
     * @return the corresponding drawable
     */
    private int getIconImageResource(CellData cd) {
        // Unlisted type codes fall back to the default actions icon; addAction later replaces this
        // image for the contact types.
        int drawable = R.drawable.ic_swiftactions_24dp;
        switch (cd.getType()) {
            case 0:
                drawable = R.drawable.ic_block_48dp;
                break;
            case 1:
                drawable = R.drawable.ic_apps_24dp;
                break;
            case 2:
                drawable = R.drawable.ic_shortcuts_24dp;
                break;
            case 4:
                drawable = R.drawable.ic_folder_border;
                break;
            case 5:
                drawable = R.drawable.ic_alt_tab;
                break;
            case 7:
                drawable = R.drawable.ic_grids_settins_24dp;
                break;
            case 12:
                drawable = R.drawable.ic_home_48dp;
                break;
            case 13:
                drawable = R.drawable.ic_recent_apps;
                break;
            case 14:
                drawable = R.drawable.ic_recent_calls;
                break;
            case 26:
                drawable = R.drawable.ic_network_wifi_48dp;
                break;
            case 27:
                drawable = R.drawable.ic_flashlight_48dp;
                break;
            case 28:
                drawable = R.drawable.ic_screen_rotation_48dp;
                break;
            case 29:
                drawable = R.drawable.ic_bluetooth_48dp;
                break;
            case 30:
                drawable = R.drawable.ic_airplanemode_on_48dp;
                break;
            case 31:
                drawable = R.drawable.ic_wifi_tethering_48dp;
                break;
            case 32:
                drawable = R.drawable.ic_network_cell_48dp;
                break;
        }

        return drawable;
    }

    private Bitmap getContactIcon(CellData cd) {
        // A contact action's launch intent string is used as a contacts lookup key, both as the
        // query argument and appended to the lookup URI.
        String id = cd.getLaunchIntent();
        String where = ContactsContract.Data.LOOKUP_KEY + " = ?";
        String[] selectionArgs = new String[]{id};
        String[] projection = new String[]{ContactsContract.Data.DISPLAY_NAME};
        Cursor cur = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, where, selectionArgs, null);
        Bitmap bm;
        // With a matching row, the first letter of the display name (a space when the name is null
        // or empty) is passed to ImageUtils; the cast requires that call to return a
        // BitmapDrawable.
        if (cur != null && cur.moveToFirst()) {
            String name = cur.getString(cur.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
            if (name == null || name.length() <= 0) {
                name = "";
            } else {
                Log.d("cnts", "contact title:" + name);
            }
            char firstLetter = ' ';
            if (name.length() > 0) {
                firstLetter = name.charAt(0);
            }
            Uri u = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, cd.getLaunchIntent());
            bm = ((BitmapDrawable) ImageUtils.contactIDtoDrawable(String.valueOf(u), mContext, id, firstLetter, cd.getType(), false)).getBitmap();
        } else {
            // A null cursor or no matching row falls back to the generic contacts drawable.
            bm = ImageUtils.drawableToBitmap(getResources().getDrawable(R.drawable.ic_contacts));
        }
        // The cursor is closed on both paths, after the bitmap is built.
        if (cur != null) {
            cur.close();
        }
        return bm;
    }

    /**
     * Deletes an action from those associated with the border detector
     *
     * @param i
     */
    private void deleteAction(int i) {
        Log.d("del", "before deleteActon num delete:" + mActionDelete.size() + " numDeg:" + mDegrees.size() + " numSel:" + mDegreeSelectors.size());
        Log.d("del", "delete: " + i);
        // Reached only from a visible delete button, which needs two or more actions, so mDegrees
        // and mDegreeSelectors are non-empty here. The stored action row for this index is removed
        // before the lists shift.
        GridsDBAccess gdb = new GridsDBAccess(mContext);
        gdb.deleteBDAction(bdID, i);
        // Later delete buttons move down one index, so their tags are decremented to keep matching
        // list positions; e.g. deleting action 1 of 3 turns tag 2 into 1.
        if (i < mActionDelete.size() - 1) {
            for (int toSet = i + 1; toSet < mActionDelete.size(); toSet++) {
                mActionDelete.get(toSet).setTag((int) mActionDelete.get(toSet).getTag() - 1);
            }
        }
        mActions.remove(i);

        ImageView action = mActionIcons.remove(i);
        ((ViewGroup) action.getParent()).removeView(action);
        ImageView deleteAction = mActionDelete.remove(i);
        ((ViewGroup) deleteAction.getParent()).removeView(deleteAction);
        // Removes the boundary after the action, or the one before it when the action is last;
        // e.g. with [60, 120], deleting action 2 removes 120 and deleting action 0 removes 60. The
        // selector list follows the same rule.
        mDegrees.remove(i == mDegrees.size() ? i - 1 : i);
        ImageView selectorAction = mDegreeSelectors.remove(i == mDegreeSelectors.size() ? i - 1 : i);
        ((ViewGroup) selectorAction.getParent()).removeView(selectorAction);

        // Selector tags are renumbered 0..n-1 so that onTouch finds the right boundary.
        for (int a = 0; a < mDegreeSelectors.size(); a++) {
            mDegreeSelectors.get(a).setTag(a);
            Log.d("123", "deleAc, i:" + a + " mDegSelTag:" + mDegreeSelectors.get(a).getTag());
        }
        for (int a = 0; a < mActionIcons.size(); a++) {
            setIconInPosition(mActionIcons.get(a), ICON, getIconDegrees(a));
            setIconInPosition(mActionDelete.get(a), DELETE, getIconDegrees(a));
            if (a > 0 && a < mDegreeSelectors.size()) {
                setIconInPosition(mDegreeSelectors.get(a - 1), SELECTOR, mDegrees.get(a - 1));
            }
        }
        // The count, the boundaries and the database are updated here; onClick then respaces the
        // boundaries and stores them again.
        mNumActions--;

        BorderDetectorActions bdActions = new BorderDetectorActions();
        bdActions.setmNumberOfActions(mNumActions);
        bdActions.setmActionDividers(mDegrees);
        BorderDetectorsDBAccess bdaccess = new BorderDetectorsDBAccess(mContext);
        bdaccess.updateBorderDetectorActions(bdActions, bdID);
        if (mNumActions == 1) {
            mActionDelete.get(0).setVisibility(View.GONE);
        }

        TransitionManager.beginDelayedTransition(rootRL);
        // The count is now below the cap, so the add button returns.
        addActionButton.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                UserDataUtils.updateMaxNumBDActions(mContext.getApplicationContext());

            }
        }).start();
        Log.d("del", "After deleteaction num delete:" + mActionDelete.size() + " numDeg:" + mDegrees.size() + " numSel:" + mDegreeSelectors.size());


    }

    /**
     * Obtains the angle of the position in which the icon should display
     *
     * @param i
     * @return
     */
    private int getIconDegrees(int i) {
        // A null list is replaced by an empty one so that early callers still get a position.
        if (mDegrees == null) {
            Log.d("aac", "getIconDegrees, degrees was null");
            mDegrees = new ArrayList<>();
        }
        // Sector i spans from boundary i - 1 (or 0 for the first) to boundary i (or 180 for the
        // last), and the result is its midpoint. E.g. with [60, 120]: 0 gives 30, 1 gives 90, 2
        // gives 150; a lone action gives 90.
        int previous = 0, next = 180;
        if (i != 0) {
            previous = mDegrees.get(i - 1);
            Log.d("aac", "which:" + i + " mDeg.siz:" + mDegrees.size());
            if (i < mDegrees.size()) {
                next = mDegrees.get(i);
            }
        } else if (mDegrees.size() > 0)
            next = mDegrees.get(0);
        Log.d("aac", "previous:" + previous + " next:" + next);
        return (previous + next) / 2;
    }

    /**
     * Sets the icon to the posotion determined by the path and the angle in  degrees
     *
     * @param icon         the icon to display
     * @param pathType     the path type (e.g. selector, action, delete...)
     * @param angleDegrees the angle in which the icons centers on its path
     */
    private void setIconInPosition(ImageView icon, int pathType, int angleDegrees) {
        // Positions by top-left margins, so the view must already carry RelativeLayout params.
        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) icon.getLayoutParams();

        int[] originPoint = obtainMarginsForIcon(pathType, angleDegrees);
        // Selectors live in rootRL, so they also add parentView's offset inside it; every type
        // adds the margins from the semicircle resize.
        if (pathType == SELECTOR) {
            rl.setMargins(parentView.getLeft() + extraMarginLeft + originPoint[0], parentView.getTop() + extraMarginTop + originPoint[1], 0, 0);
        } else
            rl.setMargins(originPoint[0] + extraMarginLeft, originPoint[1] + extraMarginTop, 0, 0);
        icon.setLayoutParams(rl);
    }

    /**
     * Obtains the origin point in cartesian coordinates to obtain th center in which an imageview should
     * align to have the required center on a certain path.
     * E.g.: obtain origin point for action icons to have their vertical and horizontal center on the circle
     *
     * @param pathType     the type of the path on which it should center (ICON, SELECTOR, DELETE...)
     * @param angleDegrees the angle of the point that it should center
     * @return
     */
    private int[] obtainMarginsForIcon(int pathType, int angleDegrees) {
        // With φ = 180 - angle, a point at distance d from the centre (left edge, half height)
        // sits at x = |sin φ|·d and y = h/2 + cos φ·d, so angle 0 is the top and 180 the bottom.
        // mult is -1 for the lower half (angles above 90) and 1 otherwise.
        double angleRad = Math.toRadians(180 - angleDegrees);
        int mult = 1;
        if (Math.toDegrees(angleRad) < 90) {
            mult = -1;
        }
        // s is half the view's pixel size: the selector size for SELECTOR, the delete size for
        // ICON and DELETE.
        float sliceMultiplier = 1;
        if (pathType == SELECTOR) {
            sliceMultiplier = getResources().getDimension(R.dimen.border_detector_action_selector_size) / 2;
        } else {
            sliceMultiplier = getResources().getDimension(R.dimen.border_detector_action_delete_size) / 2;
        }
        float k;
        int r;
        // Path radii, with w as the semicircle width and so its radius: icons use (w - 2s) / 2,
        // delete buttons w - s, selectors w + s.
        if (pathType == ICON) {
            r = (int) (semicircleView.getWidth() - 2 * sliceMultiplier) / 2;

        } else if (pathType == DELETE) {
            r = (int) (semicircleView.getWidth() - sliceMultiplier);
        } else {
            // Selectors skip the corner fit: the point on radius r becomes the top-left margin,
            // shifted up by s.
            r = (int) ((semicircleView.getWidth()) + sliceMultiplier);
            return new int[]{(int) (Math.abs(Math.sin(angleRad)) * r),
                    (int) ((int) (Math.cos(angleRad) * r) + semicircleView.getHeight() / 2 - sliceMultiplier)};
        }

        // k solves |P + (s, -mult·s)|² = r² for a point P at distance k along the ray, i.e. the
        // distance at which a square of half-side s centred on P has its outermost corner on
        // radius r. E.g. angle 90, s 24, r 126: k = -24 + √(126² - 24²) ≈ 99.7, and the corner
        // (123.7, -24) is 126 from the centre.
        k = (float) (mult * sliceMultiplier * Math.cos(angleRad) - sliceMultiplier * Math.sin(angleRad)
                + Math.sqrt(sliceMultiplier * sliceMultiplier * ((-mult * Math.sin(2 * angleRad)) - 1)
                + r * r));
        if (pathType == DELETE) {
            Log.d("icpos", "k:" + k + " degrees:" + angleDegrees);
        }
        // For angles under 90 the x margin is k·|sin φ| - s, which puts the square's centre on the
        // ray; from 90 on it is k·|sin φ| without that shift. The y margin subtracts s in both
        // cases.
        if (angleDegrees < 90) {
            return new int[]{(int) (Math.abs(Math.sin(angleRad)) * k - sliceMultiplier),
                    (int) (Math.cos(angleRad) * k + semicircleView.getHeight() / 2 - sliceMultiplier)};
        } else {
            return new int[]{(int) (Math.abs(Math.sin(angleRad)) * k),
                    (int) (Math.cos(angleRad) * k + semicircleView.getHeight() / 2 - sliceMultiplier)};

        }
    }

    /**
     * Handles the touches on the icons representing actions, their selectors and on the semicircle view
     * @param v event's source view
     * @param event touch event
     * @return
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.d("toli", "on touch id:" + v.getId() + " semiID:" + semicircleView.getId() + " event:"+event.getAction());
        // Semicircle touches select and edit a sector; any other source is a selector, whose tag
        // is its boundary index.
        if (v.getId() == semicircleView.getId()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // initialX and initialY must be stored before obtainAction runs, because it reads
                // them to find the sector.
                initialX = event.getRawX();
                initialY = event.getRawY();
                actionPressed = obtainAction();
                int[] topLocation = new int[2];
                semicircleView.getLocationInWindow(topLocation);
                int[] rootLocation = new int[2];
                rootRL.getLocationInWindow(rootLocation);
                float originX = topLocation[0] - rootLocation[0];
                // Circle centre relative to rootRL: the semicircle's left edge, at half its
                // height.
                float originY = topLocation[1] - rootLocation[1] + semicircleView.getHeight() / 2;
                //Here it is checked whether the starting point was inside the radius or not
                float dist = GridUtils.getDistance(originX, originY, initialX - rootLocation[0], initialY - rootLocation[1]);
                Log.d("sdf", "dist:" + dist + " semiWid:" + semicircleView.getWidth()+ " extraML:"+extraMarginLeft );
                // Presses farther away than the width (the radius) are not consumed, so the
                // gesture passes on; presses inside return true so the release arrives here.
                if (dist > semicircleView.getWidth()) {
                    return false;
                }
                return true;
            } else {
                //Checks if a tap has to be intercepted and the edit activity for the action brought up. In other cases, this method
                //returns false passing the control to the superclass
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A release more than CLICK_THRESHOLD dp away from the press counts as a drag
                    // and is consumed without opening the chooser.
                    if (GridUtils.getDistance(initialX, initialY, event.getRawX(), event.getRawY()) > CLICK_THRESHOLD * dm.density)
                        return true;
                    // The chooser receives the detector id as row and the sector index as column,
                    // with table -1 and the border-detector flag.
                    Intent intent = new Intent(this, ChooseCellContentActivity.class);
                    Bundle extras = new Bundle();
                    extras.putBoolean("forBorderDetector", true);
                    extras.putBoolean("orientation", isPortrait);
                    extras.putInt("table", -1);
                    extras.putInt("row", bdID);
                    extras.putInt("column", actionPressed);
                    Log.d("aac", "actionPressed:" + actionPressed);
                    // folder actions link to their grid table
                    if (mActions.get(actionPressed).getType() == 4) {
                        // For type 4 the launch intent must parse as an integer, otherwise
                        // parseInt throws.
                        extras.putInt("tableToLink", Integer.parseInt(mActions.get(actionPressed).getLaunchIntent()));
                    } else {
                        Log.d("spifa", "is not folder");
                        extras.putInt("tableToLink", -1);
                    }

                    FirebaseAnalytics.getInstance(mContext.getApplicationContext()).logEvent(getResources().getString(R.string.event_action_edited), null);
                    intent.putExtras(extras);
                    startActivity(intent);
                    return true;
                }
            }
        } else {
            // Selector drag: event coordinates are made relative to rootRL.
            int[] selectorLocation = new int[2];
            semicircleView.getLocationInWindow(selectorLocation);
            int[] rootLocation = new int[2];
            rootRL.getLocationInWindow(rootLocation);
            int connectedDivider = (int) v.getTag();
            float eventY = event.getRawY()-rootLocation[1];
            float eventX = event.getRawX()-rootLocation[0];

            // The angle is measured from the circle centre stored on ACTION_DOWN: atan2 gives the
            // angle above the horizontal, and 90 minus it gives degrees from the top. E.g.
            // straight right gives 90, straight up 0, straight down 180; points left of the centre
            // are clamped onto the vertical axis.
            int verticalDifference = (int)(initialY-eventY);
            int horizontalDifference = (int)(eventX-initialX);
            if(horizontalDifference<0){
                horizontalDifference = 0;
            }
            double angleDegrees = Math.toDegrees(Math.atan2(verticalDifference, horizontalDifference));
            angleDegrees = 90 - angleDegrees;
            // ACTION_DOWN stores the centre and initialAngle and claims the gesture; the angle
            // computed above still used the coordinates stored before this event.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                initialY = selectorLocation[1] - rootLocation[1] + semicircleView.getHeight() / 2;
                initialX = selectorLocation[0] - rootLocation[0];
                initialAngle = angleDegrees;
                return true;
            }
            boolean somethingWasModified = false;
            // Moving toward the top relative to the drag's start: boundary d is held at no less
            // than (d + 1)·20, leaving 20 degrees for each earlier sector; e.g. boundary 2 stops
            // at 60.
            if(angleDegrees<initialAngle){
                if(angleDegrees<(connectedDivider+1)*20){
                    angleDegrees = (connectedDivider+1)*20; //min angle
                }
                if(connectedDivider>0) {
                    for (int i = 0; i < mDegrees.size(); i++)
                        Log.d("del", "mdeg i:" + i + " deg:" + mDegrees.get(i));
                    somethingWasModified = false;
                    // Earlier boundaries are pushed up to stay 20 below their successor; the
                    // dragged boundary's stored value, used in the first comparison, is still the
                    // one from the previous event.
                    for (int i = connectedDivider - 1; i >= 0; i--) {
                        if (mDegrees.get(i) > mDegrees.get(i + 1) - 20) {
                            mDegrees.set(i, mDegrees.get(i + 1) - 20);
                            setIconInPosition(mDegreeSelectors.get(i), SELECTOR, mDegrees.get(i));
                            mDegreeSelectors.get(i).setRotation((mDegrees.get(i) + 225) % 360);
                            somethingWasModified = true;
                        }
                    }
                }

            }else{
                // Moving toward the bottom: boundary d stops at 180 - (n - d)·20 for n boundaries,
                // e.g. n 3 and d 1 give 140; later boundaries are pushed down to stay 20 above
                // their predecessor.
                if(angleDegrees>(180 - (mDegrees.size()-connectedDivider)*20)){
                    angleDegrees = 180 - (mDegrees.size()-connectedDivider)*20; //max angle
                }
                if (connectedDivider < mDegrees.size() - 1) {
                    somethingWasModified = false;
                    for (int i = connectedDivider + 1; i < mDegrees.size(); i++) {
                        if (mDegrees.get(i) < mDegrees.get(i - 1) + 20) {
                            mDegrees.set(i, mDegrees.get(i - 1) + 20);
                            setIconInPosition(mDegreeSelectors.get(i), SELECTOR, mDegrees.get(i));
                            mDegreeSelectors.get(i).setRotation((mDegrees.get(i) + 225) % 360);
                            somethingWasModified = true;
                        }
                    }
                }
            }
            // All views are repositioned only when a neighbour was pushed; otherwise just the
            // dragged selector and the two sectors beside it move below.
            if(somethingWasModified){
                setMovingViewsInPosition();
            }
            for(int idx = 0; idx<mDegrees.size();idx++)
                Log.d("del", "mdeg i:" + idx + " deg:" + mDegrees.get(idx));
            // Commits the angle, redraws the dividers, then rotates and moves the selector;
            // actions d and d + 1 are the sectors on either side of boundary d.
            mDegrees.set(connectedDivider, (int) angleDegrees);
            semicircleView.setAngles(mDegrees);
            v.setRotation((float)((225+angleDegrees)%360));
            setIconInPosition((ImageView) v, SELECTOR, (int) angleDegrees);
            setIconInPosition(mActionDelete.get(connectedDivider), DELETE, getIconDegrees(connectedDivider));
            setIconInPosition(mActionDelete.get(connectedDivider + 1), DELETE, getIconDegrees(connectedDivider + 1));
            setIconInPosition(mActionIcons.get(connectedDivider), ICON, getIconDegrees(connectedDivider));
            setIconInPosition(mActionIcons.get(connectedDivider + 1), ICON, getIconDegrees(connectedDivider + 1));

            // Only the release is written to the database, so intermediate moves cost no writes.
            if(event.getAction() == MotionEvent.ACTION_UP){
                storeBDActions();
                return true;
            }
            return true;
        }


        // Reached by semicircle events that are neither a press nor a release, leaving them
        // unconsumed.
        return false;
    }

    /**
     * Repositions every icon and delete button at its sector midpoint and every selector at its
     * boundary, using the same rotation rule as elsewhere; since there is one selector per
     * boundary, the guard skips the last action.
     */
    private void setMovingViewsInPosition() {
        for(int a = 0; a<mActionIcons.size();a++) {
            setIconInPosition(mActionDelete.get(a), DELETE, getIconDegrees(a));
            setIconInPosition(mActionIcons.get(a), ICON, getIconDegrees(a));
            if (a < mDegrees.size()) {

                setIconInPosition(mDegreeSelectors.get(a), SELECTOR, mDegrees.get(a));
                mDegreeSelectors.get(a).setRotation((mDegrees.get(a) + 225) % 360);
            }
        }
    }

    /**
     * Stores the actions associated with the border detector to the database
     */
    private void storeBDActions(){
        // Performs the same write as onSaveActions: only the action count and boundary angles are
        // set before updateBorderDetectorActions.
        BorderDetectorActions bdActions = new BorderDetectorActions();
        bdActions.setmNumberOfActions(mNumActions);
        bdActions.setmActionDividers(mDegrees);
        BorderDetectorsDBAccess bdaccess = new BorderDetectorsDBAccess(mContext);
        bdaccess.updateBorderDetectorActions(bdActions, bdID);
    }

    /**
     * Determines the action for which the user is editing details
     * @return The index of the action selected
     */
    private int obtainAction() {
        // A single action covers the whole semicircle.
        if (mActions.size() == 1)
            return 0;
        int[] topLocation = new int[2];
        semicircleView.getLocationInWindow(topLocation);
        int[] rootLocation = new int[2];
        rootRL.getLocationInWindow(rootLocation);
        int originX = topLocation[0] - rootLocation[0];
        int originY = topLocation[1] - rootLocation[1] + semicircleView.getHeight() / 2;
        // Converts the stored press to centre-relative coordinates with y growing upward, then to
        // degrees from the top.
        double angleDeg = computeDegrees(initialX - rootLocation[0] - originX,
                originY - initialY + rootLocation[1]);
        Log.d("aac", "angle:" + angleDeg);

        // The first boundary above the angle marks the sector; past every boundary it is the last
        // sector. E.g. with [60, 120], 100 gives 1 and 150 gives 2.
        for (int i = 0; i < mDegrees.size(); i++) {
            if (angleDeg < mDegrees.get(i)) {
                return i;
            }
        }
        return mDegrees.size();
    }

    /**
     * Converts the angle in cartesian coordinates to an angle in the 0-180 range with origin on the
     * horizontal axis and from left to right
     *
     * @param x the x coordinate of the point
     * @param y the y coordinate of the point
     * @return the angle in number of degrees
     */
    private double computeDegrees(float x, float y) {
        // atan2 with |x| yields -90 (down) to 90 (up) and mirrors points left of the centre onto
        // the right side.
        double ansDeg = Math.toDegrees(Math.atan2(y, Math.abs(x)));
        Log.d("selang", "compute:" + ansDeg);
        // (450 - a) mod 360 maps that range onto 0..180; e.g. 90 becomes 0, 0 becomes 90 and -90
        // becomes 180.
        ansDeg = (360 - ansDeg + 90) % 360;// as the origin for the angle is the top point
        Log.d("selang", "conv:" + ansDeg);
        return ansDeg;
    }

    @Override
    protected void onResume() {
        // Reports the resume time to the performance trace before the lifecycle call.
        AppStartTrace.setLauncherActivityOnResumeTime("apps.ipsofacto.swiftopen.Settings.BorderDetectorActionsActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Reports the start time to the performance trace before the lifecycle call.
        AppStartTrace.setLauncherActivityOnStartTime("apps.ipsofacto.swiftopen.Settings.BorderDetectorActionsActivity");
        super.onStart();
    }
}
