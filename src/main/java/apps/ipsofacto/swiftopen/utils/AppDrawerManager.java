/*
 * Shows the device's launcher activities in a grid and scrolls that grid while a drag moves over
 * strip views above and below it. The constructor finds the grid and both strips in the parent
 * view. init then attaches an adapter over the shared apps list and starts a background thread
 * that queries and sorts the activities and hands them back to the UI thread. The caller feeds
 * move events to onTouchMove, which tests the raw screen position against each strip's on-screen
 * bounds to start or stop scrolling.
 */
package apps.ipsofacto.swiftopen.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import apps.ipsofacto.swiftopen.AppAdapter;
import apps.ipsofacto.swiftopen.CellView;
import apps.ipsofacto.swiftopen.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppDrawerManager {
    Context mContext;
    List<ActivityInfo> apps;
    PackageManager mPackageManager;
    GridView mGridView;
    View topScroller,bottomScroller;
    /**
     * scrollingDown marks that the long downward scroll is already running, so further move events
     * inside the bottom strip do not restart it.
     */
    Boolean scrollingDown = false, scrollingUp = false, scrollEnd = false, scrollStart = true;
    AppAdapter adapter;

    public AppDrawerManager(Context mContext, View Parent) {
        mGridView = (GridView)Parent.findViewById(R.id.app_drawer_gridviewP);
        topScroller = Parent.findViewById(R.id.top_scroller_viewP);
        bottomScroller = Parent.findViewById(R.id.bottom_scroller_viewP);
        this.mContext = mContext;
        apps = new ArrayList<>();
        init();
    }

    private void init() {
        mPackageManager = mContext.getPackageManager();
        // The adapter wraps the same list the loaded apps are appended to on the UI thread, so a
        // data-change notification is enough to show the results.
        adapter = new AppAdapter(mContext,R.layout.app_for_gridview,apps);
        mGridView.setAdapter(adapter);

        // Load launcher activities off the UI thread, sorted by label
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Intent main = new Intent(Intent.ACTION_MAIN, null);
                main.addCategory(Intent.CATEGORY_LAUNCHER);
                // Resolves every activity declaring MAIN with the LAUNCHER category, which are the
                // entries a home screen lists.
                List<ResolveInfo> apps = mContext.getPackageManager().queryIntentActivities(main, 0);
                // Labels are compared ignoring case, so camera sorts before Clock.
                Collections.sort(apps,new Comparator<ResolveInfo>() {
                    @Override
                    public int compare(ResolveInfo o1, ResolveInfo o2) {
                        String s1 = o1.loadLabel(mPackageManager).toString();
                        String s2 = o2.loadLabel(mPackageManager).toString();
                        return s1.compareToIgnoreCase(s2);
                    }
                });
                final List<ActivityInfo> loaded = new ArrayList<>();
                for(ResolveInfo info : apps)
                {
                    loaded.add(info.activityInfo);
                }

                // The list update and adapter notification are posted so that they run on the grid's UI thread.
                mGridView.post(new Runnable() {
                    @Override
                    public void run() {
                        AppDrawerManager.this.apps.addAll(loaded);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        };

        Thread t = new Thread(r);
        t.start();

    }

    /**
     * Builds a grid cell from an activity's label and icon. A BitmapDrawable's own bitmap is
     * reused, and any other drawable is rendered onto a new ARGB_8888 bitmap at its intrinsic
     * size.
     */
    private CellView createCellView(ActivityInfo info) {
        Drawable icon = info.loadIcon(mPackageManager);
        Bitmap bm = null;
        if (icon instanceof BitmapDrawable) {
            BitmapDrawable d = (BitmapDrawable)icon;
            bm = d.getBitmap();
        }
        else {
            bm = Bitmap.createBitmap(icon.getIntrinsicWidth(),icon.getIntrinsicHeight(),Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bm);
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);
        }
        CellView v = new CellView(mContext,info.loadLabel(mPackageManager).toString(),bm);
        return v;
    }

    public void onTouchMove(MotionEvent evt) {
        if(inViewBounds(bottomScroller, (int)evt.getRawX(), (int)evt.getRawY())) {
            if(!scrollingDown) {
                // Scrolls 3000 pixels over 500 milliseconds, once per entry into the bottom strip.
                mGridView.smoothScrollBy(3000,500);
                scrollingDown = true;
                Log.d("setfa","scroll down");
            }
            mGridView.canScrollVertically(0);
        }
        else {
            if(inViewBounds(topScroller,(int)evt.getRawX(), (int)evt.getRawY())) {
                // No flag guards this branch, so each move event inside the top strip scrolls up
                // by another eight item positions.
                mGridView.smoothScrollByOffset(-8);
            }
            else
            {
                if(scrollingDown || scrollingUp) {
                    scrollingDown = false;
                    scrollingUp = false;
                    // A zero-distance smooth scroll replaces the running one, which halts the grid
                    // where it is.
                    mGridView.smoothScrollBy(0,0);
                    Log.d("setfa","stop scroll");

                }
            }
        }
    }

    /**
     * getDrawingRect is in the view's own coordinates, so it is shifted by the view's screen
     * location to match raw touch coordinates. A strip at screen position (0,1800) sized 1080x120
     * becomes (0,1800)-(1080,1920), which contains a touch at y 1850.
     */
    private boolean inViewBounds(View view,  int x, int y){
        Rect outRect = new Rect();
        int[] location = new int[2];

        view.getDrawingRect(outRect);
        view.getLocationOnScreen(location);
        outRect.offset(location[0], location[1]);
        return outRect.contains(x, y);
    }
}
