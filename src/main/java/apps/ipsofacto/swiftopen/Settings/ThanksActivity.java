/*
 * Shows a themed screen with a fixed list of five thank-you messages. onCreate sets the theme and
 * toolbar, then hands the strings to an inner ArrayAdapter. The adapter draws each row with white
 * text under the dark theme, and only the translators' entry shows a second line of names. The
 * lifecycle overrides record start-up timing points before calling the framework.
 */
package apps.ipsofacto.swiftopen.Settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;

import com.google.firebase.perf.metrics.AppStartTrace;

public class ThanksActivity extends AppCompatActivity {

    ListView list;
    Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The start-up trace timestamp is recorded before super.onCreate, as in onStart and
        // onResume.
        AppStartTrace.setLauncherActivityOnCreateTime("apps.ipsofacto.swiftopen.Settings.ThanksActivity");
        // The theme must be applied before super.onCreate and setContentView so that the inflated
        // views use it.
        ThemeUtils.onActivityCreateSetTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.thanks_activity_layout);

        mContext = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_thanks_activity);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ThemeUtils.updateActivityTitleForLocale(this);

        list = (ListView) findViewById(R.id.thanks_listview);

        // The translators' entry must stay at index 2, because getView adds the translator names
        // only at position 2.
        String[] thanksList = {getString(R.string.thanks_pere), getString(R.string.thanks_friends),
                getString(R.string.thanks_translators),
                getString(R.string.thanks_xda), getString(R.string.thanks_code)};
        MyArrayAdapter adapter = new MyArrayAdapter(mContext,
                R.layout.thanks_list_textview,
                thanksList, ThemeUtils.getTheme() == 1);

        list.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("apps.ipsofacto.swiftopen.Settings.ThanksActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("apps.ipsofacto.swiftopen.Settings.ThanksActivity");
        super.onStart();
    }

    //arrayadapter to show custom entry for each row in a listview.
    private class MyArrayAdapter extends ArrayAdapter {

        private Context mContext;
        private int id;
        private String[] items;
        boolean isDarkTheme;

        /**
         * textViewResourceId is the row layout inflated for each item, not a TextView id; it must
         * contain row_tv and row_tv_secondary.
         */
        public MyArrayAdapter(Context context, int textViewResourceId,
                              String[] objects, boolean isDarkTheme) {
            super(context, textViewResourceId, objects);
            mContext = context;
            id = textViewResourceId;
            items = objects;
            this.isDarkTheme = isDarkTheme;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View mView = convertView;
            // Recycled rows are reused as they are, so every field set below has to be set again
            // for each position.
            if (mView == null) {
                LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                mView = vi.inflate(id, null);
            }

            TextView text = (TextView) mView.findViewById(R.id.row_tv);

            text.setText(items[position]);
            // The white colour is only ever set under the dark theme; the theme is fixed for the
            // adapter's lifetime, so recycled rows never need it reset.
            if (isDarkTheme) {
                text.setTextColor(getResources().getColor(R.color.white));
            }
            if (position == 2) {
                TextView secondaryTV = (TextView) mView.findViewById(R.id.row_tv_secondary);
                secondaryTV.setText(getString(R.string.thanks_translator_names));
                secondaryTV.setVisibility(View.VISIBLE);
                if (isDarkTheme) {
                    secondaryTV.setTextColor(getResources().getColor(R.color.white));
                }
            } else {
                // Hidden explicitly so that a recycled translators' row doesn't show the names
                // under another entry.
                mView.findViewById(R.id.row_tv_secondary).setVisibility(View.GONE);
            }

            return mView;
        }
    }
}
