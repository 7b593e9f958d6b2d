/*
 * Builds a bar from one of two inflated layouts, chosen by a boolean style attribute. Callers can
 * set its title, tint or replace its background, switch its icon between a launcher image and a
 * back arrow, and run a progress bar that fills from 0 to 100 over a given time and then hides
 * itself. Every view reference lives in one ViewHolder filled in init, so the public methods rely
 * on construction having finished. Icon hit-testing takes raw screen coordinates, so a caller can
 * test a touch delivered to another view.
 */
package apps.ipsofacto.swiftopen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * custom action bar which has title, progress bar anim and an icon
 */
public class CustomActionBar extends RelativeLayout
{
    /**
     * Read from attribute index 0 in init and only used to pick the layout; changing it later does
     * not re-inflate anything.
     */
    boolean isHorizontal = true;
    /**
     * Records which icon setHome last applied, so a repeated call with the same value does
     * nothing.
     */
    boolean isHome = true;
    /**
     * One reusable animation from 0 to 100; its listener hides the bar when a run ends.
     */
    ProgressBarAnimation anim;

    ViewHolder holder;
    float density;
    /**
     * Created in init on the constructing thread; setHome posts the delayed icon swap through it.
     */
    Handler handler;

    int currentapiVersion = Build.VERSION.SDK_INT;



    public CustomActionBar(Context context)
    {
        super(context);
        init(null);
    }

    public CustomActionBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs);
    }

    public CustomActionBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Shared by all constructors; without an attribute set, as when built in code, the horizontal
     * layout is used.
     */
    private void init(AttributeSet attrs)
    {
        DisplayMetrics dm = this.getContext().getResources().getDisplayMetrics();
        density = dm.density;

        if(attrs!=null)
        {
            TypedArray array = getContext().getTheme().obtainStyledAttributes(attrs,
                    R.styleable.CustomActionBar, 0, 0);
            try {
                // Index 0 is the first attribute of the CustomActionBar styleable, defaulting to
                // horizontal; recycle sits in finally so the array is released even if reading
                // throws.
                isHorizontal = array.getBoolean(0, true);
            } finally {
                array.recycle();
            }
        }
        else 
        {
            isHorizontal=true;
        }

        // inflate appropriate layout
        if(isHorizontal)
        {
            LayoutInflater.from(getContext()).inflate(R.layout.actionbar, this);
        }
        else
        {
            LayoutInflater.from(getContext()).inflate(R.layout.actionbar_vertical, this);

        }

        holder = new ViewHolder();
        holder.title = (TextView) findViewById(R.id.action_bar_title);
        holder.icon = (ImageView) findViewById(R.id.action_bar_icon);
        holder.bar = (ProgressBar) findViewById(R.id.action_bar_progressbar);
        holder.root= (RelativeLayout) findViewById(R.id.action_bar_root);

        anim = new ProgressBarAnimation(holder.bar, 0, 100);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                //empty
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Runs once the fill reaches the end, so the bar disappears instead of staying
                // full.
                setInvisible();
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });

        // for marquee to work
        holder.title.setSelected(true);

        handler=new Handler();



    }

    /**
     * Maps interpolated time linearly onto progress: from 0 to 100, an interpolatedTime of 0.25
     * gives 25, and the int cast truncates, so 0.999 gives 99.
     */
    public class ProgressBarAnimation extends Animation
    {
        private ProgressBar progressBar;
        private float from;
        private float to;

        public ProgressBarAnimation(ProgressBar progressBar, float from, float to)
        {
            this.progressBar = progressBar;
            this.from = from;
            this.to = to;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            super.applyTransformation(interpolatedTime, t);
            float value = from + (to - from) * interpolatedTime;
            progressBar.setProgress((int) value);
        }

    }

    public void setTitle(String title)
    {
        holder.title.setText(title);
    }

    /**
     * Acts only when the state changes. On API 16 and up the icon spins a full turn in 200 ms and
     * its image is swapped after 100 ms, halfway through. The end action resets rotation to 0
     * because rotation(360) targets an absolute angle, so without it the next spin would have
     * nothing to animate. Older versions, lacking withEndAction, swap the image at once.
     */
    public void setHome(boolean home)
    {
        if(home && !isHome)
        {
            Runnable endNoHome = new Runnable() 
            {
                public void run()
                {
                    holder.icon.setRotation(0);
                }
            };

            if (currentapiVersion >= 16)
            {
                holder.icon.animate().rotation(360).setDuration(200).withEndAction(endNoHome);

                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));
                    }
                }, 100);

                // Set immediately rather than in the delayed runnable, so a second call within
                // those 100 ms already sees the new state.
                isHome =true;

            }
            else
            {
                holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));
                isHome =true;

            }
        }
        if(!home && isHome)
        {
            Runnable endNoHome = new Runnable() 
            {
                public void run()
                {
                    holder.icon.setRotation(0);
                }
            };

            if (currentapiVersion >= 16)
            {
                holder.icon.animate().rotation(360).setDuration(200).withEndAction(endNoHome);

                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_arrow_back));
                    }
                }, 100);

                isHome=false;


            }
            else
            {
                holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_arrow_back));
                isHome=false;
            }
        }
    }

    public void setBackgroundAlpha(float f)
    {
        holder.root.setAlpha(f);
    }

    /**
     * A GradientDrawable is mutated first so the colour change does not reach other views sharing
     * its constant state and its shape is kept; any other background is replaced by a plain
     * colour.
     */
    public void mySetBackgroundColor(int color)
    {
        Drawable background=holder.root.getBackground();

        if(background instanceof GradientDrawable)
        {
            GradientDrawable gradientDrawable = (GradientDrawable) background.mutate();
            gradientDrawable.setColor(color);
        }
        else
        {
            holder.root.setBackgroundColor(color);
        }
    }

    public void mySetBackgroundDrawable(int drawable)
    {
        holder.root.setBackgroundResource(drawable);
    }

    /**
     * Replaces whatever background was set, including a recoloured gradient, with a flat primary
     * colour.
     */
    public void myResetBackgroundDrawable()
    {
        Drawable mDrawable = new ColorDrawable(getResources().getColor(R.color.primary_color));
        holder.root.setBackground(mDrawable);
    }

    public void setInvisible()
    {
        holder.bar.setVisibility(View.GONE);
    }

    public void hideTitle()
    {
        holder.title.setVisibility(View.GONE);
    }

    public void showTitle()
    {
        holder.title.setVisibility(View.VISIBLE);

    }

    /**
     * Restarts the shared animation from 0 on each call; visibility is restored first because the
     * previous run's end hid the bar.
     */
    public void animateProgressBar(int duration)
    {
        holder.bar.setVisibility(View.VISIBLE);
        anim.setDuration(duration);
        holder.bar.startAnimation(anim);
    }

    public void stopAnimation()
    {
        holder.bar.clearAnimation();
    }

    /**
     * Sets the icon background's alpha to 68 of 255, and removeHighlightIcon puts it back to 0;
     * both need the icon to have a background drawable.
     */
    public void highlightIcon()
    {
        holder.icon.getBackground().setAlpha(68);

    }

    public void removeHighlightIcon()
    {
        holder.icon.getBackground().setAlpha(0);

    }

    /**
     * getDrawingRect is in the view's own coordinates; shifting it by the on-screen location gives
     * a screen rectangle that raw touch coordinates can be tested against. Example: a 48x48 view
     * at screen (100, 20) contains x 100 to 147 and y 20 to 67, since right and bottom edges are
     * excluded.
     */
    private boolean inViewBounds(View view, int x, int y)
    {
        Rect outRect = new Rect();
        int[] location = new int[2];

        view.getDrawingRect(outRect);
        view.getLocationOnScreen(location);
        outRect.offset(location[0], location[1]);
        return outRect.contains(x, y);
    }

    /**
     * Expects raw screen coordinates such as MotionEvent.getRawX and getRawY, not coordinates
     * local to a view.
     */
    public boolean overIcon(int rawX, int rawY)
    {
        return (inViewBounds(holder.icon,rawX,rawY));
    }

    public View getIcon()
    {
        return holder.icon;
    }

    public void highlightIconBackground(boolean b)
    {
        holder.icon.setPressed(b);
    }

    /**
     * Filled once in init from whichever layout was inflated, so both layouts need all four ids
     * for the later calls to work.
     */
    static class ViewHolder 
    {
        TextView title;
        ProgressBar bar;
        ImageView icon;
        RelativeLayout root;
    }
}
