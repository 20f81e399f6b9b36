/*
 * A CursorLoader that, on its background thread, also converts every row of the freshly loaded
 * cursor into a Contact through the adapter's getContact. The Contacts are kept keyed by id,
 * together with a set of those ids, and both are read after a load through the getters. Because
 * getContact queries the names for each row, this work stays off the UI thread.
 */
package com.lorberix.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.util.LongSparseArray;

import java.util.HashSet;
import java.util.Set;

public class ContactsLoader extends CursorLoader {

    private LongSparseArray<Contact> mAllContacts = new LongSparseArray<Contact>();
    private Set<Long> mAllIds = new HashSet<Long>();

    private ContactsCursorAdapter mAdapter;

    public ContactsLoader(ContactsCursorAdapter adapter, Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        mAdapter = adapter;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = super.loadInBackground();
        // Each load starts both collections afresh, so rows deleted since an earlier load drop out.
        mAllIds = new HashSet<Long>();
        mAllContacts = new LongSparseArray<Contact>();
        // An empty cursor fails moveToFirst and leaves both collections empty.
        if (cursor.moveToFirst()) {
            do {
                Contact contact = mAdapter.getContact(cursor);
                long id = contact.getId();
                mAllIds.add(id);
                // append is fast when ids arrive in ascending order and otherwise falls back to an
                // ordinary put; a repeated id keeps the later row's Contact.
                mAllContacts.append(id, contact);
            } while (cursor.moveToNext());
        }

        return cursor;
    }

    public LongSparseArray<Contact> getAllContacts() {
        return mAllContacts;
    }

    public Set<Long> getAllIds() {
        return mAllIds;
    }
}
