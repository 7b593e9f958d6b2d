/*
 * Staggers a layout animation by asking each child for its own start delay: a CellView supplies
 * the value stored through setCellviewFadeInDelay, and any other child starts at once.
 */
package apps.ipsofacto.swiftopen.Animations;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;

import apps.ipsofacto.swiftopen.CustomViews.CellView;

public class CellviewAnimController extends LayoutAnimationController {

    public CellviewAnimController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CellviewAnimController(Animation anim) {
        super(anim);
    }

    public CellviewAnimController(Animation anim, float delay) {
        super(anim, delay);
    }

    /**
     * Replacing the per-view delay drops the controller's usual index-based stagger, so the order
     * comes only from the stored values.
     */
    @Override
    protected long getDelayForView(View view){
        if(view instanceof CellView){
            return ((CellView) view).getCellviewFadeInDelay();
        }
        else{
            return 0;
        }

    }
}
