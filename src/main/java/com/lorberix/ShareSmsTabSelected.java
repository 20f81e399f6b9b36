package com.lorberix;

/**
 * Empty event type, distinguished only by its class.
 */
public class ShareSmsTabSelected {

}
