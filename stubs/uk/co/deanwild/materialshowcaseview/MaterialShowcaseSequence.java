package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MaterialShowcaseView's MaterialShowcaseSequence (library not served): shows its
 * items one at a time, each after the config's delay, and tells the listener as each one is
 * dismissed.
 */
public class MaterialShowcaseSequence {

    public interface OnSequenceItemDismissedListener {
        void onDismiss(MaterialShowcaseView itemView, int position);
    }

    private final Activity mActivity;
    private final List<MaterialShowcaseView> mItems = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ShowcaseConfig mConfig = new ShowcaseConfig();
    private OnSequenceItemDismissedListener mListener;
    private int mPosition;

    public MaterialShowcaseSequence(Activity activity) {
        mActivity = activity;
    }

    public void setConfig(ShowcaseConfig config) {
        mConfig = config;
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView item) {
        mItems.add(item);
        return this;
    }

    public void setOnItemDismissedListener(OnSequenceItemDismissedListener listener) {
        mListener = listener;
    }

    public void start() {
        mPosition = 0;
        showNext();
    }

    private void showNext() {
        if (mPosition >= mItems.size()) {
            return;
        }
        final MaterialShowcaseView item = mItems.get(mPosition);
        item.mOnDismiss = new Runnable() {
            @Override
            public void run() {
                // The listener may be set after start(), so it is read at dismissal.
                if (mListener != null) {
                    mListener.onDismiss(item, mPosition);
                }
                mPosition++;
                showNext();
            }
        };
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // An activity that has gone away gets no more items.
                if (!mActivity.isFinishing()) {
                    item.show(mActivity);
                }
            }
        }, mConfig.mDelay);
    }
}
