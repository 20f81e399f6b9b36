/*
 * onAttach caches the application's WeaveApi, and onViewCreated routes both the button and the
 * keyboard's go or done action into redeem(). redeem() checks the code and the signed-in user,
 * then sends the request with a fresh RedeemRequest as the callback. That callback's first answer
 * goes to onRedeemed or onRedeemFailed, and both of those call finishRequest to clear mPending,
 * the dialog and the disabled button. mPending is the one piece of state that links these steps,
 * and onDetach marks it answered so that late replies do nothing.
 */
package com.lorberix.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorberix.GroupInviteRedeemed;
import com.lorberix.LOG;
import com.lorberix.R;
import com.lorberix.RedeemCodeClicked;
import com.lorberix.WeaveApplication;
import com.lorberix.model.Group;
import com.lorberix.model.api.WeaveApi;

import de.greenrobot.event.EventBus;

/**
 * Redeems a group invite code: the user types the code and presses the button; while the server
 * checks it a loading dialog shows. A good code posts GroupInviteRedeemed (RedeemActivity then
 * opens the group); an empty or wrong code is reported with a toast and the screen stays.
 */
public class RedeemFragment extends Fragment {

    private static final String TAG = "RedeemFragment";
    /**
     * This is the fragment manager tag the loading dialog is added under.
     */
    private static final String LOADING_DIALOG_TAG = "redeem_loading";

    private WeaveApplication mApp;
    private WeaveApi mWeaveApi;

    private EditText mCodeText;
    private Button mRedeemButton;
    /**
     * This holds the dialog currently shown, or null; hideLoading dismisses through this reference
     * and never looks the dialog up by its tag.
     */
    private LoadingDialogFragment mLoadingDialog;

    /** The request waiting for an answer, or null. */
    private RedeemRequest mPending;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast assumes the application class is WeaveApplication.
        mApp = (WeaveApplication) activity.getApplication();
        mWeaveApi = mApp.weaveApi;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.redeem, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mCodeText = (EditText) view.findViewById(R.id.redeem_code);
        mRedeemButton = (Button) view.findViewById(R.id.redeem_button);

        mRedeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redeem();
            }
        });
        mCodeText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the action. Any other action returns false and gets the
                // keyboard's default handling.
                if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
                    redeem();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onDestroyView() {
        // The views are dropped when the view goes, which is why finishRequest checks
        // mRedeemButton for null before using it.
        mCodeText = null;
        mRedeemButton = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // An answer that comes after this is dropped.
        if (mPending != null) {
            // The flag is set on the request object because the API still holds it as its
            // callback. Clearing mPending lets a later attach start a new redeem.
            mPending.mAnswered = true;
            mPending = null;
        }
        super.onDetach();
    }

    private void redeem() {
        // The disabled button stops repeat taps, but the keyboard action can still reach here, so
        // this check is needed.
        if (mPending != null) {
            // Already waiting for the server.
            return;
        }
        // The code is trimmed, so a code of only spaces counts as empty.
        String code = mCodeText.getText().toString().trim();
        // The click event is posted for every attempt, including empty ones, before the code is
        // checked.
        EventBus.getDefault().post(new RedeemCodeClicked(code));

        if (code.length() == 0) {
            Toast.makeText(getActivity(), R.string.redeem_empty_code, Toast.LENGTH_SHORT).show();
            return;
        }

        String userId = mApp.localstore.loadUserData().id;
        if (userId == null) {
            LOG.e(TAG, "No signed-in user, cannot redeem");
            Toast.makeText(getActivity(), R.string.redeem_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        // mPending is set before the call, so even a callback that runs inside mWeaveApi.redeem
        // finds it and clears it through finishRequest.
        mPending = new RedeemRequest();
        mRedeemButton.setEnabled(false);
        showLoading();
        mWeaveApi.redeem(userId, code, mPending);
    }

    private void showLoading() {
        mLoadingDialog = LoadingDialogFragment.newInstance(getString(R.string.redeem_checking));
        // commitAllowingStateLoss keeps this from throwing if the state has already been saved;
        // hideLoading dismisses in the same loss-allowing way.
        getFragmentManager().beginTransaction().add(mLoadingDialog, LOADING_DIALOG_TAG).commitAllowingStateLoss();
    }

    private void hideLoading() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismissAllowingStateLoss();
            mLoadingDialog = null;
        }
    }

    /**
     * Ends the wait: the dialog goes and the button works again.
     */
    private void finishRequest() {
        // Clearing mPending first is what lets redeem() accept the next attempt.
        mPending = null;
        hideLoading();
        if (mRedeemButton != null) {
            mRedeemButton.setEnabled(true);
        }
    }

    private void onRedeemed(Group group) {
        finishRequest();
        LOG.d(TAG, "Redeemed " + group);
        // RedeemActivity turns this into the main screen showing the group.
        EventBus.getDefault().post(new GroupInviteRedeemed(group));
    }

    private void onRedeemFailed(String message) {
        finishRequest();
        LOG.w(TAG, "Redeem failed: " + message);
        // The activity can be null here, so the toast is only shown when one is attached.
        Activity activity = getActivity();
        if (activity != null) {
            Toast.makeText(activity, R.string.redeem_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One redeem call. Only the first report counts, and a group without an id is a failure.
     */
    private class RedeemRequest implements WeaveApi.RedeemCallback {
        /**
         * This is set by the first answer or by onDetach, and after that every answer is ignored.
         */
        boolean mAnswered = false;

        @Override
        public void onSuccess(Group group) {
            if (mAnswered) {
                LOG.w(TAG, "Ignoring a second redeem answer: " + group);
                return;
            }
            mAnswered = true;
            // A success without a group, or with a group that has no id, takes the failure path
            // and shows the same toast.
            if (group == null || group.getId() == null) {
                onRedeemFailed("no group in the answer");
            } else {
                onRedeemed(group);
            }
        }

        @Override
        public void onFailure(String message) {
            if (mAnswered) {
                // A later failure is dropped without logging, unlike a second success.
                return;
            }
            mAnswered = true;
            onRedeemFailed(message);
        }
    }
}
