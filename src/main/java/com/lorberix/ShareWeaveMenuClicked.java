package com.lorberix;

/**
 * Data-free event type; only its class tells it apart.
 */
public class ShareWeaveMenuClicked {

}
