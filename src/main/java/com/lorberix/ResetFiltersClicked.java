package com.lorberix;

/**
 * The user pressed "reset filters".
 */
public class ResetFiltersClicked {

}
