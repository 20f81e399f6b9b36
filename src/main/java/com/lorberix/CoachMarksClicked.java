package com.lorberix;

/**
 * Published when the coach-mark overlay is tapped away.
 */
public class CoachMarksClicked {
}
