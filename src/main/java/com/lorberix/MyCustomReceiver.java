/*
 * Receives push broadcasts that carry a Parse channel and a JSON payload, and routes them by the
 * payload's alert_type. Each payload that parses as JSON is first recorded with ActivityTracker as
 * "push_received". Match and chat pushes clear the cached match list. Such a push is then dropped
 * if the chat with that sender is on screen, sent to an open CoreAppActivity as a local broadcast,
 * or otherwise turned into a system notification that opens LoginActivity. Test pushes mark the
 * current Parse installation as having notifications enabled.
 */
package com.lorberix;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.SaveCallback;
import com.lorberix.activity.CoreAppActivity;
import com.lorberix.activity.LoginActivity;
import com.lorberix.fragment.ChatFragment;
import com.lorberix.model.MatchList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCustomReceiver extends BroadcastReceiver {

    private static final String TAG = "MyCustomReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The channel may be absent; it is only passed along unchanged.
        String channel = intent.getExtras()
                .getString("com.parse.Channel");
        String data = intent.getExtras()
                .getString("com.parse.Data");
        // Without a payload the push is neither tracked nor routed.
        if (!Assert.isNotNull(data)) {
            LOG.e(TAG, "data is null!");
            return;
        }

        String alertType;
        JSONObject json;
        Activity currentActivity;

        try {
            /*
            alert_type - weave specific (can be match, chat, or test)
            _alert - string of actual message
            */
            json = new JSONObject(data);
            // The current activity is captured once here and decides the routing below.
            currentActivity = WeaveApplication.getCurrentActivity();
            WeaveApplication app = (WeaveApplication) context.getApplicationContext();
            ActivityTracker.getInstance(app).track("push_received", json);
            // getString throws when alert_type is missing, so such a push is tracked but otherwise
            // dropped.
            alertType = json.getString("alert_type");
        } catch (JSONException e) {
            // If that's not valid json something has gone badly wrong
            LOG.w(TAG, "JSONException:", e);
            return;
        }

        // Case is ignored, so "Chat" and "CHAT" take the same path.
        if (alertType.equalsIgnoreCase("match") || alertType.equalsIgnoreCase("chat")) {

            //Clear match list cache so new values are fetched
            MatchList.reset();

            String senderId;
            String alertStr;
            try {
                // Both keys are required; if either is missing the method returns, but the match
                // list cache has already been reset.
                senderId = json.getString("sender_id");
                alertStr = json.getString("_alert");
            } catch (JSONException e) {
                LOG.w(TAG, "JSONException:", e);
                return;
            }
            Assert.isNotNullOrEmpty(TAG, alertType);
            Assert.isNotNullOrEmpty(TAG, senderId);

            // instanceof is false for null, so when no activity is current the push becomes a
            // notification.
            if(currentActivity instanceof CoreAppActivity){
                Fragment currentFrag = WeaveApplication.getCurrentFragment();
                // The chat fragment's person id is compared with the sender id ignoring case.
                if(currentFrag != null && currentFrag instanceof ChatFragment && ((ChatFragment)currentFrag).getPerson().getId().equalsIgnoreCase(senderId)){
                    //Don't do anything! We are already on the chat page with that person.
                    LOG.d(TAG, "We are already on the chat page with " + senderId);

                }
                else{
                    //We are on the CoreAppActivity, but the fragment is NOT the ChatFragment with the senderId
                    sendMessageToUI(context, channel, data, alertStr);
                }
            }
            else{
                //We are not on the CoreAppActivity
                createNotification(context, channel, data, senderId, alertStr);
            }

        } else if (alertType.equalsIgnoreCase("test")) {
            handleTestMessage();

        } else {
            // Unknown types are only logged; the push was still tracked above.
            LOG.w(TAG, "Received invalid alert type - " + alertType);
        }

    }

    /**
     * The "data" extra holds the display text, while EXTRA_PUSH_DATA carries the full raw JSON
     * string. A LocalBroadcastManager broadcast is delivered only inside this app's process.
     */
    private void sendMessageToUI(Context context, String _channel, String _data, String alert) {
        Intent i = new Intent(CoreAppActivity.ACTION_SHOW_MESSAGE);
        i.putExtra("data", alert);
        i.putExtra("com.parse.Channel", _channel);
        i.putExtra(CoreAppActivity.EXTRA_PUSH_DATA, _data);

        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(i);
    }

    private void createNotification(Context context, String _channel, String _data, String senderId, String alertStr) {
        // The notification's intent carries the same action and push extras as the in-app
        // broadcast, but it targets LoginActivity.
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setAction(CoreAppActivity.ACTION_SHOW_MESSAGE);
        intent.putExtra("com.parse.Channel", _channel);
        intent.putExtra(CoreAppActivity.EXTRA_PUSH_DATA, _data);
        // The sender ID's hash is used as the request code, so each sender keeps its own pending
        // intent, whose extras a newer push from that sender replaces.
        int senderIdInt = senderId.hashCode();
        // FLAG_UPDATE_CURRENT keeps the existing pending intent and replaces its extras. Senders
        // whose ids share a hashCode share one pending intent.
        PendingIntent pIntent = PendingIntent.getActivity(context, senderIdInt, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n = new NotificationCompat.Builder(context)
            .setContentTitle("Weave")
            .setContentText(alertStr)
            .setSmallIcon(R.drawable.icon)
            .setContentIntent(pIntent)
            .setAutoCancel(true).build();

        // Default sound and vibration are added on top of the builder's settings.
        n.defaults |= Notification.DEFAULT_SOUND;
        n.defaults |= Notification.DEFAULT_VIBRATE;

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is always 0, so a newer push replaces the notification in the tray
        // whoever sent it, while pending intents stay per sender.
        notificationManager.notify(0, n);
    }

    private void handleTestMessage() {
        LOG.d(TAG, "Received test push notification.");
        final ParseInstallation install = ParseInstallation.getCurrentInstallation();
        install.put("notificationsEnabled", true);
        // The save runs in the background and its result is only logged; a failure is not retried.
        install.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    String ParseInstallId = install.getInstallationId();
                    LOG.d(TAG, "parseID(final) = " + ParseInstallId);
                    //everything is fine
                    LOG.d(TAG, "save successfully");
                }
                else {
                    //something went wrong
                    LOG.w(TAG, "save failed", e);
                }
            }
        });
    }
}
