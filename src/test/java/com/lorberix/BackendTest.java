package com.lorberix;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Pair;

import com.lorberix.model.Contact;
import com.lorberix.model.DataEntry;
import com.lorberix.model.DotState;
import com.lorberix.model.Filters;
import com.lorberix.model.Group;
import com.lorberix.model.Groups;
import com.lorberix.model.Insights;
import com.lorberix.model.LinkedInPersonFromJsonConverter;
import com.lorberix.model.MatchList;
import com.lorberix.model.Person;
import com.lorberix.model.Persons;
import com.lorberix.model.Tag;
import com.lorberix.model.TagGroup;
import com.lorberix.model.UnreadCount;
import com.lorberix.model.UserProfile;
import com.lorberix.model.api.WeaveApi;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's models and WeaveApi calls against the backend stand-in, one flow per backend job.
 */
public class BackendTest extends AppTestCase {

    private static final String MARA = "mR4kQ7xP2a", DANIEL = "dT9wE3nL5b", TOMAS = "tL6sG1fK8d",
            GRACE = "gW5yB4rM3e";
    /** San Francisco; Daniel 0.3 mi away, Tomás 4.8 mi, Grace (San Jose) 42 mi. */
    private static final double[] SF = {37.7749, -122.4194}, NEAR = {37.7790, -122.4194},
            MILES_5 = {37.8449, -122.4194}, SAN_JOSE = {37.3382, -121.8863}, NYC = {40.7128, -74.0060};

    private final Events mEvents = new Events();

    /** Catches every event the app posts on the default bus. */
    public static class Events {
        final List<Object> mSeen = new CopyOnWriteArrayList<>();

        public void onEvent(Object event) {
            mSeen.add(event);
        }
    }

    /** Stands in for every callback type of WeaveApi and the models; keeps what it was given. */
    static class Reply implements WeaveApi.UpdateCallback, WeaveApi.SaveCallback, WeaveApi.SimpleCallback,
            WeaveApi.RedeemCallback, WeaveApi.MessageCallback, WeaveApi.InviteMessageCallback,
            MatchList.LoadCallback, UnreadCount.UnreadCallback, UserProfile.LoadCallback {
        volatile Object[] mValue;
        volatile boolean mFailed;

        private void set(Object... value) {
            mValue = value;
        }

        public void onSuccess() { set(); }
        public void onSuccess(JSONObject response) { set(response); }
        public void onSuccess(Group group) { set(group); }
        public void onSuccess(String message) { set(message); }
        public void onSuccess(String email, String sms, String other) { set(email, sms, other); }
        public void onComplete(List<Person> persons) { set(persons); }
        public void onNoMore() { set("no more"); }
        public void onComplete(int n) { set(n); }
        public void onComplete() { set(); }
        public void onFailure(String message) { mFailed = true; set(message); }
        public void onFailure(JSONObject error) { mFailed = true; set(error); }

        Object ok() {
            idleUntil("the reply", () -> mValue != null);
            assertFalse("failed: " + Arrays.toString(mValue), mFailed);
            return mValue.length > 0 ? mValue[0] : null;
        }

        void failed() {
            idleUntil("the reply", () -> mValue != null);
            assertTrue("expected a failure, got " + Arrays.toString(mValue), mFailed);
        }
    }

    @Before
    public void listen() {
        EventBus.getDefault().register(mEvents);
    }

    @Test
    public void signUpFindsTheUserAgainAndTheHeartbeatShowsThemActive() throws Exception {
        String daniel = signUp(DANIEL, NEAR[0], NEAR[1]);
        assertEquals(daniel, signUp(DANIEL, NEAR[0], NEAR[1]));
        signUp(MARA, SF[0], SF[1]);
        long signedUp = System.currentTimeMillis() / 1000;
        idleUntil("the next second", () -> System.currentTimeMillis() / 1000 > signedUp);

        LongSupplier replies = () -> logged("UpdateResponseHandler", "webservice update success");
        long before = replies.getAsLong();
        api().update(daniel); // as CoreAppActivity sends it on resume
        idleUntil("the heartbeat's reply", () -> replies.getAsLong() > before);

        Person seen = only(feed());
        assertEquals("Daniel Reyes", seen.getFullName());
        assertTrue(seen.getLastSeenAt().getTime() / 1000 > signedUp);
    }

    @Test
    public void profileIsSavedFetchedWithItsBlurbAndRefreshedFromLinkedIn() throws Exception {
        String mara = signUp(MARA, SF[0], SF[1]);
        ok(r -> api().saveBlurb(mara, "Coffee on Fridays?", r));

        UserProfile profile = profile(mara);
        Person me = profile.getPerson();
        assertEquals("Mara Okafor", me.getFullName());
        assertEquals("Product Manager at Harbor Robotics", me.getJobTitle());
        assertEquals("San Francisco Bay Area", me.getRegion());
        assertEquals("Coffee on Fridays?", me.getBlurb());
        assertEquals(Arrays.asList("Product Manager|Harbor Robotics|Mar 2012 \u2013 Present",
                "Associate Product Manager|Lumen Health|Jun 2009 \u2013 Feb 2012"), entries(profile.getPositions()));
        assertEquals(Collections.singletonList("Westfield University|BS, Computer Science|2005 \u2013 2009"),
                entries(profile.getEducation()));

        ok(r -> api().saveFullProfile(mara, new LinkedInPersonFromJsonConverter().getPerson(new JSONObject()), r));
        assertTrue(profile(mara).getPositions().isEmpty());

        assertTrue(((String) ok(r -> api().updateProfile(mara, r))).length() > 0); // "Refresh LinkedIn"
        assertEquals(2, profile(mara).getPositions().size());
    }

    @Test
    public void locationFixReloadsNearbySuggestionsWithJobsSchoolsBlurbAndDistance() throws Exception {
        String daniel = signUp(DANIEL, NEAR[0], NEAR[1]);
        ok(r -> api().saveBlurb(daniel, "Ask me about robots", r));
        String tomas = signUp(TOMAS, MILES_5[0], MILES_5[1]);
        signUp(GRACE, SAN_JOSE[0], SAN_JOSE[1]);
        String mara = signUp(MARA, NYC[0], NYC[1]); // far from everyone until the fix below

        // A fix in San Francisco, as MainFragment's LocationTracker gets it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        new LocationTracker(activity);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(SF[0]);
        fix.setLongitude(SF[1]);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);

        PersonsLoaded loaded = await(PersonsLoaded.class);
        assertTrue(loaded.isReloadCall());
        assertEquals(SF[0], app().localstore.loadLocation().latitude, 1e-9);
        List<Person> people = loaded.getPersons();
        assertEquals(Arrays.asList("Daniel Reyes", "Tomás Lindqvist"), names(people)); // nearest first, city radius
        Person first = people.get(0);
        assertEquals(0.3, first.getDistance(), 0.05);
        assertEquals(Arrays.asList("Harbor Robotics", "Northgate Software"), first.getPreviousJobs());
        assertEquals(Arrays.asList("Bayview Institute of Technology", "Westfield University"), first.getEducation());
        assertEquals("Ask me about robots", first.getBlurb());
        assertFalse(first.getPassedBefore());

        assertTrue("the people already shown are excluded", feed().isEmpty());

        meet(mara, daniel, true);
        meet(mara, tomas, false);
        Persons.getInstance(app()).reset(true);
        Person again = only(feed());
        assertEquals("Tomás Lindqvist", again.getFullName()); // the accepted one is not shown again
        assertTrue(again.getPassedBefore());
    }

    @Test
    public void mutualMeetIsAMatchListedWithAnOpenDotPageByPage() throws Exception {
        String daniel = signUp(DANIEL, NEAR[0], NEAR[1]);
        String tomas = signUp(TOMAS, MILES_5[0], MILES_5[1]);
        String mara = signUp(MARA, SF[0], SF[1]);
        meet(daniel, mara, true);

        List<Person> people = feed();
        assertEquals(Arrays.asList("Daniel Reyes", "Tomás Lindqvist"), names(people));
        assertTrue("Daniel's card knows he met Mara", people.get(0).getAccepted());
        assertFalse(people.get(1).getAccepted());
        meet(mara, daniel, true);
        meet(mara, tomas, true);

        MatchList matches = MatchList.get(app());
        assertEquals(Collections.singletonList("Daniel Reyes"), names((List<Person>) ok(matches::load)));
        assertEquals(DotState.Open, matches.getMatchList().get(0).second);
        assertEquals("no more", ok(matches::loadNextPage));
        assertFalse(matches.hasMorePages());

        JSONObject push = last(sStubs.backend().pushes());
        assertEquals(daniel, push.getString("user_id"));
        assertEquals("match", push.getJSONObject("data").getString("alert_type"));
        assertEquals(mara, push.getJSONObject("data").getString("sender_id"));
    }

    @Test
    public void groupsAreRedeemedListedSelectedAndClearedAndLimitTheSuggestions() throws Exception {
        String tomas = signUp(TOMAS, MILES_5[0], MILES_5[1]);
        signUp(DANIEL, NEAR[0], NEAR[1]);
        String mara = signUp(MARA, SF[0], SF[1]);
        ok(r -> api().redeem(tomas, "CARDINAL", r));
        fails(r -> api().redeem(mara, "NOPE2015", r)); // a bad invite code
        Group joined = (Group) ok(r -> api().redeem(mara, "gsb2015", r));
        assertEquals("1", joined.getId());
        assertEquals("Stanford GSB", joined.getName());

        Groups groups = Groups.getInstance(app());
        groups.refresh();
        Group listed = only(await(GroupsChanged.class).getGroups());
        assertEquals("Stanford GSB", listed.getName());
        assertEquals(Arrays.asList(2, 1, 1), // members, nearby, unmet nearby
                Arrays.asList(listed.getMembers(), listed.getNearby(), listed.getNewMatches()));
        assertNull(groups.getSelectedGroupName());

        ok(r -> api().selectTag(mara, joined.getId(), r));
        groups.refresh();
        await(GroupsChanged.class);
        assertEquals("Stanford GSB", groups.getSelectedGroupName());
        assertEquals("Tomás Lindqvist", only(feed()).getFullName());
        assertEquals("Stanford GSB", await(GroupNameSet.class).getTagTitle());

        ok(r -> api().clearTag(mara, r));
        groups.refresh();
        await(GroupsChanged.class);
        assertNull(groups.getSelectedGroupName());
        Persons.getInstance(app()).reset(true);
        assertEquals(Arrays.asList("Daniel Reyes", "Tomás Lindqvist"), names(feed()));
        assertNull(await(GroupNameSet.class).getTagTitle());
    }

    @Test
    public void commonConnectionsGroupsAndInsightsComeFromWhatTwoUsersShare() throws Exception {
        String mara = signUp(MARA, SF[0], SF[1]);
        String tomas = signUp(TOMAS, MILES_5[0], MILES_5[1]);
        String daniel = signUp(DANIEL, NEAR[0], NEAR[1]);
        for (String other : new String[] {daniel, tomas}) {
            meet(mara, other, true);
            meet(other, mara, true);
            ok(r -> api().redeem(other, "FOUNDERS", r));
        }

        Person card = only(feed());
        assertEquals("Tomás Lindqvist", card.getFullName());
        await(PersonConnectionsLoaded.class, loaded -> loaded.getPerson() == card); // loaded for each suggestion
        assertEquals(1, card.getConnectionsCount());
        assertTrue(only(card.getDisplayConnectionUrls()).endsWith("/" + MARA + ".jpg"));

        Persons persons = Persons.getInstance(app());
        persons.getConnections(tomas);
        assertEquals(Collections.singletonList("Mara Okafor"), names(await(FullCommonConnectionsLoaded.class).getPersons()));
        persons.loadCommonGroups(tomas);
        CommonGroupsLoaded common = await(CommonGroupsLoaded.class);
        assertEquals(Collections.singletonList("SF Founders"), common.getTags());
        assertEquals(1, common.getCount());
        persons.getInsights(tomas);
        Insights insights = await(InsightsLoaded.class).getInsights();
        assertEquals("You're both in SF Founders", insights.getGroupInsights());
        assertEquals("You both worked at Northgate Software", insights.getJobInsights());
        assertEquals("You both studied at Westfield University", insights.getEducationInsights());
    }

    @Test
    public void matchedUsersChatWithUnreadsDotsAndAPushToTheTrackedInstallation() throws Exception {
        String mara = signUp(MARA, SF[0], SF[1]);
        String daniel = signUp(DANIEL, NEAR[0], NEAR[1]);
        fails(r -> api().setupChat(daniel, mara, r)); // not matched yet
        meet(mara, daniel, true);
        meet(daniel, mara, true);

        long tracked = logged("TrackResponseHandler", "Tracking succeeded.");
        EventBus.getDefault().post(new HomeEvent()); // ActivityTracker sends it with the installation id
        idleUntil("the track reply", () -> logged("TrackResponseHandler", "Tracking succeeded.") > tracked);

        JSONObject marasChat = setupChat(mara, daniel);
        String send = marasChat.getString("send_channel_id");
        ok(r -> api().logMessage(send, "Coffee tomorrow?", r));

        assertEquals(1, unreads(daniel));
        Pair<Person, DotState> match = firstMatch();
        assertEquals(DotState.Full, match.second);
        assertEquals(1, match.first.getUnread());
        JSONObject push = last(sStubs.backend().pushes());
        assertEquals(app().mParseInstallId, push.getString("installation_id"));
        assertEquals(mara, push.getJSONObject("data").getString("sender_id"));
        assertEquals("Mara: Coffee tomorrow?", push.getJSONObject("data").getString("_alert"));

        JSONObject chat = setupChat(daniel, mara);
        assertEquals(send, chat.getString("receive_channel_id"));
        assertEquals(marasChat.getString("receive_channel_id"), chat.getString("send_channel_id"));
        assertEquals("Mara Okafor", chat.getString("title"));
        JSONObject said = chat.getJSONArray("history").getJSONObject(0);
        assertEquals("Coffee tomorrow?", said.getString("text"));
        assertEquals(chat.getString("receive_channel_id"), said.getString("channel_id"));
        assertTrue(said.has("created_at"));
        assertEquals(0, unreads(daniel));
        MatchList.reset();
        assertEquals(DotState.None, firstMatch().second);
    }

    @Test
    public void invitesGetTheirTextsAndAreSentByEmailOrRecordedAfterAnSms() throws Exception {
        String mara = signUp(MARA, SF[0], SF[1]);
        Reply texts = new Reply();
        api().getInviteMessage(mara, texts);
        String email = (String) texts.ok();
        assertTrue(email.contains("Mara Okafor") && ((String) texts.mValue[1]).contains("/invite/" + mara)); // SMS

        Contact ann = contact("Ann", "ann@example.com", null), bob = contact("Bob", null, "+14155550123");
        ok(r -> api().invite(mara, email, Collections.singletonList(ann), "share", r));
        fails(r -> api().invite(mara, email, Collections.singletonList(bob), "share", r)); // nobody with an email address

        api().trackSmsInvite(mara, "share", bob);
        idleUntil("the SMS invite", () -> sStubs.backend().invites().size() == 2);
        JSONObject sms = last(sStubs.backend().invites());
        assertEquals("sms", sms.getString("channel"));
        assertEquals("+14155550123", sms.getJSONObject("contact").getString("phoneNumber"));
    }

    @Test
    public void filtersAreLoadedSavedAndShapeTheSuggestions() throws Exception {
        Filters filters = Filters.getInstance(app());
        filters.load(); // nobody signed in: the backend refuses
        await(FiltersLoadFailed.class);

        String daniel = signUp(DANIEL, NEAR[0], NEAR[1]);
        signUp(TOMAS, MILES_5[0], MILES_5[1]);
        signUp(GRACE, SAN_JOSE[0], SAN_JOSE[1]);
        String mara = signUp(MARA, SF[0], SF[1]);
        meet(mara, daniel, false);

        filters.load();
        List<TagGroup> groups = await(FiltersLoaded.class).getGroups();
        List<String> groupNames = new ArrayList<>();
        for (TagGroup group : groups) groupNames.add(group.getName());
        assertEquals(Arrays.asList("INDUSTRY", "ROLE", "OTHER"), groupNames);
        assertEquals("city", filters.getRadius());
        filters.setRadius("region");
        tag(groups, "Hide Passed").setOn(true);
        filters.save();
        await(FiltersSaved.class);

        filters.load();
        groups = await(FiltersLoaded.class).getGroups();
        assertEquals("region", filters.getRadius());
        assertTrue(tag(groups, "Hide Passed").getOn());
        assertEquals(Arrays.asList("Tomás Lindqvist", "Grace Whitfield"), names(feed())); // Daniel was passed
        assertTrue(Persons.getInstance(app()).isFiltered());

        tag(groups, "Tech").setOn(true);
        filters.save();
        await(FiltersSaved.class);
        Persons.getInstance(app()).reset(true);
        assertEquals(Collections.singletonList("Tomás Lindqvist"), names(feed()));
    }

    // ---------------------------------------------------------------- helpers

    private static WeaveApi api() {
        return app().weaveApi;
    }

    private <T> T await(Class<T> type) {
        return await(type, event -> true);
    }

    /** Waits for the first not yet taken event of the type that passes the check, and takes it. */
    private <T> T await(Class<T> type, Predicate<T> which) {
        Predicate<Object> match = event -> type.isInstance(event) && which.test(type.cast(event));
        idleUntil(type.getSimpleName(), () -> mEvents.mSeen.stream().anyMatch(match));
        Object event = mEvents.mSeen.stream().filter(match).findFirst().get();
        mEvents.mSeen.remove(event);
        return type.cast(event);
    }

    /** The signed-in user's suggestions, as Persons loads them for the cards. */
    private List<Person> feed() {
        Persons.getInstance(app()).load();
        return await(PersonsLoaded.class).getPersons();
    }

    /** A meet or pass, as MainFragment sends it. */
    private static void meet(String from, String to, boolean accept) {
        ok(r -> api().setImpression(from, to, accept, 1.0, SF[0], SF[1], r));
    }

    private static Object ok(Consumer<Reply> call) {
        Reply reply = new Reply();
        call.accept(reply);
        return reply.ok();
    }

    private static void fails(Consumer<Reply> call) {
        Reply reply = new Reply();
        call.accept(reply);
        reply.failed();
    }

    private static UserProfile profile(String id) {
        UserProfile profile = new UserProfile(app());
        ok(r -> profile.load(id, id, r));
        return profile;
    }

    private static JSONObject setupChat(String from, String to) {
        return (JSONObject) ok(r -> api().setupChat(from, to, r));
    }

    private static int unreads(String user) {
        return (Integer) ok(r -> new UnreadCount(app()).Load(user, r));
    }

    private static Pair<Person, DotState> firstMatch() {
        ok(r -> MatchList.get(app()).load(r));
        return MatchList.get(app()).getMatchList().get(0);
    }

    private static long logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> message.equals(item.msg)).count();
    }

    private static Contact contact(String firstName, String email, String phone) {
        Contact contact = new Contact();
        contact.setFirstName(firstName);
        contact.setEmail(email);
        contact.setPhoneNumber(phone);
        return contact;
    }

    private static Tag tag(List<TagGroup> groups, String name) {
        for (TagGroup group : groups) {
            for (Tag tag : group.getTags()) {
                if (name.equals(tag.getName())) return tag;
            }
        }
        throw new AssertionError("no filter " + name);
    }

    private static List<String> entries(List<DataEntry> entries) {
        List<String> out = new ArrayList<>();
        for (DataEntry e : entries) out.add(e.getTitle() + "|" + e.getSubtitle() + "|" + e.getDateRange());
        return out;
    }

    private static List<String> names(List<Person> people) {
        List<String> out = new ArrayList<>();
        for (Person p : people) out.add(p.getFullName());
        return out;
    }

    private static <T> T only(List<T> list) {
        assertEquals(String.valueOf(list), 1, list.size());
        return list.get(0);
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }
}
