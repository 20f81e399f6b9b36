package com.lorberix;

/**
 * Asks for the blurb editor to be opened with the current blurb text.
 */
public class EditBlurb {
    private String mBlurb;

    /**
     * The blurb is stored as given, and null is not rejected.
     */
    public EditBlurb(String blurb) {
        mBlurb = blurb;
    }

    public String getBlurb() {
        return mBlurb;
    }
}
