package com.lorberix.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A non-cancelable progress dialog showing a message, added and removed by its caller.
 */
public class LoadingDialogFragment extends DialogFragment {
    private static final String ARG_MESSAGE = "message";

    public static LoadingDialogFragment newInstance(String message) {
        LoadingDialogFragment fragment = new LoadingDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment and its dialog are both non-cancelable, so only the caller removes it.
        setCancelable(false);
        // One restored with a rebuilt screen (a rotation) belongs to no caller any more, and no
        // caller would ever remove it: it goes at once.
        if (savedInstanceState != null) {
            // Without this the restored instance would build and show a dialog before the
            // dismissal takes effect.
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        Bundle args = getArguments();
        // Without arguments the dialog has no message.
        dialog.setMessage(args != null ? args.getString(ARG_MESSAGE) : null);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        // Neither the back key nor a touch outside closes it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
