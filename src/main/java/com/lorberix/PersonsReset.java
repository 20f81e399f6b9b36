package com.lorberix;

/**
 * Fired when the loaded persons should be cleared
 * and the related UI reset.
 */
public class PersonsReset {

}
