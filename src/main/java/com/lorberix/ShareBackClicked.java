package com.lorberix;

/**
 * The back button was clicked from the share fragment.
 */
public class ShareBackClicked {

}
