/*
 * Builds one tutorial page from its arguments. The factory stores an image resource id and a
 * last-page flag in a Bundle. onCreateView reads them back to set the image, and shows the start
 * button only on the last page, where a tap posts TutorialEndedEvent on the default EventBus.
 */
package com.lorberix;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.greenrobot.event.EventBus;

/**
 * One tutorial page: a full-screen image; the last page also has the start button, which posts
 * TutorialEndedEvent.
 */
public class TutorialImageFragment extends Fragment {

    private static final String ARG_RES_ID = "res_id";
    private static final String ARG_LAST = "last";

    public static TutorialImageFragment getInstance(int resId, boolean last) {
        TutorialImageFragment fragment = new TutorialImageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_RES_ID, resId);
        args.putBoolean(ARG_LAST, last);
        // Passing values through setArguments lets them survive the system recreating the fragment
        // with its empty constructor, which plain fields would not.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_image, container, false);
        Bundle args = getArguments();
        ((ImageView) view.findViewById(R.id.tutorial_image)).setImageResource(args.getInt(ARG_RES_ID));

        View start = view.findViewById(R.id.tutorial_start_button);
        if (args.getBoolean(ARG_LAST)) {
            start.setVisibility(View.VISIBLE);
            start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new TutorialEndedEvent());
                }
            });
        } else {
            // GONE rather than INVISIBLE, so the button takes no space on earlier pages.
            start.setVisibility(View.GONE);
        }
        return view;
    }
}
