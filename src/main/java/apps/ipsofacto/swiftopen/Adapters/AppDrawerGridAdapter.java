/*
 * Shows installed apps, loaded from the app's database, in a RecyclerView grid of the floating app
 * drawer. Each cell gets an icon and a label, and the part of the label matching the current query
 * is highlighted. The column count and cell size come from the screen width and dimension
 * resources. wholeDataSet keeps every app, and the Filter rebuilds mDataSet from it, which is what
 * the grid displays. A tap launches the app's stored intent with an animation chosen by
 * launchAnimation, then sends a message to the AppDrawer window. A long tap opens the system
 * app-details screen.
 */
package apps.ipsofacto.swiftopen.Adapters;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import apps.ipsofacto.swiftopen.Database.InstalledAppsDBAccess;
import apps.ipsofacto.swiftopen.Floating.AppDrawer;
import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.utils.CellData;
import apps.ipsofacto.swiftopen.utils.ImageUtils;
import apps.ipsofacto.swiftopen.utils.IntentUtils;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import wei.mark.standout.StandOutWindow;

public class AppDrawerGridAdapter extends RecyclerView.Adapter<AppDrawerGridAdapter.ViewHolder> implements Filterable {

    Context mContext;
    int launchAnimation;
    DisplayMetrics dm;
    /**
     * The query of the last performFiltering; onBindViewHolder reads it for highlighting.
     */
    CharSequence filterSeq;
    /**
     * Length of the last non-empty query, reset to 0 when the query becomes empty.
     */
    int prevFilterSeqLength = 0;
    int mNumberColumns = 1;
    /**
     * Narrowest cell that fits the icon, computed once in the constructor before the column count
     * is derived from it.
     */
    int mMinCellWidth = 0;
    /**
     * Starts false; in dense mode columns are computed without extra padding and cells are
     * shorter.
     */
    boolean isDenseGrid = false;

    /**
     * The rows currently shown, indexed by adapter positions; it is cleared and refilled in
     * publishResults.
     */
    private final ArrayList<CellData>
            mDataSet = new ArrayList<>();

    /**
     * The full installed-app list; loadData replaces it with the database result.
     */
    private ArrayList<CellData> wholeDataSet = new ArrayList<>();

    public AppDrawerGridAdapter(Context context, int launchAnimation) {
        mContext = context;
        this.launchAnimation = launchAnimation;
        dm = mContext.getResources().getDisplayMetrics();

        int cellXMargins = (int) (2 * mContext.getResources().getDimension(R.dimen.appdrawer_grid_cells_padding));
        int iconSideMargins = (int) (2 * mContext.getResources().getDimension(R.dimen.appdrawer_grid_icon_margin_sides));
        int iconSize = (int) mContext.getResources().getDimension(R.dimen.appdrawer_grid_icon_size);

        // For example, 8px cell padding, 10px icon side margins and a 48px icon give 16 + 20 + 48
        // = 84px.
        mMinCellWidth = cellXMargins + iconSideMargins + iconSize;

        mNumberColumns = computeNumberColumns();

        // run() is called directly, so the database read happens on the calling thread before the
        // constructor returns.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        };
        r.run();
    }

    private void loadData() {
        InstalledAppsDBAccess installedAppsDBAccess = new InstalledAppsDBAccess(mContext);
        wholeDataSet = installedAppsDBAccess.getInstalledApps(mContext);
        // Appended rather than replaced; mDataSet is empty at this point when called from the
        // constructor.
        mDataSet.addAll(wholeDataSet);

        notifyDataSetChanged();
    }

    /**
     * Callbacks for clicks and long clicks on the grid cells.
     */
    public interface ClicksInterface {

        void onItemClick(int position);

        void onItemLongClick(int position);
    }

    /**
     * Clicks are forwarded with getLayoutPosition, the position in the current layout, which the
     * listeners use to index mDataSet.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnLongClickListener {

        ImageView iconIV;
        TextView nameTV;
        ClicksInterface listener;

        public ViewHolder(View v, ClicksInterface cl) {
            super(v);

            iconIV = (ImageView) v.findViewById(R.id.icon_iv);
            nameTV = (TextView) v.findViewById(R.id.name_tv);
            listener = cl;
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(getLayoutPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            listener.onItemLongClick(getLayoutPosition());
            // Returning true consumes the long press, so no click is delivered after it.
            return true;
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int pos) {

        // The icon is decoded from its stored bytes on every bind.
        holder.iconIV.setImageDrawable(
                ImageUtils.byteArrayToDrawable(
                mDataSet.get(pos).getIconByteArray(),
                holder.iconIV.getContext(),
                0));

        if (filterSeq != null) Log.d("filfa", "bind. filSeq:" + filterSeq + "leng:" + filterSeq.length());
        String label = mDataSet.get(pos).getName();
        CharSequence seq = filterSeq;

        // Highlighting example: label "Google Maps" with query "MA" matches at index 7, so
        // characters 7 to 9 are made bold and primary-coloured. Only the first occurrence is
        // marked.
        if (seq != null && seq.length() > 0 && label.toLowerCase().contains(seq.toString().toLowerCase())) {

            Log.d("filfa", "filter colors");
            Spannable sb = new SpannableString(label);

            // Bold and colour the part of the label matching the filter
            int start = label.toLowerCase().indexOf(seq.toString().toLowerCase());
            sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start,
                    start + seq.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.primary_color)), start,
                    start + seq.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


            holder.nameTV.setText(sb);
        } else {

            holder.nameTV.setText(label);
        }
        // The label colour is set on every bind, so recycled cells take the current theme.
        if (ThemeUtils.getTheme() == 1) { //black theme
            holder.nameTV.setTextColor(mContext.getResources().getColor(R.color.white88));
        } else { //white theme
            holder.nameTV.setTextColor(mContext.getResources().getColor(R.color.black88));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.appdrawer_cell, parent, false);

        // Every new cell gets a minimum size: the usable width split evenly across mNumberColumns,
        // and a height derived from mMinCellWidth.
        int[] cellSize = computeCellSize();

        v.setMinimumWidth(cellSize[0]);
        v.setMinimumHeight(cellSize[1]);

        return new ViewHolder(v, new ClicksInterface() {
            @Override
            public void onItemClick(int position) {
                try {
                    // The stored launch URI is turned back into an Intent. If nothing resolves it,
                    // a toast is shown instead of calling startActivity.
                    Intent intentVal = IntentUtils.appIntentFromUri(mDataSet.get(position).getLaunchIntent(), mContext);
                    if (intentVal.resolveActivity(mContext.getPackageManager()) != null) {
                        mContext.startActivity(intentVal, getAnimationBundle(v));
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.activity_not_found),
                                Toast.LENGTH_LONG).show();
                    }
                } catch (URISyntaxException e) {
                    Log.e("uri_to_intent", "Couldn't convert from uri to intent: " +
                            mDataSet.get(position).getLaunchIntent());
                }
                // Message code 5 is sent to the AppDrawer window after every tap, whether the
                // launch succeeded, found no activity, or failed to parse.
                AppDrawer.sendData(mContext, AppDrawer.class, StandOutWindow.DISREGARD_ID, 5,
                        null, null, StandOutWindow.DISREGARD_ID);
            }

            @Override
            public void onItemLongClick(int position) {

                Log.d("lcfa", "on long click! pos:" + position);
                // getAction() of the cell supplies the package name for the "package:" URI.
                // FLAG_ACTIVITY_NEW_TASK is required when startActivity is called from a context
                // that is not an Activity.
                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.setData(Uri.parse("package:" + mDataSet.get(position).getAction()));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(i);
            }
        });

    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Until apps are loaded the filter returns null, and publishResults then leaves
                // mDataSet untouched.
                if (wholeDataSet.size() == 0) {
                    return null;
                }

                List<CellData> startsAppsList = new ArrayList<>();
                List<CellData> containsAppsList = new ArrayList<>();

                FilterResults results = new FilterResults();

                if (constraint != null && constraint.length() != 0) {

                    ArrayList<CellData> filteredList;

                    // Either branch copies into a new list, so the loop below works on a snapshot
                    // and not on mDataSet itself.
                    if (constraint.length() > prevFilterSeqLength && prevFilterSeqLength > 0 && filterSeq.toString().toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                        filteredList = new ArrayList<>(mDataSet);
                    } else {
                        filteredList = new ArrayList<>(wholeDataSet); //filter on the superset!
                    }

                    for (CellData app : filteredList) {

                        String[] splitLabel = app.getName().toLowerCase().split(" ");

                        int i = 0;
                        for (i = 0; i < splitLabel.length; i++) {
                            if (splitLabel[i].startsWith(constraint.toString().toLowerCase())) {//startswith to retrieve results with words not to hide the searched term
                                startsAppsList.add(app);
                                // Setting i past the end stops the loop, and i++ leaves it at
                                // length + 2. A label with no word-start match leaves i at length,
                                // so the test below is true only for those labels.
                                i = splitLabel.length + 1;
                            }
                        }
                        if (i < splitLabel.length + 1) { //if it has not found names that start with the constraint
                            if (app.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                                containsAppsList.add(app);
                            }
                        }
                    }
                    // Labels with a word starting with the query come first, then labels that only
                    // contain it, each kept in list order.
                    startsAppsList.addAll(containsAppsList);
                    results.values = startsAppsList;
                    results.count = startsAppsList.size();
                    prevFilterSeqLength = constraint.length();
                } else {
                    // An empty query shows every app again and resets the remembered length.
                    startsAppsList.addAll(wholeDataSet);
                    results.values = startsAppsList;
                    results.count = wholeDataSet.size();
                    prevFilterSeqLength = 0;
                }
                // Stored after the lists are built; the next bind after publishResults highlights
                // with this query.
                filterSeq = constraint;
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // nothing to filter yet
                if (results == null) {
                    return;
                }
                mDataSet.clear();
                // The unchecked cast relies on every non-null FilterResults from performFiltering
                // holding a List of CellData.
                mDataSet.addAll((List<CellData>) results.values);
                notifyDataSetChanged();

            }
        };
    }


    /**
     * Integer division already truncates, so floor has no further effect. Example: a 1080px-wide
     * screen with an 84px minimum cell and 2 x 8px extra padding gives 1080 / 100 = 10 columns, or
     * 1080 / 84 = 12 in dense mode.
     */
    private int computeNumberColumns() {

        int cellsXMargins = (int) (2 * mContext.getResources().getDimension(R.dimen.appdrawer_grid_cells_padding_extra));

        if (isDenseGrid) {
            return (int) Math.floor(dm.widthPixels / mMinCellWidth);
        }
        return (int) Math.floor(dm.widthPixels / (mMinCellWidth + cellsXMargins));
    }

    /**
     * Example: 1080px width minus 2 x 16px side margins and 2 x 8px side padding leaves 1032;
     * across 10 columns the width is 103. With an 84px minimum cell the height is 84 x 1.2 = 100
     * (92 in dense mode).
     */
    private int[] computeCellSize() {

        int[] cellSize = new int[2];
        int sideMargins = (int) (2 * mContext.getResources().getDimension(R.dimen.appdrawer_side_margins));
        int sidePaddings = (int) (2 * mContext.getResources().getDimension(R.dimen.appdrawer_grid_side_padding));

        int totalWidthMinusMargins = dm.widthPixels - sideMargins - sidePaddings;

        cellSize[0] = totalWidthMinusMargins / mNumberColumns; //width;
        if (isDenseGrid) {
            cellSize[1] = (int) (mMinCellWidth * 1.10);
        } else {
            cellSize[1] = (int) (mMinCellWidth * 1.20);
        }

        return cellSize;
    }

    /**
     * Get the options of the launch animation selected by launchAnimation.
     *
     * @return Bundle with the options of the animation, or null for no animation
     */
    Bundle getAnimationBundle(View v) {

        // Clip reveal needs API 23. On older devices the value 2 matches no later branch and gets
        // the default fast fade.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (launchAnimation == 2) {
                //scaling clip
                return ActivityOptions.makeClipRevealAnimation(v, v.getLeft(), v.getTop(),
                        v.getWidth(), v.getHeight()).toBundle();
            }
        }
        if (launchAnimation == 3) {
            //real slow fade
            return ActivityOptions
                    .makeCustomAnimation(mContext,
                            R.anim.fadein_slow_activity,
                            R.anim.fadeout_slow_activity)
                    .toBundle();
        }
        if (launchAnimation == 6) {
            //scaling up
            return ActivityOptions
                    .makeScaleUpAnimation(v, v.getLeft(), v.getTop(), v.getWidth(), v.getHeight())
                    .toBundle();
        }

        if (launchAnimation == 4) {
            //left slide
            return ActivityOptions
                    .makeCustomAnimation(mContext,
                            R.anim.slide_left,
                            R.anim.fadeout_fast_activity)
                    .toBundle();
        }

        if (launchAnimation == 5) {
            //bottom slide
            return ActivityOptions
                    .makeCustomAnimation(mContext,
                            R.anim.slide_up,
                            R.anim.fadeout_fast_activity)
                    .toBundle();
        }

        // Only 1 gives no animation. Any value not handled above, such as 0, 7 or 2 before API 23,
        // gets the fast fade.
        if (launchAnimation == 1) {
            //no animation
            return null;
        } else {
            //fade --> default
            return ActivityOptions
                    .makeCustomAnimation(mContext,
                            R.anim.fadein_fast_activity,
                            R.anim.fadeout_fast_activity)
                    .toBundle();
        }

    }

    @Override
    public int getItemCount() {

        // Counts the filtered rows, not wholeDataSet.
        return mDataSet.size();
    }

    /**
     * Returns the column count computed once in the constructor.
     */
    public int getmNumberColumns() {
        return mNumberColumns;
    }
}
