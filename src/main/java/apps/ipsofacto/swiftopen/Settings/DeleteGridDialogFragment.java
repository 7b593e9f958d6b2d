package apps.ipsofacto.swiftopen.Settings;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import apps.ipsofacto.swiftopen.Database.StoreMapOfTables;
import apps.ipsofacto.swiftopen.Floating.FloatingLauncherAndDetector;
import apps.ipsofacto.swiftopen.R;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import wei.mark.standout.StandOutWindow;

/**
 * Asks before deleting a grid, then deletes it with its cells and the folders that opened it.
 * The arguments are the grid's "gridName" and "gridId".
 */
public class DeleteGridDialogFragment extends DialogFragment {

    public static DeleteGridDialogFragment newInstance(Bundle bundle) {
        DeleteGridDialogFragment fragment = new DeleteGridDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String gridName = getArguments().getString("gridName");
        final int gridId = getArguments().getInt("gridId");

        return new MaterialDialog.Builder(getActivity())
                .title(R.string.delete_grid_dialog_title)
                .content(getString(R.string.delete_grid_dialog_content, gridName))
                .positiveText(R.string.delete_grid_dialog_positive_button)
                .negativeText(R.string.delete_grid_dialog_negative_button)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        deleteGrid(gridId);
                    }
                })
                .build();
    }

    /**
     * The grids screen is started again, like after a rename, so its tabs are rebuilt without
     * the deleted grid; CLEAR_TOP replaces the instance showing it.
     */
    private void deleteGrid(int gridId) {
        StoreMapOfTables.removeTable(gridId, getActivity());

        Intent reloadGrids = new Intent(getActivity(), GridsConfigTabsActivity.class);
        reloadGrids.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(reloadGrids);

        // Code 14 makes the running launcher rebuild its grids from the database.
        if (FloatingLauncherAndDetector.isRunning) {
            FloatingLauncherAndDetector.sendData(getActivity(), FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID,
                    14, null, null, StandOutWindow.DISREGARD_ID);
        }
    }
}
