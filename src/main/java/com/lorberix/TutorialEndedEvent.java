package com.lorberix;

/**
 * Published when the user leaves the last tutorial page to start.
 */
public class TutorialEndedEvent {
}
