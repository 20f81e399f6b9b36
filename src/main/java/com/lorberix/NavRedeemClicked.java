/*
 * Empty event type with no fields; its class is its only content.
 */
package com.lorberix;

public class NavRedeemClicked {

}
