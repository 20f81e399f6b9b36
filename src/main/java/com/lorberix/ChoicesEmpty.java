package com.lorberix;

/**
 * Published when no people are left to choose from on the main screen.
 */
public class ChoicesEmpty {
}
