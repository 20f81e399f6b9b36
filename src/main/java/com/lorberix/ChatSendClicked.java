package com.lorberix;

/**
 * Published when the chat send button is tapped.
 */
public class ChatSendClicked {
}
