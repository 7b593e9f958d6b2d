package apps.ipsofacto.swiftopen.Settings;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import apps.ipsofacto.swiftopen.Database.GridsDBAccess;
import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.utils.CellData;
import apps.ipsofacto.swiftopen.utils.ImageUtils;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the phone's contacts. Picking one, then what to do with it (call, view, message, map
 * or e-mail), stores that in the cell the screen was opened for, or in a border detector action
 * when forBorderDetector is set, and goes back as ListOfApps does. Opened by
 * ChooseCellContentActivity only once READ_CONTACTS is granted.
 */
public class ListOfContacts extends AppCompatActivity {

    /**
     * Cell types of the contact actions, as the launcher and the settings screens read them.
     */
    private static final int TYPE_CALL = 15;
    private static final int TYPE_VIEW = 47;
    private static final int TYPE_SMS = 48;
    private static final int TYPE_MAP = 49;
    private static final int TYPE_EMAIL = 50;

    private Context mContext;

    // the cell being configured; for the border detector, row is the detector id
    private int mRow, mColumn, mTable, mTableToLink;
    private boolean mForBorderDetector;
    private boolean mIsPortrait;

    private final List<Contact> mContacts = new ArrayList<>();
    private ContactsAdapter mAdapter;
    private ListView mListView;
    private ProgressBar mProgressBar;
    private TextView mEmptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Before super.onCreate and setContentView, or the inflated views miss the theme.
        ThemeUtils.onActivityCreateSetTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_of_contacts);
        mContext = this;

        Bundle bundleInfo = getIntent().getExtras();
        mRow = bundleInfo.getInt("row");
        mColumn = bundleInfo.getInt("column");
        mTable = bundleInfo.getInt("table");
        mTableToLink = bundleInfo.getInt("tableToLink");
        mForBorderDetector = bundleInfo.getBoolean("forBorderDetector", false);
        if (mForBorderDetector) {
            mIsPortrait = bundleInfo.getBoolean("orientation", true);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_list_of_contacts);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ThemeUtils.updateActivityTitleForLocale(this);

        mProgressBar = (ProgressBar) findViewById(R.id.list_of_contacts_progress);
        mEmptyView = (TextView) findViewById(R.id.list_of_contacts_empty_tv);
        mListView = (ListView) findViewById(R.id.list_of_contacts_lv);
        mAdapter = new ContactsAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                chooseAction(mContacts.get(position));
            }
        });

        // The contacts query can take a while on a big address book, so it runs off the UI
        // thread while the progress bar shows.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Contact> contacts = readContacts();
                mListView.post(new Runnable() {
                    @Override
                    public void run() {
                        mContacts.addAll(contacts);
                        mAdapter.notifyDataSetChanged();
                        mProgressBar.setVisibility(View.GONE);
                        if (mContacts.isEmpty()) {
                            mEmptyView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Every contact, by name. Contacts without a name are left out: there is nothing to show
     * for them in the list or on the cell.
     */
    private List<Contact> readContacts() {
        List<Contact> contacts = new ArrayList<>();
        String[] projection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.DISPLAY_NAME};
        Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection,
                null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        if (cursor == null) {
            return contacts;
        }
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(2);
                if (name == null || name.length() == 0) {
                    continue;
                }
                contacts.add(new Contact(cursor.getLong(0), cursor.getString(1), name));
            }
        } finally {
            cursor.close();
        }
        return contacts;
    }

    /**
     * Offers what the contact can be used for: viewing always, and calling, messaging, maps and
     * e-mail once per number or address it has.
     */
    private void chooseAction(final Contact contact) {
        final List<ContactAction> actions = new ArrayList<>();
        String contactLookupUri = ContactsContract.Contacts.getLookupUri(contact.mId, contact.mLookupKey).toString();
        actions.add(new ContactAction(TYPE_VIEW, contactLookupUri,
                getString(R.string.list_of_contacts_action_view)));

        String[] projection = {ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1};
        String selection = ContactsContract.Data.LOOKUP_KEY + " = ?";
        Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection,
                selection, new String[]{contact.mLookupKey}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String mimeType = cursor.getString(0);
                    // DATA1 is the number, the formatted address or the e-mail address,
                    // whichever kind the row is.
                    String value = cursor.getString(1);
                    if (value == null || value.length() == 0) {
                        continue;
                    }
                    if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        actions.add(new ContactAction(TYPE_CALL, value,
                                getString(R.string.list_of_contacts_action_call, value)));
                        actions.add(new ContactAction(TYPE_SMS, value,
                                getString(R.string.list_of_contacts_action_sms, value)));
                    } else if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        actions.add(new ContactAction(TYPE_MAP, value,
                                getString(R.string.list_of_contacts_action_map, value)));
                    } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        actions.add(new ContactAction(TYPE_EMAIL, value,
                                getString(R.string.list_of_contacts_action_email, value)));
                    }
                }
            } finally {
                cursor.close();
            }
        }

        List<String> labels = new ArrayList<>();
        for (ContactAction action : actions) {
            labels.add(action.mLabel);
        }
        new MaterialDialog.Builder(mContext)
                .title(contact.mName)
                .items(labels)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        storeContactCell(contact, actions.get(position));
                    }
                })
                .show();
    }

    /**
     * The cell keeps the contact's lookup key as its launch intent, which is how the launcher
     * finds the contact's current name and photo, and the number, address or contact URI the
     * action needs as its action. Then back to the screen the cell belongs to, as ListOfApps
     * does.
     */
    private void storeContactCell(Contact contact, ContactAction action) {
        CellData cellD = new CellData();
        cellD.setColumn(mColumn);
        cellD.setRow(mRow);
        cellD.setTable(mTable);
        cellD.setType(action.mType);
        cellD.setName(contact.mName);
        cellD.setLaunchIntent(contact.mLookupKey);
        cellD.setAction(action.mValue);
        new GridsDBAccess(mContext).updateCell(cellD);

        Intent intent;
        if (mForBorderDetector) {
            intent = new Intent(ListOfContacts.this, BorderDetectorActionsActivity.class);
            intent.putExtra("orientation", mIsPortrait);
            // For the border detector, the row doubles as the id sent to the actions screen.
            intent.putExtra("id", mRow);
        } else {
            intent = new Intent(ListOfContacts.this, GridsConfigTabsActivity.class);
            intent.putExtra("id", mTable);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Back without a choice: to the content choice for the border detector, with the extras it
     * needs to rebuild itself, else just finish, as ListOfApps does.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (mForBorderDetector) {
                Intent bdIntent = new Intent(this, ChooseCellContentActivity.class);
                Bundle borderDetectorBundle = new Bundle();
                borderDetectorBundle.putBoolean("forBorderDetector", true);
                borderDetectorBundle.putBoolean("orientation", mIsPortrait);
                borderDetectorBundle.putInt("table", mTable);
                borderDetectorBundle.putInt("row", mRow);
                borderDetectorBundle.putInt("column", mColumn);
                borderDetectorBundle.putInt("tableToLink", mTableToLink);
                bdIntent.putExtras(borderDetectorBundle);
                bdIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(bdIntent);
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static class Contact {
        final long mId;
        final String mLookupKey;
        final String mName;

        Contact(long id, String lookupKey, String name) {
            mId = id;
            mLookupKey = lookupKey;
            mName = name;
        }
    }

    /**
     * One entry of the action dialog: the cell type, the value stored as the cell's action, and
     * the text shown.
     */
    private static class ContactAction {
        final int mType;
        final String mValue;
        final String mLabel;

        ContactAction(int type, String value, String label) {
            mType = type;
            mValue = value;
            mLabel = label;
        }
    }

    private class ContactsAdapter extends BaseAdapter {

        /**
         * Photos read once per contact: the provider is asked on the UI thread, so scrolling
         * back over a row should not ask again.
         */
        private final HashMap<String, Drawable> mIcons = new HashMap<>();

        @Override
        public int getCount() {
            return mContacts.size();
        }

        @Override
        public Contact getItem(int position) {
            return mContacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mContacts.get(position).mId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(mContext).inflate(R.layout.list_of_contacts_row, parent, false);
            }
            Contact contact = mContacts.get(position);
            ((TextView) row.findViewById(R.id.contact_row_name_tv)).setText(contact.mName);

            Drawable icon = mIcons.get(contact.mLookupKey);
            if (icon == null) {
                Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contact.mLookupKey);
                // Type 47, viewing the contact, gets no action badge: the list shows the contacts
                // themselves.
                icon = ImageUtils.contactIDtoDrawable(String.valueOf(contactUri), mContext, contact.mLookupKey,
                        contact.mName.charAt(0), TYPE_VIEW, false);
                mIcons.put(contact.mLookupKey, icon);
            }
            ((ImageView) row.findViewById(R.id.contact_row_icon_iv)).setImageDrawable(icon);
            return row;
        }
    }
}
