package wei.mark.standout.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.StandOutWindow.StandOutLayoutParams;
import wei.mark.standout.constants.StandOutFlags;

/**
 * Stand-in for StandOut's Window (library not served): the root view one StandOutWindow adds to
 * the WindowManager. It holds the content frame handed to createAndAttachView, passes key, focus
 * and touch events to the service, and edits its own size and position.
 */
public class Window extends FrameLayout {

    private final StandOutWindow mService;
    private final int mId;
    private final int mFlags;
    private final FrameLayout mBody;
    private StandOutLayoutParams mParams;
    private int mDisplayWidth;
    private int mDisplayHeight;
    private boolean mFocused;

    public Window(StandOutWindow service, final int id) {
        super(service);
        mService = service;
        mId = id;
        mFlags = service.getFlags(id);
        updateScreenSize(false);

        mBody = new FrameLayout(service);
        addView(mBody, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The body only gets touches its children did not consume, so the app's own touch
        // listeners win over window dragging.
        mBody.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = false;
                if (isSet(StandOutFlags.FLAG_BODY_MOVE_ENABLE)) {
                    consumed = mService.onTouchHandleMove(mId, Window.this, v, event);
                }
                return mService.onTouchBody(mId, Window.this, v, event) || consumed;
            }
        });

        setLayoutParams(service.getParams(id, this));
        applyEdgeLimits();
        service.createAndAttachView(id, mBody);
    }

    public Editor edit() {
        return new Editor();
    }

    @Override
    public StandOutLayoutParams getLayoutParams() {
        return mParams;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // The WindowManager hands back the params it was given, so mParams stays the one object.
        if (params instanceof StandOutLayoutParams) {
            mParams = (StandOutLayoutParams) params;
        }
        super.setLayoutParams(params);
    }

    /**
     * Re-reads the display size, e.g. after a rotation; with relayout the current size and
     * position are clamped to it again and pushed to the WindowManager.
     */
    public void updateScreenSize(boolean relayout) {
        DisplayMetrics dm = mService.getResources().getDisplayMetrics();
        mDisplayWidth = dm.widthPixels;
        mDisplayHeight = dm.heightPixels;
        if (relayout && mParams != null) {
            applyEdgeLimits();
            updateWindowManager();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mService.onKeyEvent(mId, this, event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A touch outside gives up key focus and a touch inside takes it back, so the back key
        // reaches the window the user last touched.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            setFocus(false);
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setFocus(true);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Called by the service once the window is on screen, and on touches. The service may veto
     * the change through onFocusChange.
     */
    public void setFocus(boolean focus) {
        if (focus == mFocused || isSet(StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE)) {
            return;
        }
        if (mService.onFocusChange(mId, this, focus)) {
            return;
        }
        mFocused = focus;
        if (focus) {
            mParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        } else {
            mParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        updateWindowManager();
    }

    private boolean isSet(int flag) {
        return (mFlags & flag) != 0;
    }

    private int resolve(int pos, int size, int display) {
        // MIN_VALUE centres, MAX_VALUE sticks to the right or bottom edge.
        if (pos == Integer.MIN_VALUE) {
            return (display - size) / 2;
        } else if (pos == Integer.MAX_VALUE) {
            return display - size;
        }
        return pos;
    }

    private void applyEdgeLimits() {
        if (!isSet(StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE)) {
            return;
        }
        // Negative sizes are MATCH_PARENT / WRAP_CONTENT and are left to the WindowManager.
        mParams.width = Math.min(mParams.width, mDisplayWidth);
        mParams.height = Math.min(mParams.height, mDisplayHeight);
        mParams.x = Math.max(0, Math.min(mParams.x, mDisplayWidth - Math.max(mParams.width, 0)));
        mParams.y = Math.max(0, Math.min(mParams.y, mDisplayHeight - Math.max(mParams.height, 0)));
    }

    private void updateWindowManager() {
        // Only a window the service still caches is on screen.
        if (mService.getWindow(mId) == this) {
            ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                    .updateViewLayout(this, mParams);
        }
    }

    /**
     * Changes the window's size and position; nothing reaches the screen before commit().
     */
    public class Editor {

        public Editor setSize(int width, int height) {
            mParams.width = width;
            mParams.height = height;
            return this;
        }

        public Editor setPosition(int x, int y) {
            mParams.x = resolve(x, mParams.width, mDisplayWidth);
            mParams.y = resolve(y, mParams.height, mDisplayHeight);
            return this;
        }

        public void commit() {
            applyEdgeLimits();
            updateWindowManager();
        }
    }
}
