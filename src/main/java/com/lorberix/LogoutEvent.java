package com.lorberix;

/**
 * Published by fragments whenever the
 * user logs out of the app.
 */
public class LogoutEvent {

}
