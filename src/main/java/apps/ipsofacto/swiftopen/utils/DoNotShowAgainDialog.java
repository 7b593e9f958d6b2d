/*
 * Builds and immediately shows a titled dialog with two buttons and a checkbox whose initial state
 * comes from checkedByDefault. The button callbacks only run the default behaviour.
 */
package apps.ipsofacto.swiftopen.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import apps.ipsofacto.swiftopen.R;

import com.afollestad.materialdialogs.MaterialDialog;

public class DoNotShowAgainDialog {

	LayoutInflater mInflater;
	View mLayout;
	CheckBox doNotShowAgainCB;

	public DoNotShowAgainDialog(Context context, boolean checkedByDefault, String title, String content, String positive, String negative, String prefKey) {
		mInflater = LayoutInflater.from(context);

		MaterialDialog dialog = new MaterialDialog.Builder(context)
				.title(title)
				.content(content)
				.negativeText(negative)
				.positiveText(positive)
				.customView(R.layout.do_not_show_dialog, true)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						super.onPositive(dialog);

					}

					@Override
					public void onNegative(MaterialDialog dialog) {
						super.onNegative(dialog);
					}
				})
				.build();

		// The custom view exists only after build(), so the checkbox is looked up and set between
		// building and showing.
		mLayout = dialog.getCustomView();
		assert mLayout != null;
		doNotShowAgainCB = (CheckBox) mLayout.findViewById(R.id.do_not_show_checkbox);
		doNotShowAgainCB.setChecked(checkedByDefault);

		dialog.show();

	}
}
