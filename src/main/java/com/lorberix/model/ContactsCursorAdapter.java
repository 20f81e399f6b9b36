/*
 * Shows contact rows from a cursor in a two-line list item with a round photo, or an initials
 * badge when no photo loads, and doubles as the loader callbacks that hand the adapter its cursor.
 * Subclasses supply the content URI, the projection and a one-argument LIKE selection. setQuery
 * only takes effect when the loader is next created, where it decides whether that selection is
 * applied. getContact turns the current cursor row into a Contact and is shared by bindView,
 * getContact(int), subclasses and ContactsLoader; it queries the Data table for the given and
 * family names.
 */
package com.lorberix.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.lorberix.CircleDrawable;
import com.lorberix.InitialsDrawable;
import com.lorberix.R;
import com.lorberix.Typefaces;

import java.util.Locale;

public abstract class ContactsCursorAdapter extends SimpleCursorAdapter implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The first column named in the constructor's from array is shown in text1 and the second in
     * text2.
     */
    private static final int[] TO_IDS = {
            android.R.id.text1,
            android.R.id.text2
    };
    private String mQuery;

    /**
     * Built when mQuery is still null, so the single slot stays null until onCreateLoader fills it
     * with the wrapped query.
     */
    private String[] mSelectionArgs = {
            mQuery
    };
    private Typeface mTypeface;

    private BitmapFactory.Options mMainDecodingOptions;

    private DisplayImageOptions mNoBorderImageOptions;

    /**
     * The adapter starts with no cursor, so the list stays empty until onLoadFinished swaps one
     * in.
     */
    @SuppressWarnings("deprecation")
    public ContactsCursorAdapter(Context context, String[] from) {
        super(context,
                R.layout.contact_list_item,
                null,
                from,
                TO_IDS,
                0); //Disable auto-requery since we use loaders instead

        // Circular photo
        BitmapDisplayer noBorderDisplayer = new BitmapDisplayer() {
            // Wraps the decoded bitmap in a CircleDrawable, so every photo loaded with these
            // options is drawn round; any target that is not an ImageView wrapper is rejected.
            @Override
            public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
                if (!(imageAware instanceof ImageViewAware)) {
                    throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");
                }
                imageAware.setImageDrawable(new CircleDrawable(bitmap));
            }
        };

        // This typeface is used only to draw the initials badge in bindView.
        mTypeface = Typefaces.get(mContext, "fonts/Roboto-Light.ttf");

        // Decode settings handed to the image loader through mNoBorderImageOptions: full ARGB_8888
        // colour and purgeable bitmaps, with the remaining fields set to their plain defaults.
        mMainDecodingOptions = new BitmapFactory.Options();
        mMainDecodingOptions.inDensity = 0;
        mMainDecodingOptions.inDither = false;
        mMainDecodingOptions.inInputShareable = true;
        mMainDecodingOptions.inJustDecodeBounds = false;
        mMainDecodingOptions.inPreferQualityOverSpeed = false;
        mMainDecodingOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        mMainDecodingOptions.inPurgeable = true;
        mMainDecodingOptions.inSampleSize = 0;
        mMainDecodingOptions.inScaled = true;
        mMainDecodingOptions.inScreenDensity = 0;
        mMainDecodingOptions.inTargetDensity = 0;
        mMainDecodingOptions.inTempStorage = null;
        mMainDecodingOptions.mCancel = false;
        mMainDecodingOptions.outHeight = 0;
        mMainDecodingOptions.outMimeType = null;
        mMainDecodingOptions.outWidth = 0;

        // Base options shared by every row: memory cache only, no disk cache, round display.
        // bindView clones them to add the placeholders for each row.
        mNoBorderImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .considerExifParams(false)
                .decodingOptions(mMainDecodingOptions)
                .delayBeforeLoading(0)
                .displayer(noBorderDisplayer)
                .extraForDownloader(null)
                .handler(null)
                .showImageForEmptyUri(null)
                .showImageOnLoading(null)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .postProcessor(null)
                .preProcessor(null)
                .resetViewBeforeLoading(false)
                .build();
    }

    /**
     * The superclass fills text1 and text2 first. Then the row's Contact is built, which runs a
     * names query during binding, and its initials are drawn into a badge that the image loader
     * shows while loading, on failure and for an empty URI.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);

        Contact contact = getContact(cursor);

        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        Resources resources = mContext.getResources();
        float initialTextSize = resources.getDimensionPixelSize(R.dimen.contact_list_initial_text_size);
        int initialTextColour = resources.getColor(R.color.weave_primary_grey);
        int initialBackgroundColour = resources.getColor(R.color.weave_light_grey);
        Drawable initialDrawable = new InitialsDrawable(contact.getInitials(), initialTextSize,
                initialTextColour, mTypeface, initialBackgroundColour);

        // A fresh options object is built for each row because the placeholder depends on that
        // row's initials; the shared base is left unchanged.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cloneFrom(mNoBorderImageOptions)
                .showImageForEmptyUri(initialDrawable)
                .showImageOnFail(initialDrawable)
                .showImageOnLoading(initialDrawable)
                .build();

        ImageLoader.getInstance().displayImage(contact.getPhotoUrl(), icon, options);
    }

    /**
     * Returns the raw contact id of the row, not the _ID that getContact stores as the Contact's
     * id. getItem moves the shared cursor to that position.
     */
    protected long getId(int position) {
        Cursor cursor = (Cursor) getItem(position);

        return cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));
    }

    /**
     * With a query such as "ann" the argument becomes "%ann%", so the subclass LIKE selection
     * matches names containing it anywhere. With no query both selection and arguments are null
     * and every row loads. The loader id and bundle are ignored, and the provider's default sort
     * order is used.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        if (mQuery != null) {
            mSelectionArgs[0] = "%" + mQuery + "%";
        }
        return new CursorLoader(mContext,
                getContentUri(),
                getProjection(),
                mQuery == null ? null : getSelection(),
                mQuery == null ? null : mSelectionArgs,
                null);
    }

    /**
     * swapCursor does not close the old cursor; the loader that produced it remains responsible
     * for closing it.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        swapCursor(cursor);
    }

    /**
     * Columns to load; they must include _ID, RAW_CONTACT_ID and CONTACT_ID, which getContact
     * reads.
     */
    protected abstract String[] getProjection();

    /**
     * Must contain exactly one ? placeholder, since one selection argument is always passed with
     * it.
     */
    protected abstract String getSelection();

    protected abstract Uri getContentUri();

    public Contact getContact(int position) {
        Cursor cursor = (Cursor) getItem(position);
        return getContact(cursor);
    }

    /**
     * Reads the ids from the current row of the given cursor without moving it, then queries for
     * the names once per call.
     */
    protected Contact getContact(Cursor cursor) {
        Contact contact = new Contact();

        long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
        long rawContactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));
        // this is the id where we can go to find a high res contact pic
        long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

        contact.setId(id);

        // Restricts the Data query to the structured-name row of this row's raw contact.
        String selection = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " +
                ContactsContract.Data.MIMETYPE + " = ?";
        String[] selectionArgs = {String.valueOf(rawContactId), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
        ContentResolver contentResolver = mContext.getContentResolver();
        String[] projection = {
                ContactsContract.Data.RAW_CONTACT_ID,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME
        };

        Cursor names = contentResolver.query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null);

        String firstName = null;
        String lastName = null;
        // Only the first matching row is read. With no structured-name row both names stay null
        // and contribute no initial.
        if (names.moveToNext()) {
            firstName = names.getString(names.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
            lastName = names.getString(names.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
        }
        names.close();
        contact.setFirstName(firstName);
        contact.setLastName(lastName);

        // The photo URL is the contact's own Contacts URI string, for example the Contacts content
        // URI with /42 appended for contact 42, rather than a photo-specific URI.
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        contact.setPhotoUrl(contactUri.toString());

        // Read from the list cursor itself, not from the names query; a null value becomes "" so
        // the length check below cannot fail.
        String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
        if (displayName == null) {
            displayName = "";
        }
        contact.setDisplayName(displayName);

        String fInitial = "";
        if (firstName != null && firstName.length() != 0) {
            fInitial = String.valueOf(firstName.charAt(0));
        }
        String lInitial = "";
        if (lastName != null && lastName.length() != 0) {
            lInitial = String.valueOf(lastName.charAt(0));
        }

        // A display name of three characters or fewer is used whole, so "Bo" gives "BO". A longer
        // name uses the first letters of the given and family names, so "anna" and "lee" give
        // "AL", and no names give "". Locale.ENGLISH keeps upper-casing the same on every device
        // locale.
        if (displayName.length() <= 3) {
            contact.setInitials(displayName.toUpperCase(Locale.ENGLISH));
        }
        else {
            contact.setInitials(String.format("%s%s", fInitial, lInitial).toUpperCase(Locale.ENGLISH));
        }

        return contact;
    }

    /**
     * Drops the adapter's reference before the loader closes the cursor, so the list no longer
     * reads from it.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        swapCursor(null);
    }

    /**
     * Stored only; it is used the next time the loader is created.
     */
    public void setQuery(String query) {
        mQuery = query;
    }

}
