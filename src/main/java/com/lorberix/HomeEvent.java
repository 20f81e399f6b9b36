/*
 * An empty type that holds no data and serves only as a distinct type.
 */
package com.lorberix;

public class HomeEvent {

}
