package com.lorberix;

/**
 * Published when the connections strip of a full profile is tapped.
 */
public class ConnectionsClicked {
}
