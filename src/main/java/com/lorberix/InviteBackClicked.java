/*
 * An empty type with no data; its class alone identifies it.
 */
package com.lorberix;

public class InviteBackClicked {
}
