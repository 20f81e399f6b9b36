package com.lorberix;

/**
 * Empty event type with no data; subscribers match it by class.
 */
public class ShareEmailTabSelected {

}
