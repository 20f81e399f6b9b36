/*
 * Builds a single onboarding page from an OnboardingPage value: newInstance stores that value in
 * the fragment's arguments, and onCreateView reads it back to fill in the image and the text.
 */
package com.lorberix.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorberix.OnboardingPage;
import com.lorberix.R;

/**
 * One page of the sign-in screen's onboarding pager: an image above a short HTML text.
 */
public class OnboardingPageFragment extends Fragment {

    private static final String ARG_PAGE = "page";

    /**
     * Creating the fragment only through this factory puts the page in the arguments Bundle, which
     * the framework keeps when it recreates the fragment.
     */
    public static OnboardingPageFragment newInstance(OnboardingPage page) {
        OnboardingPageFragment fragment = new OnboardingPageFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PAGE, page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the pager adds the returned view to its container itself.
        View view = inflater.inflate(R.layout.onboarding_page, container, false);
        // This relies on newInstance having set the arguments; the page comes back as the
        // Serializable that was stored under ARG_PAGE.
        OnboardingPage page = (OnboardingPage) getArguments().getSerializable(ARG_PAGE);
        ((ImageView) view.findViewById(R.id.onboarding_image)).setImageResource(page.getImage());
        ((TextView) view.findViewById(R.id.onboarding_text)).setText(page.getText());
        return view;
    }
}
