/*
 * Event pairing a phone Contact with a message string. Both fields have setters, so either can be
 * replaced after construction; the message is first set through setMessage.
 */
package com.lorberix;

import com.lorberix.model.Contact;

public class ShareWithPhoneContact {
    private Contact mContact;
    private String mMessage;

    public ShareWithPhoneContact(Contact contact, String message){
        mContact = contact;
        setMessage(message);
    }

    public Contact getContact(){
        return mContact;
    }

    public void setContact(Contact contact){
        mContact = contact;
    }

    public String getMessage(){
        return mMessage;
    }
    public void setMessage(String message){
        mMessage = message;
    }
}
