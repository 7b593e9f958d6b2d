/*
 * Turns an incoming push message into an update notification. It acts only when the message data
 * holds both "app_version" and "download_url" and the build's flavor string is not "xda". The
 * notification's two action buttons open the download URL and the page URL stored in resources;
 * any other message is ignored.
 */
package apps.ipsofacto.swiftopen.UserData;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import apps.ipsofacto.swiftopen.R;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCM Service";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The flavor resource is compared with "xda" ignoring case, so a build whose string reads
        // "xda" or "XDA" never shows the notification, whatever the payload.
        if (remoteMessage.getData() != null && !"xda".equalsIgnoreCase(getString(R.string.flavor_play))) {
            String version = remoteMessage.getData().get("app_version");
            String download_url = remoteMessage.getData().get("download_url");
            // Both keys are required; a payload carrying only one of them posts nothing.
            if (version != null && download_url != null) {
                String xda_url = getString(R.string.xda_url);
                String title = getString(R.string.update_available_title);
                // The version string fills the format argument of the message text, so "2.3"
                // appears wherever the resource places its placeholder.
                String message = getString(R.string.update_available_message, version);
                Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
                downloadIntent.setData(Uri.parse(download_url));
                PendingIntent downloadPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, downloadIntent, 0);
                Intent xdaIntent = new Intent(Intent.ACTION_VIEW);
                xdaIntent.setData(Uri.parse(xda_url));
                // Both pending intents use request code 0 and no flags; they stay separate as long
                // as the two data URIs differ, so each button opens its own address.
                PendingIntent xdaPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, xdaIntent, 0);
                // The cast brings the chained result back to NotificationCompat.Builder so
                // setCategory can be called on mBuilder below; auto-cancel removes the
                // notification when its body is tapped.
                NotificationCompat.Builder mBuilder =
                        (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.ic_stat_gray)
                                .setColor(getResources().getColor(R.color.primary_color))
                                .setContentTitle(title)
                                .setContentText(message)
                                .setAutoCancel(true)
                                .addAction(R.drawable.ic_file_download, "Download", downloadPendingIntent)
                                .addAction(R.drawable.ic_link, "xda", xdaPendingIntent);
                // The category is set only on API 21 and above; older devices get the notification
                // without it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mBuilder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION);
                }
                // The fixed id makes a later update message replace the earlier notification
                // rather than add a second one; it is 1 because the paused launcher's
                // notification, the only way back from a pause, has 0.
                NotificationManager mNotifyMgr =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Builds the notification and issues it.
                mNotifyMgr.notify(1, mBuilder.build());
            }
        }
    }
}
