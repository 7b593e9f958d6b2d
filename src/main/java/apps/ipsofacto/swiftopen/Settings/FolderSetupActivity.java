/*
 * Configures one folder cell, either from the cell editor or from the swift-actions screen: which
 * table the folder opens, a launch delay in milliseconds, an icon and an all-grids flag. Back and
 * drawer folders get only the delay. onCreate reads the intent extras and inflates one of three
 * layouts; the spinner, slider, checkbox and icon-grid listeners then compare the current choices
 * with the values passed in, to show or hide the save button and switch the navigation icon
 * between X and arrow. Saving writes a CellData through GridsDBAccess.updateCell and restarts the
 * calling settings screen with FLAG_ACTIVITY_CLEAR_TOP, while the home button returns to
 * ChooseCellContentActivity instead.
 */
package apps.ipsofacto.swiftopen.Settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import com.transitionseverywhere.TransitionManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import apps.ipsofacto.swiftopen.Database.GridsDBAccess;
import apps.ipsofacto.swiftopen.Database.StoreMapOfTables;
import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.utils.CellData;
import apps.ipsofacto.swiftopen.utils.TableData;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class FolderSetupActivity extends AppCompatActivity{

    protected static final int MAIN_LIST = 0;
    protected static final int TOGGLES = 2;
    protected static final int SWIFTACTIONS = 1;

        int currentList = MAIN_LIST;
        RecyclerView list;
        Toolbar toolbar;
        Spinner spinner;
        DiscreteSeekBar slider;
        MaterialMenuDrawable materialMenu;
        ImageView chosen_icon;
        GridLayout icon_grid;
        boolean gridVisible = false;

        /**
         * Maps table id to table name and is filled by getTableNames; spinner entries are names,
         * so getInitialSelectedTable and getTableIdFromSpinner use this map to turn them back into
         * ids and need it loaded first.
         */
        Map<Integer, String> map;
        /**
         * A value of -1 marks a folder being created; getTableNames then replaces it with the
         * smallest table key, so the change checks below compare against a real id.
         */
        int tableToLink = -1;//id,table to which the folder leads
        /**
         * Stays -1 unless saving with the first spinner entry creates a table; onSavePressed uses
         * this to choose which id to pass back.
         */
        int newTableId = -1;
        String newTableName;
        Context mContext;
        /**
         * Position of the cell being edited; table is the grid that holds it, which is left out of
         * the spinner list outside border-detector mode.
         */
        int row,column,table;
        /**
         * time follows the slider and oldTime keeps the value on entry, so any difference counts
         * as a modification; the border-detector path sets neither, so both stay 0.
         */
        int time, oldTime;
        String name;
        byte[] iconByteArray;
        TextView saveButton;
        /**
         * Set on the first icon tap and never reset, so after any icon pick the change checks
         * always report modified.
         */
        boolean changedIcon = false;
        boolean isForBorderDetector = false;
        /**
         * Holds the row extra; it is the id handed back in border-detector mode and the row sent
         * when going home.
         */
        int bdID;
        boolean isBack = false;
        boolean isPortrait;
        boolean createdNew = false;
        /**
         * isAllGrids is the flag on entry and isAllGridsChecked the checkbox state now; the
         * Boolean is unboxed in every comparison.
         */
        boolean isAllGrids = false;
        boolean modified = false;
        Boolean isAllGridsChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Reports this activity's create time to the Firebase Performance start trace; onStart and
        // onResume do the same for their phases.
        AppStartTrace.setLauncherActivityOnCreateTime("apps.ipsofacto.swiftopen.Settings.FolderSetupActivity");

        // The theme is applied before super.onCreate and before any layout is inflated, so the
        // views pick it up.
        ThemeUtils.onActivityCreateSetTheme(this);
        super.onCreate(savedInstanceState);


        mContext=this;

        // Defaults to portrait when the extra is absent; the value is passed back on every exit
        // path.
        isPortrait=getIntent().getExtras().getBoolean("orientation", true);

        Bundle data_bundle = getIntent().getExtras();
        bdID=row = data_bundle.getInt("row");
        column = data_bundle.getInt("column");
        table = data_bundle.getInt("table");
        // A missing extra reads as 0, which is treated as an existing link, not as a new folder.
        tableToLink=data_bundle.getInt("tableToLink");

        // -1 means no table is linked yet, so this is a new folder and its save button is shown
        // from the start.
        if(tableToLink==-1)
            createdNew=true;
        isForBorderDetector=data_bundle.getBoolean("forBorderDetector",false);

        Log.d("basa","creatednew:"+createdNew);

        //Coming from Swift actions
        if(isForBorderDetector) {
            initBorderDetectorFolderSetup();
        }
        else { //Coming from configure cell
            // oldTime keeps the incoming delay so later slider moves can be compared against it.
            oldTime=time = data_bundle.getInt("time");
            name = data_bundle.getString("title");
            iconByteArray = data_bundle.getByteArray("icon");
            isAllGrids=data_bundle.getBoolean("allGrids");

            //A named folder without a linked table is a back or drawer folder; anything else gets the folder layout
            if (tableToLink < 0 && (name != null && !name.equals(""))) {
                isBack = true;
                initBackConfig();
            }
            else {
                isBack=false;
                initFolderConfig();
            }
        }

        // Looked up after the init methods have called setContentView, because each layout
        // supplies its own toolbar and save button; the spinner listener checks toolbar for null
        // because it is registered before this point.
        toolbar = (Toolbar) findViewById(R.id.toolbar_cell_content);
        saveButton=(TextView)findViewById(R.id.save_button);
        Log.d("chofa","toolbar null?"+(toolbar==null));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ThemeUtils.updateActivityTitleForLocale(this);
        // A white thin-stroke navigation drawable whose X and arrow states the listeners animate
        // between to signal unsaved changes.
        materialMenu = new MaterialMenuDrawable(this, Color.WHITE, MaterialMenuDrawable.Stroke.THIN);
        toolbar.setNavigationIcon(materialMenu);
        materialMenu.setNeverDrawTouch(true);

        // A new folder starts with X and a visible save button; an existing one starts with the
        // arrow.
        if(createdNew) {
            materialMenu.setIconState(MaterialMenuDrawable.IconState.X);
            saveButton.setVisibility(View.VISIBLE);
            Log.d("basa","creatednew set visible");
        }
        else {
            materialMenu.setIconState(MaterialMenuDrawable.IconState.ARROW);
        }

        if(isForBorderDetector)
            getSupportActionBar().setTitle(getResources().getString(R.string.detector_folder_setup_activity_title));
        else
            getSupportActionBar().setTitle(getString(R.string.grids_settings_folder_dialog_title));

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSavePressed();
            }
        });
    }

    /**
     * Chooses the destination screen by mode, stores the back/drawer cell or the folder cell, then
     * restarts that screen with the id it should show.
     */
    private void onSavePressed() {
        Intent openConfigTabs;

        if(isForBorderDetector)
            openConfigTabs=new Intent(this,BorderDetectorActionsActivity.class);
        else
            openConfigTabs=new Intent(this, GridsConfigTabsActivity.class);

        if(isBack) {
            storeFolder();

            // Back and drawer folders never create a table, so the id handed back is always the
            // table that holds the cell.
            openConfigTabs.putExtra("id",table);
            openConfigTabs.putExtra("orientation",isPortrait);
            openConfigTabs.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(openConfigTabs);
        }
        else {
            storeData();

            //Id will be the one after storing data if the table was created. Else it will be the same as on entering.
            if (newTableId == -1)
                openConfigTabs.putExtra("id", table);
            else {
                Log.d("setfa","put extra, id and setGridName");
                openConfigTabs.putExtra("id", newTableId);
                openConfigTabs.putExtra("setGridName",true);
                openConfigTabs.putExtra("gridName",newTableName);
            }

            openConfigTabs.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // In border-detector mode this replaces the id put above, so that screen always
            // receives bdID.
            if(isForBorderDetector) openConfigTabs.putExtra("id",bdID);

            openConfigTabs.putExtra("orientation", isPortrait);
            Log.d("bdfa","onSavePressed id:"+bdID);
            startActivity(openConfigTabs);
        }
    }

    /**
     * Builds the folder cell from the current UI; getTableIdFromSpinner(true) must run before
     * setName because it may create a table and always sets newTableName.
     */
    private void storeData() {
        Log.d("setfa","store data");
        CellData cd = new CellData();
        cd.setTable(table);
        cd.setRow(row);
        cd.setColumn(column);
        Log.d("ptab","store data, allGrid:"+isAllGridsChecked);
        // Type 8 is stored when the all-grids box is checked, otherwise type 4.
        if(isAllGridsChecked)cd.setType(8);
        else
        cd.setType(4);
        cd.setLaunchIntent(getTableIdFromSpinner(true));
        Log.d("setfa"," newTableName:"+newTableName);
        cd.setName(newTableName);
        // The action string carries the slider delay in milliseconds; border-detector folders have
        // no slider and store "0".
        cd.setAction(isForBorderDetector ? "0" : String.valueOf(slider.getProgress()));
        if (!isForBorderDetector) {  //For border detector we do not need a slider/time cause we don't put timer
            // The icon is drawn into an ARGB bitmap at the drawable's intrinsic size and
            // PNG-compressed; PNG is lossless, so the quality value 100 has no effect.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            Drawable d;
            //Easter egg :D
            if(newTableName.equalsIgnoreCase("darth")||newTableName.equalsIgnoreCase("vader")||newTableName.equalsIgnoreCase("darth vader")||newTableName.equalsIgnoreCase("star wars")||newTableName.equalsIgnoreCase("daddy")||newTableName.equalsIgnoreCase("your father")){
                d= getResources().getDrawable(R.drawable.fol_darth_vader);
                Log.d("setfa","darth");
            }
            else {
                d=chosen_icon.getDrawable();
                Log.d("setfa","not darth");
            }

            Bitmap icon = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(icon);
            d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            d.draw(canvas);
            icon.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, stream);
            cd.setIconByteArray(stream.toByteArray());
        }

        // Writes the cell at table, row and column through the database helper.
        new GridsDBAccess(mContext).updateCell(cd);
    }

    /**
     * Saves a back or drawer cell: tableToLink -1 stores the back name with launch intent "-1",
     * anything else the drawer name with "-2", and both use the same back-folder icon and the
     * slider delay.
     */
    private void storeFolder() {
        CellData cd = new CellData();

        //Back and drawer folders are stored as folders, told apart by their launch intent
        if(tableToLink==-1) {
            cd.setName(getString(R.string.grids_settings_back_dialog_name));
            cd.setLaunchIntent("-1");
        }
        else {
            cd.setName(getString(R.string.grids_settings_drawer_dialog_name));
            cd.setLaunchIntent("-2");
        }

        cd.setTable(table);
        cd.setRow(row);
        cd.setColumn(column);
        cd.setType(4);
        cd.setAction(String.valueOf(slider.getProgress()));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Drawable d = getResources().getDrawable(R.drawable.ic_back_folder);
        Bitmap icon = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        d.draw(canvas);
        icon.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, stream);
        cd.setIconByteArray(stream.toByteArray());
        Log.d("actfa2","store folder table:"+table);
        new GridsDBAccess(mContext).updateCell(cd);
    }

    /**
     * Border-detector folders have only the table spinner, so storeData skips the icon and delay
     * for them.
     */
    private void initBorderDetectorFolderSetup() {
        setContentView(R.layout.setup_folder_from_bd);
            initSpinner();
    }

    /**
     * Full folder layout: shows the incoming icon if bytes were passed, then wires the spinner,
     * slider and icon grid before the checkbox.
     */
    private void initFolderConfig() {
        setContentView(R.layout.setup_folder);

        chosen_icon=(ImageView)findViewById(R.id.chosen_icon);

        if(iconByteArray!=null) {
            Bitmap myLogo = BitmapFactory.decodeByteArray(iconByteArray, 0, iconByteArray.length);
            chosen_icon.setImageDrawable(new BitmapDrawable(getResources(),myLogo));
        }
        initSpinner();
        initSlider();
        initIconSelector();

        // A time of -1 leaves the checkbox at its layout default; any other value restores the
        // incoming all-grids flag.
        if(time!=-1) {
            isAllGridsChecked=isAllGrids;
            ((CheckBox)findViewById(R.id.all_grids_checkbox)).setChecked(isAllGridsChecked);
        }
        ((CheckBox)findViewById(R.id.all_grids_checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                isAllGridsChecked=checked;
                if(!createdNew) {
                    // The first spinner entry yields "-1", which never equals a linked table id,
                    // so picking it counts as modified.
                    int target_id = Integer.parseInt(getTableIdFromSpinner(false));
                    if (!modified && (isAllGrids!=isAllGridsChecked||oldTime != time || changedIcon ||target_id!=tableToLink)) { //If something has been modified, show save button
                        modified = true;
                        Log.d("ptab","oncheckchange SAVE VISIBLE");
                        TransitionManager.beginDelayedTransition(toolbar);
                        saveButton.setVisibility(View.VISIBLE);
                        materialMenu.animateIconState(MaterialMenuDrawable.IconState.X, false);
                    } else if (modified && isAllGrids==isAllGridsChecked&&oldTime == time && !changedIcon&&target_id==tableToLink) {
                        modified = false;
                        TransitionManager.beginDelayedTransition(toolbar);
                        saveButton.setVisibility(View.GONE);
                        materialMenu.animateIconState(MaterialMenuDrawable.IconState.ARROW, false);
                    }
                }
            }
        });
    }

    /**
     * Back and drawer folders only set their delay.
     */
    private void initBackConfig() {
        setContentView(R.layout.setup_back_folder_dialog);
        initSlider();
    }

    /**
     * Grid visibility changes are made inside a delayed transition so they animate.
     */
    private void hideGrid() {
        TransitionManager.beginDelayedTransition(toolbar);
        icon_grid.setVisibility(View.GONE);
    }
    private void showGrid() {
        TransitionManager.beginDelayedTransition(toolbar);
        icon_grid.setVisibility(View.VISIBLE);
    }
    /**
     * Tapping the choose-icon row toggles the icon grid: hiding happens at once, showing after 350
     * ms, and gridVisible flips at tap time, not when the grid actually appears.
     */
    private void initIconSelector() {
        final DisplayMetrics dm=mContext.getResources().getDisplayMetrics();

       final LinearLayout choose_icon_ll=(LinearLayout)findViewById(R.id.choose_icon_ll);
        chosen_icon=(ImageView)findViewById(R.id.chosen_icon);

        if(iconByteArray!=null) {
            Bitmap myLogo = BitmapFactory.decodeByteArray(iconByteArray, 0, iconByteArray.length);
            chosen_icon.setImageDrawable(new BitmapDrawable(getResources(),myLogo));
        }
        icon_grid=(GridLayout)findViewById(R.id.choose_icon_gl);
        icon_grid.setClipChildren(false);

        choose_icon_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(gridVisible) {
                    hideGrid();
                }
                else{
                    choose_icon_ll.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showGrid();
                        }
                    }, 350);
                }
                gridVisible=!gridVisible;
            }
        });

           // Column count comes from integer pixel width divided by 84, then divided by density;
           // for a 1080 px screen at density 3, 1080/84 = 12 and 12/3 gives 4 columns.
           int columns = (int) ((float)(dm.widthPixels/84)/dm.density);
           icon_grid.setColumnCount(columns);
           int width = dm.widthPixels / columns;

        // Each child of the grid is cast to ImageButton, so the layout must hold only those.
        for (int i=0; i<icon_grid.getChildCount(); i++) {

            ImageButton ib = (ImageButton) icon_grid.getChildAt(i);

            ib.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Any icon tap counts as a change and shows save, even when the same icon is
                    // picked again.
                    changedIcon=true;
                    TransitionManager.beginDelayedTransition(toolbar);
                    //The tapped icon moves and shrinks onto the chosen icon, which is swapped once the animation ends
                    saveButton.setVisibility(View.VISIBLE);
                    materialMenu.animateIconState(MaterialMenuDrawable.IconState.X, false);
                    // The current icon fades out over the same 400 ms that the tapped button takes
                    // to fly onto it.
                    Animation moveButton = new AlphaAnimation(1,0);
                    moveButton.setDuration(400);

                    int[] finalPos=new int[2];
                    int[] startPos=new int[2];
                    // Both positions are in screen coordinates, so their difference is the
                    // absolute translation needed.
                    chosen_icon.getLocationOnScreen(finalPos);
                    v.getLocationOnScreen(startPos);

                    AnimationSet s = new AnimationSet(false);//false means don't share interpolators
                    // Fill-after holds the tapped button at its final scale and position until the
                    // end listener starts its fade.
                    s.setFillAfter(true);

                    //The target is offset by 8dp and the icon is scaled relative to the chosen icon's size by 24/40
                    finalPos[0] = (int) (finalPos[0] + 8*dm.density);
                    finalPos[1] = (int) (finalPos[1] + 8*dm.density);
                    // Scaling pivots on the top-left corner; a 120 px chosen icon and an 80 px
                    // button give 120/80*24/40 = 0.9.
                    ScaleAnimation ss =new ScaleAnimation(1, (float)chosen_icon.getWidth()/v.getWidth()*24/40,1,(float)chosen_icon.getHeight()/v.getHeight()*24/40);
                    TranslateAnimation sss= new TranslateAnimation(
                            TranslateAnimation.RELATIVE_TO_SELF, 0,
                            TranslateAnimation.ABSOLUTE, finalPos[0]-startPos[0],
                            TranslateAnimation.RELATIVE_TO_SELF,0,
                            TranslateAnimation.ABSOLUTE,finalPos[1]-startPos[1]);

                    AccelerateDecelerateInterpolator i=new AccelerateDecelerateInterpolator();
                    sss.setInterpolator(i);
                    ss.setInterpolator(i);
                    ss.setDuration(400);
                    sss.setDuration(400);
                    s.addAnimation(ss);
                    s.addAnimation(sss);

                    s.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Animation appear=new AlphaAnimation(0,1);
                            appear.setDuration(50);
                            final Animation disappear = new AlphaAnimation(1,0);
                            disappear.setDuration(150);
                            chosen_icon.setVisibility(View.INVISIBLE);
                            chosen_icon.setImageDrawable(((ImageView)v).getDrawable());
                            chosen_icon.setVisibility(View.VISIBLE);
                            chosen_icon.startAnimation(appear);
                            v.startAnimation(disappear);
                            hideGrid();
                            gridVisible=false;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    v.startAnimation(s);
                    chosen_icon.startAnimation(moveButton);

                }
            });
        }
    }
    /**
     * The delay slider runs from 0 to 3000 ms; a time of -1 keeps the layout's default progress
     * and label. The label updates on every change, but the modified state is recomputed only when
     * the finger lifts.
     */
    private void initSlider() {
        final TextView miliSeconds=(TextView)findViewById(R.id.ms_tv);
        slider=(DiscreteSeekBar)findViewById(R.id.time_to_launch_sb);

        slider.setMax(3000);
        if(time!=-1){
            slider.setProgress(time);
            miliSeconds.setText(String.valueOf(time)+" ms");
        }

        slider.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                miliSeconds.setText(String.valueOf(value)+" ms");
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

                //If the spinner is null, that means is a back/drawer folder
                if(spinner==null) {
                    // Back and drawer folders only compare the delay.
                    time = slider.getProgress();
                    modified = (oldTime == time) ? false : true;
                    Log.d("ptab","modif?"+modified+" new?"+createdNew);
                }
                else{
                    int target_id = Integer.parseInt(getTableIdFromSpinner(false));
                    time = slider.getProgress();
                    // Folders are modified when any of table, all-grids flag, delay or icon
                    // differs from its entry value.
                    modified = (target_id == tableToLink&&isAllGrids==isAllGridsChecked&&oldTime == time && !changedIcon) ? false : true;
                }
                // A new folder keeps save visible even when nothing differs.
                if (modified || createdNew) {
                    TransitionManager.beginDelayedTransition(toolbar);
                    saveButton.setVisibility(View.VISIBLE);
                    materialMenu.animateIconState(MaterialMenuDrawable.IconState.X, false);
                }
                else{
                    TransitionManager.beginDelayedTransition(toolbar);
                    saveButton.setVisibility(View.GONE);
                    materialMenu.animateIconState(MaterialMenuDrawable.IconState.ARROW, false);
                }
            }
        });
    }
    /**
     * getTableNames must run first because it loads map and may replace tableToLink; the selection
     * is set without animation before the listener is attached.
     */
    private void initSpinner() {
        spinner = (Spinner)findViewById(R.id.spinner);
        List<String> list = getTableNames();
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item, list);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);
        Log.d("ptab","init spinner time:"+time+" tabToLink:"+tableToLink+" initSelTab:"+getInitialSelectedTable(list));
                // Position 0 is the create-grid entry in folder mode, or the first table name in
                // border-detector mode.
                if(createdNew)
                    spinner.setSelection(0,false);
                else spinner.setSelection(getInitialSelectedTable(list),false); //At the end , if the table ID to open is not in the table_map anymore, set 0 as default selected
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d("ptab","on item selected");

                // Same four-value comparison as the slider; target_id is -1 for the create-grid
                // entry.
                if(toolbar != null) {
                    int target_id = Integer.parseInt(getTableIdFromSpinner(false));
                    modified = (target_id == tableToLink&&isAllGrids==isAllGridsChecked&&oldTime == time && !changedIcon)? false : true;
                    if (modified || createdNew) {
                        TransitionManager.beginDelayedTransition(toolbar);
                        saveButton.setVisibility(View.VISIBLE);
                        materialMenu.animateIconState(MaterialMenuDrawable.IconState.X, false);
                    } else {
                        TransitionManager.beginDelayedTransition(toolbar);
                        saveButton.setVisibility(View.GONE);
                        materialMenu.animateIconState(MaterialMenuDrawable.IconState.ARROW, false);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Builds the spinner labels: a create-grid entry first (not in border-detector mode), then
     * every table name except the table holding this cell, in the map's iteration order. For a new
     * folder it also sets tableToLink to the smallest key, so keys 3, 5 and 7 give 3; an empty map
     * leaves it at Integer.MAX_VALUE.
     */
    private ArrayList<String> getTableNames() {
        boolean initTableLink=false;
        if(tableToLink==-1){
            createdNew=true;
            initTableLink=true;
            tableToLink=Integer.MAX_VALUE; //Now we will find the smallest table and link it to this one, and we do it by the smallest key
        }
        map = StoreMapOfTables.getMapOfTables(mContext);
        ArrayList<String> list = new ArrayList<>();
        if(!isForBorderDetector) list.add(getString(R.string.grids_settings_folder_dialog_create_grid));
        for(Map.Entry<Integer,String> e : map.entrySet()) {
            if(isForBorderDetector||table != e.getKey())
                list.add(e.getValue()); //Adds the table name not the id
            if(initTableLink&&e.getKey()<tableToLink)
                tableToLink=e.getKey();
        }
        return list;
    }

    /**
     * Searches by name because the create-grid entry shifts list positions away from ids; returns
     * the first matching position, or 0 when the linked table's name is not found.
     */
    private int getInitialSelectedTable(List<String> tableNames) {
        String name=(String)map.get(tableToLink);
        int pos=0;
        for(int i=0; i<tableNames.size();i++){
            if(tableNames.get(i).equals(name)){
                pos=i;
                break;
            }
        }
        return pos;
    }

    /**
     * In folder mode, position 0 either creates a generic table and records its id and name (when
     * storing) or returns "-1" (when only checking). Any other entry is looked up by name, so with
     * tables {3:"Work", 5:"Games"} selecting "Games" returns "5"; duplicate names resolve to the
     * first match, and no match gives "".
     */
    private String getTableIdFromSpinner(boolean toStore) {

        if(!isForBorderDetector&&spinner.getSelectedItemPosition()==0){
            if(toStore) {
                TableData newTable = StoreMapOfTables.putGenericTable(mContext);
                newTableId = newTable.getId();
                newTableName = newTable.getName();
                return String.valueOf(newTable.getId());
            }
            else return "-1"; //Case id is -1 when it is only at beginning, and we store the new table in onsave
        }
        else{
            String name= spinner.getSelectedItem().toString();
            newTableName=name;

            for(Map.Entry<Integer,String> e : map.entrySet() )
            {
                if(name.equals(e.getValue()))
                    return String.valueOf(e.getKey());
            }
            return "";
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        boolean result;

        // Returns to ChooseCellContentActivity with the cell position; for a new folder
        // tableToLink may already have been replaced by getTableNames, so the smallest table id is
        // sent rather than -1.
        if (item.getItemId() == android.R.id.home) {

            Intent choose_cell_content = new Intent(this, ChooseCellContentActivity.class);
            Bundle data_bundle=new Bundle();
            data_bundle.putBoolean("orientation", isPortrait);
            data_bundle.putBoolean("forBorderDetector",isForBorderDetector);
            data_bundle.putInt("table",table);
            data_bundle.putInt("row",bdID);
            data_bundle.putInt("column",column);
            data_bundle.putInt("tableToLink",tableToLink);
            choose_cell_content.putExtras(data_bundle);
            choose_cell_content.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(choose_cell_content);

            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("apps.ipsofacto.swiftopen.Settings.FolderSetupActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("apps.ipsofacto.swiftopen.Settings.FolderSetupActivity");
        super.onStart();
    }
}
