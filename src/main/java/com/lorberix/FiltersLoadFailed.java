package com.lorberix;

/**
 * Published when the filters could not be loaded from the server.
 */
public class FiltersLoadFailed {
}
