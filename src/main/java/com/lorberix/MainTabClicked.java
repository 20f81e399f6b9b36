package com.lorberix;

/**
 * Fired to indicate that the main tab has been
 * selected so that the MainFragment can be reset.
 */
public class MainTabClicked {

}
