package com.lorberix;

/**
 * Published by fragments whenever the user
 * clicks the button to reload the matchlist without
 * a group.
 */
public class SelectEveryoneButtonClicked {

}
