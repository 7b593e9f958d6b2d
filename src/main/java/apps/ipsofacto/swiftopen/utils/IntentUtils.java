/*
 * Turns a stored intent URI back into an Intent. The action is cleared to an empty string when the
 * intent's text contains any entry of a string array resource, and set to ACTION_MAIN otherwise; a
 * malformed URI throws URISyntaxException.
 */
package apps.ipsofacto.swiftopen.utils;

import android.content.Context;
import android.content.Intent;

import apps.ipsofacto.swiftopen.R;

import java.net.URISyntaxException;

public class IntentUtils {

	public static Intent appIntentFromUri(String uri, Context mContext) throws URISyntaxException {

		Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);

		String[] exceptionApps = mContext.getResources().getStringArray(R.array.recent_null_action_apps_entries);

		boolean exception = false;

		for (String exceptionApp : exceptionApps) {
			if (intent.toString().contains(exceptionApp)) {
				exception = true;
				break;
			}
		}

		if (exception) {
			intent.setAction("");
		} else {
			intent.setAction(Intent.ACTION_MAIN);
		}

		return intent;
	}
}
