package com.lorberix;

import com.lorberix.model.Contact;
import com.lorberix.model.Group;
import com.lorberix.model.Groups;
import com.lorberix.model.LinkedInPersonFromJsonConverter;
import com.lorberix.model.Person;
import com.lorberix.model.Persons;
import com.lorberix.model.api.WeaveApi;

import com.sun.net.httpserver.HttpServer;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * What the models make of the backend's answers where no screen test looks: the card's lines
 * (jobs, schools, blurb, last seen, groups in common), the group's insight line, the groups'
 * counts and the filtered flag, the installation a push is sent to, and replies that fail a call.
 */
public class BackendTest extends AppTestCase {

    private static final String MARA = "mR4kQ7xP2a", DANIEL = "dT9wE3nL5b", TOMAS = "tL6sG1fK8d",
            GRACE = "gW5yB4rM3e";
    /** San Francisco; Daniel 0.3 mi away, Tomás 4.8 mi, Grace (San Jose) 42 mi. */
    private static final double[] SF = {37.7749, -122.4194}, NEAR = {37.7790, -122.4194},
            MILES_5 = {37.8449, -122.4194}, SAN_JOSE = {37.3382, -121.8863};

    /**
     * Created fresh for each test instance; listen registers it again before each test because
     * AppTestCase clears the default EventBus after each one.
     */
    private final Events mEvents = new Events();

    /** Catches every event the app posts on the default bus. */
    public static class Events {
        /**
         * A copy-on-write list lets await stream over it and remove from it while onEvent may be
         * adding.
         */
        final List<Object> mSeen = new CopyOnWriteArrayList<>();

        /**
         * The bus picks subscribers by the onEvent parameter type, so an Object parameter receives
         * every event posted on it.
         */
        public void onEvent(Object event) {
            mSeen.add(event);
        }
    }

    @Before
    public void listen() {
        EventBus.getDefault().register(mEvents);
    }

    @Test
    public void suggestionCarriesJobsSchoolsBlurbLastSeenGroupsInCommonAndTheGroupInsight() throws Exception {
        // DANIEL saves a blurb and redeems the same code as MARA, so both share a group, which the
        // common-groups and insight assertions depend on. MARA signs up last and is therefore the
        // viewer.
        String daniel = signUp(DANIEL, NEAR[0], NEAR[1]);
        ok(r -> api().saveBlurb(daniel, "Ask me about robots", r));
        ok(r -> api().redeem(daniel, "FOUNDERS", r));
        String mara = signUp(MARA, SF[0], SF[1]);
        ok(r -> api().redeem(mara, "FOUNDERS", r));
        // Sign-up time in whole seconds. If sign-up ends at 1000.4 s, signedUp is 1000; the wait
        // ends at 1001.0 s, so a heartbeat stamped after that has seen / 1000 ≥ 1001 > 1000.
        long signedUp = System.currentTimeMillis() / 1000;
        idleUntil("the next second", () -> System.currentTimeMillis() / 1000 > signedUp);

        // update(daniel) takes no callback, so its reply is detected by counting the handler's
        // success log lines and waiting for one more than before.
        LongSupplier replies = () -> ShadowLog.getLogsForTag("UpdateResponseHandler").stream()
                .filter(item -> "webservice update success".equals(item.msg)).count();
        long before = replies.getAsLong();
        api().update(daniel); // Daniel's app, as CoreAppActivity sends it on resume
        idleUntil("the heartbeat's reply", () -> replies.getAsLong() > before);

        Persons persons = Persons.getInstance(app());
        persons.load();
        // DANIEL is the only other user, so MARA's suggestions must hold exactly his card.
        Person card = only(await(PersonsLoaded.class).getPersons());
        assertEquals(Arrays.asList("Harbor Robotics", "Northgate Software"), card.getPreviousJobs());
        assertEquals(Arrays.asList("Bayview Institute of Technology", "Westfield University"), card.getEducation());
        assertEquals("Ask me about robots", card.getBlurb());
        long seen = card.getLastSeenAt().getTime();
        // The last-seen time must fall after the sign-up second and not in the future, which
        // separates the heartbeat from the sign-up itself.
        assertTrue(seen + " is the heartbeat", seen / 1000 > signedUp && seen <= System.currentTimeMillis());

        persons.loadCommonGroups(daniel);
        CommonGroupsLoaded common = await(CommonGroupsLoaded.class);
        assertEquals(Collections.singletonList("SF Founders"), common.getTags());
        assertEquals(1, common.getCount());
        persons.getInsights(daniel);
        assertEquals("You're both in SF Founders", await(InsightsLoaded.class).getInsights().getGroupInsights());
    }

    @Test
    public void groupCountsAndTheFilteredFlagReachTheGroupsAndTheCards() throws Exception {
        String tomas = signUp(TOMAS, MILES_5[0], MILES_5[1]);
        String grace = signUp(GRACE, SAN_JOSE[0], SAN_JOSE[1]);
        // MARA signs up last, so the group counts and the filtered flag are read from her view.
        String mara = signUp(MARA, SF[0], SF[1]);
        // All three users redeem the same code, which puts them into one group; the enhanced-for
        // variable is effectively final, so the lambda can capture it.
        for (String user : new String[] {tomas, grace, mara}) ok(r -> api().redeem(user, "MAKERS", r));

        Groups.getInstance(app()).refresh();
        Group listed = only(await(GroupsChanged.class).getGroups());
        assertEquals(3, listed.getMembers());
        assertEquals(1, listed.getNewMatches()); // Grace is too far away

        Persons persons = Persons.getInstance(app());
        persons.load();
        await(PersonsLoaded.class);
        // Before any filters are saved, the first load reports the list as unfiltered.
        assertFalse(persons.isFiltered());
        ok(r -> api().saveFilters(mara, "city", Collections.emptyList(), false, true, r));
        // The people list is reset and loaded again, so isFiltered reflects a reply fetched after
        // the filters were saved.
        persons.reset(true);
        persons.load();
        await(PersonsLoaded.class);
        assertTrue(persons.isFiltered());
    }

    @Test
    public void matchPushGoesToTheInstallationTheAppTracked() throws Exception {
        String daniel = signUp(DANIEL, NEAR[0], NEAR[1]);
        String mara = signUp(MARA, SF[0], SF[1]);
        LongSupplier tracked = () -> ShadowLog.getLogsForTag("TrackResponseHandler").stream()
                .filter(item -> "Tracking succeeded.".equals(item.msg)).count();
        // The track call has no callback, so its success log line is counted instead. It must
        // finish before the match so that the backend holds an installation id for MARA.
        long before = tracked.getAsLong();
        EventBus.getDefault().post(new HomeEvent()); // ActivityTracker sends it with the installation id
        idleUntil("the track reply", () -> tracked.getAsLong() > before);

        ok(r -> api().setImpression(mara, daniel, true, 0.3, SF[0], SF[1], r));
        ok(r -> api().setImpression(daniel, mara, true, 0.3, NEAR[0], NEAR[1], r)); // Daniel's meet makes the match
        JSONObject push = sStubs.backend().pushes().get(0);
        assertEquals(mara, push.getString("user_id"));
        assertEquals(app().mParseInstallId, push.getString("installation_id"));
    }

    @Test
    public void aReplyThatIsNoJsonObjectARefusalOrANamelessGroupFailsTheCall() throws Exception {
        // The handler reads body on every request, so setting body changes all later replies
        // without restarting the server.
        AtomicReference<String> body = new AtomicReference<>("OK");
        HttpServer server = pointAt(exchange -> answering(200, body.get()).handle(exchange));
        try {
            WeaveApi api = api();
            List<String> answers = new CopyOnWriteArrayList<>();
            // Twelve calls report through proxies, and trackSmsInvite reports only through its
            // log, so each run adds 12 answers and one log line.
            Runnable calls = () -> { // the handlers that read an array reply too
                api.getGroups("1", answer(WeaveApi.GroupsCallback.class, "groups", answers));
                api.getMatches("1", 0, answer(WeaveApi.GetMatchesCallback.class, "matches", answers));
                api.redeem("1", "FOUNDERS", answer(WeaveApi.RedeemCallback.class, "redeem", answers));
                api.clearTag("1", answer(WeaveApi.SimpleCallback.class, "clearTag", answers));
                api.selectTag("1", "2", answer(WeaveApi.SimpleCallback.class, "selectTag", answers));
                api.saveBlurb("1", "Hi", answer(WeaveApi.SimpleCallback.class, "blurb", answers));
                api.getCommonInsights("1", "2", answer(WeaveApi.InsightsCallback.class, "insights", answers));
                api.getInviteMessage("1", answer(WeaveApi.InviteMessageCallback.class, "inviteMessage", answers));
                api.getPeople("1", new HashMap<>(), answer(WeaveApi.GetPeopleCallback.class, "people", answers));
                api.getFilters("1", answer(WeaveApi.FiltersCallback.class, "filters", answers));
                api.updateProfile("1", answer(WeaveApi.MessageCallback.class, "profileUpdate", answers));
                api.saveFilters("1", "city", Collections.emptyList(), false, false,
                        answer(WeaveApi.SimpleCallback.class, "saveFilters", answers));
                api.trackSmsInvite("1", "menu", new Contact()); // answers no one: only its log shows it read the reply
            };
            // With the body "OK", the 12 answers from calls plus the seven single calls below make
            // the 19 awaited.
            calls.run(); // a text body
            api.logMessage("c", "Hi", answer(WeaveApi.UpdateCallback.class, "logMessage", answers));
            api.getFullCommonConnections("1", "2", answer(WeaveApi.GetFullCommonConnectionsCallback.class, "connections", answers));
            api.getCommonConnections("1", "2", answer(WeaveApi.GetCommonConnectionsCallback.class, "connectionCount", answers));
            api.getCommonGroups("1", "2", answer(WeaveApi.GetCommonGroupsCallback.class, "commonGroups", answers));
            api.setImpression("1", "2", true, 0.1, SF[0], SF[1], answer(WeaveApi.UpdateCallback.class, "impression", answers));
            api.getLinkedinProfile("t", answer(WeaveApi.UpdateCallback.class, "linkedInProfile", answers));
            api.saveFullProfile("1", new LinkedInPersonFromJsonConverter().getPerson(new JSONObject().put("id", "x")),
                    answer(WeaveApi.SaveCallback.class, "fullProfile", answers));
            // Counts the SMS handler's log lines whose text is exactly "Exception: ", one for each
            // reply it failed to read.
            LongSupplier smsReplies = () -> ShadowLog.getLogsForTag("TrackSmsInviteHandler").stream()
                    .filter(item -> "Exception: ".equals(item.msg)).count();
            // Waits for both the answers and the log line, because trackSmsInvite has no callback
            // to count.
            idleUntil("19 answers", () -> answers.size() == 19 && smsReplies.getAsLong() == 1);
            // The second phase replies with a JSON array, which is valid JSON but not an object;
            // the rerun raises the total from 19 to 31 and the log count to 2.
            body.set("[]");
            calls.run();
            idleUntil("12 more answers", () -> answers.size() == 31 && smsReplies.getAsLong() == 2);
            // Each recorded answer ends with the callback method's name, so any onSuccess would
            // fail here with the answer as the message.
            for (String answer : answers) assertTrue(answer, answer.endsWith(": onFailure"));

            // A refused redeem, and a group without a name, fail once.
            for (String reply : new String[] {"{\"status\":\"error\"}",
                    "{\"status\":\"success\",\"tag\":{\"tag_id\":\"7\"}}"}) {
                // Clearing before each reply ensures the singleton check sees only this redeem's
                // answers.
                answers.clear();
                body.set(reply);
                api.redeem("1", "FOUNDERS", answer(WeaveApi.RedeemCallback.class, "redeem", answers));
                idleUntil("the redeem answer", () -> !answers.isEmpty());
                // The reply body serves as the assertion message, so a failure shows which body
                // was not turned into exactly one onFailure.
                assertEquals(reply, Collections.singletonList("redeem: onFailure"), answers);
            }
        } finally {
            backToStandIns(server);
        }
    }

    // ---------------------------------------------------------------- helpers

    /** A callback of the type that keeps "name: method" for each answer. */
    private static <T> T answer(Class<T> type, String name, List<String> answers) {
        // The proxy implements whichever callback interface is given and records "name: method"
        // for each call; it returns null, which matches the void callback methods.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    answers.add(name + ": " + method.getName());
                    return null;
                }));
    }

    /** Stands in for the callback types used here; keeps whether and what it was answered. */
    static class Reply implements WeaveApi.UpdateCallback, WeaveApi.SimpleCallback, WeaveApi.RedeemCallback {
        final AtomicReference<String> mAnswer = new AtomicReference<>();

        public void onSuccess() { mAnswer.set("ok"); }
        public void onSuccess(JSONObject response) { mAnswer.set("ok"); }
        public void onSuccess(Group group) { mAnswer.set("ok"); }
        public void onFailure(String message) { mAnswer.set("failed: " + message); }
        public void onFailure(JSONObject error) { mAnswer.set("failed: " + error); }
    }

    private static WeaveApi api() {
        return app().weaveApi;
    }

    /**
     * Each call gets a fresh Reply, the main looper runs until it is answered, and anything other
     * than "ok" fails with the failure text.
     */
    private static void ok(Consumer<Reply> call) {
        Reply reply = new Reply();
        call.accept(reply);
        idleUntil("the reply", () -> reply.mAnswer.get() != null);
        assertEquals("ok", reply.mAnswer.get());
    }

    /** Waits for the first not yet taken event of the type, and takes it. */
    private <T> T await(Class<T> type) {
        // Events can arrive from other threads, so this first idles the looper until one of the
        // type exists.
        idleUntil(type.getSimpleName(), () -> mEvents.mSeen.stream().anyMatch(type::isInstance));
        Object event = mEvents.mSeen.stream().filter(type::isInstance).findFirst().get();
        // Removing the taken event means a second await of the same type waits for a newer one;
        // the filtered-flag test's second PersonsLoaded relies on this.
        mEvents.mSeen.remove(event);
        return type.cast(event);
    }

    private static <T> T only(List<T> list) {
        // The list's text is the assertion message, so a wrong count shows what was actually
        // there.
        assertEquals(String.valueOf(list), 1, list.size());
        return list.get(0);
    }
}
