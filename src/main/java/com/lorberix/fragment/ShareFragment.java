/*
 * onAttach caches the API, and onViewCreated builds the list of share targets and then picks one
 * of three states for the text: show the loaded text, show the error, or start loadMessage.
 * loadMessage's callback sets either mMessage or mLoadFailed, and it touches the view only if one
 * still exists. mMessage, mLoading and mLoadFailed are fields of the fragment, not the view, so a
 * recreated view picks up where the last one stopped. onItemClick either reports or retries a
 * missing text, or it launches the chosen app with an explicit ACTION_SEND.
 */
package com.lorberix.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorberix.LOG;
import com.lorberix.R;
import com.lorberix.SharedByOtherMethod;
import com.lorberix.WeaveApplication;
import com.lorberix.model.api.WeaveApi;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Share tab: loads the invite text from the server and lists the apps that can send plain
 * text (ACTION_SEND, text/plain). Choosing one opens that app with the invite text.
 */
public class ShareFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final String TAG = "ShareFragment";
    /**
     * The same type is used to query the targets and in the intent that is launched, so the listed
     * apps match what is sent.
     */
    private static final String MIME_TYPE = "text/plain";

    private WeaveApplication mApp;
    private WeaveApi mWeaveApi;

    /** The invite text, null until it has loaded. */
    private String mMessage;
    /**
     * mLoading is true from the moment a request is sent until its answer arrives. The retry paths
     * check it so that only one request runs at a time.
     */
    private boolean mLoading = false;
    /**
     * mLoadFailed is true after a failed load until the next loadMessage clears it. It lets a new
     * view show the error without reloading.
     */
    private boolean mLoadFailed = false;

    private TextView mMessageView;
    private ListView mAppList;
    private AppsAdapter mAdapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mApp = (WeaveApplication) activity.getApplication();
        mWeaveApi = mApp.weaveApi;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.share_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mMessageView = (TextView) view.findViewById(R.id.share_message);
        mMessageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the error text tries again.
                if (mMessage == null && !mLoading) {
                    loadMessage();
                }
            }
        });

        // The targets are queried each time the view is created, so apps installed in the meantime
        // show up.
        mAdapter = new AppsAdapter(getActivity(), findShareTargets());
        mAppList = (ListView) view.findViewById(R.id.share_app_list);
        // The share_no_apps view shows when the query found nothing.
        mAppList.setEmptyView(view.findViewById(R.id.share_no_apps));
        mAppList.setAdapter(mAdapter);
        mAppList.setOnItemClickListener(this);

        // The order of checks matters: a loaded text wins, then a known failure, and a load starts
        // only if none is already running.
        if (mMessage != null) {
            showMessage();
        } else if (mLoadFailed) {
            mMessageView.setText(R.string.share_message_failed);
        } else if (!mLoading) {
            loadMessage();
        }
    }

    @Override
    public void onDestroyView() {
        // The callbacks may arrive after this point, so each one checks mMessageView for null.
        mMessageView = null;
        mAppList = null;
        super.onDestroyView();
    }

    /**
     * The activities that take a shared text, by name; this app itself is left out.
     */
    private List<ResolveInfo> findShareTargets() {
        PackageManager pm = getActivity().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(MIME_TYPE);
        // The flags are 0, so every activity that resolves the intent comes back.
        List<ResolveInfo> found = pm.queryIntentActivities(intent, 0);
        List<ResolveInfo> targets = new ArrayList<ResolveInfo>();
        if (found != null) {
            String ownPackage = getActivity().getPackageName();
            for (ResolveInfo info : found) {
                // Entries without activityInfo are skipped because onItemClick needs its package
                // and class name. This app's own package is skipped as well.
                if (info.activityInfo != null && !ownPackage.equals(info.activityInfo.packageName)) {
                    targets.add(info);
                }
            }
        }
        // The targets are sorted by their user-visible labels.
        Collections.sort(targets, new ResolveInfo.DisplayNameComparator(pm));
        return targets;
    }

    private void loadMessage() {
        String userId = mApp.localstore.loadUserData().id;
        // The flags are set before the request goes out, so taps made while it runs do not start a
        // second one.
        mLoading = true;
        mLoadFailed = false;
        if (mMessageView != null) {
            mMessageView.setText(R.string.share_loading_message);
        }

        mWeaveApi.getInviteMessage(userId, new WeaveApi.InviteMessageCallback() {
            @Override
            public void onSuccess(String mailMessage, String smsMessage, String otherMessage) {
                mLoading = false;
                // The "other" text is the one meant for sharing anywhere; the SMS text is the
                // fallback when the server has none.
                mMessage = isBlank(otherMessage) ? smsMessage : otherMessage;
                // isBlank also catches the case where both texts are empty. For example, an other
                // text of "  " and an SMS text of "Join me" give "Join me"; an other text of
                // "null" and an SMS text of null give null, which counts as a failure.
                if (isBlank(mMessage)) {
                    // mMessage is reset to null so that every check treating null as "not loaded"
                    // also holds after a blank answer.
                    mMessage = null;
                    onLoadFailed("no invite text");
                } else {
                    showMessage();
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                mLoading = false;
                onLoadFailed(errorMessage);
            }
        });
    }

    private void onLoadFailed(String why) {
        LOG.w(TAG, "Could not load the invite text: " + why);
        mLoadFailed = true;
        if (mMessageView != null) {
            mMessageView.setText(R.string.share_message_failed);
        }
    }

    private void showMessage() {
        if (mMessageView != null) {
            mMessageView.setText(mMessage);
        }
    }

    private static boolean isBlank(String text) {
        // The literal string "null" also counts as blank, just like null, an empty string or
        // whitespace.
        return text == null || text.trim().length() == 0 || text.equals("null");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View item, int position, long rowID) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // With no text yet, a running load only gets a toast. A failed load gets a toast and also
        // starts a new attempt.
        if (mMessage == null) {
            if (mLoading) {
                Toast.makeText(activity, R.string.share_loading_message, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, R.string.share_message_failed, Toast.LENGTH_SHORT).show();
                loadMessage();
            }
            return;
        }

        // activityInfo is never null here because findShareTargets filtered those entries out.
        ActivityInfo activityInfo = mAdapter.getItem(position).activityInfo;
        // The event is posted before the launch, so it is posted even if the launch then fails.
        EventBus.getDefault().post(new SharedByOtherMethod(activityInfo, mMessage));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(MIME_TYPE);
        intent.putExtra(Intent.EXTRA_TEXT, mMessage);
        // Naming the component opens the chosen app directly, with no system chooser.
        intent.setClassName(activityInfo.packageName, activityInfo.name);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LOG.w(TAG, "Share target gone: " + activityInfo.packageName, e);
            Toast.makeText(activity, R.string.share_app_missing, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rows of share_app_item: the app's icon and label.
     */
    private static class AppsAdapter extends ArrayAdapter<ResolveInfo> {
        private final LayoutInflater mInflater;
        private final PackageManager mPackageManager;

        AppsAdapter(Context context, List<ResolveInfo> targets) {
            // The resource id is 0 because getView always inflates share_app_item itself, so
            // ArrayAdapter's own view creation is never used.
            super(context, 0, targets);
            mInflater = LayoutInflater.from(context);
            mPackageManager = context.getPackageManager();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, and only its icon and label are set again.
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.share_app_item, parent, false);
            }
            ResolveInfo info = getItem(position);
            ImageView icon = (ImageView) view.findViewById(R.id.share_app_icon);
            // The icon and the label are loaded from the PackageManager each time a row is bound.
            icon.setImageDrawable(info.loadIcon(mPackageManager));
            TextView label = (TextView) view.findViewById(R.id.share_app_label);
            label.setText(info.loadLabel(mPackageManager));
            return view;
        }
    }
}
