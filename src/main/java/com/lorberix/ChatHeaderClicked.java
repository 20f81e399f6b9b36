package com.lorberix;

/**
 * Published when the chat header (the other person's panel) is tapped.
 */
public class ChatHeaderClicked {
}
