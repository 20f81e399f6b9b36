/*
 * Data-free event type; subscribers tell it apart only by its class.
 */
package com.lorberix;

public class NavSelectEveryoneClicked {

}
