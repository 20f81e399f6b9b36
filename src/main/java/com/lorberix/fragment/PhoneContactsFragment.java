/*
 * Lists the phone's contacts through a PhoneContactsAdapter, which also acts as the callbacks for
 * loader 0. Tapping a contact shows a loading dialog and asks the API for invite texts. The
 * callback posts either ShareWithPhoneContact or GetMessageFailure on the default EventBus. The
 * fragment is registered from attach to detach and handles those events on the main thread: it
 * removes the dialog, then either opens an SMS app with the number and message and records the
 * invite, or shows a failure toast. Search events set or clear the adapter's query and restart the
 * loader.
 */
package com.lorberix.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lorberix.ContactSearchCancelledEvent;
import com.lorberix.ContactSearchEvent;
import com.lorberix.GetMessageFailure;
import com.lorberix.LOG;
import com.lorberix.R;
import com.lorberix.ShareSmsItemClicked;
import com.lorberix.ShareWithPhoneContact;
import com.lorberix.WeaveApplication;
import com.lorberix.model.Contact;
import com.lorberix.model.PhoneContactsAdapter;
import com.lorberix.model.api.WeaveApi;

import de.greenrobot.event.EventBus;

/**
 * A fragment that displays the phone's contacts for sending SMS invites
 */
public class PhoneContactsFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final String TAG = "PhoneContactsFragment";

    /**
     * Key for the optional source string that is later passed to trackSmsInvite.
     */
    private static final String ARGS_SOURCE = "source";

    ListView mContactsList;

    private LoadingDialogFragment mLoadingDialog;
    private WeaveApplication mApp;
    private PhoneContactsAdapter mContactsAdapter;
    private String mSource;
    private WeaveApi mWeaveApi;

    public static PhoneContactsFragment newInstance(String source) {
        PhoneContactsFragment frag = new PhoneContactsFragment();

        Bundle args = new Bundle();

        args.putString(ARGS_SOURCE, source);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // mSource stays null when no source was given.
        if(args.containsKey(ARGS_SOURCE)){
            mSource = args.getString(ARGS_SOURCE);
        }


    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.mApp = (WeaveApplication)activity.getApplication();
        this.mWeaveApi = this.mApp.weaveApi;

        // The fragment stays registered until onDetach, so events can arrive after onStop; the
        // handlers therefore commit with state loss allowed.
        EventBus.getDefault().register(this);


        // Created here so that it exists before onViewCreated binds it and onActivityCreated
        // starts its loader.
        mContactsAdapter = new PhoneContactsAdapter(activity);
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);

        super.onDetach();
    }

    /**
     * Posting through the bus from the API callback moves this work onto the main thread, whatever
     * thread the callback ran on.
     */
    public void onEventMainThread(final ShareWithPhoneContact event) {

        Activity activity = getActivity();
        if (activity != null) {
            // mLoadingDialog is set by onItemClick, which always comes before this event, so the
            // dialog can be removed here, even when the screen has been stopped since.
            getFragmentManager().beginTransaction().remove(mLoadingDialog).commitAllowingStateLoss();

            Contact contact = event.getContact();

            String message = event.getMessage();

            if (contact != null ) {
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);

                // The number goes in an "sms:" URI, and the text goes in the sms_body extra, which
                // messaging apps read as the draft.
                sendIntent.setData(Uri.parse("sms:" + contact.getPhoneNumber()));
                sendIntent.putExtra("sms_body", message);

                startActivity(sendIntent);

                String userId = mApp.localstore.loadUserData().id;

                // The invite is recorded once the SMS app is launched; the code does not know
                // whether the message was actually sent.
                mWeaveApi.trackSmsInvite(userId, mSource, contact);
            } else {
                Toast.makeText(activity, R.string.sms_failure_message, Toast.LENGTH_SHORT).show();

                LOG.e(TAG, "Contact was null for SMS invite");
            }

        }
    }

    public void onEventMainThread(GetMessageFailure ev) {
        Activity activity = getActivity();
        if (activity != null) {
            // mLoadingDialog was set by the onItemClick that led to this failure, so there is a
            // dialog to remove.
            getFragmentManager().beginTransaction().remove(mLoadingDialog).commitAllowingStateLoss();
            Toast.makeText(activity, R.string.sms_failure_message, Toast.LENGTH_SHORT).show();
        }
    }

    public void onEvent(ContactSearchEvent ev){

        mContactsAdapter.setQuery(ev.getQuery());
        // Searches restart the list's one loader (id 0) with the new filter, so no other loader
        // swaps its cursor in.
        getLoaderManager().restartLoader(0, null, mContactsAdapter);
    }

    public void onEvent(ContactSearchCancelledEvent ev) {

        // Passing null removes the filter before the loader reloads.
        mContactsAdapter.setQuery(null);
        getLoaderManager().restartLoader(0, null, mContactsAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.contact_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContactsList = (ListView)view.findViewById(android.R.id.list);
        mContactsList.setAdapter(this.mContactsAdapter);
        mContactsList.setOnItemClickListener(this);

        (view.findViewById(R.id.contact_list_selection_row)).setVisibility(View.GONE);


    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses loader 0 if it already exists; searches replace it later with
        // restartLoader.
        getLoaderManager().initLoader(0, null, mContactsAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View item, int position, final long rowID) {

        EventBus.getDefault().post(new ShareSmsItemClicked());

        // Captured as final so the callback can carry it in the event.
        final Contact contact = this.mContactsAdapter.getContact(position);

        String userId = mApp.localstore.loadUserData().id;

        mLoadingDialog = LoadingDialogFragment.newInstance("Sending invite...");
        // Kept in a field so the event handlers, which run later, can remove it.
        getFragmentManager().beginTransaction().add(mLoadingDialog, null).commit();


        mWeaveApi.getInviteMessage(userId, new WeaveApi.InviteMessageCallback() {
            @Override
            public void onSuccess(String mailMessage, String smsMessage, String otherMessage) {

                // Only the SMS text is used; the mail and other texts are ignored.
                EventBus.getDefault().post(new ShareWithPhoneContact(contact, smsMessage));

            }

            @Override
            public void onFailure(String errorMessage) {
                EventBus.getDefault().post(new GetMessageFailure());
            }
        });


    }
}
