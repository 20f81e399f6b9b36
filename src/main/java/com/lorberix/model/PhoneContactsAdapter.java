package com.lorberix.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorberix.R;

/**
 * Lists phone-number rows from the contacts provider, so a contact with several numbers shows up
 * once per number.
 */
public class PhoneContactsAdapter extends ContactsCursorAdapter {
    /**
     * The primary display name column exists only from Honeycomb on. Older devices filter on
     * DISPLAY_NAME. The single ? takes the LIKE pattern.
     */
    @SuppressLint("InlinedApi")
    private static final String SELECTION =
            Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.HONEYCOMB ?
                    Phone.DISPLAY_NAME_PRIMARY + " LIKE ?" :
                    Phone.DISPLAY_NAME + " LIKE ?";


    // Defines a list of columns to retrieve from the Cursor and load into an output row
    @SuppressLint("InlinedApi")
    private static final String[] FROM_COLUMNS = {
            Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.HONEYCOMB ?
                    Phone.DISPLAY_NAME_PRIMARY :
                    Phone.DISPLAY_NAME,
            Phone.NUMBER
    };

    // Projection containing the columns we will want for each contact
    @SuppressLint("InlinedApi")
    private static final String[] PROJECTION = {
            Phone._ID,
            Phone.CONTACT_ID,
            Phone.RAW_CONTACT_ID,
            Phone.LOOKUP_KEY,
            Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.HONEYCOMB ?
                    Phone.DISPLAY_NAME_PRIMARY :
                    Phone.DISPLAY_NAME,
            Phone.NUMBER};

    /**
     * Instantiates a new phone contacts adapter.
     *
     * @param context the {@link android.content.Context} the cursor is from.
     */
    public PhoneContactsAdapter(Context context) {
        // FROM_COLUMNS maps the name and number to the row's two text views.
        super(context, FROM_COLUMNS);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);

        // Align the name props
        TextView tv1 = (TextView) row.findViewById(android.R.id.text1);
        // The cast assumes the row layout is a RelativeLayout. Both text lines are anchored left
        // of the send button so long text does not run under it.
        RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) tv1.getLayoutParams();
        lp1.addRule(RelativeLayout.LEFT_OF, R.id.send_button);
        tv1.setLayoutParams(lp1);

        TextView tv2 = (TextView) row.findViewById(android.R.id.text2);
        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) tv2.getLayoutParams();
        lp2.addRule(RelativeLayout.LEFT_OF, R.id.send_button);
        tv2.setLayoutParams(lp2);
        return row;
    }

    @Override
    public void bindView(View view, Context context, Cursor cur) {
        super.bindView(view, context, cur);

        // Hide the check mark and show the send button.
        ImageView check = (ImageView) view.findViewById(R.id.check);
        // This row type offers a send action in place of the selection check mark.
        check.setVisibility(View.GONE);
        TextView sendButton = (TextView) view.findViewById(R.id.send_button);
        sendButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected Contact getContact(Cursor c) {
        Contact contact = super.getContact(c);

        // getColumnIndex finds NUMBER only because PROJECTION includes it. Removing it there
        // breaks this read.
        String phoneNum = c.getString(c.getColumnIndex(Phone.NUMBER));
        contact.setPhoneNumber(phoneNum);
        return contact;
    }

    @Override
    protected Uri getContentUri() {
        return Phone.CONTENT_URI;
    }

    @Override
    protected String getSelection() {
        return SELECTION;
    }

    @Override
    protected String[] getProjection() {
        return PROJECTION;
    }
}
