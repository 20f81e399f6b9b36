/*
 * An empty type that carries no data; only its type tells one event from another.
 */
package com.lorberix;

public class GroupsRedeemClicked {
}
