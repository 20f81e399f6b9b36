package com.lorberix;

/**
 * Published when the user goes back from a chat.
 */
public class ChatBackClicked {
}
