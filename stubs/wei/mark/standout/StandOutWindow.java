package wei.mark.standout;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

/**
 * Stand-in for StandOut's StandOutWindow (library not served): a Service that shows floating
 * windows through the WindowManager. Every static call reaches the service by startService;
 * onStartCommand then shows, closes or passes data to onReceiveData. Only the members the app's
 * subclasses call or override are here.
 */
public abstract class StandOutWindow extends Service {

    public static final int DEFAULT_ID = 0;
    // Ids passed as "no particular window".
    public static final int DISREGARD_ID = -2;

    private static final String ACTION_SHOW = "wei.mark.standout.SHOW";
    private static final String ACTION_CLOSE = "wei.mark.standout.CLOSE";
    private static final String ACTION_CLOSE_ALL = "wei.mark.standout.CLOSE_ALL";
    private static final String ACTION_SEND_DATA = "wei.mark.standout.SEND_DATA";
    private static final String EXTRA_ID = "id";
    private static final String EXTRA_REQUEST_CODE = "requestCode";
    private static final String EXTRA_DATA = "wei.mark.standout.data";
    private static final String EXTRA_FROM_CLS = "fromCls";
    private static final String EXTRA_FROM_ID = "fromId";
    // Separate channels because on API 26+ only the channel sets how prominent the icon is.
    private static final String CHANNEL_LOW = "standout_low";
    private static final String CHANNEL_MIN = "standout_min";

    // Shown windows by id, in the order they were shown.
    private final Map<Integer, Window> mWindows = new LinkedHashMap<>();
    private boolean mForeground;
    private int mLastStartId;
    // Last raw touch point of a drag, for onTouchHandleMove/onTouchHandleResize.
    private float mTouchX;
    private float mTouchY;

    public static void show(Context context, Class<? extends StandOutWindow> cls, int id) {
        context.startService(newIntent(context, cls, ACTION_SHOW, id));
    }

    public static void close(Context context, Class<? extends StandOutWindow> cls, int id) {
        context.startService(getCloseIntent(context, cls, id));
    }

    public static void closeAll(Context context, Class<? extends StandOutWindow> cls) {
        context.startService(newIntent(context, cls, ACTION_CLOSE_ALL, DISREGARD_ID));
    }

    public static void sendData(Context context, Class<? extends StandOutWindow> toCls, int toId,
            int requestCode, Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {
        context.startService(getSendDataIntent(context, toCls, toId, requestCode, data, fromCls, fromId));
    }

    public static Intent getCloseIntent(Context context, Class<? extends StandOutWindow> cls, int id) {
        return newIntent(context, cls, ACTION_CLOSE, id);
    }

    public static Intent getSendDataIntent(Context context, Class<? extends StandOutWindow> toCls,
            int toId, int requestCode, Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {
        return newIntent(context, toCls, ACTION_SEND_DATA, toId)
                .putExtra(EXTRA_REQUEST_CODE, requestCode)
                .putExtra(EXTRA_DATA, data)
                .putExtra(EXTRA_FROM_CLS, fromCls)
                .putExtra(EXTRA_FROM_ID, fromId);
    }

    private static Intent newIntent(Context context, Class<? extends StandOutWindow> cls, String action, int id) {
        return new Intent(context, cls).setAction(action).putExtra(EXTRA_ID, id);
    }

    public abstract String getAppName();

    public abstract int getAppIcon();

    public abstract void createAndAttachView(int id, FrameLayout frame);

    public abstract StandOutLayoutParams getParams(int id, Window window);

    public int getFlags(int id) {
        return 0;
    }

    public String getPersistentNotificationTitle(int id) {
        return getAppName();
    }

    public String getPersistentNotificationMessage(int id) {
        return "";
    }

    // Sent to this service when the notification is tapped; null leaves the tap without effect.
    public Intent getPersistentNotificationIntent(int id) {
        return null;
    }

    protected int getNotificationColor(int id) {
        return NotificationCompat.COLOR_DEFAULT;
    }

    public boolean getSetPriorityMin(int id) {
        return false;
    }

    // The stand-in plays no show or close animations; these exist for the overrides.
    public Animation getShowAnimation(int id) {
        return null;
    }

    public Animation getCloseAnimation(int id) {
        return null;
    }

    public void onReceiveData(int id, int requestCode, Bundle data,
            Class<? extends StandOutWindow> fromCls, int fromId) {
    }

    // The on* callbacks below return true to cancel what they announce.
    public boolean onHide(int id, Window window) {
        return false;
    }

    public boolean onClose(int id, Window window) {
        return false;
    }

    public boolean onCloseAll() {
        return false;
    }

    public boolean onKeyEvent(int id, Window window, KeyEvent event) {
        return false;
    }

    public boolean onFocusChange(int id, Window window, boolean focus) {
        return false;
    }

    public boolean onTouchBody(int id, Window window, View view, MotionEvent event) {
        return false;
    }

    public void onResize(int id, Window window, View view, MotionEvent event) {
    }

    /** Drags the window by the finger's movement; used for FLAG_BODY_MOVE_ENABLE. */
    public boolean onTouchHandleMove(int id, Window window, View view, MotionEvent event) {
        StandOutLayoutParams params = window.getLayoutParams();
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            window.edit().setPosition(params.x + (int) (event.getRawX() - mTouchX),
                    params.y + (int) (event.getRawY() - mTouchY)).commit();
        }
        mTouchX = event.getRawX();
        mTouchY = event.getRawY();
        return true;
    }

    /** Grows or shrinks the window by the finger's movement, not below minWidth/minHeight. */
    public boolean onTouchHandleResize(int id, Window window, View view, MotionEvent event) {
        StandOutLayoutParams params = window.getLayoutParams();
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int width = Math.max(params.minWidth, params.width + (int) (event.getRawX() - mTouchX));
            int height = Math.max(params.minHeight, params.height + (int) (event.getRawY() - mTouchY));
            window.edit().setSize(width, height).commit();
            onResize(id, window, view, event);
        }
        mTouchX = event.getRawX();
        mTouchY = event.getRawY();
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int onStartCommand(Intent intent, int flags, int startId) {
        mLastStartId = startId;
        // A null intent is a system restart, which carries no command.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        int id = intent.getIntExtra(EXTRA_ID, DEFAULT_ID);
        switch (action) {
            case ACTION_SHOW:
                show(id);
                break;
            case ACTION_CLOSE:
                close(id);
                break;
            case ACTION_CLOSE_ALL:
                closeAll();
                break;
            case ACTION_SEND_DATA:
                onReceiveData(id, intent.getIntExtra(EXTRA_REQUEST_CODE, 0),
                        intent.getBundleExtra(EXTRA_DATA),
                        (Class<? extends StandOutWindow>) intent.getSerializableExtra(EXTRA_FROM_CLS),
                        intent.getIntExtra(EXTRA_FROM_ID, DISREGARD_ID));
                break;
            default:
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Windows left on screen go without callbacks: onCloseAll already ran if the app asked.
        for (Window window : mWindows.values()) {
            getWindowManager().removeView(window);
        }
        mWindows.clear();
        super.onDestroy();
    }

    public final Window getWindow(int id) {
        return mWindows.get(id);
    }

    /** Builds the window, adds it to the screen and caches it; a shown window is returned as is. */
    public final Window show(int id) {
        Window window = mWindows.get(id);
        if (window != null) {
            return window;
        }
        window = new Window(this, id);
        getWindowManager().addView(window, window.getLayoutParams());
        mWindows.put(id, window);
        if (!mForeground) {
            startForeground(getNotificationId(), buildNotification(id));
            mForeground = true;
        }
        window.setFocus(true);
        return window;
    }

    /**
     * Nothing in the app keeps hidden windows for later, so a hidden window is removed like a
     * closed one (without onClose) and show(id) builds it again.
     */
    public final void hide(int id) {
        Window window = mWindows.get(id);
        if (window == null || onHide(id, window)) {
            return;
        }
        removeWindow(id, window);
    }

    public final void close(int id) {
        Window window = mWindows.get(id);
        if (window == null || onClose(id, window)) {
            return;
        }
        removeWindow(id, window);
    }

    private void closeAll() {
        if (onCloseAll()) {
            return;
        }
        for (int id : new ArrayList<>(mWindows.keySet())) {
            close(id);
        }
        // A start that arrived after this command (e.g. close then show) keeps the service.
        if (mWindows.isEmpty()) {
            stopSelf(mLastStartId);
        }
    }

    public final void updateNotification(int id) {
        if (mForeground) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .notify(getNotificationId(), buildNotification(id));
        }
    }

    private void removeWindow(int id, Window window) {
        mWindows.remove(id);
        getWindowManager().removeView(window);
        if (mWindows.isEmpty() && mForeground) {
            stopForeground(true);
            mForeground = false;
        }
    }

    private WindowManager getWindowManager() {
        return (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    // One id per service class, so several StandOut services keep separate notifications.
    private int getNotificationId() {
        int id = getClass().getName().hashCode();
        return id != 0 ? id : 1;
    }

    private Notification buildNotification(int id) {
        boolean min = getSetPriorityMin(id);
        String channel = min ? CHANNEL_MIN : CHANNEL_LOW;
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(channel, getAppName(), min
                            ? NotificationManager.IMPORTANCE_MIN : NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel)
                .setSmallIcon(getAppIcon())
                .setContentTitle(getPersistentNotificationTitle(id))
                .setContentText(getPersistentNotificationMessage(id))
                .setColor(getNotificationColor(id))
                .setPriority(min ? NotificationCompat.PRIORITY_MIN : NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(true);
        Intent intent = getPersistentNotificationIntent(id);
        if (intent != null) {
            int immutable = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
            builder.setContentIntent(PendingIntent.getService(this, getNotificationId(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | immutable));
        }
        return builder.build();
    }

    /**
     * WindowManager params of one window. Width and height are in pixels; x = Integer.MIN_VALUE
     * (or y) centres the window and Integer.MAX_VALUE puts it at the right (or bottom) edge.
     */
    public class StandOutLayoutParams extends WindowManager.LayoutParams {

        public int minWidth;
        public int minHeight;

        public StandOutLayoutParams(int id, int w, int h, int xpos, int ypos) {
            this(id, w, h, xpos, ypos, Build.VERSION.SDK_INT >= 26
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE);
        }

        public StandOutLayoutParams(int id, int w, int h, int xpos, int ypos, int windowType) {
            super(w, h, windowType,
                    // Focus is given by Window.setFocus once the window is shown.
                    FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCH_MODAL | FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
            if ((StandOutWindow.this.getFlags(id) & StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE) == 0) {
                flags |= FLAG_LAYOUT_NO_LIMITS;
            }
            gravity = Gravity.TOP | Gravity.LEFT;
            DisplayMetrics dm = StandOutWindow.this.getResources().getDisplayMetrics();
            x = resolve(xpos, w, dm.widthPixels);
            y = resolve(ypos, h, dm.heightPixels);
        }

        private int resolve(int pos, int size, int display) {
            if (pos == Integer.MIN_VALUE) {
                return (display - size) / 2;
            } else if (pos == Integer.MAX_VALUE) {
                return display - size;
            }
            return pos;
        }
    }
}
