/*
 * Empty event type with no data; only its class matters.
 */
package com.lorberix;

public class RedeemBackClicked {

}
