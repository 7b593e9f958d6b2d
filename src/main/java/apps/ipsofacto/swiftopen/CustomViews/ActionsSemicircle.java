/*
 * Draws a half-oval that faces right, split into colored wedges. setAngles turns a list of
 * boundary angles into wedge edges, padded with the top and bottom of the half circle, and asks
 * for a redraw. onDraw then fills one wedge for each pair of neighbouring edges, using the preset
 * blue paints in order.
 */
package apps.ipsofacto.swiftopen.CustomViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

public class ActionsSemicircle extends View{

    int[] mColors = {Color.parseColor("#42A5F5"), Color.parseColor("#2196F3"), Color.parseColor("#1E88E5"),
            Color.parseColor("#1976D2"), Color.parseColor("#1565C0")};
    float[] mAngles;
    Paint[] mPaints;
    Rect mRect;
    Context mContext;

    int side = 0;

    public ActionsSemicircle(Context context) {
        super(context);
        this.setupPaints();
        this.mRect = new Rect();
    }

    public ActionsSemicircle(Context context, AttributeSet attrs){
        super(context, attrs);
        this.setupPaints();
        this.mRect = new Rect();
    }

    /**
     * Input angles are measured from the top, so each is shifted by -90 into the canvas frame
     * where 0 points right; input [60, 120] gives edges -90, -30, 30, 90 and so three wedges. At
     * most four angles fit, since each wedge takes one of the five paints.
     */
    public void setAngles(List<Integer> angles){
        mAngles = new float[angles.size() + 2];
        mAngles[0] = -90;
        mAngles[mAngles.length-1] = 90;

        for(int i=0; i<angles.size(); i++){
            mAngles[i+1] = angles.get(i) - 90;
        }

        invalidate();
    }

    private void setupPaints(){
        mPaints = new Paint[5];
        for(int i=0; i<mPaints.length; i++){
            Paint p = new Paint();
            p.setColor(Color.GREEN);
            p.setAntiAlias(true);
            p.setColor(mColors[i]);
            mPaints[i] = p;
        }
    }

    /**
     * onDraw reads mAngles, so setAngles has to run before the first draw.
     */
    @Override
    protected void onDraw(Canvas canvas){
        canvas.getClipBounds(mRect);
        for(int i=0; i<mAngles.length-1; i++) {
            // With the clip starting at x 0, the left bound becomes minus the clip width, so the
            // oval's center lies on the clip's left edge and the -90 to 90 sweep covers only its
            // right half.
            drawArcOfSemicircle(canvas,(mRect.left - mRect.right), mRect.top, mRect.right, mRect.bottom, mAngles[i], mAngles[i+1], mPaints[i]);
        }
    }

    /**
     * The float overload exists only from API 21, so older versions wrap the same bounds in a
     * RectF; useCenter true closes each arc into a pie slice.
     */
    public void drawArcOfSemicircle(Canvas canvas, int left, int top, int right, int bottom, float startAngle, float endAngle, Paint paint){
        if( Build.VERSION.SDK_INT >= 21) {
            canvas.drawArc(left, top, right, bottom, startAngle, endAngle - startAngle, true, paint);
        }else {
            RectF oval = new RectF(left, top, right, bottom);
            canvas.drawArc(oval, startAngle, endAngle - startAngle, true, paint);
        }
    }
}
