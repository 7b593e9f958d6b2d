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
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import apps.ipsofacto.swiftopen.Database.GridsDBAccess;
import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.utils.CellData;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;

public class WebsiteDialog extends DialogFragment {

    /**
     * These targets are static, so they are shared by every instance and hold the values of
     * whichever dialog loaded its arguments last.
     */
    static int gridId;
    EditText labelET, websiteET;
    TextInputLayout labelInputLayout, websiteInputLayout;
    static int row, column;
    static boolean isPortrait;
    View content;
    ArrayList<String> wrongStrings;

    SharedPreferences settings;
    static boolean isForBorderDetector;

    /**
     * The arguments must hold gridId, row, column, isForBorderDetector and isPortrait; missing
     * keys read as 0 or false.
     */
    public static WebsiteDialog newInstance(Bundle arguments) {
        WebsiteDialog fragment = new WebsiteDialog();

        gridId = arguments.getInt("gridId");

        // Get the row and column
        row = arguments.getInt("row");
        column = arguments.getInt("column");

        isForBorderDetector = arguments.getBoolean("isForBorderDetector");
        isPortrait = arguments.getBoolean("isPortrait");

        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Bundle arguments = getArguments();
        // The targets are read again from the arguments, so they match this fragment even when the
        // framework rebuilds it without calling newInstance.
        gridId = arguments.getInt("gridId");
        row = arguments.getInt("row");
        column = arguments.getInt("column");
        isForBorderDetector = arguments.getBoolean("isForBorderDetector");
        isPortrait = arguments.getBoolean("isPortrait");
        // autoDismiss(false) keeps the dialog open after either button, so each handler closes it
        // itself, and a positive press with an empty address leaves it open.
        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .customView(R.layout.website_dialog, false)
                .title(getString(R.string.swiftactions_website) + " ")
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
        labelInputLayout = (TextInputLayout) dialog.getCustomView().findViewById(R.id.label_til);
        labelInputLayout.setHintAnimationEnabled(true);
        labelET = (EditText) labelInputLayout.findViewById(R.id.label_et);
        labelET.setHighlightColor(getResources().getColor(R.color.red_accent));
        labelET.setText(R.string.swiftactions_website);
        // Puts the cursor after the prefilled text so typing appends to it.
        labelET.setSelection(labelET.getText().length());
        if (ThemeUtils.getTheme() == 0) {
            labelET.setTextColor(getResources().getColor(R.color.black88));
        } else {
            labelET.setTextColor(getResources().getColor(R.color.white));
        }
        labelET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // When the label gains focus, the soft keyboard is forced to show for this dialog
                // window.
                if (b) dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        websiteInputLayout = (TextInputLayout) dialog.getCustomView().findViewById(R.id.website_til);
        websiteInputLayout.setHintAnimationEnabled(true);
        websiteET = (EditText) websiteInputLayout.findViewById(R.id.website_et);
        // The watcher is added before setText, so the prefilled address also passes through the
        // validator.
        websiteET.addTextChangedListener(new TextValidator());
        websiteET.setHighlightColor(getResources().getColor(R.color.red_accent));
        websiteET.setText("https://");
        isTextValid(websiteET.getText());
        websiteET.setSelection(websiteET.getText().length());
        if (ThemeUtils.getTheme() == 0) {
            websiteET.setTextColor(getResources().getColor(R.color.black88));
        } else {
            websiteET.setTextColor(getResources().getColor(R.color.white));
        }
        return dialog;
    }

    /**
     * Dismissal waits 150 ms on a Handler instead of running at once.
     */
    private void onNegativePressed(final MaterialDialog dialog) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        },150);

    }

    private void onPositivePressed(final MaterialDialog dialog) {
        // Only the address is required; an empty label is saved as an empty name.
        if (websiteET.getText().length() == 0) {
            Toast.makeText(getActivity(), getResources().getString(R.string.grids_settings_dialog_empty_error), Toast.LENGTH_SHORT).show();
        } else {
            CellData cellD = new CellData();
            cellD.setColumn(column);
            cellD.setRow(row);
            // Concatenating with "" turns the Editable into a String snapshot of the text.
            cellD.setName("" + labelET.getText());
            cellD.setTable(gridId);
            cellD.setLaunchIntent("" + websiteET.getText());
            // The cell is saved as type 16, with the typed address stored as its launch intent.
            cellD.setType(16);
            new GridsDBAccess(getContext()).updateCell(cellD);

            // Border-detector cells go back to the actions screen with the row as id plus the
            // orientation; grid cells go back to the grid's tabbed settings screen with the grid
            // id.
            if (isForBorderDetector) {
                Intent i = new Intent(getContext(), BorderDetectorActionsActivity.class);
                i.putExtra("id", row);
                i.putExtra("orientation", isPortrait);
                // CLEAR_TOP brings back the target activity by clearing the activities stacked
                // above it in the task.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            } else {
                Intent i = new Intent(getContext(), GridsConfigTabsActivity.class);
                i.putExtra("id", gridId);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            },150);

        }
    }

    private class TextValidator implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            isTextValid(s);
        }
    }

    /**
     * Shows the empty-field error on the address layout when the text is empty and clears it
     * otherwise; the result is true only for non-empty text.
     */
    private boolean isTextValid(Editable s) {
        if (s.length() == 0) {
            websiteInputLayout.setError(getResources().getString(R.string.grids_settings_dialog_empty_error));
        } else {
            websiteInputLayout.setErrorEnabled(false);
            return true;
        }
        return false;
    }

}
