/*
 * In-memory data of the backend stand-in (BackendServer, which replaces the app's REST backend):
 * users, groups, judgements, matches, chats, invites, tracked events and pushes.
 * Groups, invite codes and filter tags come from groups.json beside this class. Not thread-safe:
 * BackendServer holds the store's lock around every use.
 */
package com.lorberix.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The backend stand-in's data and the views derived from it (person objects, profile entries,
 * what two users share).
 */
class BackendStore {

    /** The named search radii the filter screen offers, in miles. "city" is the app's default. */
    static final Map<String, Double> RADIUS_MILES = new LinkedHashMap<>();
    static final String DEFAULT_RADIUS = "city";
    static {
        RADIUS_MILES.put("neighborhood", 1.0);
        RADIUS_MILES.put("city", 15.0);
        RADIUS_MILES.put("region", 100.0);
    }

    private static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug",
            "Sep", "Oct", "Nov", "Dec"};
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One app user. Ids are small decimal integers (a push's sender_id is parsed as an int). */
    static final class User {
        final int id;
        final long createdAt = now();
        String linkedinId, firstName, lastName, headline, summary, industry, pictureUrl, region, token, blurb,
                installationId;
        long lastSeenAt, locationAt;
        Double lat, lon;
        /** Normalized: {company,title,summary,current,start,end}, dates as {year[,month]}. */
        List<JSONObject> positions = new ArrayList<>();
        /** Normalized: {school,degree,field,start,end}. */
        List<JSONObject> educations = new ArrayList<>();
        /** My latest judgement of each user I was shown, by their id. */
        final Map<Integer, Judgement> judged = new HashMap<>();
        /** Mutual accepts: the other user's id to the time of the match. */
        final Map<Integer, Long> matches = new HashMap<>();
        Integer currentGroup;
        String radius = DEFAULT_RADIUS;
        final Set<Integer> filterTags = new LinkedHashSet<>();
        boolean hideFriends, hidePassed;

        User(int id) {
            this.id = id;
        }

        String key() {
            return String.valueOf(id);
        }

        String fullName() {
            return (nz(firstName) + " " + nz(lastName)).trim();
        }

        /** Last activity the server knows of: the heartbeat, a location update, or sign-up. */
        long lastSeen() {
            return Math.max(createdAt, Math.max(lastSeenAt, locationAt));
        }
    }

    /** A user's latest meet or pass of another, and how often they passed them. */
    static final class Judgement {
        boolean accept;
        int passes;
    }

    /** A group (tag) that users join with an invite code. */
    static final class Group {
        final int id;
        final String name, title;
        final List<String> codes = new ArrayList<>();
        /** Member id to join time. */
        final Map<Integer, Long> members = new LinkedHashMap<>();

        Group(JSONObject json) throws JSONException {
            id = json.getInt("tag_id");
            name = json.getString("name");
            title = json.optString("title", name);
            for (Object code : list(json.getJSONArray("codes"))) codes.add(code.toString().toUpperCase(Locale.ROOT));
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("tag_id", String.valueOf(id)).put("name", name);
        }
    }

    /**
     * One direction of a matched pair's chat; its id is a Pusher channel name without "private-".
     * Messages are {"text","channel_id","created_at"}, the shape of chat/setup's history.
     */
    static final class Channel {
        final String id;
        final int from, to;
        final List<JSONObject> messages = new ArrayList<>();
        /** How many of the messages the receiver has seen (by opening the chat). */
        int read;

        Channel(String id, int from, int to) {
            this.id = id;
            this.from = from;
            this.to = to;
        }

        int unread() {
            return messages.size() - read;
        }

        long lastAt() {
            return messages.isEmpty() ? 0 : messages.get(messages.size() - 1).optLong("created_at");
        }
    }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Group> groups = new LinkedHashMap<>();
    /** Filter tags ({"tag_id","name","match":[words],"group_name"}) by tag group, in file order. */
    final Map<String, List<JSONObject>> filterGroups = new LinkedHashMap<>();
    final Map<Integer, JSONObject> filterTags = new HashMap<>();
    final Map<String, Channel> channels = new HashMap<>();
    private final Map<String, Channel> mChannelsByPair = new HashMap<>();
    final List<JSONObject> invites = new ArrayList<>();
    final List<JSONObject> pushes = new ArrayList<>();
    final List<JSONObject> events = new ArrayList<>();
    /** Ids stay unique across stores in one process, so a late request never reaches a newer user. */
    private static final java.util.concurrent.atomic.AtomicInteger NEXT_USER_ID = new java.util.concurrent.atomic.AtomicInteger(1);

    BackendStore() {
        try (InputStream in = BackendStore.class.getResourceAsStream("groups.json")) {
            JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (Object g : list(data.getJSONArray("groups"))) {
                Group group = new Group((JSONObject) g);
                groups.put(group.id, group);
            }
            for (Object f : list(data.getJSONArray("filters"))) {
                String name = ((JSONObject) f).getString("group_name");
                List<JSONObject> tags = new ArrayList<>();
                for (Object t : list(((JSONObject) f).getJSONArray("tags"))) {
                    tags.add(((JSONObject) t).put("group_name", name));
                    filterTags.put(((JSONObject) t).getInt("tag_id"), (JSONObject) t);
                }
                filterGroups.put(name, tags);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("groups.json is unreadable", e);
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Random ids: Parse objectIds here, codes and tokens in LinkedInServer. */
    static String randomToken(int length, String alphabet) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return sb.toString();
    }

    static List<Object> list(JSONArray array) throws JSONException {
        List<Object> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) out.add(array.get(i));
        return out;
    }

    /** A trimmed string value, or null when missing, JSON null or blank. */
    static String str(JSONObject o, String key) {
        String s = o == null || o.isNull(key) ? "" : o.optString(key).trim();
        return s.isEmpty() ? null : s;
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    /** The user with this (decimal) id, or null. */
    User find(String id) {
        return id == null ? null : users.get(Integer.valueOf(id));
    }

    /** Finds the user by LinkedIn id or creates one, then copies the LinkedIn fields given. */
    User upsertLinkedIn(String linkedinId, JSONObject profile, String token) throws JSONException {
        User user = null;
        for (User u : users.values()) if (linkedinId.equals(u.linkedinId)) user = u;
        if (user == null) {
            user = new User(NEXT_USER_ID.getAndIncrement());
            user.linkedinId = linkedinId;
            users.put(user.id, user);
        }
        user.token = token;
        applyLinkedIn(user, profile);
        return user;
    }

    /**
     * Copies a LinkedIn profile (users/update's "user" object or the people API's answer) into
     * the user; only the keys present change anything.
     */
    void applyLinkedIn(User u, JSONObject li) throws JSONException {
        if (li.has("firstName")) u.firstName = str(li, "firstName");
        if (li.has("lastName")) u.lastName = str(li, "lastName");
        if (li.has("headline")) u.headline = str(li, "headline");
        if (li.has("summary")) u.summary = str(li, "summary");
        if (li.has("industry")) u.industry = str(li, "industry");
        if (li.has("pictureUrl")) u.pictureUrl = str(li, "pictureUrl");
        if (li.has("picture_url")) u.pictureUrl = str(li, "picture_url");
        JSONObject location = li.optJSONObject("location");
        if (location != null && location.has("name")) u.region = str(location, "name");
        JSONObject positions = li.optJSONObject("positions"), educations = li.optJSONObject("educations");
        if (positions != null) u.positions = normalizePositions(positions.optJSONArray("values"));
        if (educations != null) u.educations = normalizeEducations(educations.optJSONArray("values"));
    }

    /** Positions as full_profiles/save sends them (company a string) or LinkedIn does (an object). */
    static List<JSONObject> normalizePositions(JSONArray list) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (Object o : list(list)) {
            JSONObject p = (JSONObject) o, company = p.optJSONObject("company");
            out.add(new JSONObject().putOpt("company", company != null ? str(company, "name") : str(p, "company"))
                    .putOpt("title", str(p, "title")).putOpt("summary", str(p, "summary"))
                    .put("current", p.optBoolean("isCurrent"))
                    .putOpt("start", date(p.opt("startDate"))).putOpt("end", date(p.opt("endDate"))));
        }
        return out;
    }

    static List<JSONObject> normalizeEducations(JSONArray list) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (Object o : list(list)) {
            JSONObject e = (JSONObject) o;
            out.add(new JSONObject().putOpt("school", str(e, "schoolName")).putOpt("degree", str(e, "degree"))
                    .putOpt("field", str(e, "fieldOfStudy"))
                    .putOpt("start", date(e.opt("startDate"))).putOpt("end", date(e.opt("endDate"))));
        }
        return out;
    }

    /** {year[,month]} with int values from a date whose parts may be strings, or null (JSON null or absent). */
    private static JSONObject date(Object value) throws JSONException {
        if (!(value instanceof JSONObject)) return null;
        JSONObject out = new JSONObject().put("year", ((JSONObject) value).getInt("year"));
        return ((JSONObject) value).has("month") ? out.put("month", ((JSONObject) value).getInt("month")) : out;
    }

    // ---------------------------------------------------------------- derived views

    /** Miles between two users, NaN when either has no location. */
    static double miles(User a, User b) {
        if (a.lat == null || b.lat == null) return Double.NaN;
        double p1 = Math.toRadians(a.lat), p2 = Math.toRadians(b.lat);
        double dp = p2 - p1, dl = Math.toRadians(b.lon - a.lon);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 3958.8 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Whether the other user is within my saved radius (false when either has no location). */
    static boolean nearby(User me, User other) {
        return miles(me, other) <= RADIUS_MILES.get(me.radius);
    }

    /** Distinct company names of the user's positions, in stored order. */
    static List<String> companies(User u) {
        return distinct(u.positions, "company");
    }

    static List<String> schools(User u) {
        return distinct(u.educations, "school");
    }

    private static List<String> distinct(List<JSONObject> entries, String key) {
        Map<String, String> byLower = new LinkedHashMap<>();
        for (JSONObject e : entries) {
            if (str(e, key) != null) byLower.putIfAbsent(str(e, key).toLowerCase(Locale.ROOT), str(e, key));
        }
        return new ArrayList<>(byLower.values());
    }

    /** Items of mine that the other list also has (ignoring case), in my order. */
    static List<String> common(List<String> mine, List<String> theirs) {
        Set<String> lower = new LinkedHashSet<>();
        for (String s : theirs) lower.add(s.toLowerCase(Locale.ROOT));
        List<String> out = new ArrayList<>();
        for (String s : mine) if (lower.contains(s.toLowerCase(Locale.ROOT))) out.add(s);
        return out;
    }

    /** The user's groups, most recently joined first. */
    List<Group> groupsOf(User u) {
        List<Group> out = new ArrayList<>();
        for (Group g : groups.values()) if (g.members.containsKey(u.id)) out.add(g);
        out.sort(Comparator.comparing((Group g) -> g.members.get(u.id)).reversed());
        return out;
    }

    List<String> commonGroupNames(User a, User b) {
        List<String> out = new ArrayList<>();
        for (Group g : groupsOf(a)) if (g.members.containsKey(b.id)) out.add(g.name);
        return out;
    }

    /**
     * Common connections. The server has no LinkedIn connection graph, so a user's connections
     * here are the people they matched with in the app, and the common connections of two users
     * are the other users matched with both of them.
     */
    List<User> commonConnections(User a, User b) {
        List<User> out = new ArrayList<>();
        for (Integer id : a.matches.keySet()) if (id != b.id && b.matches.containsKey(id)) out.add(users.get(id));
        out.sort(Comparator.comparing(User::fullName));
        return out;
    }

    /**
     * "Friends" for the hide-friends filter: without a LinkedIn graph, the people one most likely
     * knows already are colleagues and classmates, i.e. users sharing a company or a school.
     */
    static boolean friends(User a, User b) {
        return !common(companies(a), companies(b)).isEmpty() || !common(schools(a), schools(b)).isEmpty();
    }

    /**
     * The switched-on filter tags: a person carries a tag when one of its "match" words occurs in
     * their industry, headline or position titles. Within a tag group any tag will do; every
     * group with a tag on must be satisfied.
     */
    boolean matchesFilterTags(User me, User other) throws JSONException {
        StringBuilder text = new StringBuilder(nz(other.industry) + " " + nz(other.headline));
        for (JSONObject p : other.positions) text.append(' ').append(p.optString("title"));
        String lower = text.toString().toLowerCase(Locale.ROOT);
        Map<String, Boolean> groupHit = new HashMap<>();
        for (Integer id : me.filterTags) {
            boolean hit = false;
            for (Object w : list(filterTags.get(id).getJSONArray("match"))) {
                hit |= lower.contains(w.toString().toLowerCase(Locale.ROOT));
            }
            groupHit.merge(filterTags.get(id).getString("group_name"), hit, Boolean::logicalOr);
        }
        return !groupHit.containsValue(false);
    }

    /** Whether any filter differs from the filter screen's reset state. */
    boolean filtered(User me) {
        return !me.filterTags.isEmpty() || me.hideFriends || me.hidePassed || !DEFAULT_RADIUS.equals(me.radius);
    }

    /** The channel for messages from one user to another, created on first use. */
    Channel channel(User from, User to) {
        Channel c = existingChannel(from, to);
        if (c == null) {
            c = new Channel("chat_" + from.id + "_" + to.id, from.id, to.id);
            mChannelsByPair.put(from.id + ":" + to.id, c);
            channels.put(c.id, c);
        }
        return c;
    }

    /** The channel from one user to another if it exists, else null. */
    Channel existingChannel(User from, User to) {
        return mChannelsByPair.get(from.id + ":" + to.id);
    }

    /** Records the push the real backend sends through Parse (read by MyCustomReceiver). */
    void push(User to, String type, User sender, String alert) throws JSONException {
        JSONObject data = new JSONObject().put("alert_type", type).put("sender_id", sender.key()).put("_alert", alert);
        pushes.add(new JSONObject().put("user_id", to.key()).putOpt("installation_id", to.installationId)
                .put("data", data));
    }

    /** The person object the app's WeavePersonFromJsonConverter reads, as seen by viewer (or null). */
    JSONObject person(User u, User viewer) throws JSONException {
        JSONObject p = new JSONObject().put("id", u.key()).putOpt("first_name", u.firstName)
                .putOpt("last_name", u.lastName).putOpt("headline", u.headline).putOpt("picture_url", u.pictureUrl)
                .putOpt("summary", u.summary).putOpt("blurb_text", u.blurb).putOpt("region", u.region)
                .put("last_seen_at", u.lastSeen())
                .put("prev_jobs", new JSONArray(companies(u))).put("edus", new JSONArray(schools(u)));
        if (viewer != null) {
            double d = miles(viewer, u);
            if (!Double.isNaN(d)) p.put("distance", Math.round(d * 10) / 10.0);
            Judgement mine = viewer.judged.get(u.id), theirs = u.judged.get(viewer.id);
            Channel in = existingChannel(u, viewer);
            p.put("passes", mine == null ? 0 : mine.passes).put("yeses", theirs != null && theirs.accept ? 1 : 0)
                    .put("unreads", in == null ? 0 : in.unread());
        }
        return p;
    }

    /** Profile "Experience" entries: title, company, date range, summary. */
    static JSONArray positionEntries(User u) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject p : u.positions) {
            out.put(entry(p.optString("title"), p.optString("company"), p, p.optBoolean("current"), str(p, "summary")));
        }
        return out;
    }

    /** Profile "Education" entries: school, "degree, field", years. */
    static JSONArray educationEntries(User u) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject e : u.educations) {
            String degree = str(e, "degree"), field = str(e, "field");
            String sub = degree == null ? nz(field) : field == null ? degree : degree + ", " + field;
            out.put(entry(e.optString("school"), sub, e, false, null));
        }
        return out;
    }

    /** A display entry; its date range reads e.g. "Jan 2010 – Present" or "2000 – 2004". */
    private static JSONObject entry(String title, String subtitle, JSONObject dated, boolean current,
            String description) throws JSONException {
        String s = dateText(dated.optJSONObject("start")), e = current ? "Present" : dateText(dated.optJSONObject("end"));
        String range = s == null ? nz(e) : e == null ? s : s + " \u2013 " + e;
        return new JSONObject().put("title", title).put("subtitle", subtitle).put("date_range", range)
                .putOpt("description", description);
    }

    private static String dateText(JSONObject d) {
        if (d == null) return null;
        int month = d.optInt("month");
        return (month >= 1 ? MONTHS[month - 1] + " " : "") + d.optInt("year");
    }

    /** "A", "A and B", "A, B and C". */
    static String joinNames(List<String> names) {
        if (names.size() <= 1) return names.isEmpty() ? "" : names.get(0);
        return String.join(", ", names.subList(0, names.size() - 1)) + " and " + names.get(names.size() - 1);
    }
}
