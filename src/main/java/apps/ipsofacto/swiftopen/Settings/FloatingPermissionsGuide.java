package apps.ipsofacto.swiftopen.Settings;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import apps.ipsofacto.swiftopen.R;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;

/**
 * A hint floated over the system settings page the user was just sent to, telling them to find
 * the app there and switch it on. SettingsUtils shows it with request code 20; the first touch
 * anywhere closes it, so the page underneath can then be used.
 */
public class FloatingPermissionsGuide extends StandOutWindow {

    private static final int SHOW_GUIDE = 20;
    private static final int WINDOW_ID = 0;

    @Override
    public String getAppName() {
        return getResources().getString(R.string.app_name);
    }

    @Override
    public int getAppIcon() {
        return R.drawable.ic_stat_gray;
    }

    @Override
    public void createAndAttachView(int id, FrameLayout frame) {
        View rootView = LayoutInflater.from(this).inflate(R.layout.floating_permissions_guide, frame, true);
        TextView hint = (TextView) rootView.findViewById(R.id.permissions_guide_hint_tv);
        hint.setText(getString(R.string.permissions_guide_hint, getString(R.string.app_name)));

        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    StandOutWindow.close(FloatingPermissionsGuide.this, FloatingPermissionsGuide.class, WINDOW_ID);
                }
                return true;
            }
        });
    }

    /**
     * The whole screen, so the first touch lands on the hint and not on the page below it.
     */
    @Override
    public StandOutLayoutParams getParams(int id, wei.mark.standout.ui.Window window) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return new StandOutLayoutParams(id, dm.widthPixels, dm.heightPixels,
                Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    /**
     * Not focusable, so the back key still goes to the settings page; no moving, resizing or
     * closing decorations.
     */
    @Override
    public int getFlags(int id) {
        return super.getFlags(id) | StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE
                | StandOutFlags.FLAG_ADD_FUNCTIONALITY_ALL_DISABLE;
    }

    @Override
    public void onReceiveData(int id, int requestCode, Bundle data,
                              Class<? extends StandOutWindow> fromCls, int fromId) {
        if (requestCode == SHOW_GUIDE) {
            show(WINDOW_ID);
        }
    }
}
