/*
 * Loads the filters when the fragment is created and waits for FiltersLoaded or FiltersLoadFailed
 * on the EventBus. The dialog view may be built before or after the load result arrives, so
 * whichever happens second calls showFilters. The radio buttons and check boxes write each change
 * straight into the shared Filters object and its Tag objects, and updateViews copies those values
 * back into the widgets. A snapshot taken at load time is what Cancel restores. mFinished makes
 * Apply, Cancel and a failed load mutually exclusive, so only the first of them takes effect.
 */
package com.lorberix.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lorberix.ApplyFiltersClicked;
import com.lorberix.CancelFiltersClicked;
import com.lorberix.FiltersLoadFailed;
import com.lorberix.FiltersLoaded;
import com.lorberix.LOG;
import com.lorberix.R;
import com.lorberix.ResetFiltersClicked;
import com.lorberix.WeaveApplication;
import com.lorberix.model.Filters;
import com.lorberix.model.Tag;
import com.lorberix.model.TagGroup;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The filters dialog of the cards tab. It loads the filters (Filters.load), then shows the radius
 * choice and every tag group with a check box per tag. The choices go straight into Filters;
 * Apply saves them, Cancel (or back) puts back the values they had when loaded, Reset sets them
 * to the defaults (Filters.reset) without saving.
 */
public class FiltersDialogFragment extends DialogFragment {
    private static final String TAG = "FiltersDialog";

    private Filters mFilters;
    private List<TagGroup> mGroups;
    private String mSavedRadius;
    /**
     * Keyed by object identity, so each Tag instance keeps its own on-state from load time even
     * when two tags would compare equal.
     */
    private final Map<Tag, Boolean> mSavedTags = new IdentityHashMap<Tag, Boolean>();
    /**
     * Set by apply, cancel or a failed load. After that, apply, cancel and reset all return at
     * once.
     */
    private boolean mFinished;

    /**
     * Values and labels are paired by index. A value with no label shows the raw value instead
     * (see showFilters).
     */
    private String[] mRadiusValues;
    private String[] mRadiusLabels;
    private View mView;
    private RadioGroup mRadioGroup;
    private final List<RadioButton> mRadioButtons = new ArrayList<RadioButton>();
    /**
     * Rebuilt by every showFilters call. updateViews uses it to push each Tag's state into its
     * box.
     */
    private final Map<Tag, CheckBox> mCheckBoxes = new IdentityHashMap<Tag, CheckBox>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WeaveApplication app = (WeaveApplication) getActivity().getApplication();
        mFilters = Filters.getInstance(app);
        mRadiusValues = getResources().getStringArray(R.array.cards_filters_radius_values);
        mRadiusLabels = getResources().getStringArray(R.array.cards_filters_radius_labels);

        // Registered before load() so the result event is not missed, even if it is posted during
        // the call.
        EventBus.getDefault().register(this);
        mFilters.load();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent because the AlertDialog's setView attaches it.
        mView = LayoutInflater.from(getActivity()).inflate(R.layout.filters, null);
        mRadioGroup = (RadioGroup) mView.findViewById(R.id.filters_radius);

        mView.findViewById(R.id.filters_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apply();
            }
        });

        mView.findViewById(R.id.filters_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
                // cancel restores the loaded values first. mFinished stops a second restore if a
                // cancel callback follows the dismissal.
                dismiss();
            }
        });

        mView.findViewById(R.id.filters_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });

        // If FiltersLoaded came before this dialog was built, the widgets are filled now.
        // Otherwise the FiltersLoaded handler fills them once mView exists.
        if (mGroups != null) {
            showFilters();
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.cards_filters_title)
                .setView(mView)
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back key or a touch outside.
        cancel();
        // The Cancel button and the back key or outside touch share cancel(), so both revert the
        // same way.
        super.onCancel(dialog);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    // subscribers

    public void onEventMainThread(FiltersLoaded ev) {
        mGroups = ev.getGroups();

        // What Cancel goes back to.
        mSavedRadius = mFilters.getRadius();
        mSavedTags.clear();
        // Snapshot of each tag's on-state, taken before the user can toggle anything.
        for (Tag tag : allTags()) {
            mSavedTags.put(tag, tag.getOn());
        }

        if (mView != null) {
            showFilters();
        }
    }

    public void onEventMainThread(FiltersLoadFailed ev) {
        LOG.w(TAG, "Filters failed to load");
        if (getActivity() != null) {
            Toast.makeText(getActivity(), R.string.cards_filters_load_failed, Toast.LENGTH_LONG).show();
        }
        // Marks the dialog finished so Apply, Cancel and Reset no longer act once the load has
        // failed.
        mFinished = true;
        if (getFragmentManager() != null) {
            // The state-loss variant lets the dismissal go through even if the host has already
            // saved its state, where a plain dismiss would throw.
            dismissAllowingStateLoss();
        }
    }

    // actions

    /**
     * Saves the filters (they are already in Filters); FiltersSaved follows.
     */
    private void apply() {
        if (mGroups == null || mFinished) {
            return;
        }
        EventBus.getDefault().post(new ApplyFiltersClicked());
        // Set before saving so that no later cancel can revert the values being saved.
        mFinished = true;
        mFilters.save();
        dismiss();
    }

    /**
     * Puts back the values the filters had when loaded, without saving.
     */
    private void cancel() {
        if (mFinished) {
            return;
        }
        mFinished = true;
        EventBus.getDefault().post(new CancelFiltersClicked());
        if (mGroups != null) {
            // For example, loaded radius "10", user picks "50": the listener has already put "50"
            // into Filters, and this sets it back to "10".
            mFilters.setRadius(mSavedRadius);
            for (Map.Entry<Tag, Boolean> entry : mSavedTags.entrySet()) {
                entry.getKey().setOn(entry.getValue());
            }
        }
    }

    /**
     * Sets the filters back to their defaults and shows them; nothing is saved until Apply.
     */
    private void reset() {
        if (mGroups == null || mFinished) {
            return;
        }
        EventBus.getDefault().post(new ResetFiltersClicked());
        // Only Filters changes here. updateViews then moves the widgets, and their listeners write
        // the same values back, so nothing differs.
        mFilters.reset();
        updateViews();
    }

    // views

    private List<Tag> allTags() {
        List<Tag> tags = new ArrayList<Tag>();
        if (mGroups != null) {
            for (TagGroup group : mGroups) {
                if (group.getTags() != null) {
                    tags.addAll(group.getTags());
                }
            }
        }
        return tags;
    }

    /**
     * Builds the radio buttons and check boxes for the loaded filters.
     */
    private void showFilters() {
        mView.findViewById(R.id.filters_progress).setVisibility(View.GONE);
        mView.findViewById(R.id.filters_content).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.filters_apply).setEnabled(true);
        mView.findViewById(R.id.filters_reset).setEnabled(true);

        // Cleared first so that a second call, such as a reload after the view was rebuilt, does
        // not duplicate buttons.
        mRadioGroup.removeAllViews();
        mRadioButtons.clear();
        for (int i = 0; i < mRadiusValues.length; i++) {
            final String value = mRadiusValues[i];
            RadioButton button = new RadioButton(getActivity());
            // With four values and three labels, the fourth button shows its raw value string.
            button.setText(i < mRadiusLabels.length ? mRadiusLabels[i] : value);
            // The value stored as the view tag is what updateViews matches against the current
            // radius.
            button.setTag(value);
            mRadioGroup.addView(button);
            mRadioButtons.add(button);
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                    if (isChecked) {
                        // Only the newly checked button writes. The one being unchecked by the
                        // group is ignored.
                        mFilters.setRadius(value);
                    }
                }
            });
        }

        LinearLayout groupsLayout = (LinearLayout) mView.findViewById(R.id.filters_groups);
        groupsLayout.removeAllViews();
        mCheckBoxes.clear();
        // Converts 16 dp to pixels. At density 2.0 the header gets 32 px of top padding.
        float density = getResources().getDisplayMetrics().density;
        for (TagGroup group : mGroups) {
            TextView header = new TextView(getActivity());
            header.setText(group.getName());
            header.setTypeface(Typeface.DEFAULT_BOLD);
            header.setTextColor(getResources().getColor(R.color.weave_dark_grey));
            header.setPadding(0, (int) (16 * density), 0, 0);
            groupsLayout.addView(header);

            // A group with a null tag list still shows its header, just with no boxes under it.
            if (group.getTags() == null) {
                continue;
            }
            for (final Tag tag : group.getTags()) {
                CheckBox box = new CheckBox(getActivity());
                box.setText(tag.getName());
                groupsLayout.addView(box);
                mCheckBoxes.put(tag, box);
                box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                        // Each toggle writes into the Tag itself, which is why Cancel needs the
                        // snapshot in mSavedTags.
                        tag.setOn(isChecked);
                    }
                });
            }
        }

        updateViews();
    }

    /**
     * Shows the values Filters holds now.
     */
    private void updateViews() {
        if (mView == null) {
            return;
        }
        String radius = mFilters.getRadius();
        boolean found = false;
        for (RadioButton button : mRadioButtons) {
            // Compares the stored value string with the radius Filters holds now.
            if (button.getTag().equals(radius)) {
                button.setChecked(true);
                found = true;
            }
        }
        if (!found) {
            // A radius this app has no label for stays as it is until the user picks one.
            LOG.w(TAG, "Unknown radius: " + radius);
            mRadioGroup.clearCheck();
        }
        for (Map.Entry<Tag, CheckBox> entry : mCheckBoxes.entrySet()) {
            // Setting a box fires its listener, which calls setOn with the value just read,
            // leaving the Tag unchanged.
            entry.getValue().setChecked(entry.getKey().getOn());
        }
    }
}
