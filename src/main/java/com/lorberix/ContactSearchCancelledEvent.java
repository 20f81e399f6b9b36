package com.lorberix;

/**
 * Published when the contact search box is closed or cleared.
 */
public class ContactSearchCancelledEvent {
}
