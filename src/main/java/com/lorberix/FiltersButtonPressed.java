package com.lorberix;

/**
 * Published when the filters button of the main screen is pressed.
 */
public class FiltersButtonPressed {
}
