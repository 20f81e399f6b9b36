package com.lorberix;

/**
 * Published by fragments whenever the user
 * clicks the button to refresh LinkedIn.
 */
public class RefreshLinkedInClicked {

}
