package com.lorberix;

/**
 * Event type with no payload; its class alone identifies it.
 */
public class ShareSmsItemClicked {

}
