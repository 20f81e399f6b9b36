/*
 * Lists the email rows of the contacts provider, filtered by display name, and lets the user tick
 * rows. Static blocks choose column names by SDK level. Ticks are kept as a set of Email row _IDs.
 * toggleChecked records the ticked row's Contact in mAllContacts, and getCheckedContacts maps the
 * set back to Contacts. Ids added through checkAll therefore resolve only if setAllContacts has
 * supplied a map holding them.
 */
package com.lorberix.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.support.v4.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorberix.LOG;
import com.lorberix.R;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class EmailContactsAdapter extends ContactsCursorAdapter {
    private static final String TAG = "EmailContactsAdapter";

    /**
     * Email column read in getContact: Email.ADDRESS on Honeycomb and later, Email.DATA1 before
     * it.
     */
    @SuppressLint("InlinedApi")
    private static final String EMAIL_ADDRESS;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            EMAIL_ADDRESS = Email.ADDRESS;
        } else {
            EMAIL_ADDRESS = Email.DATA1;
        }
    }

    /**
     * The one ? receives the base class's "%query%" argument, giving a substring match on the
     * display name.
     */
    @SuppressLint("InlinedApi")
    private static final String SELECTION;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            SELECTION = Email.DISPLAY_NAME_PRIMARY + " LIKE ?";
        } else {
            SELECTION = Email.DISPLAY_NAME + " LIKE ?";
        }
    }

    /**
     * Display name first, so it goes to text1; the address goes to text2.
     */
    @SuppressLint("InlinedApi")
    private static final String[] FROM_COLUMNS;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            FROM_COLUMNS = new String[]{
                    Email.DISPLAY_NAME_PRIMARY,
                    Email.ADDRESS
            };
        } else {
            FROM_COLUMNS = new String[]{
                    Email.DISPLAY_NAME,
                    Email.DATA1
            };
        }
    }

    /**
     * Carries the three ids that the base getContact reads, the lookup key, and the name and
     * address columns bound to the list.
     */
    @SuppressLint("InlinedApi")
    public static final String[] PROJECTION;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            PROJECTION = new String[]{
                    Email._ID,
                    Email.CONTACT_ID,
                    Email.RAW_CONTACT_ID,
                    Email.LOOKUP_KEY,
                    Email.DISPLAY_NAME_PRIMARY,
                    Email.ADDRESS
            };
        } else {
            PROJECTION = new String[]{
                    Email._ID,
                    Email.CONTACT_ID,
                    Email.RAW_CONTACT_ID,
                    Email.LOOKUP_KEY,
                    Email.DISPLAY_NAME,
                    Email.DATA1
            };
        }
    }

    /**
     * Email row _IDs the user has ticked. The set outlives cursor reloads and is never pruned, so
     * it can hold ids no longer in the list.
     */
    private Set<Long> mChecked = new HashSet<Long>();

    /**
     * Id-to-Contact map read by getCheckedContacts. setAllContacts replaces it, dropping entries
     * toggleChecked added unless the new map also holds them.
     */
    private LongSparseArray<Contact> mAllContacts = new LongSparseArray<Contact>();

    /**
     * Standard constructor.
     *
     * @param context The context where the ListView associated with this adapter is running
     */
    public EmailContactsAdapter(Context context) {
        super(context, FROM_COLUMNS);
    }

    /**
     * The LEFT_OF rule is added to both text views on every call, recycled views included, which
     * needs the item layout to give them RelativeLayout params.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = super.getView(position, convertView, parent);

        //Make room for the plus/check button
        TextView text1 = (TextView) result.findViewById(android.R.id.text1);
        RelativeLayout.LayoutParams paramsForText1 = (RelativeLayout.LayoutParams) text1.getLayoutParams();
        paramsForText1.addRule(RelativeLayout.LEFT_OF, R.id.check);
        text1.setLayoutParams(paramsForText1);
        TextView text2 = (TextView) result.findViewById(android.R.id.text2);
        RelativeLayout.LayoutParams paramsForText2 = (RelativeLayout.LayoutParams) text2.getLayoutParams();
        paramsForText2.addRule(RelativeLayout.LEFT_OF, R.id.check);
        text2.setLayoutParams(paramsForText2);

        return result;
    }

    /**
     * The tick icon follows mChecked by the row's Email _ID, so it stays correct as views are
     * recycled.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);

        TextView sendButton = (TextView) view.findViewById(R.id.send_button);
        sendButton.setVisibility(View.INVISIBLE);  //Hide the send button; the check icon is shown instead

        ImageView check = (ImageView) view.findViewById(R.id.check);
        long id = cursor.getLong(cursor.getColumnIndex(Email._ID));
        if (mChecked.contains(id)) {
            check.setImageResource(R.drawable.ic_check);
        } else {
            check.setImageResource(R.drawable.plus_gray);
        }
    }

    /**
     * Adds the email address from the current row to the Contact the base class builds.
     */
    @Override
    protected Contact getContact(Cursor cursor) {
        Contact contact = super.getContact(cursor);

        String email = cursor.getString(cursor.getColumnIndex(EMAIL_ADDRESS));
        contact.setEmail(email);

        return contact;
    }

    @Override
    protected Uri getContentUri() {
        return ContactsContract.CommonDataKinds.Email.CONTENT_URI;
    }

    @Override
    protected String getSelection() {
        return SELECTION;
    }

    @Override
    protected String[] getProjection() {
        return PROJECTION;
    }

    /**
     * Counts ticked ids, including any whose rows are gone from the current cursor.
     */
    public int getSelectedCount() {
        return mChecked.size();
    }

    /**
     * Needs a loaded cursor, and moves the shared cursor to the position before reading it.
     * Returns the new state, true when the row became ticked. Unticking leaves the Contact in
     * mAllContacts, which is harmless because only ticked ids are looked up.
     */
    public boolean toggleChecked(int position) {
        mCursor.moveToPosition(position);

        Contact contact = getContact(mCursor);
        long id = contact.getId();
        boolean checked = mChecked.contains(id);
        if (checked) {
            mChecked.remove(id);
        } else {
            mChecked.add(id);
            mAllContacts.put(id, contact);
        }

        return !checked;
    }

    /**
     * Adds ids without Contacts; for getCheckedContacts to return them, the map given to
     * setAllContacts must hold those ids.
     */
    public void checkAll(Set<Long> allIds) {
        mChecked.addAll(allIds);
    }

    /**
     * Clears the ticks only; the Contact map is kept.
     */
    public void uncheckAll() {
        mChecked.clear();
    }

    /**
     * Ids with no Contact in the map are logged and skipped. Contacts equal by Contact.equals
     * appear once, and the order is unspecified.
     */
    public Collection<Contact> getCheckedContacts() {
        Set<Contact> contacts = new HashSet<Contact>();
        for (long id : mChecked) {
            Contact contact = mAllContacts.get(id);
            if (contact != null) {
                contacts.add(contact);
            } else {
                LOG.w(TAG, "Contact with id " + id + " not found");
            }
        }
        return contacts;
    }

    /**
     * Keeps the given map itself as the lookup for getCheckedContacts.
     */
    public void setAllContacts(LongSparseArray<Contact> allContacts) {
        mAllContacts = allContacts;
    }

}
