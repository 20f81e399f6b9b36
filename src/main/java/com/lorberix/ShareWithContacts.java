package com.lorberix;

/**
 * Published when the user chooses to
 * share with contacts.
 */
public class ShareWithContacts {

}
