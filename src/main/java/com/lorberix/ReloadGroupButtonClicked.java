package com.lorberix;

/**
 * Published by fragments whenever the user
 * clicks the button to reload the matches within
 * the group.
 */
public class ReloadGroupButtonClicked {

}
