/*
 * Lists fixed names from a string array, each with an icon and a label. In toggle mode, which is
 * the default, icons are chosen by list position from one table, and in button mode from another.
 * Positions without an entry get the launcher icon.
 */
package apps.ipsofacto.swiftopen.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;

public class TogglesAdapter extends ArrayAdapter<String> {

    String[] strings;
    LayoutInflater mInflater;
    int mTextViewResourceId;
    /**
     * true unless the four-argument constructor or setIsToggle changes it; it decides which icon
     * table getDrawable uses.
     */
    boolean isToggle = true;

    public TogglesAdapter(Context context, int textViewResourceId, String[] objects) {
        super(context, textViewResourceId, objects);
        mInflater = LayoutInflater.from(context);
        mTextViewResourceId = textViewResourceId;
        strings = objects;
    }

    public TogglesAdapter(Context context, int textViewResourceId, String[] objects, boolean isToggleMain) {
        super(context, textViewResourceId, objects);
        mInflater = LayoutInflater.from(context);
        mTextViewResourceId = textViewResourceId;
        strings = objects;
        isToggle = isToggleMain;
    }

    /**
     * Rows already drawn keep their icons until the list redraws them; this method does not call
     * notifyDataSetChanged.
     */
    public void setIsToggle(boolean isToggle) {
        this.isToggle = isToggle;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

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

        // Only theme 0 sets the text colour; for other themes the TextView keeps the colour it
        // already has.
        if(ThemeUtils.getTheme()==0){ //white theme
            holder.name.setTextColor(Color.BLACK);
        }

        CharSequence itemName = strings[position];

        Drawable itemIcon = getDrawable(position);
        if (holder.position == position) {
            holder.name.setText(itemName);
            holder.icon.setImageDrawable(itemIcon);
        }

        return convertView;
    }

    /**
     * Icons depend on position, not on the string: in toggle mode, position 27 gets the flashlight
     * drawable and position 0 gets ic_launcher; in button mode, 3 gets the home icon and 6 or
     * above gets ic_launcher.
     */
    private Drawable getDrawable(int position) {

        if (isToggle) {
            // toggle positions
            switch (position) {
                case 26:
                    return getContext().getResources().getDrawable(R.drawable.ic_network_wifi_48dp);
                case 27:
                    return getContext().getResources().getDrawable(R.drawable.ic_flashlight_48dp);
                case 28:
                    return getContext().getResources().getDrawable(R.drawable.ic_screen_rotation_48dp);
                case 29:
                    return getContext().getResources().getDrawable(R.drawable.ic_bluetooth_48dp);
                case 30:
                    return getContext().getResources().getDrawable(R.drawable.ic_airplanemode_on_48dp);
                case 31:
                    return getContext().getResources().getDrawable(R.drawable.ic_wifi_tethering_48dp);
                case 32:
                    return getContext().getResources().getDrawable(R.drawable.ic_network_cell_48dp);
                default:
                    return getContext().getResources().getDrawable(R.drawable.ic_launcher);
            }
        } else {
            // button positions
            switch (position) {
                case 0:
                    return getContext().getResources().getDrawable(R.drawable.ic_alt_tab);
                case 1:
                    return getContext().getResources().getDrawable(R.drawable.ic_grids_settins_24dp);
                case 2:
                    return getContext().getResources().getDrawable(R.drawable.ic_back_folder);
                case 3:
                    return getContext().getResources().getDrawable(R.drawable.ic_home_48dp);
                case 4:
                    return getContext().getResources().getDrawable(R.drawable.ic_recent_apps);
                case 5:
                    return getContext().getResources().getDrawable(R.drawable.ic_recent_calls);
                default:
                    return getContext().getResources().getDrawable(R.drawable.ic_launcher);
            }
        }
    }


    /**
     * Returns the raw array entry; a position outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getNameInPosition(int position) {

        return strings[position];
    }

    /**
     * Caches the row's icon and label views in the row's tag so getView looks them up only when a
     * row is first inflated.
     */
    class ViewHolder {
        ImageView icon;
        TextView name;
        int position;
    }

}
