/*
 * Shows a dialog for naming a grid folder, which is either a new table or a rename of an existing
 * one, and checks the name as the user types. newInstance stores the grid name, id and renaming
 * flag in static fields, and onCreateDialog reads them when it builds the text field. A
 * TextWatcher runs textIsValid on every edit. textIsValid marks the field with an error or hint,
 * and onPositivePressed reads that error before it writes the name to StoreMapOfTables and
 * GridsDBAccess. Both buttons restart GridsConfigTabsActivity, notify the floating window if it is
 * running, and dismiss the dialog after a short delay.
 */
package apps.ipsofacto.swiftopen.Settings;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import apps.ipsofacto.swiftopen.Database.GridsDBAccess;
import apps.ipsofacto.swiftopen.Database.StoreMapOfTables;
import apps.ipsofacto.swiftopen.Floating.FloatingLauncherAndDetector;
import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.utils.TableData;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Map;
import wei.mark.standout.StandOutWindow;

public class FolderNameDialog extends DialogFragment {
    TextInputLayout textInputLayout;
    EditText nameET;
    View content;
    /**
     * Names the typed text may not match, ignoring case. It holds the empty string plus the names
     * of every other table, and onCreateDialog fills it before the text listener first runs.
     */
    ArrayList<String> wrongStrings;
    /**
     * True when a non-empty gridName was supplied, which tells the negative button to clean up and
     * reopen the grid settings screen.
     */
    boolean createdFromCellFolder = false;
    SharedPreferences settings;
    /**
     * These three fields are static and newInstance writes them, so every instance reads the
     * values from the latest newInstance call, not from its own arguments.
     */
    static String gridName;
    static int gridId;
    static boolean onlyRenaming = false;

    public FolderNameDialog() {
    }

    /**
     * Reads "gridName", "gridId" and "renaming" (default false). A missing "gridId" reads as 0,
     * because that is the Bundle default for getInt.
     */
    public static FolderNameDialog newInstance(Bundle bundle) {
        FolderNameDialog fragment = new FolderNameDialog();
        gridName = bundle.getString("gridName");
        gridId = bundle.getInt("gridId");
        onlyRenaming = bundle.getBoolean("renaming", false);
        fragment.setArguments(bundle);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        createdFromCellFolder = gridName != null && !gridName.equalsIgnoreCase("");

        // autoDismiss(false) keeps the dialog open after a button press, so a rejected name leaves
        // it showing and each handler closes it on its own.
        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .customView(R.layout.folder_name_dialog, false)
                .title(getString(R.string.grids_settings_edit_name_dialog_title) + " ")
                .negativeText(R.string.grids_settings_edit_name_dialog_negative_button)
                .positiveText(R.string.grids_settings_edit_name_dialog_positive_button)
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
                        onNegativePressed(dialog);
                    }
                }).build();

        // Must run before the TextWatcher fires through setText below, because textIsValid loops
        // over this list.
        wrongStrings = getWrongTableNames();

        textInputLayout = (TextInputLayout) dialog.getCustomView().findViewById(R.id.new_folder_til);
        // The counter only displays the length and does not block input, so onPositivePressed
        // checks the 15-character limit again.
        textInputLayout.setCounterEnabled(true);
        textInputLayout.setCounterMaxLength(15);
        textInputLayout.setHintAnimationEnabled(true);

        nameET = (EditText) textInputLayout.findViewById(R.id.new_folder_name_et);
        nameET.addTextChangedListener(new TextValidator());
        nameET.setHighlightColor(getResources().getColor(R.color.red_accent));
        nameET.setText(gridName);
        // Called directly so that the error or hint matches the text the field starts with, for
        // example the empty-name error when gridName is null or empty.
        textIsValid(nameET.getText());
        nameET.setSelection(nameET.getText().length());

        if (ThemeUtils.getTheme() == 0) {
            nameET.setTextColor(getResources().getColor(R.color.black88));
        } else {
            nameET.setTextColor(getResources().getColor(R.color.white));
        }

        // When the field gains focus, the soft keyboard is forced to show for the dialog's window.
        nameET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        return dialog;
    }

    /**
     * Cancels naming. When the dialog came from a folder cell, it drops the table unless this was
     * only a rename, then reopens the config screen. Either way it dismisses after 150 ms.
     */
    private void onNegativePressed(final MaterialDialog dialog) {
        Log.d("ptab", "on negative!");
        if (createdFromCellFolder) {
            Log.d("ptab", "on negative, createdFrom...!");
            // A new table that is cancelled is removed again. A renamed table keeps its old name.
            if (!onlyRenaming) {
                StoreMapOfTables.removeTable(gridId, getActivity());
            }
            Intent addICons = new Intent(getActivity(), GridsConfigTabsActivity.class);
            addICons.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(addICons);
            if (FloatingLauncherAndDetector.isRunning) {
                FloatingLauncherAndDetector.sendData(getActivity(), FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID,
                        14, null, null, StandOutWindow.DISREGARD_ID);
            }
        }
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 150);
    }

    /**
     * Checks run in this order: empty text, then the error set by textIsValid (for example a
     * duplicate name), then a length over 15. The first failure shows a toast and leaves the
     * dialog open.
     */
    private void onPositivePressed(final MaterialDialog dialog) {
        if (nameET.getText().length() == 0) {
            Toast.makeText(getActivity(), getResources().getString(R.string.grids_settings_dialog_empty_error), Toast.LENGTH_SHORT).show();
            return;
        } else if (textInputLayout.getError() != null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.grids_settings_dialog_invalid_error), Toast.LENGTH_SHORT).show();
            return;
        } else if (nameET.getText().length() > 15) {
            Toast.makeText(getActivity(), getResources().getString(R.string.grids_settings_dialog_too_long_error), Toast.LENGTH_SHORT).show();
            return;
        } else {
            // A gridId of -2 creates a new generic table under the typed name. The config screen
            // then opens with the new id, and GridsDBAccess is told about the new grid.
            if (gridId == -2) {
                TableData td = StoreMapOfTables.putGenericTableWithName(getActivity(), nameET.getText() + "");
                Intent addICons = new Intent(getActivity(), GridsConfigTabsActivity.class);
                addICons.putExtra("id", td.getId());
                addICons.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(addICons);
                new GridsDBAccess(getActivity()).onNewGrid(td.getId());
                if (FloatingLauncherAndDetector.isRunning) {
                    FloatingLauncherAndDetector.sendData(getActivity(), FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID,
                            14, null, null, StandOutWindow.DISREGARD_ID);
                }
            } else if (!gridName.equals(nameET.getText() + "")) {
                // Reached only when the text differs from gridName, with case counted. An
                // unchanged name writes nothing and goes straight to the delayed dismiss.
                new GridsDBAccess(getActivity()).updateFolderName(gridId, nameET.getText() + "");

                TableData td = new TableData();
                td.setName(nameET.getText() + "");
                td.setId(gridId);
                // Updates the stored map of tables as well, so both the database and
                // StoreMapOfTables hold the new name.
                StoreMapOfTables.putTable(gridId, nameET.getText() + "", getActivity());
                Intent addICons = new Intent(getActivity(), GridsConfigTabsActivity.class);
                addICons.putExtra("id", td.getId());
                addICons.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(addICons);
                if (FloatingLauncherAndDetector.isRunning) {
                    FloatingLauncherAndDetector.sendData(getActivity(), FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID,
                            14, null, null, StandOutWindow.DISREGARD_ID);
                }
            }

            // Runs for both the create branch and the rename branch, and also when the name is
            // unchanged.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            }, 150);
        }
    }

    /**
     * Builds the forbidden-name list. Example: with tables {1:"Home", 2:"Work"} and gridId 2 the
     * result is ["", "Home"], so the grid's own name stays allowed.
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

    /* TextWatcher will change the validation of input text while changing it */
    private class TextValidator implements TextWatcher {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Validates only after each edit has been applied, so s holds the full current text.
         */
        public void afterTextChanged(Editable s) {
            textIsValid(s);
        }
    }

    // validates the text while it's typing
    private boolean textIsValid(Editable s) {
        // Empty text gets the empty-name error before any other check, even though "" is also in
        // wrongStrings.
        if (s.length() == 0)  {
            textInputLayout.setError(getResources().getString (R.string.grids_settings_dialog_empty_error));
            return false;
        }

        // The match with gridName counts case, but the wrongStrings match ignores it. Example:
        // gridName "Work" and another table "Home". Typing "Work" shows the "current" hint, "home"
        // sets the invalid error, and "work" shows the "new" hint.
        if (!s.toString().equals(gridName)) {
            for (String st : wrongStrings) {
                if (st.equalsIgnoreCase(s.toString())) {
                    textInputLayout.setError(getResources().getString (R.string.grids_settings_dialog_invalid_error));
                    return false;
                }
            }
            textInputLayout.setErrorEnabled(false);
            textInputLayout.setHint(getResources().getString(R.string.grids_settings_edit_name_dialog_new));
        } else {
            // The text equals the current name, so the error is cleared and the hint marks it as
            // the existing name.
            textInputLayout.setErrorEnabled(false);
            textInputLayout.setHint(getResources().getString(R.string.grids_settings_edit_name_dialog_current));
            return true;
        }
        return true;
    }

}
