/*
 * Drives CoreAppActivity under Robolectric against the stub backend: its three tabs, the groups
 * drawer, choosing and clearing a group from the drawer, the groups tab, a redeemed code and the
 * cards' buttons, and the options menu. start signs the users up, may redeem codes, opens the
 * activity, registers a Recorder on EventBus and waits for the first cards. cards and statusCard
 * read the cards adapter, whose last item is always a status card rather than a person.
 * currentGroup and redeem go straight through weaveApi so the backend's view can be checked beside
 * the screen's. posted filters the recorded event names in the order they were posted.
 */
package com.lorberix;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.EditText;
import android.widget.ListView;

import com.lorberix.activity.CoreAppActivity;
import com.lorberix.activity.LoginActivity;
import com.lorberix.activity.RedeemActivity;
import com.lorberix.activity.ShareWeaveActivity;
import com.lorberix.fragment.CardsAdapter;
import com.lorberix.fragment.GroupsFragment;
import com.lorberix.fragment.MainFragment;
import com.lorberix.fragment.MatchListFragment;
import com.lorberix.model.Group;
import com.lorberix.model.Groups;
import com.lorberix.model.Persons;
import com.lorberix.model.api.WeaveApi;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen: its tabs, the groups drawer, choosing and clearing a group (from the drawer, the
 * groups tab, a redeemed code and the cards' buttons) and the options menu. Daniel and Priya live
 * near Mara, who uses the app.
 */
public class MainScreenTest extends AppTestCase {

    /**
     * mDaniel and mPriya are placed 0.001 and 0.002 degrees north of this point, so both are near.
     */
    private static final double LAT = 37.7749, LON = -122.4194;

    private String mMara, mDaniel, mPriya;
    /**
     * Registered on the bus only after the activity is set up, so events posted during setup are
     * not recorded.
     */
    private final Recorder mEvents = new Recorder();

    /** Keeps the names of all events posted on the bus. */
    public static class Recorder {
        /**
         * Events may be posted from other threads than the test thread, hence a concurrent list.
         */
        final List<String> names = new CopyOnWriteArrayList<>();

        public void onEvent(Object event) {
            names.add(event.getClass().getSimpleName());
        }
    }

    @Test
    public void opensOnTheCardsAndTheTabsShowGroupsAndMatches() throws Exception {
        // Both users redeem the same code, so they share one group.
        ActivityController<CoreAppActivity> main = start("MAKERS", "MAKERS");
        assertTrue(tab(main.get(), "cards") instanceof MainFragment);
        // With no group chosen the title reads "Everyone".
        assertEquals("Everyone", main.get().getTitle().toString());

        select(main.get(), CoreAppActivity.TAB_GROUPS);
        assertTrue(tab(main.get(), "groups") instanceof GroupsFragment);
        assertFalse(tab(main.get(), "cards").isVisible());
        select(main.get(), CoreAppActivity.TAB_MATCHES);
        assertTrue(tab(main.get(), "matches") instanceof MatchListFragment);
        assertFalse(tab(main.get(), "groups").isVisible());
        select(main.get(), CoreAppActivity.TAB_CARDS);
        assertFalse(tab(main.get(), "matches").isVisible());
        // Only names containing "Tab" are kept, in the order the three switches posted them.
        assertEquals(Arrays.asList("GroupsTabSelected", "MatchListTabSelected", "MainTabClicked"), posted("Tab"));

        // A group tapped in the groups tab is chosen and the cards come back under its name.
        select(main.get(), CoreAppActivity.TAB_GROUPS);
        ListView groups = (ListView) tab(main.get(), "groups").getView().findViewById(R.id.list);
        // One group row, with data behind it, before tapping it.
        idleUntil("the groups list", () -> groups.getCount() == 1 && groups.getItemAtPosition(0) != null);
        groups.performItemClick(groups, 0, 0);
        // Only mDaniel shares the group, so mPriya's card drops out.
        idleUntil("the group's cards", () -> "Product Hunt".equals(main.get().getTitle().toString())
                && cards(main.get()).equals(set(mDaniel)));
        assertTrue(tab(main.get(), "cards").isVisible());
        assertEquals("Product Hunt", currentGroup());
    }

    @Test
    public void whileTheGroupsLoadTheirSpinnerTakesNoTapsAndAfterAFailedLoadARedeemFetchesThem() throws Exception {
        mMara = signUp("mR4kQ7xP2a", LAT, LON);
        // A backend that holds every call until released, then refuses it.
        CountDownLatch release = new CountDownLatch(1);
        HttpServer held = pointAt(exchange -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            answering(500, "").handle(exchange);
        });
        ListView groups;
        try {
            CoreAppActivity main = Robolectric.buildActivity(CoreAppActivity.class).setup().get();
            select(main, CoreAppActivity.TAB_GROUPS);
            groups = (ListView) tab(main, "groups").getView().findViewById(R.id.list);
            // While loading, the list holds one row, the spinner, which is disabled so it takes no
            // taps.
            assertEquals(1, groups.getCount());
            assertFalse(groups.getAdapter().isEnabled(0));
            release.countDown();
            // After the refused call the spinner row goes and the list is empty.
            idleUntil("the refused groups", () -> groups.getCount() == 0);
        } finally {
            // Counting down again lets a waiting handler finish if an assertion failed first;
            // backToStandIns then restores the stub backend.
            release.countDown();
            backToStandIns(held);
        }

        // groups still holds the old tab's list view; the redeemed group must reach it without
        // reopening the tab.
        RedeemActivity redeem = Robolectric.buildActivity(RedeemActivity.class).setup().get();
        ((EditText) redeem.findViewById(R.id.redeem_code)).setText("founders");
        redeem.findViewById(R.id.redeem_button).performClick();
        idleUntil("the redeemed group in the list", () -> groups.getCount() == 1);
    }

    @Test
    public void drawerGroupIsSelectedOnTheBackendWithItsCardsAndEveryoneClearsIt() throws Exception {
        // Each user redeems a different code, and both land in the same group, as the cards below
        // show.
        ActivityController<CoreAppActivity> main = start("GSB2015", "CARDINAL");
        ListView drawer = (ListView) main.get().findViewById(R.id.core_drawer_list);
        // Header, "Everyone", the group and the redeem footer, once GroupsChanged reaches the adapter.
        idleUntil("the drawer's group", () -> drawer.getCount() == 4);

        shadowOf(main.get()).clickMenuItem(android.R.id.home);
        DrawerLayout layout = (DrawerLayout) main.get().findViewById(R.id.core_drawer_layout);
        // The drawer slides in frame by frame; Robolectric draws no frames, so their computeScroll is called here.
        for (int frame = 0; frame < 100 && !layout.isDrawerOpen(GravityCompat.START); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            layout.computeScroll();
        }
        assertTrue(layout.isDrawerOpen(GravityCompat.START));
        assertEquals(Arrays.asList("HomeEvent", "NavDrawerOpened"), posted("Home", "Drawer"));

        // Position 2 is the group, after the header at 0 and "Everyone" at 1.
        drawer.performItemClick(drawer, 2, 2);
        idleUntil("the group's cards", () -> "Stanford GSB".equals(main.get().getTitle().toString())
                && cards(main.get()).equals(set(mDaniel)));
        assertEquals("Stanford GSB", currentGroup());
        assertEquals("Stanford GSB", Groups.getInstance(app()).getSelectedGroupName());

        // Position 1, "Everyone", clears the group and brings both cards back.
        drawer.performItemClick(drawer, 1, 1);
        idleUntil("everyone's cards", () -> "Everyone".equals(main.get().getTitle().toString())
                && cards(main.get()).equals(set(mDaniel, mPriya)));
        assertNull(currentGroup());
        assertEquals(Arrays.asList("NavGroupSelected", "NavSelectEveryoneClicked"), posted("NavGroup", "NavSelect"));
    }

    @Test
    public void redeemingLandsHereInTheGroupAndTheGroupCardReloadsOrGoesBackToEveryone() throws Exception {
        // No codes, so nobody is in a group before the redeem.
        ActivityController<CoreAppActivity> main = start(null, null);
        select(main.get(), CoreAppActivity.TAB_GROUPS);
        tab(main.get(), "groups").getView().findViewById(R.id.redeem).performClick();
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(RedeemActivity.class.getName(), opened.getComponent().getClassName());
        // Paused and stopped as when RedeemActivity covers the main screen.
        main.pause().stop();
        RedeemActivity redeem = Robolectric.buildActivity(RedeemActivity.class, opened).setup().get();
        ((EditText) redeem.findViewById(R.id.redeem_code)).setText("founders");
        redeem.findViewById(R.id.redeem_button).performClick();
        // The redeem screen starts an activity once the code is accepted; that intent brings the
        // main screen back.
        idleUntil("the way back", () -> shadowOf(redeem).peekNextStartedActivity() != null);

        // The intent is handed over through newIntent, then the activity restarts and resumes as
        // on a real return.
        main.newIntent(shadowOf(redeem).getNextStartedActivity()).restart().resume();
        // Nobody else is in the new group, so no person cards and the group-done status card.
        idleUntil("the group's cards", () -> "SF Founders".equals(main.get().getTitle().toString())
                && cards(main.get()).isEmpty() && statusCard(main.get()) == CardsAdapter.GROUP_DONE_CARD_TYPE);
        assertEquals(CoreAppActivity.TAB_CARDS, main.get().getSupportActionBar().getSelectedNavigationIndex());
        assertEquals("SF Founders", currentGroup());

        // Daniel joins too; "review again" on the group's last card finds him.
        redeem(mDaniel, "FOUNDERS");
        tab(main.get(), "cards").getView().findViewById(R.id.review_again_button).performClick();
        idleUntil("Daniel's card", () -> cards(main.get()).equals(set(mDaniel)));

        // everyone_button leaves the group and shows both near users again.
        tab(main.get(), "cards").getView().findViewById(R.id.everyone_button).performClick();
        idleUntil("everyone's cards", () -> "Everyone".equals(main.get().getTitle().toString())
                && cards(main.get()).equals(set(mDaniel, mPriya)));
        assertNull(currentGroup());
    }

    @Test
    public void menuSharesAndMailsFeedbackAndLogOutClearsTheUserForTheLoginScreen() throws Exception {
        mMara = signUp("mR4kQ7xP2a", LAT, LON);
        LocalStore.AppData appData = app().localstore.loadAppData();
        // isFirstMeet is turned off before opening; logging out must turn it on again.
        appData.isFirstMeet = false;
        app().localstore.saveAppData(appData);
        CoreAppActivity main = Robolectric.buildActivity(CoreAppActivity.class).setup().get();
        EventBus.getDefault().register(mEvents);

        shadowOf(main).clickMenuItem(R.id.core_menu_share);
        // EXTRA_SOURCE tells the menu entry from the done card's invite button.
        assertEquals("menu", started(main, ShareWeaveActivity.class.getName()).getStringExtra(ShareWeaveActivity.EXTRA_SOURCE));
        // Nobody is near: the last card invites friends the same way.
        idleUntil("the done card", () -> statusCard(main) == CardsAdapter.ALL_DONE_CARD_TYPE
                && tab(main, "cards").getView().findViewById(R.id.invite_button) != null);
        tab(main, "cards").getView().findViewById(R.id.invite_button).performClick();
        assertEquals("done_card", started(main, ShareWeaveActivity.class.getName()).getStringExtra(ShareWeaveActivity.EXTRA_SOURCE));

        shadowOf(main).clickMenuItem(R.id.core_menu_feedback);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("feedback@example.com", mail.getData().getSchemeSpecificPart());

        // The cards reload, and the user logs out before the reply comes.
        long replies = peopleReplies();
        Persons.getInstance(app()).load();
        shadowOf(main).clickMenuItem(R.id.core_menu_logout);
        Intent login = started(main, LoginActivity.class.getName());
        // CLEAR_TASK drops the back stack, and the main screen is finishing.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(main.isFinishing());
        assertNull(app().localstore.loadUserData().id);
        assertNull(app().localstore.loadAccessData().accessToken);
        assertTrue(app().localstore.loadAppData().isFirstMeet);
        assertEquals(Arrays.asList("ShareWeaveMenuClicked", "AllDoneInviteClicked", "SendFeedbackEvent", "LogoutEvent"),
                posted("Share", "Invite", "Feedback", "Logout"));
        // The backend records the log-out event with the user id that was current before logout.
        idleUntil("the log-out event on the backend", () -> tracked("main_menu_logout_clicked") != null);
        assertEquals(mMara, tracked("main_menu_logout_clicked").optString("user_id", null));
        idleUntil("the reload's reply", () -> peopleReplies() > replies);
        // The late reply must not end the loading state, since logout dropped the people it would
        // fill.
        assertTrue(Persons.getInstance(app()).isLoading()); // its people were dropped with the rest
    }

    /** How many people replies GetPeopleResponseHandler has read. */
    private static long peopleReplies() {
        // Counts log lines under this tag that start with "getsugg returned", one per reply read.
        return ShadowLog.getLogsForTag("GetUnreadCountHandler").stream()
                .filter(item -> item.msg.startsWith("getsugg returned")).count();
    }

    /**
     * Signs Daniel, Priya and Mara up (Daniel and Mara redeeming the given codes, if any), opens the
     * main screen and waits for Daniel's and Priya's cards.
     */
    private ActivityController<CoreAppActivity> start(String danielCode, String maraCode) throws Exception {
        mDaniel = signUp("dT9wE3nL5b", LAT + 0.001, LON);
        mPriya = signUp("pN2vH8cJ6c", LAT + 0.002, LON);
        mMara = signUp("mR4kQ7xP2a", LAT, LON);
        // Codes are redeemed before the activity opens, so its first load already sees the groups.
        if (danielCode != null) redeem(mDaniel, danielCode);
        if (maraCode != null) redeem(mMara, maraCode);
        ActivityController<CoreAppActivity> main = Robolectric.buildActivity(CoreAppActivity.class).setup();
        EventBus.getDefault().register(mEvents);
        idleUntil("everyone's cards", () -> cards(main.get()).equals(set(mDaniel, mPriya)));
        return main;
    }

    /**
     * A failure is stored as text so the assertion message shows why the redeem failed.
     */
    private static void redeem(String userId, String code) {
        AtomicReference<Object> reply = new AtomicReference<>();
        app().weaveApi.redeem(userId, code, new WeaveApi.RedeemCallback() {
            public void onSuccess(Group group) {
                reply.set(group);
            }

            public void onFailure(String message) {
                reply.set("failed: " + message);
            }
        });
        idleUntil("redeem " + code, () -> reply.get() != null);
        assertTrue(String.valueOf(reply.get()), reply.get() instanceof Group);
    }

    /** The group the backend has selected for Mara, asked through the app's API. */
    private String currentGroup() {
        // Wrapping the name in an array lets a null name, meaning no group, still end the wait.
        AtomicReference<String[]> current = new AtomicReference<>();
        app().weaveApi.getGroups(mMara, new WeaveApi.GroupsCallback() {
            public void onSuccess(List<Group> groups, String currentName) {
                current.set(new String[] {currentName});
            }

            public void onFailure(String message) {
                throw new AssertionError(message);
            }
        });
        idleUntil("users/tags", () -> current.get() != null);
        return current.get()[0];
    }

    /** Selects a tab as its tab view does, and waits until its fragment shows. */
    private static void select(CoreAppActivity main, int index) {
        main.getSupportActionBar().getTabAt(index).select();
        // Maps the index to its fragment tag by position, which takes TAB_CARDS, TAB_GROUPS and
        // TAB_MATCHES to be 0, 1 and 2.
        String tag = new String[] {"cards", "groups", "matches"}[index];
        idleUntil("the " + tag + " tab", () -> tab(main, tag) != null && tab(main, tag).isVisible());
    }

    private static Fragment tab(CoreAppActivity main, String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The ids of the people on the cards, once loaded. */
    private static Set<String> cards(CoreAppActivity main) {
        // Empty while the fragment or adapter is missing or the loading card shows; otherwise
        // every item but the last, the status card, so an adapter of 3 items gives 2 ids.
        Set<String> ids = new HashSet<>();
        Fragment cards = tab(main, "cards");
        if (cards == null || ((MainFragment) cards).getAdapter() == null) return ids;
        CardsAdapter adapter = ((MainFragment) cards).getAdapter();
        if (statusCard(main) == CardsAdapter.LOADING_CARD_TYPE) return ids;
        for (int i = 0; i < adapter.getCount() - 1; i++) ids.add(adapter.getItem(i).getId());
        return ids;
    }

    private static int statusCard(CoreAppActivity main) {
        CardsAdapter adapter = ((MainFragment) tab(main, "cards")).getAdapter();
        // The status card's view type, read from the last adapter position.
        return adapter.getItemViewType(adapter.getCount() - 1);
    }

    private static Set<String> set(String... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    private static Intent started(CoreAppActivity main, String className) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(className, intent.getComponent().getClassName());
        return intent;
    }

    /** The events posted so far whose names contain one of the words, in order. */
    private static JSONObject tracked(String action) {
        // Returns the first stub-backend event whose "action" equals the given name, or null while
        // none exists, so idleUntil can poll it.
        for (JSONObject event : sStubs.backend().events()) {
            if (action.equals(event.optString("action"))) return event;
        }
        return null;
    }

    /**
     * Keeps the bus order; a name matching several words is added once because of the break, so
     * "NavSelectEveryoneClicked" for "NavGroup" and "NavSelect" appears a single time.
     */
    private List<String> posted(String... words) {
        List<String> out = new ArrayList<>();
        for (String name : mEvents.names) {
            for (String word : words) {
                if (name.contains(word)) {
                    out.add(name);
                    break;
                }
            }
        }
        return out;
    }
}
