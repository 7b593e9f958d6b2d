package apps.ipsofacto.swiftopen.utils;

import android.content.Intent;

/**
 * Tag of a file or system folder cell. Its own class, rather than a bare Intent, so the touch
 * listener can tell these cells from app cells and open them with URI read and write grants.
 */
public class FileData {

    private Intent mIntent;

    public void setIntent(Intent intent) {
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent;
    }
}
