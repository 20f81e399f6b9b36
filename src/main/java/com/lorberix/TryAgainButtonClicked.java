package com.lorberix;

/**
 * Published when the user taps Try again on the location error card.
 */
public class TryAgainButtonClicked {
}
