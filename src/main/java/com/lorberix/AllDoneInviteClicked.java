/*
 * Empty event; ActivityTracker records it as main_everyone_done_invite_clicked.
 */
package com.lorberix;

public class AllDoneInviteClicked {
}
