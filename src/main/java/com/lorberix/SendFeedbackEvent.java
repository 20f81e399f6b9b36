/*
 * Event type without fields; only its class distinguishes it.
 */
package com.lorberix;

public class SendFeedbackEvent {

}
