/*
 * Shows a dialog for setting the grid's row and column counts, each between 1 and 9, with plus and
 * minus buttons. It loads both counts from shared preferences as strings and keeps the starting
 * values so that it can tell what changed. On confirm it saves the changed counts, reopens
 * GridsConfigTabsActivity, sends the floating window a message naming what changed, and logs an
 * analytics event. The storeName and getWrongTableNames helpers work on the static gridId set by
 * newInstance.
 */
package apps.ipsofacto.swiftopen.Settings;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import apps.ipsofacto.swiftopen.Database.StoreMapOfTables;
import apps.ipsofacto.swiftopen.Floating.FloatingLauncherAndDetector;
import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Map;
import wei.mark.standout.StandOutWindow;

public class GridsSettingsDialog extends DialogFragment {
    /**
     * Snapshot of the counts when the dialog opened. onPositivePressed compares against it to
     * decide which preferences to write and which message to send.
     */
    int firstRows, firstCols;
    int numberOfRows, numberOfColumns;
    TextView numberOfRowsTv;
    TextView numberOfColsTv;
    View content;
    SharedPreferences settings;
    /**
     * Static and set by newInstance, so the latest newInstance call decides the id that every
     * instance uses.
     */
    static int gridId;

    public GridsSettingsDialog() {
    }

    public static GridsSettingsDialog newInstance(Bundle bundle) {
        GridsSettingsDialog fragment = new GridsSettingsDialog();
        gridId = bundle.getInt("gridId");
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int titleIconId;
        if (ThemeUtils.getTheme() == 1) {
            titleIconId = R.drawable.ic_settings_white_24dp;
        } else {
            titleIconId = R.drawable.ic_settings_black_24dp;
        }

        // autoDismiss(false) means each button closes the dialog itself. The negative button
        // cancels after 150 ms.
        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .customView(R.layout.grids_settings_dialog, false)
                .title(getString(R.string.grids_settings_dialog_title))
                .iconRes(titleIconId)
                .negativeText(R.string.grids_settings_dialog_negative_button)
                .positiveText(R.string.grids_settings_dialog_positive_button)
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        onPositivePressed(dialog);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialog.cancel();
                            }
                        }, 150);
                    }
                }).build();

        View content = dialog.getCustomView();
        // Counts are stored as strings, with defaults of 4 rows and 3 columns. A stored value that
        // is not numeric throws NumberFormatException here.
        numberOfRows = Integer.parseInt(settings.getString("numberOfRows", "4"));
        numberOfColumns = Integer.parseInt(settings.getString("numberOfColumns", "3"));
        firstRows = numberOfRows;
        firstCols = numberOfColumns;

        numberOfRowsTv = (TextView) content.findViewById(R.id.number_rows_tv);
        numberOfColsTv = (TextView) content.findViewById(R.id.number_cols_tv);
        numberOfRowsTv.setText("" + numberOfRows);
        numberOfColsTv.setText("" + numberOfColumns);

        final ImageButton addRowFAB = (ImageButton) content.findViewById(R.id.ib_add_row);
        final ImageButton removeRowFAB = (ImageButton) content.findViewById(R.id.ib_remove_row);
        final ImageButton addColFAB = (ImageButton) content.findViewById(R.id.ib_add_col);
        final ImageButton removeColFAB = (ImageButton) content.findViewById(R.id.ib_remove_col);

        // One listener serves all four buttons and picks the action by view id.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.ib_add_row:
                        addRow();
                        break;
                    case R.id.ib_remove_row:
                        removeRow();
                        break;
                    case R.id.ib_add_col:
                        addCol();
                        break;
                    case R.id.ib_remove_col:
                        removeCol();
                        break;
                }
            }
        };

        addRowFAB.setOnClickListener(clickListener);
        removeRowFAB.setOnClickListener(clickListener);
        addColFAB.setOnClickListener(clickListener);
        removeColFAB.setOnClickListener(clickListener);

        return dialog;
    }

    /**
     * Returns "" plus the names of every table except gridId, read from StoreMapOfTables.
     */
    private ArrayList<String> getWrongTableNames() {
        ArrayList<String> wrongStrings = new ArrayList<>();
        wrongStrings.add("");
        Map<Integer, String> tables = StoreMapOfTables.getMapOfTables(getActivity());
        for (Map.Entry<Integer, String> entry : tables.entrySet()) {
            if (entry.getKey() != gridId) {
                wrongStrings.add(entry.getValue());
            }
        }
        return wrongStrings;
    }

    /**
     * These four methods keep both counts within 1..9. A press past either end leaves the count
     * and its label unchanged.
     */
    private void addRow() {
        if (numberOfRows < 9) {
            numberOfRows++;
            numberOfRowsTv.setText("" + numberOfRows);
        }
    }

    private void addCol() {
        if (numberOfColumns < 9) {
            numberOfColumns++;
            numberOfColsTv.setText("" + numberOfColumns);
        }
    }

    private void removeRow() {
        if (numberOfRows > 1) {
            numberOfRows--;
            numberOfRowsTv.setText("" + numberOfRows);
        }
    }

    private void removeCol() {
        if (numberOfColumns > 1) {
            numberOfColumns--;
            numberOfColsTv.setText("" + numberOfColumns);
        }
    }

    /**
     * Saves the name for gridId. If "tableToLaunch" (default "0") parses to gridId, it writes the
     * same id back. It then sends message code 14 to the floating window if that window is
     * running.
     */
    private void storeName(String name) {
        StoreMapOfTables.putTable(gridId, name, getActivity());
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String mainTableId = settings.getString("tableToLaunch", "0");
        if (gridId == Integer.valueOf(mainTableId)) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("tableToLaunch", String.valueOf(gridId));
            editor.apply();
        }

        if (FloatingLauncherAndDetector.isRunning) {
            FloatingLauncherAndDetector.sendData(getActivity(), FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID,
                    14, null, null, StandOutWindow.DISREGARD_ID);
        }
    }

    /**
     * Example: the dialog opens at 4x3. Changing to 5x3 writes "numberOfRows"="5" and sends a
     * bundle with key "numberOfRows" and stringVal "5". Changing to 5x4 writes both preferences,
     * and only the combined block below sends key "colsAndRows". Leaving 4x3 unchanged dismisses
     * the dialog at once.
     */
    private void onPositivePressed(final Dialog dialog) {
        if (firstRows != numberOfRows) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("numberOfRows", String.valueOf(numberOfRows));
            editor.apply();
            // The restart, dismissal and rows-only message happen only when columns are unchanged.
            // Otherwise the combined block handles them.
            if (firstCols == numberOfColumns) {
                Bundle data = new Bundle();
                data.putString("key", "numberOfRows");
                data.putString("stringVal", "" + numberOfRows);
                Intent addICons = new Intent(getActivity(), GridsConfigTabsActivity.class);
                addICons.putExtra("id", gridId);
                addICons.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(addICons);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                }, 150);
                if (FloatingLauncherAndDetector.isRunning) {
                    FloatingLauncherAndDetector.sendData(getActivity(), FloatingLauncherAndDetector.class,
                            StandOutWindow.DISREGARD_ID, 1, data, null, StandOutWindow.DISREGARD_ID);
                }
            }
        }

        if (firstCols != numberOfColumns) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("numberOfColumns", String.valueOf(numberOfColumns));
            editor.apply();
            // Mirrors the row case: the column-only message is sent just when the row count is
            // unchanged.
            if (firstRows == numberOfRows) {
                Bundle data = new Bundle();
                data.putString("key", "numberOfColumns");
                data.putString("stringVal", "" + numberOfColumns);
                Intent addICons = new Intent(getActivity(), GridsConfigTabsActivity.class);
                addICons.putExtra("id", gridId);
                addICons.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(addICons);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                }, 150);
                if (FloatingLauncherAndDetector.isRunning) {
                    FloatingLauncherAndDetector.sendData(getActivity(), FloatingLauncherAndDetector.class,
                            StandOutWindow.DISREGARD_ID, 1, data, null, StandOutWindow.DISREGARD_ID);
                }
            }
        }

        // Both counts changed. Both preferences were already written above, and this bundle
        // carries only the key, with no values.
        if (firstRows != numberOfRows && firstCols != numberOfColumns) {
            Bundle data = new Bundle();
            data.putString("key", "colsAndRows");
            Intent addICons = new Intent(getActivity(), GridsConfigTabsActivity.class);
            addICons.putExtra("id", gridId);
            addICons.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(addICons);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            }, 150);
            if (FloatingLauncherAndDetector.isRunning) {
                FloatingLauncherAndDetector.sendData(getActivity(), FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID,
                        1, data, null, StandOutWindow.DISREGARD_ID);
            }
        }

        // Any size change logs an event with the final row and column counts. The dismissal for
        // that case was already posted in one of the blocks above.
        if (firstRows != numberOfRows || firstCols != numberOfColumns) {// grid size was changed
            Bundle b = new Bundle();
            b.putInt(getResources().getString(R.string.event_extra_number_rows), numberOfRows);
            b.putInt(getResources().getString(R.string.event_extra_number_columns), numberOfColumns);
            FirebaseAnalytics.getInstance(getActivity()).logEvent(getResources().getString(
                    R.string.event_grid_size_changed), b);
        } else {
            // Nothing changed, so the dialog closes without writing anything.
            dialog.dismiss();
        }
    }

}
