package com.lorberix;

/**
 * Published when the invite message text could not be loaded.
 */
public class GetMessageFailure {
}
