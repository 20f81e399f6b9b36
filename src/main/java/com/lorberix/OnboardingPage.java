/*
 * Serializable holder for one onboarding page. The text is stored as HTML markup and parsed with
 * Html.fromHtml on every getText call; the image is a plain int.
 */
package com.lorberix;

import android.text.Html;

import java.io.Serializable;

public class OnboardingPage implements Serializable{

    private static final long serialVersionUID = 223487886930771190L;
    private String mText;
    private int mImage;

    public OnboardingPage(String text, int image){
        mText = text;
        mImage = image;
    }

    public CharSequence getText(){
        return Html.fromHtml(mText);
    }

    public int getImage(){
        return mImage;
    }
}
