package com.lorberix;

/**
 * Field-free event type; only its class carries meaning.
 */
public class ShareShareTabSelected {

}
