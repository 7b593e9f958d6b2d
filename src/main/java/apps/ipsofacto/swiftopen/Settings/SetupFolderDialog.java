/*
 * Edits one grid cell as either a back-style cell or a folder cell that links to another table,
 * then writes the cell to the database and reopens the grid configuration screen. newInstance
 * copies the cell's position, delay, link target, title, icon and all-grids flag from a Bundle
 * into static fields. onCreateDialog reads tableToLink and the title to pick a layout, pre-fills
 * the slider, spinner and checkbox, and wires up the animated icon picker. On the positive button,
 * onPositivePressed runs storeFolder or storeData, and each encodes an icon as PNG and calls
 * GridsDBAccess.updateCell. Only after that does it start GridsConfigTabsActivity with the
 * resulting table id.
 */
package apps.ipsofacto.swiftopen.Settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import apps.ipsofacto.swiftopen.Database.GridsDBAccess;
import apps.ipsofacto.swiftopen.Database.StoreMapOfTables;
import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.utils.CellData;
import apps.ipsofacto.swiftopen.utils.TableData;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class SetupFolderDialog extends DialogFragment
{
    public Dialog d;
    boolean gridVisible = false;  //initially grids not visible
    GridLayout icon_grid;
    View content;
    static String name;
    DiscreteSeekBar slider;
    TextView chooseTableTV;
    ImageView chosen_icon;
    DisplayMetrics dm;
    static byte[] iconByteArray;
    CheckBox allGridsCB;
    /**
     * These values are class-wide and filled by newInstance, so a later newInstance call replaces
     * them for every instance. A time of -1 leaves the slider, the spinner selection and the
     * checkbox at their layout defaults.
     */
    static int row, column, table, time, tableToLink;
    Spinner spinner;
    /**
     * Table id to name map loaded by getTableNames. getInitialSelectedTable and
     * getTableIdFromSpinner both read it, so getTableNames must run first, as it does in
     * onCreateDialog.
     */
    Map<Integer, String> map;
    RelativeLayout decideRL;
    /**
     * Set when onCreateDialog picks the back-style layout. onPositivePressed branches on it to
     * choose storeFolder or storeData.
     */
    boolean isBack = false;
    static boolean isAllGrids;
    /**
     * Stays -1 unless getTableIdFromSpinner creates a new table. When it changes,
     * onPositivePressed sends this id and newTableName instead of table.
     */
    int newTableId = -1;
    String newTableName;
    /**
     * Mirrors the checkbox state. storeData turns true into cell type 8 and false into type 4.
     */
    Boolean isAllGridsChecked = false;

    public SetupFolderDialog(){}

    /**
     * Fills the static fields before the fragment exists so onCreateDialog can read them, and
     * keeps the same bundle as arguments. When tableToLink is negative, the bundle must hold a
     * non-null "title", because onCreateDialog calls equals on it.
     */
    public static SetupFolderDialog newInstance(Bundle bundle)
    {
        //extract variables from Bundle
        row = bundle.getInt("row");
        column = bundle.getInt("column");
        table = bundle.getInt("table");
        time = bundle.getInt("time");
        tableToLink = bundle.getInt("tableToLink");
        name = bundle.getString("title");
        iconByteArray = bundle.getByteArray("icon");
        isAllGrids = bundle.getBoolean("allGrids");

        SetupFolderDialog d = new SetupFolderDialog();
        d.setArguments(bundle);
        return d;
    }

    @Override
    public Dialog onCreateDialog(Bundle b)
    {
        // Screen density converts the 8 dp offsets used in the icon animation into pixels.
        dm = getActivity().getResources().getDisplayMetrics();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater  inflater = getActivity().getLayoutInflater();

        String title;
        MaterialDialog dialog;

        //if is back button (since title is only provided for back and folder cells)
        if(tableToLink<0&&!name.equals(""))
        {
            // Back-style mode is chosen only when tableToLink is negative and the title is
            // non-empty. For example, tableToLink -1 with a title gives the back layout, while
            // tableToLink 5 always gives the folder layout.
            isBack = true;

            //inflate the back cell layout
            content = inflater.inflate(R.layout.setup_back_folder_dialog, null);
            //get the time label and seek bar
            TextView ms = (TextView)content.findViewById(R.id.ms_tv);
            slider = (DiscreteSeekBar)content.findViewById(R.id.time_to_launch_sb);
            // The delay range is 0 to 3000, and the store methods save the chosen value as text in
            // the cell's action.
            slider.setMax(3000);
            if(time!=-1)
            {
                slider.setProgress(time);
                ms.setText(String.valueOf(time)+" ms");
            }
            slider.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener()
            {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser)
                {
                    // Keeps the label in step with the slider while dragging, in the same "N ms"
                    // form used for the initial value.
                    ms.setText(String.valueOf(value)+" ms");
                }

                @Override
                public void onStartTrackingTouch(DiscreteSeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(DiscreteSeekBar seekBar) {}
            });

            //is back cell
            if(tableToLink==-1)
                title = getString(R.string.grids_settings_back_dialog_title);
            //is folder
            else
            {
                // Any negative tableToLink other than -1 lands here. It reuses the back layout
                // with drawer wording, and storeFolder later saves launch intent -2 for it.
                title = getString(R.string.grids_settings_drawer_dialog_title);
                ((TextView)content.findViewById(R.id.choose_time_tv_back)).setText(getString(R.string.grids_settings_drawer_dialog_folder_time));
            }
            // autoDismiss(false) keeps the dialog open after a button press, so each callback
            // closes the dialog itself after a 150 ms delay.
            dialog = new MaterialDialog.Builder(getActivity())
                    .title(title)
                    .autoDismiss(false)
                    .iconRes(R.drawable.ic_back_24dp)
                    .negativeText(getString(R.string.grids_settings_back_dialog_negative_button))
                    .positiveText(getString(R.string.grids_settings_back_dialog_positive_button))
                    .customView(content, true)
                    .onPositive(new MaterialDialog.SingleButtonCallback()
                    {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                        {
                            onPositivePressed(dialog);
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback()
                    {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                        {
                            // The cancel is posted 150 ms later instead of called at once.
                            // Handler() binds to the calling thread's looper, which here is the UI
                            // thread.
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    dialog.cancel();
                                }
                            }, 150);
                        }
                    })
                    .build();
        }
        //is folder cell
        else
        {
            //inflate the folder cell layout
            content  = inflater.inflate(R.layout.setup_folder_dialog, null);
            // Spinner item 0 is the create-grid entry added by getTableNames, and the remaining
            // items are the names of the other tables.
            spinner = (Spinner)content.findViewById(R.id.spinner);
            List<String> spinnerArray =  getTableNames();
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, spinnerArray);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(spinnerArrayAdapter);
            // The linked table is preselected only for a stored setting (time not -1). Otherwise
            // item 0 stays selected, which getTableIdFromSpinner treats as a request for a new
            // table.
            if(time!=-1)
                spinner.setSelection(getInitialSelectedTable(spinnerArray));

            //get the views of layout
            decideRL = (RelativeLayout)content.findViewById(R.id.decide_time_rl);
            chooseTableTV = (TextView)content.findViewById(R.id.choose_table_tv);
            allGridsCB = (CheckBox) content.findViewById(R.id.all_grids_checkbox);

            TextView ms = (TextView)content.findViewById(R.id.ms_tv);
            slider = (DiscreteSeekBar)content.findViewById(R.id.time_to_launch_sb);
            slider.setMax(3000);

            if(time!=-1)
            {
                slider.setProgress(time);
                ms.setText(String.valueOf(time)+" ms");
            }
            slider.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser)
                {
                    ms.setText(String.valueOf(value)+" ms");
                }

                @Override
                public void onStartTrackingTouch(DiscreteSeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(DiscreteSeekBar seekBar) {}
            });

            if(time!=-1)
            {
                // Restores the stored all-grids flag into both the field and the checkbox. The
                // change listener is attached afterwards, so this setChecked call does not pass
                // through it.
                isAllGridsChecked = isAllGrids?  true : false;
                CheckBox c = (CheckBox) content.findViewById(R.id.all_grids_checkbox);
                c.setChecked(isAllGridsChecked);
            }
            CheckBox c = (CheckBox) content.findViewById(R.id.all_grids_checkbox);
            c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b)
                {
                    isAllGridsChecked = b;
                }
            });

            builder.setView(content);
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.grids_settings_folder_dialog_title));
            builder.setNegativeButton(getString(R.string.grids_settings_folder_dialog_negative_button), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            dialog.cancel();
                        }
                    }, 150);
                }
            });
            builder.setPositiveButton(getString(R.string.grids_settings_folder_dialog_positive_button), null);

            LinearLayout choose_icon_ll = (LinearLayout) content.findViewById(R.id.choose_icon_ll);

            //manage icon folder picker
            chosen_icon = (ImageView)content.findViewById(R.id.chosen_icon);

            //set initial folder icon if it exists
            if (iconByteArray!=null)
            {
                // Decodes the stored icon bytes so the preview shows the cell's current icon. When
                // no bytes were passed, the layout's default image stays.
                Bitmap bmp = BitmapFactory.decodeByteArray(iconByteArray, 0, iconByteArray.length);
                chosen_icon.setImageDrawable(new BitmapDrawable(getResources(), bmp));
            }

            icon_grid = (GridLayout)content.findViewById(R.id.choose_icon_gl);
            // Turning off clipping lets child icons stay drawn while their animation carries them
            // outside the grid's bounds.
            icon_grid.setClipChildren(false);
            // Each tap toggles the icon grid. The flag flips at tap time, while showGrid itself
            // runs 350 ms later.
            choose_icon_ll.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    //if grid is hidden, load the icons
                    if(!gridVisible)
                    {
                        choose_icon_ll.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showGrid();
                            }
                        }, 350);
                    }
                    //hide the icons
                    else
                        hideGrid();

                    //change the state of grid visibility
                    gridVisible = !gridVisible;
                }
            });

            int width = (int)((content.getWidth()-8*dm.density)/3);

            Log.d("icSiz", "iconsWidth:" + width);
            Log.d("icSiz", "contentWidth:" + content.getWidth());

            Log.d("icSiz", "resta:" + ((8 * dm.density) / 160));
            // Gives every child of the grid the same pick animation, so each child must be an
            // ImageButton or the cast fails.
            for(int i=0;i<icon_grid.getChildCount();i++)
            {
                final ImageButton icon = (ImageButton)icon_grid.getChildAt(i);

                icon.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Fades the old preview out over the same 400 ms as the move.
                        final Animation fadeChecked = new AlphaAnimation(1, 0);
                        fadeChecked.setDuration(400);

                        final int[] to = new int[2];
                        final int[] from = new int[2];
                        chosen_icon.getLocationOnScreen(to);
                        v.getLocationOnScreen(from);

                        final AnimationSet replaceAnimation = new AnimationSet(false);
                        // setFillAfter keeps the button in its shrunken, moved state when the set
                        // ends, until the fade-out started in onAnimationEnd replaces that
                        // animation.
                        replaceAnimation.setFillAfter(true);

                        // Shifts the target right and down by 8 dp, for example 16 px at density
                        // 2.0.
                        to[0]+=8*dm.density;
                        to[1]+=8*dm.density;

                        //shrink the tapped icon and move it onto the chosen icon
                        ScaleAnimation wAnim = new ScaleAnimation(1, 24f/40*((float)chosen_icon.getWidth()/(float)v.getWidth()), 1, 24f/40*((float)chosen_icon.getHeight()/(float)v.getHeight()));
                        // The scale above ends at 24/40 of the size ratio around the default
                        // top-left pivot, so a 120 px preview and an 80 px button give 0.6 × 1.5 =
                        // 0.9 per axis. The move uses absolute screen-pixel deltas: from (100,
                        // 600) to a shifted target of (216, 316), it travels (116, -284).
                        TranslateAnimation tAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.ABSOLUTE, to[0] - from[0], Animation.RELATIVE_TO_SELF, 0f, Animation.ABSOLUTE, to[1] - from[1]);

                        AccelerateDecelerateInterpolator ade = new AccelerateDecelerateInterpolator();
                        tAnim.setInterpolator(ade);
                        wAnim.setInterpolator(ade);
                        wAnim.setDuration(400);
                        tAnim.setDuration(400);
                        replaceAnimation.addAnimation(wAnim);
                        replaceAnimation.addAnimation(tAnim);

                        replaceAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation){}

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // After the move, the preview takes the tapped button's drawable
                                // and fades in over 50 ms while the button fades out over 150 ms.
                                // The grid then collapses, and the flag is reset so the next tap
                                // on the picker row opens the grid again.
                                final Animation fadeInAnim = new AlphaAnimation(0, 1);
                                fadeInAnim.setDuration(50);
                                Animation fadeOutAnim = new AlphaAnimation(1, 0);
                                fadeOutAnim.setDuration(150);

                                //hide overlap btw 2 icons
                                chosen_icon.setVisibility(View.INVISIBLE);
                                ImageView iv = (ImageView) v;
                                chosen_icon.setImageDrawable(iv.getDrawable());
                                chosen_icon.setVisibility(View.VISIBLE);

                                //start animations
                                chosen_icon.startAnimation(fadeInAnim);
                                icon.startAnimation(fadeOutAnim);

                                hideGrid();
                                //update visibility state
                                gridVisible = false;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {}
                        });

                        icon.startAnimation(replaceAnimation);
                        chosen_icon.startAnimation(fadeChecked);
                    }
                });
            }
            //folder cell
            dialog = new MaterialDialog.Builder(getActivity())
                    .title(getString(R.string.grids_settings_folder_dialog_title))
                    .autoDismiss(false)
                    .iconRes(R.drawable.ic_folder_24dp)
                    .negativeText(getString(R.string.grids_settings_folder_dialog_negative_button))
                    .positiveText(getString(R.string.grids_settings_folder_dialog_positive_button))
                    .customView(content, true)
                    .onPositive(new MaterialDialog.SingleButtonCallback()
                    {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                        {
                            // onPositivePressed saves the cell and starts the activity. Because
                            // autoDismiss is off, a posted cancel then closes the dialog.
                            onPositivePressed(dialog);

                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    dialog.cancel();
                                }
                            }, 150);
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback()
                    {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                        {
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    dialog.cancel();
                                }
                            }, 150);
                        }
                    })
                    .build();
        }
        // Both modes return the MaterialDialog, whose custom view is the inflated content that the
        // store methods read from.
        return dialog;
    }

    private void onPositivePressed(MaterialDialog dialog)
    {
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing GridsConfigTabsActivity to the top and
        // removes the activities above it. The table to show goes in the "id" extra.
        Intent i = new Intent(getActivity(), GridsConfigTabsActivity.class);
        Log.d("setfa", "onPositive Pressed");
        if(isBack)
        {
            // Back-style cells always reopen the current table.
            storeFolder();
            i.putExtra("id", table);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            final Handler handler = new Handler();

            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    dialog.dismiss();
                }
            }, 150);
        }
        //is folder cell
        else
        {
            // storeData must run before the check below, because getTableIdFromSpinner inside it
            // sets newTableId and newTableName when it creates a table.
            this.storeData();

            if(newTableId==-1)
                i.putExtra("id", table);
            else
            {
                Log.d("setfa", "put extra, id and setGridName");
                // A newly created table is opened instead of the current one, with setGridName and
                // its generated name passed as extras.
                i.putExtra("id", newTableId);
                i.putExtra("setGridName", true);
                i.putExtra("gridName", newTableName);
            }

            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    dialog.dismiss();
                }
            }, 150);
        }
    }

    //shows grid and hides the spinner and other options
    private void showGrid()
    {
        spinner.setVisibility(View.GONE);
        slider.setVisibility(View.GONE);
        decideRL.setVisibility(View.GONE);
        chooseTableTV.setVisibility(View.GONE);
        allGridsCB.setVisibility(View.GONE);
        // Resets the scale and translation that hideGrid leaves behind, so the grid reappears at
        // full size.
        icon_grid.setTranslationY(0);
        icon_grid.setScaleY(1);
        icon_grid.setVisibility(View.VISIBLE);
    }

    //hide the grid, make other options visible again
    private void hideGrid()
    {
        Runnable endAction = new Runnable()
        {
            @Override
            public void run()
            {
                // Runs after the collapse, so the other options reappear only once the grid is
                // gone.
                icon_grid.setVisibility(View.GONE);
                spinner.setVisibility(View.VISIBLE);
                slider.setVisibility(View.VISIBLE);
                decideRL.setVisibility(View.VISIBLE);
                chooseTableTV.setVisibility(View.VISIBLE);
                allGridsCB.setVisibility(View.VISIBLE);
            }
        };

        // The height is read before animating so the grid moves up by half its height while its Y
        // scale goes to 0. For example, a 400 px grid moves up 200 px over 300 ms.
        int height = icon_grid.getHeight();

        // withEndAction needs API 16, so older versions skip the animation and swap the views at
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            icon_grid.animate().setDuration(300).scaleY(0).translationY(-height/2).withEndAction(endAction);
        } else {
            endAction.run();
        }

    }

    private ArrayList<String> getTableNames()
    {
        // Reloads map from StoreMapOfTables on each call. Entry 0 is the create-grid label, and
        // the table being edited is never offered; the rest follow the map's iteration order. With
        // map {1: Home, 2: Work, 3: Games} and table 2, the list is [create, Home, Games].
        map = StoreMapOfTables.getMapOfTables(getActivity());
        ArrayList<String> arrayList = new ArrayList<String>();
        arrayList.add(getString(R.string.grids_settings_folder_dialog_create_grid));
        for (Map.Entry<Integer, String>entry:  map.entrySet())
        {
            if(table!=entry.getKey())
                arrayList.add(entry.getValue());
        }
        return arrayList;
    }

    private int getInitialSelectedTable(List<String> spinnerArray)
    {
        // Finds the spinner position of the linked table by name, and the first match wins when
        // names repeat. A name that is not found, including a tableToLink missing from the map,
        // gives 0, the create entry. With [create, Home, Games] and tableToLink 3 mapped to Games,
        // the result is 2.
        String tableName = map.get(tableToLink);
        int initialSelected = 0;
        for(int i=0;i<spinnerArray.size();i++)
        {
            if(spinnerArray.get(i).equals(tableName))
            {
                initialSelected = i;
                break;
            }
        }
        return initialSelected;
    }

    /**
     * Builds a CellData for this table, row and column from the dialog's current state and writes
     * it with updateCell.
     */
    private void storeData()
    {
        Log.d("setfa", "store data");
        //save button pressed. Put in DB the cell info
        CellData data = new CellData();
        data.setTable(table);
        data.setRow(row);
        data.setColumn(column);
        if(isAllGridsChecked)
            data.setType(8);
        else
            data.setType(4);
        // Called before setName because getTableIdFromSpinner is what sets newTableName. For
        // spinner item 0 it also creates a new table.
        data.setLaunchIntent(getTableIdFromSpinner());
        Log.d("setfa", " newTableName:" + newTableName);
        data.setName(newTableName);
        int progress = slider.getProgress();
        // The slider value, from 0 to 3000, is stored as text in the action.
        data.setAction(String.valueOf(

        progress));

        Drawable d;

        //generate byte array from icon
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        //get the bitmap

        if(newTableName.equalsIgnoreCase("darth")||newTableName.equalsIgnoreCase("vader")||newTableName.equalsIgnoreCase("darth vader")||newTableName.equalsIgnoreCase("star wars")||newTableName.equalsIgnoreCase("daddy")||newTableName.equalsIgnoreCase("your father"))
        {
            // A fixed bundled drawable replaces the picked icon when the resolved table name
            // equals, ignoring case, any of the six strings tested above.
            d = getResources().getDrawable(R.drawable.fol_darth_vader);
            Log.d("setfa", "darth");
        }
        else
        {
            d = chosen_icon.getDrawable();
            Log.d("setfa", "not darth");
        }

        // Renders the drawable at its intrinsic size onto an ARGB_8888 bitmap and encodes it as
        // PNG, which ignores the quality value. The drawable must be non-null with a positive
        // intrinsic size, or createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas bitmapC = new Canvas(bitmap);
        d.setBounds(0, 0, bitmapC.getWidth(), bitmapC.getHeight());
        d.draw(bitmapC);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

        //set the data
        data.setIconByteArray(stream.toByteArray());

        //update it
        GridsDBAccess dbA = new GridsDBAccess(getActivity());
        dbA.updateCell(data);
    }

    private void storeFolder()
    {
        CellData data = new CellData();
        // tableToLink -1 becomes launch intent "-1". Any other value reaching here, which is
        // negative because only back-style mode calls this method, becomes "-2".
        if(tableToLink==-1)
        {
            data.setName(getString(R.string.grids_settings_back_dialog_name));
            data.setLaunchIntent("-1");
        }
        else
        {
            data.setName(getString(R.string.grids_settings_drawer_dialog_name));
            data.setLaunchIntent("-2");
        }

        data.setTable(table);
        data.setRow(row);
        data.setColumn(column);
        // Always type 4 here, with the stock back icon instead of a picked one.
        data.setType(4);
        int progress = slider.getProgress();
        data.setAction(String.valueOf(progress));

        //generate byte array from icon
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        //get the bitmap

        Drawable d = getResources().getDrawable(R.drawable.ic_back_folder);

        Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas bitmapC = new Canvas(bitmap);
        d.setBounds(0, 0, bitmapC.getWidth(), bitmapC.getHeight());
        d.draw(bitmapC);

        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

        //set the data
        data.setIconByteArray(stream.toByteArray());

        //update it
        GridsDBAccess dbA = new GridsDBAccess(getActivity());
        dbA.updateCell(data);
    }

    //return the selected table ID or create a new shared table if it's the case
    private String getTableIdFromSpinner()
    {
        // Position 0 is the create entry. Any other position is turned back into an id by matching
        // the visible name against the map values, so with duplicate names the first map entry
        // found wins.
        if(spinner.getSelectedItemPosition()!=0)
        {
            newTableName = spinner.getSelectedItem().toString();
            for(Map.Entry<Integer, String>entry:  map.entrySet())
            {
                if(newTableName.equals(entry.getValue()))
                    return String.valueOf(entry.getKey());
            }
        }
        else
        {
            // Creates and stores a new generic table and keeps its id and name for storeData and
            // onPositivePressed.
            TableData newTable = StoreMapOfTables.putGenericTable(getActivity());
            newTableId = newTable.getId();
            newTableName = newTable.getName();
            return String.valueOf(newTable.getId());
        }
        // Reached only when the selected name matches no map value, in which case the launch
        // intent is the empty string.
        return "";
    }
}
