package com.lorberix;

/**
 * Fired when the navigation drawer is opened.
 */
public class NavDrawerOpened {

}
