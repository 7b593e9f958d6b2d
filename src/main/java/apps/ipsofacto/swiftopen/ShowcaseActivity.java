/*
 * Runs a first-use tour over a copy of the first grid, then gets the user to the point of opening
 * the floating launcher from a screen edge. onCreate builds the cells from the database as
 * invisible views and waits for the first layout pass, which sizes them and then either starts the
 * three-step showcase or, when relaunched after the overlay permission was granted, jumps straight
 * to the hand animation. Dismissing the last showcase item leads to the permission panel or to
 * onSwiftOpenReady, which starts the floating service and animates a hand at the edge detector. A
 * local "showcase_finger_detected" broadcast, received only while resumed, moves on to
 * SettingsActivityMain and finishes this activity.
 */
package apps.ipsofacto.swiftopen;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.transitions.everywhere.TransitionManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import apps.ipsofacto.swiftopen.Database.BorderDetectorsDBAccess;
import apps.ipsofacto.swiftopen.Database.GridsDBAccess;
import apps.ipsofacto.swiftopen.Floating.FloatingLauncherAndDetector;
import apps.ipsofacto.swiftopen.Models.BorderDetectorData;
import apps.ipsofacto.swiftopen.utils.CellData;
import apps.ipsofacto.swiftopen.utils.FolderData;
import apps.ipsofacto.swiftopen.utils.ImageUtils;
import apps.ipsofacto.swiftopen.utils.Prefs;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import wei.mark.standout.StandOutWindow;

public class ShowcaseActivity extends Activity {

    Context mContext;
    GridLayout mGrid;
    /**
     * cellWidth and cellHeight are only valid after updateSizes has run on the first layout pass;
     * initShowcase depends on them. The counts come from string preferences, defaulting to 3
     * columns and 4 rows.
     */
    int cellWidth, cellHeight, numberOfColumns, numberOfRows;
    /**
     * Taken from the "showcase_folders_side" extra: 0 places the folders highlight on the right, 1
     * on the left, and any other value leaves both highlights unsized with empty text.
     */
    int side = 0;
    View highlight1;
    View highlight2;
    TextView contentTV;
    LinearLayout permissionsLayout;
    /**
     * Only whether the "extra_showcase_after_draw_permission" string is present matters; its value
     * is never read.
     */
    Boolean fromPermission=false;
    private static final int OVERLAY_PERMISSION_REQ_CODE = 0;
    DisplayMetrics dm;
    ImageView handIV;
    TextView readyTV;
    /**
     * Makes the layout work run only once, even if the listener is called again before it is
     * removed.
     */
    boolean vtoExecuted=false;
    /**
     * Kept in a field so an earlier watcher can be stopped before a new one is registered, and
     * again in onDestroy.
     */
    AppOpsManager.OnOpChangedListener opChangedListener;
    /**
     * Kept so a repeat call to onSwiftOpenReady, or onDestroy, can cancel the running animator.
     */
    ValueAnimator handAnim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.showcase_layout);
        mContext=this;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            side = extras.getInt("showcase_folders_side");
            String fromPermissionStr = extras.getString("extra_showcase_after_draw_permission");
            if (fromPermissionStr!=null){
                fromPermission=true;
            }
        }
        mGrid = (GridLayout) findViewById(R.id.grid_for_showcase);
        highlight1 = findViewById(R.id.highlight1);
        highlight2 = findViewById(R.id.highlight2);
        contentTV = (TextView) findViewById(R.id.content_tv);
        permissionsLayout=(LinearLayout)findViewById(R.id.permission_request_layout);
        handIV = (ImageView) findViewById(R.id.hand_imageview);
        readyTV = (TextView) findViewById(R.id.ready_textview);
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(mContext);
        // parseInt throws NumberFormatException if the stored preference is not numeric.
        numberOfColumns=Integer.parseInt(prefs.getString("numberOfColumns","3"));
        numberOfRows=Integer.parseInt(prefs.getString("numberOfRows","4"));
        dm=getBaseContext().getResources().getDisplayMetrics();//used in dp to pixel conversion
        // The grid has no size yet in onCreate, so sizing and the showcase are deferred to the
        // first global layout with a non-zero width.
        ViewTreeObserver vto = mGrid.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Passes that report zero width are ignored and the listener stays registered
                    // until a real size arrives.
                    if (mGrid.getWidth() > 0)
                    {
                        if(vtoExecuted){
                            Log.d("shcafa","vto executed");
                            return;
                        }else{
                            vtoExecuted=true;
                        }
                        updateSizes(mGrid.getWidth(),mGrid.getHeight());
                        // A relaunch from the permission watcher skips the tour and shows the
                        // ready screen, because the tour was already finished before the
                        // permission request.
                        if (!fromPermission){//normal case - run showcase
                            initShowcase();
                        }else{//ran this before to check for permission - don't want to re-run showcase ;)
                            mGrid.setVisibility(View.GONE);
                            onSwiftOpenReady();
                        }
                        // Ensure you call ViewTreeObserver.removeOnGlobalLayoutListener()
                        // Just in case, we'll remove this as soon as we hit it.
                        if (vto.isAlive()) {
                            // on some API versions it **will** be alive.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                vto.removeGlobalOnLayoutListener(this);
                            } else {
                                vto.removeOnGlobalLayoutListener(this);
                                Log.d("shcafa","remove viewtree");
                            }
                        }else{
                            Log.d("shcafa","not alive");
                        }
                    }
                }
            });
        }
        // The cells are added here, before any layout pass, so the layout listener always finds
        // children to size and reveal.
        createGrid(mGrid);

        // Created here but registered only between onResume and onPause, so a detection that
        // arrives while paused is not delivered to it.
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("shcafa", "notification received showcase!");
                        Intent intent1 = new Intent(ShowcaseActivity.this, SettingsActivityMain.class);
                        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent1);
                        finish();
                }
        };
    }

    /**
     * sizes the highlights according to user's setting of number of columns and rows
     * and whether they chose to put the folders on the left or right, then runs the showcase.
     */
    private void initShowcase() {
        RelativeLayout.LayoutParams highlight1Params = (RelativeLayout.LayoutParams) highlight1.getLayoutParams();
        RelativeLayout.LayoutParams highlight2Params = (RelativeLayout.LayoutParams) highlight2.getLayoutParams();
            Log.d("shcafa","init showcase");
        String item2String="";
        // Example: a 1080 by 1600 grid with 3 columns and 4 rows gives 360 by 400 cells, so
        // highlight1 is 360 by 1600 and highlight2 is 720 by 1600. The factor 4 spans the whole
        // height only when there are 4 rows.
        if (side==0) {//put on right side
            highlight1Params.height=4*cellHeight;//todo a kind of a hack - make it dynamic
            highlight1Params.width=cellWidth;
            highlight1Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            highlight2Params.height=4*cellHeight;
            highlight2Params.width=2*cellWidth;
            highlight2Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            item2String=getString(R.string.first_folders_right);

        }else if (side==1) {//put on left side
            highlight1Params.height=4*cellHeight;//todo a kind of a hack - make it dynamic
            highlight1Params.width=cellWidth;
            highlight1Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            highlight2Params.height=4*cellHeight;
            highlight2Params.width=2*cellWidth;
            highlight2Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            item2String=getString(R.string.first_folders_left);
        }

        // Waits 300 ms before each item is shown.
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(300);
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence((Activity) mContext);
        sequence.setConfig(config);

        // The items play in the order they are added: the outside area, then highlight1, then
        // highlight2.
        sequence.addSequenceItem(
                new MaterialShowcaseView.Builder((Activity) mContext)

                        .setTarget(findViewById(R.id.outside_view))
                        .setContentText(getString(R.string.first_touch_to))
                        .withRectangleShape()
                        .setDismissOnTouch(true)
                        .build()

        );

        sequence.addSequenceItem(
                new MaterialShowcaseView.Builder((Activity) mContext)

                        .setTarget(highlight1)
                        .setContentText(item2String)
                        .withRectangleShape()
                        .setDismissOnTouch(true)
                        .build()

        );

        // Built separately and kept final so the dismiss listener can recognise it by reference.
        final MaterialShowcaseView lastShowcase = new MaterialShowcaseView.Builder((Activity) mContext)
                .setTarget(highlight2)
                .setContentText(getString(R.string.first_content))
                .setDismissOnTouch(true)
                .withRectangleShape()
                .build();

        sequence.addSequenceItem(lastShowcase);

        sequence.start();
        sequence.setOnItemDismissedListener(new MaterialShowcaseSequence.OnSequenceItemDismissedListener() {
            @Override
            public void onDismiss(MaterialShowcaseView itemView, int position) {
                Log.d("shcafa","onDismiss. i:"+position);
                // Only dismissing the final item moves on; dismissing the earlier items only logs.
                if (lastShowcase==itemView) {
                    // canDrawOverlays exists only from API 23, so older devices go straight to the
                    // ready screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        if (!Settings.canDrawOverlays(mContext)) {

                            TransitionManager.beginDelayedTransition((RelativeLayout) findViewById(R.id.showcase_activity));
                            mGrid.setVisibility(View.GONE);
                            permissionsLayout.setVisibility(View.VISIBLE);
                            Button positiveButton=(Button)findViewById(R.id.positive_button);
                            positiveButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                            Uri.parse("package:" + getPackageName()));//specific app settings, new in API 23

                                    PackageManager m = getPackageManager();

                                    try {
                                        final ApplicationInfo applicationInfo = m.getApplicationInfo(getPackageName(), 0);
                                        final AppOpsManager appOpsManager = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
                                        // Stops any earlier watcher first, so repeated taps on the
                                        // button do not stack listeners.
                                        if (opChangedListener != null) {
                                            appOpsManager.stopWatchingMode(opChangedListener);
                                        }
                                        appOpsManager.startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, getPackageName(),
                                                opChangedListener = new AppOpsManager.OnOpChangedListener() {
                                                    @Override
                                                    public void onOpChanged(String op, String packageName) {
                                                        // The callback fires on any change to the op, so the
                                                        // mode is checked again and only an allowed mode
                                                        // relaunches the activity.
                                                        int mode = appOpsManager.checkOpNoThrow(op, applicationInfo.uid, packageName);
                                                        if (mode == AppOpsManager.MODE_ALLOWED) {
                                                            Intent intent = new Intent(mContext, ShowcaseActivity.class);
                                                            // CLEAR_TOP together with the extra brings up an
                                                            // instance whose fromPermission path skips the tour
                                                            // and goes to the ready screen.
                                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                            intent.putExtra("extra_showcase_after_draw_permission", "from_permission");
                                                            startActivity(intent);
                                                        }

                                                        Log.d("perm", "onOpChanged!!!!!!!!!");
                                                        // The watcher removes itself after the first change,
                                                        // whether or not it was a grant.
                                                        appOpsManager.stopWatchingMode(this);
                                                    }
                                                });
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                    // The settings screen opens even when the package lookup fails
                                    // and no watcher is registered.
                                    startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
                                }
                            });

                            // Declining skips the permission step and opens the main settings in a
                            // cleared task.
                            Button negativeButton=(Button)findViewById(R.id.negative_button);
                            negativeButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(mContext, SettingsActivityMain.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();
                                }
                            });



                        } else {
                            onSwiftOpenReady();
                        }
                    }else{
                        onSwiftOpenReady();
                    }
                    // Marks the autoconfig showcase as done as soon as the last item is dismissed,
                    // whatever the permission outcome.
                    Prefs.setShowAutoconfigShowcase(mContext, false);
                }
            }
        });
    }

    @TargetApi(23)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both this result and the AppOps watcher can report a grant, so onSwiftOpenReady may run
        // twice; it cancels the previous animator to cope with that.
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE && Settings.canDrawOverlays(this)) {
            // draw perm success
            onSwiftOpenReady();
        }
    }

    /**
     * tapfinger layout with animated hand
     */
    private void onSwiftOpenReady(){
        // Sends code 18 through StandOut to FloatingLauncherAndDetector only when the service is
        // not already running.
        if (!FloatingLauncherAndDetector.isRunning) {
            FloatingLauncherAndDetector.sendData(mContext, FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID, 18, null, null, StandOutWindow.DISREGARD_ID);
        }

        RelativeLayout.LayoutParams handParams= null;
        int direction;
        numberOfColumns=Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mContext).getString("numberOfColumns","3"));
        // Reads border detector 1 from the database to find the screen edge and span where the
        // user should swipe.
        BorderDetectorData data=new BorderDetectorsDBAccess(mContext).getBorderDetector(1,mContext);
        if (data.getSide()==0) {//put on left side
            // Example: position 600 and length 400 give middleY 600 + 200 = 800, so the hand's top
            // margin lines up with the middle of the detector.
            int middleY=data.getPosition()+data.getLength()/2;
            handParams = (RelativeLayout.LayoutParams) handIV.getLayoutParams();
            handParams.setMargins(0,middleY,0,0);
            handParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // The sign makes the hand sweep inward: right from the left edge and left from the
            // right edge.
            direction=1;
        }else{//put on right side
            int middleY=data.getPosition()+data.getLength()/2;
            handParams = (RelativeLayout.LayoutParams) handIV.getLayoutParams();
            handParams.setMargins(0,middleY,0,0);
            handParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            direction=-1;

        }
        TransitionManager.beginDelayedTransition((RelativeLayout) findViewById(R.id.showcase_activity));
        mGrid.setVisibility(View.GONE);
        permissionsLayout.setVisibility(View.GONE);
        handIV.setVisibility(View.VISIBLE);
        readyTV.setVisibility(View.VISIBLE);
        if (handAnim != null) {
            handAnim.cancel();
        }
        // Example with density 3 on the left side: the translation runs from -90 px to 450 px; on
        // the right side it runs from 90 px to -450 px.
        handAnim = ValueAnimator.ofInt(direction*(int) (-30*dm.density), direction*(int) (150*dm.density));
        handAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                handIV.setTranslationX((Integer) animation.getAnimatedValue());
            }
        });
        handAnim.setDuration(1000);
        // Repeats until it is cancelled by the next call to this method or by onDestroy.
        handAnim.setRepeatCount(ValueAnimator.INFINITE);
        handAnim.setRepeatMode(ValueAnimator.RESTART);
        handAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        handAnim.start();
    }

    private BroadcastReceiver mMessageReceiver;

    /**
     * Registering here and unregistering in onPause ties finger detection to the activity being in
     * the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Register to receive messages.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mMessageReceiver,
                new IntentFilter("showcase_finger_detected"));
    }

    @Override
    protected void onPause() {
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops a watcher that the user never answered, so the system service no longer calls into
        // a destroyed activity.
        if (opChangedListener != null) {
            ((AppOpsManager) getSystemService(APP_OPS_SERVICE)).stopWatchingMode(opChangedListener);
            opChangedListener = null;
        }
        if (handAnim != null) {
            handAnim.cancel();
        }
        super.onDestroy();
    }

    /**
     * Integer division drops the remainder: 1000 px over 3 columns gives 333 px cells and leaves 1
     * px unused. A zero column or row count throws ArithmeticException.
     */
    private void updateSizes(int width, int height){
        int personalWidth=width/numberOfColumns;
        int personalHeight=height/numberOfRows;
        cellWidth=personalWidth;
        cellHeight=personalHeight;
        for (int i = 0; i < mGrid.getChildCount(); i++) {
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width=personalWidth;
            params.height=personalHeight;
            // The cast holds because createGrid adds nothing but CellViews to this grid.
            CellView cell = (CellView) mGrid.getChildAt(i);
            cell.setLayoutParams(params);
            // Cells start invisible in createGrid and appear only once they have their real size.
            cell.setVisibility(View.VISIBLE);
        }
    }

    private void createGrid(GridLayout grid) {
        grid.setColumnCount(numberOfColumns);
        // Cells fill row by row: with 3 columns, counter 7 becomes row 7/3 = 2 and column 7%3 = 1.
        for (int cellCounter = 0; cellCounter < numberOfRows*numberOfColumns; cellCounter++) {

            CellView cell = getCellView(cellCounter/numberOfColumns,cellCounter%numberOfColumns);
            cell.setVisibility(View.INVISIBLE);
            // set unique id
            cell.setTag(cellCounter);
            grid.addView(cell);

        }
    }

    private CellView getCellView(int row, int column) {
        int position=column+numberOfColumns*row;

        String name = null;
        Drawable icon = null;
        // Always reads grid 0, the first grid, whatever grid the user is editing.
        CellData cellData = new GridsDBAccess(mContext).getCellData(0,row,column);
        // Each case picks a label and icon for the stored cell type; a type not listed leaves both
        // null, giving a cell with no icon and no label.
        switch (cellData.getType()){
            case 0:
                // An empty cell shows the add icon with no label.
                name="";
                icon = getResources().getDrawable(R.drawable.ic_add);
                break;
            case 1:
            case 2:
                name=cellData.getName();
                byte[] byteArray=cellData.getIconByteArray();
                // decodeByteArray returns null for bytes it cannot decode, which gives a drawable
                // with no bitmap.
                Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                icon= new BitmapDrawable(mContext.getResources(), bmp);
                break;
            case 3:
                name=cellData.getName();
                byte[] byteArrayWidget=cellData.getIconByteArray();
                Bitmap bmpWidget = BitmapFactory.decodeByteArray(byteArrayWidget, 0, byteArrayWidget.length);
                icon= new BitmapDrawable(mContext.getResources(), bmpWidget);

                break;
            case 5 :
                name="Alt + tab";
                icon = mContext.getResources().getDrawable(R.drawable.ic_alt_tab);
                break;
            case 6 :
                name = cellData.getName();
                icon = getToggleDrawable(Integer.parseInt(cellData.getAction()));
                break;
            case 4 :
            case 8 :
                name = cellData.getName();
                byte[] bytearray = cellData.getIconByteArray();
                // Only the folder types check for a missing icon; with no bytes the icon stays
                // null and the cell is built without a bitmap.
                if (bytearray != null) {
                    bmp = BitmapFactory.decodeByteArray(bytearray, 0, bytearray.length);
                    icon = new BitmapDrawable(getResources(), bmp);
                }
                FolderData data = new FolderData();
                data.setTableId(Integer.parseInt(cellData.getLaunchIntent()));
                data.setTime(Integer.parseInt(cellData.getAction()));
                data.setIconByteArray(bytearray);
                String folderNameString = cellData.getName();
                if (cellData.getType()==8) {
                    data.setAllGrids(true);
                }else{
                    data.setAllGrids(false);
                }
                break;
            case 9 :
                // Actions 2, 3 and 4 map to home, recent apps and recent calls; any other action
                // leaves the name and icon null.
                if (Integer.valueOf(cellData.getAction())==4){
                    icon = mContext.getResources().getDrawable(R.drawable.ic_recent_calls);
                    name = mContext.getResources().getString(R.string.swiftactions_recent_call);
                }
                else if (Integer.valueOf(cellData.getAction())==3){
                    name = mContext.getResources().getString(R.string.swiftactions_recent_app);
                    icon = mContext.getResources().getDrawable(R.drawable.ic_recent_apps);
                }
                else if (Integer.valueOf(cellData.getAction())==2){
                    name = mContext.getResources().getString(R.string.swiftactions_home);
                    icon = mContext.getResources().getDrawable(R.drawable.ic_home_48dp);
                }
        }

        // Folds the theme to 1 or 0, so any theme other than 1 is shown as 0.
        int theme= ThemeUtils.getTheme()== 1 ?1:0 ;



        CellView frame;
        // Converts the drawable to a bitmap only when one was chosen; otherwise CellView receives
        // null.
        if (icon!=null) {
            frame= new CellView(mContext, name, ImageUtils.drawableToBitmap(icon),theme);
        }else{
            frame= new CellView(mContext, name, null,theme);
        }

        frame.setTag(position);
        frame.setBackgroundDrawable(getResources().getDrawable(R.drawable.ripple_cellview_config));
        return frame;
    }


    /**
     * Maps toggle numbers 0 to 6 to their icons; any other value falls back to the launcher icon.
     */
    private Drawable getToggleDrawable(int which) {
        Drawable icon;
        switch (which){
            case 0:icon = mContext.getResources().getDrawable(R.drawable.ic_network_wifi_48dp); break;
            case 1:icon = mContext.getResources().getDrawable(R.drawable.ic_flashlight_48dp); break;
            case 2:icon = mContext.getResources().getDrawable(R.drawable.ic_screen_rotation_48dp); break;
            case 3:icon = mContext.getResources().getDrawable(R.drawable.ic_bluetooth_48dp); break;
            case 4:icon = mContext.getResources().getDrawable(R.drawable.ic_airplanemode_on_48dp); break;
            case 5:icon = mContext.getResources().getDrawable(R.drawable.ic_wifi_tethering_48dp); break;
            case 6:icon = mContext.getResources().getDrawable(R.drawable.ic_network_cell_48dp); break;
            default:icon = mContext.getResources().getDrawable(R.drawable.ic_launcher); break;
        }

        return icon;
    }
}
