/*
 * Empty event; ActivityTracker records it as filters_cancel_clicked.
 */
package com.lorberix;

public class CancelFiltersClicked {
}
