package com.lorberix;

/**
 * Published when the filters were saved to the server.
 */
public class FiltersSaved {
}
