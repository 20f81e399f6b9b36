/*
 * Lets the user edit an invite message and send it to a list of contacts. getInstance packs the
 * message, contacts and source into the fragment arguments, and onCreate reads them back. onAttach
 * takes the API client from the application. The send button posts InviteSendClicked, shows a
 * loading dialog and calls invite. On success the host activity is finished; on failure the error
 * is logged, the dialog is dismissed and a toast is shown.
 */
package com.lorberix.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorberix.InviteSendClicked;
import com.lorberix.LOG;
import com.lorberix.R;
import com.lorberix.WeaveApplication;
import com.lorberix.model.Contact;
import com.lorberix.model.api.WeaveApi;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class InviteMessageFragment extends Fragment {

    private static final String TAG = "InviteMessageFragment";

    /**
     * Keys are prefixed with the class name to keep them apart from other entries in the same
     * bundle.
     */
    private static final String ARG_CONTACTS = "com.lorberix.InviteMessageFragment.ARG_CONTACTS";
    private static final String ARG_MESSAGE = "com.lorberix.InviteMessageFragment.ARG_MESSAGE";
    private static final String ARG_SOURCE = "com.lorberix.InviteMessageFragment.ARG_SOURCE";

    private WeaveApplication mApp;
    private ArrayList<Contact> mContacts;
    private String mMessage;
    private String mSource;
    private WeaveApi mWeaveApi;
    /**
     * The arguments bundle is kept by the framework, so the message, contacts and source survive
     * the fragment being recreated.
     */
    public static InviteMessageFragment getInstance(String message, ArrayList<Contact> contacts, String source) {

        InviteMessageFragment frag = new InviteMessageFragment();

        Bundle args = new Bundle();

        args.putSerializable(InviteMessageFragment.ARG_CONTACTS, contacts);
        // The strings go in through putSerializable but are read back with getString, which works
        // because a String is stored as the same object either way.
        args.putSerializable(InviteMessageFragment.ARG_MESSAGE, message);
        args.putSerializable(InviteMessageFragment.ARG_SOURCE, source);

        frag.setArguments(args);

        return frag;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // An unchecked cast; it yields null if the key is absent.
        this.mContacts = (ArrayList<Contact>)args.get(InviteMessageFragment.ARG_CONTACTS);
        this.mMessage = args.getString(InviteMessageFragment.ARG_MESSAGE);
        this.mSource = args.getString(InviteMessageFragment.ARG_SOURCE);

    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        this.mApp = (WeaveApplication)activity.getApplication();
        // onAttach runs before onCreate and onCreateView, so mWeaveApi is set before the button
        // can be clicked.
        this.mWeaveApi = this.mApp.weaveApi;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.invite, null);

        final EditText editor = (EditText)view.findViewById(R.id.message);
        editor.setText(mMessage);

        Button button = (Button)view.findViewById(R.id.ok_button);
        button.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {

               EventBus.getDefault().post(new InviteSendClicked());

               // The text is read at click time, so the user's edits are what gets sent.
               String message = editor.getText().toString();
               String userId = mApp.localstore.loadUserData().id;

               final LoadingDialogFragment dialog = LoadingDialogFragment.newInstance("Sending invite...");
               // The dialog is added as a fragment with no container or tag; the failure path
               // keeps a reference to it in order to dismiss it.
               getFragmentManager().beginTransaction().add(dialog, null).commit();

               // The callback can run after the fragment has detached, which is why each branch
               // checks getActivity() for null.
               mWeaveApi.invite(userId, message, mContacts, mSource, new WeaveApi.SimpleCallback() {
                   @Override
                   public void onSuccess() {
                       Activity activity = getActivity();
                       if (activity != null) {
                           // The dialog is not dismissed on success; finishing the activity closes
                           // the whole screen.
                           activity.finish();
                       }
                   }

                   @Override
                   public void onFailure(String errorMessage) {
                       LOG.e(TAG, errorMessage);

                       Activity activity = getActivity();
                       if (activity != null) {
                           // On failure the screen stays open, without the sending dialog, so the
                           // user can try again.
                           dialog.dismissAllowingStateLoss();
                           Toast.makeText(activity, R.string.failed_to_send_invite, Toast.LENGTH_SHORT).show();
                       }
                   }
               });

           }
        });

        return view;

    }

}
