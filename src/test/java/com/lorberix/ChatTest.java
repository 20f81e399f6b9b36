/*
 * Drives the chat screen of CoreAppActivity under Robolectric against the stub backend in sStubs
 * and its local Pusher socket, with a second Pusher client acting as the other user's app.
 * matchAndSetUp must run first in every test: it fills mDaniel and mMara, records a mutual yes
 * through weaveApi and returns the chat/setup reply whose channel ids the Pusher client uses.
 * openChatFromMatches, chat, texts and pending read the UI through fragment tags and the chat
 * list's adapter. The push tests hand Parse RECEIVE broadcasts to the app through deliver and
 * check the screen with hasText and the posted notifications with shadows. reply turns the
 * callback API into a blocking call by idling the looper until a callback fires.
 */
package com.lorberix;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorberix.activity.CoreAppActivity;
import com.lorberix.activity.FullProfileActivity;
import com.lorberix.activity.LoginActivity;
import com.lorberix.model.DotState;
import com.lorberix.model.Message;
import com.lorberix.model.api.WeaveApi;
import com.lorberix.stubs.Stubs;
import com.parse.ParseInstallation;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.PrivateChannel;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.util.HttpAuthorizer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Live chat between two matched users (Mara in the app, Daniel as a second Pusher client), and the
 * pushes MyCustomReceiver gets through the manifest's Parse action.
 */
public class ChatTest extends AppTestCase {

    /**
     * Shared position for both sign-ups; the second user is placed 0.001 degrees of latitude
     * further north, roughly 111 m, so both count as near.
     */
    private static final double LAT = 37.7749, LON = -122.4194;

    /**
     * User ids returned by signUp, set only in matchAndSetUp; helpers and assertions reading them
     * need that call first.
     */
    private String mMara, mDaniel;

    @Test
    public void matchedUsersExchangeMessagesLiveAndTheHistoryIsThereOnReopen() throws Exception {
        JSONObject daniel = matchAndSetUp();
        // The websocket listens on the port after the stub HTTP port and is unencrypted; private
        // channels are authorized by posting to the stub's /auth endpoint.
        Pusher pusher = new Pusher(Stubs.PUSHER_KEY, new PusherOptions().setHost("127.0.0.1")
                .setWsPort(sStubs.port() + 1).setEncrypted(false)
                .setAuthorizer(new HttpAuthorizer("http://127.0.0.1:" + sStubs.port() + "/auth")));
        // The finally block disconnects even when an assertion fails, so the socket thread does
        // not outlive the test.
        try {
            pusher.connect();
            // Pusher calls listeners on its own thread while idleUntil polls here, hence a
            // concurrent list.
            List<String> toDaniel = new CopyOnWriteArrayList<>();
            // No list is passed because this channel is only used to trigger events as the second
            // user.
            PrivateChannel fromDaniel = subscribe(pusher, daniel.getString("send_channel_id"), null);
            // Events arriving on this channel are what the app sent, collected in toDaniel.
            subscribe(pusher, daniel.getString("receive_channel_id"), toDaniel);

            String hi = "Hi Daniel: " + TYPED, hello = "Hello Mara: " + TYPED;
            CoreAppActivity activity = Robolectric.buildActivity(CoreAppActivity.class).setup().get();
            // The first open sees the dot as DotState.Open, before any message; the second open
            // after the exchange expects DotState.Full.
            assertEquals(DotState.Open, openChatFromMatches(activity));
            Fragment chat = chat(activity);
            ((EditText) chat.getView().findViewById(R.id.text)).setText(hi);
            // buttona sends the typed text; the app relays it over Pusher as JSON with a "text"
            // field, read at the next assertion.
            chat.getView().findViewById(R.id.buttona).performClick();
            idleUntil("Mara's text at Daniel's", () -> toDaniel.size() == 1);
            assertEquals(hi, new JSONObject(toDaniel.get(0)).getString("text"));

            // Daniel's app relays over Pusher and logs on the server, as ChatFragment.sendMessage does.
            fromDaniel.trigger("client-new-message", new JSONObject().put("text", hello).toString());
            // Logging on the server is what later makes the reply part of the history on reopen.
            reply(cb -> app().weaveApi.logMessage(daniel.getString("send_channel_id"), hello, cb));
            idleUntil("Daniel's text in Mara's chat", () -> texts(chat, false).contains(hello));
            // The sent row counts as done once it is in the list and no row is still pending, that
            // is, the server accepted the log.
            idleUntil("Mara's text logged", () -> texts(chat, true).contains(hi) && !pending(chat));
            // Exactly one incoming row, so the live event and the logged copy are not both shown.
            assertEquals(List.of(hello), texts(chat, false));

            // Tapping the chat header opens the full profile of the other user, with his id in the
            // "userid" extra.
            chat.getView().findViewById(R.id.top_panel).performClick();
            Intent profile = shadowOf(activity).getNextStartedActivity();
            assertEquals(FullProfileActivity.class.getName(), profile.getComponent().getClassName());
            assertEquals(mDaniel, profile.getStringExtra("userid"));

            // Only opening a chat (chat/setup) tells the server that its messages were read.
            activity.onBackPressed();
            // After leaving the chat the matches tab title carries the unread count in brackets.
            idleUntil("the unread count on the matches tab", () -> "Matches (1)".equals(matchesTab(activity)));
            assertEquals(DotState.Full, openChatFromMatches(activity));
            Fragment again = chat(activity);
            // The reopened chat loads both rows back from the server, one on each side.
            assertEquals(List.of(hi), texts(again, true));
            assertEquals(List.of(hello), texts(again, false));
            activity.onBackPressed();
            // Opening the chat again cleared the count, so the tab title has no brackets left.
            idleUntil("no unread count left", () -> "Matches".equals(matchesTab(activity)));
        } finally {
            pusher.disconnect();
        }
    }

    @Test
    public void chatPushReachesTheMainScreenUnlessThatChatIsOpenAndElsewhereNotifies() throws Exception {
        JSONObject daniel = matchAndSetUp();
        ActivityController<CoreAppActivity> main = Robolectric.buildActivity(CoreAppActivity.class).setup();
        // Logging a message from mDaniel's send channel makes the stub backend record a push; the
        // loop keeps the last one addressed to mMara.
        reply(cb -> app().weaveApi.logMessage(daniel.getString("send_channel_id"), "Coffee?", cb));
        JSONObject push = null;
        for (JSONObject p : sStubs.backend().pushes()) {
            if (p.getString("user_id").equals(mMara)) push = p.getJSONObject("data");
        }
        assertEquals("chat", push.getString("alert_type"));
        View screen = main.get().getWindow().getDecorView();

        // With the chat open the same push must leave no line on the screen.
        openChatFromMatches(main.get());
        deliver(push);
        assertFalse(hasText(screen, "Daniel: Coffee?"));
        // Each resume loads the insights again (Harbor Robotics, Westfield University); the header
        // keeps one row of each. 203 is the education line's id.
        ViewGroup header = chat(main.get()).getView().findViewById(R.id.top_panel);
        // The reload may either replace the education view or add rows; the wait ends on either,
        // and the count assertion then tells which happened.
        idleUntil("the insights", () -> header.findViewById(203) != null);
        View education = header.findViewById(203);
        int rows = header.getChildCount();
        main.pause().resume();
        idleUntil("the insights again", () -> header.findViewById(203) != education || header.getChildCount() > rows);
        assertEquals(rows, header.getChildCount());

        // Back on the main screen, while resumed, the push shows in the window and posts no
        // notification.
        main.get().onBackPressed();
        deliver(push);
        idleUntil("the message on the main screen", () -> hasText(screen, "Daniel: Coffee?"));
        assertTrue(notifications().isEmpty());

        // Once paused, the same push becomes a system notification instead.
        main.pause();
        deliver(push);
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("Daniel: Coffee?", shadowOf(n).getContentText().toString());
        // The notification opens LoginActivity with SHOW_MESSAGE and the untouched push JSON in
        // the Parse data extra.
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("com.lorberix.SHOW_MESSAGE", opens.getAction());
        assertEquals(push.toString(), opens.getStringExtra("com.parse.Data"));

        // A sender id that is no number notifies too.
        JSONObject fromLetters = new JSONObject(push.toString()).put("sender_id", "dT9wE3nL5b");
        deliver(fromLetters);
        // The first notification is read again and must now carry the second push's data.
        opens = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(fromLetters.toString(), opens.getStringExtra("com.parse.Data"));
    }

    @Test
    public void pushWithoutDataIsDroppedAndATestPushSavesTheInstallation() throws Exception {
        // This broadcast has a channel extra but no data extra, and must raise no notification.
        app().sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app().getPackageName())
                .putExtra("com.parse.Channel", ""));
        // The always-true condition only idles the looper so the queued broadcast is handled
        // before asserting.
        idleUntil("the broadcast", () -> true);
        assertTrue(notifications().isEmpty());

        // No object id yet means the installation has never been saved.
        assertNull(ParseInstallation.getCurrentInstallation().getObjectId());
        deliver(new JSONObject().put("alert_type", "test"));
        // Saved means it got an object id and has no unsaved changes left.
        idleUntil("the installation saved", () -> ParseInstallation.getCurrentInstallation().getObjectId() != null
                && !ParseInstallation.getCurrentInstallation().isDirty());
        assertTrue(ParseInstallation.getCurrentInstallation().getBoolean("notificationsEnabled"));
    }

    /** Signs Daniel and then Mara up, has both accept each other, and returns Daniel's chat/setup. */
    private JSONObject matchAndSetUp() throws Exception {
        // mMara signs up last; the app then works as her, since her matches list shows mDaniel.
        mDaniel = signUp("dT9wE3nL5b", LAT, LON);
        mMara = signUp("mR4kQ7xP2a", LAT + 0.001, LON);
        // Both impressions say yes, which is what lists them as matched in the matches tab.
        reply(cb -> app().weaveApi.setImpression(mDaniel, mMara, true, 0.1, LAT, LON, cb));
        reply(cb -> app().weaveApi.setImpression(mMara, mDaniel, true, 0.1, LAT, LON, cb));
        // chat/setup is asked from mDaniel's side so the returned channels are his.
        JSONObject setup = reply(cb -> app().weaveApi.setupChat(mDaniel, mMara, cb));
        assertEquals("success", setup.getString("status"));
        return setup;
    }

    /** Taps Daniel in the matches tab, waits for the chat to be set up, and returns his dot. */
    private DotState openChatFromMatches(CoreAppActivity activity) {
        // executePendingTransactions commits the tab switch now, so the tag lookup below finds the
        // fragment.
        activity.getSupportActionBar().setSelectedNavigationItem(CoreAppActivity.TAB_MATCHES);
        activity.getSupportFragmentManager().executePendingTransactions();
        ListFragment matches = (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("matches");
        // Waits for exactly one match row and a hidden progress view, so the row read next is
        // final.
        idleUntil("the matches", () -> matches.getListAdapter() != null && matches.getListAdapter().getCount() == 1
                && matches.getView().findViewById(R.id.progress_container).getVisibility() != View.VISIBLE);
        @SuppressWarnings("unchecked")
        Pair<com.lorberix.model.Person, DotState> row =
                (Pair<com.lorberix.model.Person, DotState>) matches.getListAdapter().getItem(0);
        assertEquals(mDaniel, row.first.getId());
        ListView lv = matches.getListView();
        // The chat has loaded when its own progress view is gone.
        lv.performItemClick(lv, 0, 0);
        idleUntil("the chat", () -> chat(activity) != null && chat(activity).getView() != null
                && chat(activity).getView().findViewById(R.id.progress_container2).getVisibility() == View.GONE);
        // The dot was read before the tap, so it is the state this open started from.
        return row.second;
    }

    private static Fragment chat(CoreAppActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("chat");
    }

    private static ListAdapter list(Fragment chat) {
        // The adapter is null until the chat list is set, which texts guards against and pending
        // does not.
        return ((ListView) chat.getView().findViewById(R.id.list)).getAdapter();
    }

    /** The texts of mine or the other's messages in the chat list (no greeting, no date rows). */
    private static List<String> texts(Fragment chat, boolean mine) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list(chat);
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Message m = (Message) adapter.getItem(i);
            if (!m.isStatusMessage() && !m.isSpecial() && m.isMine() == mine) out.add(m.getMessage());
        }
        return out;
    }

    /**
     * True while any row waits for the server to accept it.
     */
    private static boolean pending(Fragment chat) {
        for (int i = 0; i < list(chat).getCount(); i++) {
            if (((Message) list(chat).getItem(i)).isPending()) return true;
        }
        return false;
    }

    private static String matchesTab(CoreAppActivity activity) {
        return activity.getSupportActionBar().getTabAt(CoreAppActivity.TAB_MATCHES).getText().toString();
    }

    /** What the Parse SDK does with a push: the RECEIVE broadcast with the data as JSON text. */
    private static void deliver(JSONObject data) {
        // The broadcast is limited to this package so only the app's receiver gets it.
        app().sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app().getPackageName())
                .putExtra("com.parse.Data", data.toString()));
        idleUntil("the push", () -> true);
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Depth-first search; only shown TextViews with exactly this text count, so hidden rows do not
     * match.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /**
     * Pusher private channels need the "private-" prefix; only "client-new-message" is bound, and
     * the wait ends when the subscription succeeds, so a failed authorization leaves the wait to
     * run out.
     */
    private static PrivateChannel subscribe(Pusher pusher, String channel, final List<String> received) {
        final AtomicBoolean subscribed = new AtomicBoolean();
        PrivateChannel ch = pusher.subscribePrivate("private-" + channel, new PrivateChannelEventListener() {
            public void onEvent(String name, String event, String data) {
                received.add(data);
            }

            public void onSubscriptionSucceeded(String name) {
                subscribed.set(true);
            }

            public void onAuthenticationFailure(String message, Exception e) {
            }
        }, "client-new-message");
        idleUntil("Daniel on " + channel, subscribed::get);
        return ch;
    }

    /**
     * Throws Exception so a lambda may call JSONObject getters while building the request.
     */
    private interface Request {
        void send(WeaveApi.UpdateCallback callback) throws Exception;
    }

    /**
     * Blocks by idling until onSuccess stores a reply; a failure throws AssertionError from inside
     * the callback.
     */
    private static JSONObject reply(Request request) throws Exception {
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        request.send(new WeaveApi.UpdateCallback() {
            public void onSuccess(JSONObject response) {
                reply.set(response == null ? new JSONObject() : response); // setImpression gives null
            }

            public void onFailure(JSONObject error) {
                throw new AssertionError("the request failed: " + error);
            }
        });
        idleUntil("a reply", () -> reply.get() != null);
        return reply.get();
    }
}
