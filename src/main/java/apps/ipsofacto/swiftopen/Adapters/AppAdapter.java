/*
 * Backs an app-picker list with rows of ListItemData, each showing an icon decoded from stored
 * bytes and a name. The Filter narrows the rows shown by a typed query and bolds and colours the
 * matching text in each name. While rows are filtered, allApps keeps a copy of the complete list,
 * taken once on the first filter run. Rows can be marked selected, and setFull disables every
 * unselected row, so both the filtered and the full list need updating. performFiltering runs on
 * the Filter's worker thread and publishResults on the UI thread, and both lock on apps.
 */
package apps.ipsofacto.swiftopen.Adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.utils.CellData;
import apps.ipsofacto.swiftopen.utils.ImageUtils;
import apps.ipsofacto.swiftopen.utils.ListItemData;

import java.util.ArrayList;
import java.util.List;

public class AppAdapter extends ArrayAdapter<ListItemData> implements Filterable {

    List<ListItemData> apps;
    LayoutInflater mInflater;
    PackageManager mPackageManager;
    int mTextViewResourceId;
    Intent appIntent;
    /**
     * Stored by setTablePosition and only read back through getRow and getColumn; nothing else in
     * the adapter uses them.
     */
    int row, column;
    /**
     * The last constraint given to the filter, read by getView to highlight matches; it is written
     * from the filter's worker thread.
     */
    public CharSequence filteredSeq;
    /**
     * Starts at -1, so the first non-empty query is always longer than it; it is updated only for
     * non-empty queries.
     */
    int lastConstraintLength = -1;

    Boolean multipleSelection = false;
    /**
     * Set by setFull and cleared by setNotFull, which checkPosition calls when an item is removed
     * while the list is full.
     */
    Boolean isFull = false;

    /**
     * preselectedPackNames is the list passed to the constructor, kept as given; checkedPackNames
     * starts empty and only grows through checkPosition.
     */
    List<String> preselectedPackNames, checkedPackNames;

    public AppAdapter(Context context, int textViewResourceId, List<ListItemData> objects, List<String> disabledApps) {
        super(context, textViewResourceId, objects);
        mInflater = LayoutInflater.from(context);
        mPackageManager = context.getPackageManager();
        mTextViewResourceId = textViewResourceId;
        apps = objects;
        preselectedPackNames = disabledApps;
        checkedPackNames = new ArrayList<>();
    }

    public void setMultipleSelection(Boolean isMultiple) {
        this.multipleSelection = isMultiple;
    }

    /**
     * With add true the name is appended without a duplicate check. With add false nothing is
     * removed; only a full list is re-enabled.
     */
    public void checkPosition(String packName, boolean add) {
        if (add == true) {
            checkedPackNames.add(packName);
        } else {
            if (isFull == true) {
                setNotFull();
            }

        }
    }

    public boolean isSelected(int position) {
        return apps.get(position).isSelected();
    }

    public boolean isExpanded(int position) {
        return apps.get(position).isExpanded();
    }

    @Override
    public boolean isEnabled(int position) {
        return apps.get(position).isEnabled();
    }

    /**
     * Uses allApps once the filter has run, so rows the filter currently hides are re-enabled too.
     * addAll copied references, so both lists share the same ListItemData objects.
     */
    private void setNotFull() {
        isFull = false;
        List<ListItemData> rows = allApps != null ? allApps : apps;
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).setEnabled(true);
        }
        notifyDataSetChanged();
    }

    /**
     * Only unselected rows are disabled, and selected rows keep their state. notifyDataSetChanged
     * redraws the list so getView applies the dimmed alpha.
     */
    public void setFull() {
        isFull = true;
        List<ListItemData> rows = allApps != null ? allApps : apps;
        for (int i = 0; i < rows.size(); i++) {
            if (!rows.get(i).isSelected()) {
                rows.get(i).setEnabled(false);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // getItem reads the adapter's backing list, which is the same list as apps, so positions
        // index the filtered rows.
        ListItemData temp = getItem(position);
        CellData app = temp.getCellData();

        // A recycled row already has a ViewHolder in its tag, so the view lookups run only when a
        // row is first inflated.
        if (convertView == null) {

            convertView = mInflater.inflate(mTextViewResourceId, parent, false);

            holder = new ViewHolder();

            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.name = (TextView) convertView.findViewById(R.id.permissions_textview);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.position = position;

        CharSequence appName = app.getName();
        Drawable appIcon = ImageUtils.byteArrayToDrawable(app.getIconByteArray(), getContext(), 0);

        if (holder.position == position) {

            // highlight the part of the name matching the filter
            if (filteredSeq != null && filteredSeq.length() > 0 && appName.toString().toLowerCase().contains(filteredSeq.toString().toLowerCase())) {

                // The match is found case-insensitively on lowercased copies, but the span wraps
                // the original text. For "Google Maps" and filter "map", indexOf returns 7, so
                // "Map" (7 to 10) is made bold and coloured. Only the first occurrence is marked.
                Spannable sb = new SpannableString(appName);

                sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), appName.toString().toLowerCase().indexOf(filteredSeq.toString().toLowerCase()),
                        appName.toString().toLowerCase().indexOf(filteredSeq.toString().toLowerCase()) + filteredSeq.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.primary_color)), appName.toString().toLowerCase().indexOf(filteredSeq.toString().toLowerCase()),
                        appName.toString().toLowerCase().indexOf(filteredSeq.toString().toLowerCase()) + filteredSeq.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                holder.name.setText(sb);
            }
            else {
                holder.name.setText(appName);
            }

            holder.icon.setImageDrawable(appIcon);
        }

        // The background is set only in multiple-selection mode; otherwise the row keeps whatever
        // background it already has.
        if (multipleSelection) {

            if (temp.isSelected()) {
                convertView.setBackgroundColor(getContext().getResources().getColor(R.color.gray_background));
            } else {
                TypedValue typedValue = new TypedValue();
                getContext().getTheme().resolveAttribute(R.attr.launcher_default_background_color, typedValue, true);
                convertView.setBackgroundColor(typedValue.data);
            }
        }

        // Disabled rows are drawn at 40% opacity. The same isEnabled override also tells the list
        // which rows are not clickable.
        if (!isEnabled(position)) {

            holder.name.setAlpha(0.4f);
            holder.icon.setAlpha(0.4f);
        } else {

            holder.name.setAlpha(1);
            holder.icon.setAlpha(1f);

        }

        return convertView;
    }

    public void setAppIntent(Intent intent) {
        appIntent = intent;
    }

    public void setTablePosition(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    /**
     * Null until the first performFiltering; from then on it holds every row, while apps holds
     * only the published subset.
     */
    List<ListItemData> allApps;
    /**
     * The constraint whose results were last placed in apps; set only in publishResults.
     */
    private CharSequence publishedConstraint;

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                // Assigned before filtering, so a getView that runs before publishResults already
                // highlights with the new text.
                filteredSeq = constraint;
                // Locked because publishResults clears and refills apps on the UI thread while
                // this copy is made.
                synchronized (apps) {
                    if (allApps == null) {
                        allApps = new ArrayList<>();
                        allApps.addAll(apps);
                    }
                }

                List<ListItemData> nAppsList = new ArrayList<>();
                List<ListItemData> containsAppsList = new ArrayList<>();
                FilterResults results = new FilterResults();

                if (constraint != null && constraint.length() != 0) {

                    ArrayList<ListItemData> filteredList = new ArrayList<>();

                    // When the query grew and extends the one whose rows are shown, search those
                    // rows; otherwise start again from the full copy. Before any results are
                    // published, the full copy is searched.
                    synchronized (apps) {
                        if (constraint.length() > lastConstraintLength && publishedConstraint != null
                                && constraint.toString().toLowerCase().startsWith(publishedConstraint.toString().toLowerCase())) {
                            filteredList.addAll(apps);
                        } else {
                            filteredList.addAll(allApps);
                        }
                    }

                    // Ranking example: for "Google Maps", the query "ma" matches the start of the
                    // word "maps" and goes to nAppsList, while "oo" starts no word but is
                    // contained in the name, so that row goes to containsAppsList.
                    for (ListItemData app : filteredList) {

                        String[] splitLabel = app.getCellData().getName().toLowerCase().split(" ");

                        int i = 0;
                        for (i = 0; i < splitLabel.length; i++) {
                            if (splitLabel[i].startsWith(constraint.toString().toLowerCase())) {//startswith to retrieve results with words not to hide the searched term
                                nAppsList.add(app);
                                // Setting i past the end stops the loop; the loop's i++ then
                                // leaves i at length + 2. A name with no match leaves i at length,
                                // so the test below is true only when no word matched.
                                i = splitLabel.length + 1;
                            }
                        }
                        if (i < splitLabel.length + 1) { //if it has not found names that start with the constraint
                            if (app.getCellData().getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                                containsAppsList.add(app);
                            }
                        }
                    }
                    // Word-start matches come first and contain-only matches after them, each in
                    // their original list order.
                    nAppsList.addAll(containsAppsList);
                    results.values = nAppsList;
                    results.count = nAppsList.size();
                    lastConstraintLength = constraint.length();
                } else {
                    // An empty or null query restores every row from allApps; lastConstraintLength
                    // is left unchanged.
                    nAppsList.addAll(allApps);
                    results.values = nAppsList;
                    results.count = allApps.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                synchronized (apps) {
                    // apps is the list handed to ArrayAdapter, so clearing and refilling it
                    // changes what getCount and getItem return.
                    apps.clear();

                    apps.addAll((List<ListItemData>) results.values);
                    publishedConstraint = constraint;
                }

                notifyDataSetChanged();
            }
        };
    }


    /**
     * Holds the two views looked up once per inflated row; position is overwritten on each bind.
     */
    class ViewHolder {
        ImageView icon;
        TextView name;
        int position;
    }

}
