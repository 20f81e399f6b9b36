package com.lorberix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lorberix.activity.CoreAppActivity;
import com.lorberix.activity.FullProfileActivity;
import com.lorberix.fragment.CardsAdapter;
import com.lorberix.fragment.ChatFragment;
import com.lorberix.fragment.MainFragment;
import com.lorberix.model.Person;
import com.lorberix.model.api.WeaveApi;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cards tab (MainFragment on SwipeCardView): nearby people's cards, meet and pass by swipe or
 * button, the match dialog, the location error card and a card's tap. Mara uses the app in San
 * Francisco; Daniel is 0.3 mi away, Tomás 4.8 mi, Grace 42 mi (outside the default city radius).
 */
public class CardsTest extends AppTestCase {

    /**
     * NEAR differs from SF only by 0.0041° of latitude, about 0.0041 × 69 ≈ 0.28 mi, shown as "0.3
     * mi"; MILES_5 differs by 0.07°, about 4.8 mi.
     */
    static final double[] SF = {37.7749, -122.4194}, NEAR = {37.7790, -122.4194},
            MILES_5 = {37.8449, -122.4194}, SAN_JOSE = {37.3382, -121.8863}, NYC = {40.7128, -74.0060};

    /**
     * Set by start and used to compare card order against the adapter.
     */
    private String mDaniel, mTomas;

    @Test
    public void cardsShowTheNearbyPeopleWithNameJobAndDistance() throws Exception {
        // The San Jose user signs up before start, so MARA still signs up last and stays the app's
        // user; the absence of that id from ids shows the distance cut.
        signUp("gW5yB4rM3e", SAN_JOSE[0], SAN_JOSE[1]);
        MainFragment cards = start(SF);

        assertEquals(Arrays.asList(mDaniel, mTomas), ids(cards));
        // The selected view is the top card, the one a swipe or tap acts on.
        View top = cards.getCardView().getSelectedView();
        assertEquals("Daniel Reyes", text(top, R.id.person_name));
        assertEquals("Senior Software Engineer at Harbor Robotics", text(top, R.id.person_title));
        assertEquals("0.3 mi", text(top, R.id.person_location));
        // The next card lies beneath the top one (drawn first).
        assertEquals(2, cards.getCardView().getChildCount());
        assertEquals("Tomás Lindqvist", text(cards.getCardView().getChildAt(0), R.id.person_name));
    }

    @Test
    public void rightSwipeMeetsLeftSwipePassesAndTheNextCardShows() throws Exception {
        MainFragment cards = start(SF);
        SwipeCardView stack = cards.getCardView();

        // A short drag puts the card back and judges nobody.
        drag(stack, stack.getWidth() * 0.15f);
        assertEquals(Arrays.asList(mDaniel, mTomas), ids(cards));
        assertEquals(0f, stack.getSelectedView().getTranslationX(), 0.01f);

        // A 60 % drag to the right meets the top card and removes it from the adapter.
        drag(stack, stack.getWidth() * 0.6f);
        assertEquals(Arrays.asList(mTomas), ids(cards));
        assertEquals("Tomás Lindqvist", text(stack.getSelectedView(), R.id.person_name));
        // A short but quick flick is enough too.
        drag(stack, -stack.getWidth() * 0.15f, 10);
        assertEquals(new ArrayList<String>(), ids(cards));
        // With both people judged, only the status card remains, and it is the all-done kind.
        assertEquals(CardsAdapter.ALL_DONE_CARD_TYPE, statusCard(cards));
        drag(stack, stack.getWidth() * 0.6f); // the last card stays
        assertEquals(CardsAdapter.ALL_DONE_CARD_TYPE, statusCard(cards));
        // The status card springs back to rest instead of being removed.
        assertEquals(0f, stack.getSelectedView().getTranslationX(), 0.01f);

        // Loaded afresh, the one met is gone and the one passed comes back without "new".
        ((CoreAppActivity) cards.getActivity()).reloadPeople();
        idleUntil("the reloaded cards", () -> ids(cards).equals(Arrays.asList(mTomas)));
        // The passed person returns, and the "new" label is hidden on that card.
        assertEquals(View.INVISIBLE, stack.getSelectedView().findViewById(R.id.new_label).getVisibility());
    }

    @Test
    public void meetingSomeoneWhoMetYouShowsTheMatchDialog() throws Exception {
        // DANIEL signs up first and MARA last, so MARA is the app's user; DANIEL's meet is sent
        // before the screen opens, so MARA's meet completes a match.
        String daniel = signUp("dT9wE3nL5b", NEAR[0], NEAR[1]);
        String mara = signUp("mR4kQ7xP2a", SF[0], SF[1]);
        AtomicReference<String> reply = new AtomicReference<>();
        app().weaveApi.setImpression(daniel, mara, true, 0.3, NEAR[0], NEAR[1], new WeaveApi.UpdateCallback() {
            public void onSuccess(JSONObject response) {
                reply.set("sent");
            }

            public void onFailure(JSONObject error) {
                reply.set("failed");
            }
        });
        idleUntil("Daniel's meet", () -> reply.get() != null);
        assertEquals("sent", reply.get());
        // Opened only after the meet is confirmed, so the first load already includes DANIEL.
        CoreAppActivity main = Robolectric.buildActivity(CoreAppActivity.class).setup().get();
        MainFragment cards = (MainFragment) main.getSupportFragmentManager().findFragmentByTag("cards");
        idleUntil("Daniel's card", () -> ids(cards).equals(Arrays.asList(daniel)));

        // The meet button judges the top card without any swipe.
        main.findViewById(R.id.meet_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Daniel Reyes", text(dialog.getWindow().getDecorView(), R.id.match_name));
        // The push is recorded asynchronously, so the test waits for it; it goes to DANIEL, who
        // was met.
        idleUntil("the match push", () -> !sStubs.backend().pushes().isEmpty());
        assertEquals(daniel, sStubs.backend().pushes().get(0).getString("user_id"));

        // Sending a message from the dialog opens the chat fragment for the matched person.
        dialog.findViewById(R.id.send_message_button).performClick();
        idleUntil("the chat", () -> main.getSupportFragmentManager().findFragmentByTag("chat") != null);
        assertEquals(daniel, ((ChatFragment) main.getSupportFragmentManager().findFragmentByTag("chat")).getPerson().getId());
    }

    @Test
    public void withoutALocationTheErrorCardShowsAndTryAgainRecovers() throws Exception {
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // MARA's stored location is NYC, and the enabled GPS provider has no fix yet.
        MainFragment cards = start(NYC); // far from everyone until a fix comes
        // No fix within the tracker's 15 s and no last known location.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(CardsAdapter.LOCATION_ERROR_CARD_TYPE, statusCard(cards));
        View top = cards.getCardView().getSelectedView();
        assertEquals(app().getString(R.string.location_error), text(top, R.id.main_text));

        // Try again restarts the location request; the simulated SF fix that follows should load
        // DANIEL and the user tagged mTomas.
        top.findViewById(R.id.try_again_button).performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(SF[0]);
        fix.setLongitude(SF[1]);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        idleUntil("the cards near the fix", () -> ids(cards).equals(Arrays.asList(mDaniel, mTomas)));
        assertEquals("Daniel Reyes", text(cards.getCardView().getSelectedView(), R.id.person_name));
    }

    @Test
    public void tappingACardOpensThatPersonsProfile() throws Exception {
        MainFragment cards = start(SF);
        SwipeCardView stack = cards.getCardView();
        // A down and an up at the same point 50 ms apart make a tap; the idle that follows runs
        // the click on the main looper.
        touch(stack, MotionEvent.ACTION_DOWN, 0, 0);
        touch(stack, MotionEvent.ACTION_UP, 0, 50);
        shadowOf(Looper.getMainLooper()).idle();

        Intent profile = shadowOf(cards.getActivity()).getNextStartedActivity();
        assertEquals(FullProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile intent carries both the user id and the serialized Person for the top card.
        assertEquals(mDaniel, profile.getStringExtra(MainFragment.EXTRA_USER_ID));
        assertEquals(mDaniel, ((Person) profile.getSerializableExtra(MainFragment.EXTRA_PERSON)).getId());
    }

    /**
     * Signs Daniel and Tomás up, then Mara at the given place, opens the main screen and waits
     * until its cards are loaded.
     */
    private MainFragment start(double[] at) throws Exception {
        // MARA signs up last, at the given place, so LocalStore holds her as the app's user.
        mDaniel = signUp("dT9wE3nL5b", NEAR[0], NEAR[1]);
        mTomas = signUp("tL6sG1fK8d", MILES_5[0], MILES_5[1]);
        signUp("mR4kQ7xP2a", at[0], at[1]);
        CoreAppActivity main = Robolectric.buildActivity(CoreAppActivity.class).setup().get();
        MainFragment cards = (MainFragment) main.getSupportFragmentManager().findFragmentByTag("cards");
        // Waits for the status card to leave loading and for the stack to be laid out, because
        // drag and touch compute positions from its width and height.
        idleUntil("the cards", () -> statusCard(cards) != CardsAdapter.LOADING_CARD_TYPE
                && cards.getCardView().getWidth() > 0);
        return cards;
    }

    /** The ids of the people on the cards, top first. */
    static List<String> ids(MainFragment cards) {
        List<String> ids = new ArrayList<>();
        CardsAdapter adapter = cards.getAdapter();
        // Stops one short of the count so the status card is left out.
        for (int i = 0; i < adapter.getCount() - 1; i++) ids.add(adapter.getItem(i).getId());
        return ids;
    }

    private static int statusCard(MainFragment cards) {
        CardsAdapter adapter = cards.getAdapter();
        // The view type of the last item identifies which status card is showing.
        return adapter.getItemViewType(adapter.getCount() - 1);
    }

    private static String text(View view, int id) {
        TextView text = (TextView) view.findViewById(id);
        assertNotNull(text);
        return text.getText().toString();
    }

    private static void drag(SwipeCardView stack, float dx) {
        drag(stack, dx, 100);
    }

    /** A finger put on the middle of the stack, moved sideways by dx in five steps of ms each and lifted. */
    private static void drag(SwipeCardView stack, float dx, long ms) {
        touch(stack, MotionEvent.ACTION_DOWN, 0, 0);
        // Five moves, the i-th at dx·i/5 and time i·ms. For a 60 % drag with ms = 100, moves fall
        // at 12 %, 24 % … 60 % of the width at 100 … 500 ms, and the up event follows at 60 % and
        // 500 ms.
        for (int i = 1; i <= 5; i++) touch(stack, MotionEvent.ACTION_MOVE, dx * i / 5, i * ms);
        touch(stack, MotionEvent.ACTION_UP, dx, 5 * ms);
        // The card flies out or springs back for 200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(stack.isAnimating());
    }

    /**
     * Shared by both gestures and every event of a gesture; each gesture must start with
     * ACTION_DOWN so later events are timed from its own down.
     */
    private static long sDown;

    private static void touch(View view, int action, float dx, long ms) {
        if (action == MotionEvent.ACTION_DOWN) sDown = SystemClock.uptimeMillis();
        // Events are placed at the view's center, shifted by dx horizontally, with eventTime equal
        // to the down time plus ms.
        MotionEvent event = MotionEvent.obtain(sDown, sDown + ms, action,
                view.getWidth() / 2f + dx, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled only after dispatch, since obtain may hand out pooled instances.
        event.recycle();
    }
}
