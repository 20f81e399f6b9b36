package com.lorberix;

/**
 * The back button on the profile details screen was clicked.
 */
public class ProfileBackClicked {

}
