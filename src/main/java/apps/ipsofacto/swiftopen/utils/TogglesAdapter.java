/*
 * Fills a list from a string array, with each row showing the string and an icon picked by its
 * position. There are two fixed icon sets, chosen by the isToggle flag: seven toggle icons and
 * five navigation icons. Rows are recycled, and a ViewHolder kept as the view's tag holds their
 * child views.
 */
package apps.ipsofacto.swiftopen.utils;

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

public class TogglesAdapter extends ArrayAdapter<String> {
	LayoutInflater mInflater;
	int mTextViewResourceId;
	String[] strings;

	/**
	 * Defaults to the toggle icon set when the three-argument constructor is used.
	 */
	boolean isToggle = true;

	public TogglesAdapter(Context ctx, int textViewResourceId, String[] objects) {
		super(ctx, textViewResourceId, objects);
		mInflater = LayoutInflater.from(ctx);

		mTextViewResourceId = textViewResourceId;
		strings = objects;
	}

	public TogglesAdapter(Context ctx, int textViewResourceId, String[] objects, boolean isToggle) {
		super(ctx, textViewResourceId, objects);
		mInflater = LayoutInflater.from(ctx);

		mTextViewResourceId = textViewResourceId;
		strings = objects;
		this.isToggle = isToggle;
	}

	/**
	 * Does not notify the adapter, so rows already on screen keep their icons until they are bound
	 * again.
	 */
	public void setIsToggle(boolean isToggle) {
		this.isToggle = isToggle;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder view;
		if (convertView == null) {
			// The row layout must contain views with ids icon and name, or the holder fields stay
			// null.
			convertView = mInflater.inflate(mTextViewResourceId, parent, false);
			view = new ViewHolder();
			view.icon = (ImageView) convertView.findViewById(R.id.icon);
			view.name = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(view);
		} else {
			view = (ViewHolder) convertView.getTag();
		}
		view.position = position;
		
		// Only theme 0 sets the text color; with other themes the row keeps the color it already
		// has.
		if(ThemeUtils.getTheme() == 0){			
			view.name.setTextColor(Color.BLACK);
		}

		// Reads the array given at construction directly, not the adapter's own item list.
		CharSequence txt = strings[position];
		Drawable d = getDrawable(position);

		if (view.position == position) {
			view.name.setText(txt);
			view.icon.setImageDrawable(d);
		}

		return convertView;
	}

	/**
	 * In toggle mode only positions 0 to 6 have their own icon, and otherwise only 0 to 4. Any
	 * other position, for example 5 when not in toggle mode, gets the launcher icon.
	 */
	private Drawable getDrawable(int position) {
		if (isToggle) {
			switch (position) {
			case 0:
				return getContext().getResources().getDrawable(R.drawable.ic_network_wifi_48dp);
			case 1:
				return getContext().getResources().getDrawable(R.drawable.ic_flashlight_48dp);
			case 2:
				return getContext().getResources().getDrawable(R.drawable.ic_screen_rotation_48dp);
			case 3:
				return getContext().getResources().getDrawable(R.drawable.ic_bluetooth_48dp);
			case 4:
				return getContext().getResources().getDrawable(R.drawable.ic_airplanemode_on_48dp);
			case 5:
				return getContext().getResources().getDrawable(R.drawable.ic_wifi_tethering_48dp);
			case 6:
				return getContext().getResources().getDrawable(R.drawable.ic_network_cell_48dp);
			}
		} else {
			switch (position) {
			case 0:
				return getContext().getResources().getDrawable(R.drawable.ic_alt_tab);
			case 1:
				return getContext().getResources().getDrawable(R.drawable.ic_back_24dp);
			case 2:
				return getContext().getResources().getDrawable(R.drawable.ic_home_48dp);
			case 3:
				return getContext().getResources().getDrawable(R.drawable.ic_recent_apps);
			case 4:
				return getContext().getResources().getDrawable(R.drawable.ic_recent_calls);
			}
		}
		return getContext().getResources().getDrawable(R.drawable.ic_launcher);
	}

	/**
	 * A position outside the array throws ArrayIndexOutOfBoundsException.
	 */
	public String getNameInPosition(int position) {
		return strings[position];
	}

	/**
	 * position records which row the holder was last bound to.
	 */
	class ViewHolder {
		TextView name;
		ImageView icon;
		int position;
	}
}
