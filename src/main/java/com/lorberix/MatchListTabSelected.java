package com.lorberix;

/**
 * Fired when the match list tab is selected.
 */
public class MatchListTabSelected {

}
