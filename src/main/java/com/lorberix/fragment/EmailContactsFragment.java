package com.lorberix.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import com.lorberix.ContactSearchCancelledEvent;
import com.lorberix.ContactSearchEvent;
import com.lorberix.LOG;
import com.lorberix.R;
import com.lorberix.ShareEmailAddAllChanged;
import com.lorberix.ShareEmailItemClicked;
import com.lorberix.ShareWithContacts;
import com.lorberix.activity.InviteMessageActivity;
import com.lorberix.model.Contact;
import com.lorberix.model.ContactsLoader;
import com.lorberix.model.EmailContactsAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * A fragment that displays the phone's e-mail contacts for e-mail invites: rows are checked by
 * tapping them (or all at once with the "add all" row), and the Mail tab's send action opens the
 * invite screen for the checked contacts.
 */
public class EmailContactsFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final String TAG = "EmailContactsFragment";

    private static final String ARGS_SOURCE = "source";

    /** Loader id 0 is the list's own (searches restart it), as in PhoneContactsFragment. */
    private static final int ALL_CONTACTS_LOADER = 2;

    ListView mContactsList;

    private EmailContactsAdapter mContactsAdapter;
    private String mSource;
    private CompoundButton mAddAll;

    /** Every e-mail row id, known once the all-contacts loader finished; null before. */
    private Set<Long> mAllIds;
    /**
     * Set when "add all" is checked before mAllIds is known; onLoadFinished then checks
     * everything.
     */
    private boolean mCheckAllWhenLoaded = false;

    /**
     * Source is passed along to invite tracking to record where the invite started.
     */
    public static EmailContactsFragment newInstance(String source) {
        EmailContactsFragment frag = new EmailContactsFragment();

        Bundle args = new Bundle();

        args.putString(ARGS_SOURCE, source);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null && args.containsKey(ARGS_SOURCE)) {
            mSource = args.getString(ARGS_SOURCE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Registered in onAttach and removed in onDetach, so events reach the fragment only while
        // it is attached.
        EventBus.getDefault().register(this);

        // A new adapter for each attach; it is also the callbacks of loader 0.
        mContactsAdapter = new EmailContactsAdapter(activity);
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);

        super.onDetach();
    }

    /**
     * The Mail tab's send action: opens the invite screen with the checked contacts.
     */
    public void onEvent(ShareWithContacts ev) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        ArrayList<Contact> contacts = new ArrayList<Contact>();
        // With nothing checked the list stays empty and only the toast below is shown.
        if (mContactsAdapter.getSelectedCount() > 0) {
            // InviteMessageActivity casts the extra to ArrayList, so the set is copied into one.
            contacts.addAll(mContactsAdapter.getCheckedContacts());
        }

        if (contacts.isEmpty()) {
            Toast.makeText(activity, R.string.share_select_contacts, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(activity, InviteMessageActivity.class);
        intent.putExtra(InviteMessageActivity.EXTRA_CONTACTS, contacts);
        // mSource is null when the fragment was created without that argument.
        intent.putExtra(InviteMessageActivity.EXTRA_SOURCE, mSource);
        startActivity(intent);
    }

    public void onEvent(ContactSearchEvent ev) {
        if (getActivity() == null) {
            return;
        }
        // The query is set first, because the restarted loader reads it from the adapter.
        mContactsAdapter.setQuery(ev.getQuery());
        // Searches restart the list's one loader (id 0) with the new filter, so no other loader
        // swaps its cursor in.
        getLoaderManager().restartLoader(0, null, mContactsAdapter);
    }

    public void onEvent(ContactSearchCancelledEvent ev) {
        if (getActivity() == null) {
            return;
        }
        // A null query turns filtering off, so the full contact list comes back.
        mContactsAdapter.setQuery(null);
        getLoaderManager().restartLoader(0, null, mContactsAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.contact_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContactsList = (ListView) view.findViewById(android.R.id.list);
        mContactsList.setAdapter(this.mContactsAdapter);
        mContactsList.setOnItemClickListener(this);

        View selectionRow = view.findViewById(R.id.contact_list_selection_row);
        selectionRow.setVisibility(View.VISIBLE);
        // Without a check box here mAddAll stays null, and every use of it checks for that.
        if (selectionRow instanceof CompoundButton) {
            mAddAll = (CompoundButton) selectionRow;
            mAddAll.setOnCheckedChangeListener(mAddAllListener);
        } else {
            LOG.w(TAG, "contact_list_selection_row is not a check box; add all is not available");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 fills the unfiltered list the first time.
        getLoaderManager().initLoader(0, null, mContactsAdapter);
        // A second, never filtered load collects every contact for "add all" and for the
        // checked contacts handed to the invite screen.
        getLoaderManager().initLoader(ALL_CONTACTS_LOADER, null, mAllContactsCallbacks);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View item, int position, long rowID) {
        // toggleChecked returns the row's new state: true once checked.
        boolean checked = mContactsAdapter.toggleChecked(position);
        mContactsAdapter.notifyDataSetChanged();

        // Unchecking one contact means not all are checked any more; the box is cleared without
        // unchecking the rest.
        if (!checked && mAddAll != null && mAddAll.isChecked()) {
            // The listener is taken off around setChecked, so mAddAllListener does not run and
            // uncheck every contact.
            mAddAll.setOnCheckedChangeListener(null);
            mAddAll.setChecked(false);
            mAddAll.setOnCheckedChangeListener(mAddAllListener);
            // Also drops a pending check-all, so a load finishing later does not check everyone
            // again.
            mCheckAllWhenLoaded = false;
        }

        EventBus.getDefault().post(new ShareEmailItemClicked(checked));
    }

    private final CompoundButton.OnCheckedChangeListener mAddAllListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                if (mAllIds != null) {
                    // Checks every e-mail row id, including rows a current search hides.
                    mContactsAdapter.checkAll(mAllIds);
                } else {
                    // Still loading: checked as soon as the ids are known.
                    mCheckAllWhenLoaded = true;
                }
            } else {
                mCheckAllWhenLoaded = false;
                mContactsAdapter.uncheckAll();
            }
            mContactsAdapter.notifyDataSetChanged();

            // Posted for both checking and unchecking.
            EventBus.getDefault().post(new ShareEmailAddAllChanged(isChecked));
        }
    };

    private final LoaderManager.LoaderCallbacks<Cursor> mAllContactsCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // No selection or sort arguments: this load is never filtered, whatever the search.
            return new ContactsLoader(mContactsAdapter, getActivity(),
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    EmailContactsAdapter.PROJECTION,
                    null, null, null) {
                @Override
                public Cursor loadInBackground() {
                    // ContactsLoader reads the cursor without a null check, and a device without
                    // a contacts provider (or one that refuses the query) gives none.
                    try {
                        return super.loadInBackground();
                    } catch (NullPointerException e) {
                        LOG.w(TAG, "Could not load the e-mail contacts", e);
                        return null;
                    }
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            ContactsLoader contactsLoader = (ContactsLoader) loader;
            // Copied into a set, so a repeated id appears once.
            mAllIds = new HashSet<Long>(contactsLoader.getAllIds());
            mContactsAdapter.setAllContacts(contactsLoader.getAllContacts());
            // The pending check-all runs once and is then cleared.
            if (mCheckAllWhenLoaded) {
                mCheckAllWhenLoaded = false;
                mContactsAdapter.checkAll(mAllIds);
                mContactsAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Until the next load finishes, "add all" is deferred again through
            // mCheckAllWhenLoaded.
            mAllIds = null;
        }
    };
}
