/*
 * Names three states, Open, Full and None, with no behaviour attached.
 */
package com.lorberix.model;

public enum DotState {
    Open, Full, None
}
