/*
 * An empty type with no fields; instances differ only by their type.
 */
package com.lorberix;

public class GroupsTabSelected {
}
