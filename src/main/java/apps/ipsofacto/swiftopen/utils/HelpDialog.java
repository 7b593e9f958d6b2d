/*
 * Constructing it builds and at once shows a dialog with a fixed help title and the caller's
 * content string resource.
 */
package apps.ipsofacto.swiftopen.utils;

import android.content.Context;

import apps.ipsofacto.swiftopen.R;

import com.afollestad.materialdialogs.MaterialDialog;

public class HelpDialog {

	public HelpDialog (Context context, int content) {

		MaterialDialog dialog = new MaterialDialog.Builder(context)
				.title(R.string.help_dialog_title)
				.content(content)
				.build();

		dialog.show();

	}
}
