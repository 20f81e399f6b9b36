package com.lorberix;

/**
 * Published when the user goes back from the connections screen.
 */
public class ConnectionsBackClicked {
}
