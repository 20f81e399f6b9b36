/*
 * An empty type with no fields, told apart only by its class.
 */
package com.lorberix;

public class InviteSendClicked {
}
