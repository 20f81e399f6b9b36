/*
 * Backend stand-in: replaces the app's REST backend (https://api.sample-backend.example/api/...),
 * the Pusher channel authorisation (https://api.example/auth) and the Parse installation calls
 * (https://api.parse.com/1/classes/_Installation) with a small working server on the JDK's
 * com.sun.net.httpserver, state in memory (BackendStore). POST bodies are raw JSON in UTF-8, GET
 * parameters come in the query string; every reply is a JSON object with "status", and failures
 * use HTTP 4xx/5xx.
 */
package com.lorberix.stubs;

import static com.lorberix.stubs.BackendStore.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The backend stand-in's HTTP side: one method per call the app makes, working on the store.
 */
public class BackendServer {

    private static final Logger LOG = Logger.getLogger("BackendServer");
    private static final int MATCHES_PAGE_SIZE = 20;
    /** Faces connections/fetch returns when the app gives no "count" (a card shows up to 5). */
    private static final int DEFAULT_FACES = 5;
    private static final String LINKEDIN_FIELDS = "id,first-name,last-name,summary,headline,location,"
            + "industry,email-address,picture-url,public-profile-url,positions,educations";

    private final BackendStore mStore = new BackendStore();
    private volatile int mPort;

    /** A failed call: HTTP status and message. */
    private static final class ApiError extends RuntimeException {
        final int mCode;

        ApiError(int code, String message) {
            super(message);
            mCode = code;
        }
    }

    /** One request: query parameters (list keys without their []) and the JSON body. */
    private static final class Call {
        final Map<String, List<String>> mQuery;
        final JSONObject mBody;

        Call(Map<String, List<String>> query, JSONObject body) {
            mQuery = query;
            mBody = body;
        }

        /** A parameter from the query string or the body, trimmed; null when absent or blank. */
        String p(String key) {
            List<String> v = mQuery.get(key);
            return v != null && !v.get(0).trim().isEmpty() ? v.get(0).trim() : str(mBody, key);
        }
    }

    public BackendServer() {
    }

    /** Adds the contexts /api/ (backend), /auth (Pusher) and /1/ (Parse) to the server. */
    public void register(HttpServer server) {
        mPort = server.getAddress().getPort();
        server.createContext("/api/", this::serveApi);
        server.createContext("/auth", this::serveAuth);
        server.createContext("/1/", this::serveParse);
    }

    /**
     * The Parse pushes the real backend would have sent, oldest first: {"user_id",
     * "installation_id" (when a track call told it), "data":{alert_type, sender_id, _alert}}.
     */
    public List<JSONObject> pushes() {
        synchronized (mStore) {
            return new ArrayList<>(mStore.pushes);
        }
    }

    /**
     * The invitations the real backend would have sent, oldest first: {"user_id", "channel"
     * ("email" or "sms"), "source", "contact"[, "text"]}.
     */
    public List<JSONObject> invites() {
        synchronized (mStore) {
            return new ArrayList<>(mStore.invites);
        }
    }

    /** The tracked events as received, oldest first: the "act" objects. */
    public List<JSONObject> events() {
        synchronized (mStore) {
            return new ArrayList<>(mStore.events);
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void serveApi(HttpExchange ex) throws IOException {
        int code = 200;
        JSONObject reply;
        String route = ex.getRequestMethod().toUpperCase(Locale.ROOT) + " "
                + ex.getRequestURI().getPath().substring("/api/".length());
        try {
            Call call = new Call(parseForm(ex.getRequestURI().getRawQuery()), parseBody(ex));
            synchronized (mStore) {
                reply = dispatch(route, call);
            }
        } catch (ApiError e) {
            code = e.mCode;
            reply = error(e.getMessage());
        } catch (JSONException | RuntimeException e) {
            LOG.log(Level.WARNING, route + " failed", e);
            code = 500;
            reply = error("server error: " + e);
        }
        LOG.fine(route + " -> " + code);
        send(ex, code, reply);
    }

    private JSONObject dispatch(String route, Call c) throws JSONException {
        switch (route) {
            case "POST users/update": return update(c);
            case "POST full_profiles/save": return saveProfile(c);
            case "GET full_profiles/fetch": return fetchProfile(c);
            case "POST full_profiles/blurb": return saveBlurb(c);
            case "POST full_profiles/update": return refreshProfile(c);
            case "POST users/location": return location(c);
            case "POST impressions": return impression(c);
            case "GET users/suggestions": return suggestions(c);
            case "GET users/matches": return matches(c);
            case "GET connections/fetch": return commonConnections(c);
            case "GET connections/full": return fullConnections(c);
            case "GET groups/commons": return commonGroups(c);
            case "GET chat/commons": return insights(c);
            case "GET users/tags": return groups(c);
            case "POST users/tags": return selectGroup(c);
            case "POST users/clear_tags": return clearGroup(c);
            case "POST users/redeem_tag": return redeem(c);
            case "GET chat/setup": return setupChat(c);
            case "POST chat/message": return logMessage(c);
            case "GET chat/unreads": return unreads(c);
            case "GET invites/message": return inviteMessage(c);
            case "POST invites/linkedin": return emailInvites(c);
            case "POST invites/sms": return smsInvite(c);
            case "GET users/filters": return filters(c);
            case "POST users/filters": return saveFilters(c);
            case "POST track": return track(c);
            default: throw new ApiError(404, "no such call: " + route);
        }
    }

    private static JSONObject parseBody(HttpExchange ex) throws IOException, JSONException {
        String text = readBody(ex).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    /** The body as text: the app sends UTF-8. */
    private static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Decodes a query string or form body; "k[]" (a list, as loopj 1.4.4 sends it) is collected under "k". */
    private static Map<String, List<String>> parseForm(String raw) throws IOException {
        Map<String, List<String>> out = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            out.computeIfAbsent(key.replace("[]", ""), k -> new ArrayList<>()).add(value);
        }
        return out;
    }

    private static void send(HttpExchange ex, int code, JSONObject reply) throws IOException {
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "success");
    }

    private static JSONObject error(String message) {
        return json("status", "error", "error", String.valueOf(message));
    }

    /** An object from key, value pairs (for replies built where JSONException cannot happen). */
    private static JSONObject json(Object... pairs) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user whose id is in the given parameter; 404 (which screens show as an error) if unknown. */
    private User user(Call c, String key) {
        User u = mStore.find(c.p(key));
        if (u == null) throw new ApiError(404, "unknown user: " + c.p(key));
        return u;
    }

    /** A flag the app sends as 1/0 or "1"/"0". */
    private static boolean flag(JSONObject o, String key) {
        return String.valueOf(o.opt(key)).equals("1");
    }

    // ---------------------------------------------------------------- users and profiles

    /**
     * Sign-in (with access_token): creates the user or finds it again by LinkedIn id. Heartbeat
     * ({"user":{"id","last_seen_at"}}): stores the last-seen time.
     */
    private JSONObject update(Call c) throws JSONException {
        JSONObject u = c.mBody.getJSONObject("user");
        String token = str(c.mBody, "access_token");
        if (token == null) {
            User me = mStore.find(str(u, "id"));
            if (me == null) throw new ApiError(404, "unknown user: " + str(u, "id"));
            me.lastSeenAt = u.getLong("last_seen_at");
            return ok();
        }
        User me = mStore.upsertLinkedIn(str(u, "id"), u, token);
        return ok().put("id", me.key()).put("first_name", nz(me.firstName)).put("last_name", nz(me.lastName))
                .put("picture_url", nz(me.pictureUrl)).put("linkedin_id", me.linkedinId);
    }

    /** Replaces the user's positions and educations (a missing list means none). */
    private JSONObject saveProfile(Call c) throws JSONException {
        User me = user(c, "id");
        me.positions = normalizePositions(c.mBody.optJSONArray("positions"));
        me.educations = normalizeEducations(c.mBody.optJSONArray("educations"));
        return ok();
    }

    /** Always has user, educations and positions: the profile screen crashes without them. */
    private JSONObject fetchProfile(Call c) throws JSONException {
        String id = c.p("id");
        User u = mStore.find(id);
        if (u == null) {
            return error("unknown user: " + id).put("user", new JSONObject().put("id", id))
                    .put("educations", new JSONArray()).put("positions", new JSONArray());
        }
        return ok().put("user", mStore.person(u, null)).put("educations", educationEntries(u))
                .put("positions", positionEntries(u));
    }

    private JSONObject saveBlurb(Call c) throws JSONException {
        user(c, "id").blurb = c.mBody.getString("text").trim();
        return ok();
    }

    /**
     * "Refresh LinkedIn": pulls the profile again from the LinkedIn people API (the LinkedIn
     * stand-in on this same server, which needs no lock of the store) with the access token
     * stored at sign-in, and stores it.
     */
    private JSONObject refreshProfile(Call c) throws JSONException {
        User me = user(c, "id");
        JSONObject profile;
        try (InputStream in = new URL("http://127.0.0.1:" + mPort + "/v1/people/~:(" + LINKEDIN_FIELDS
                + ")?oauth2_access_token=" + URLEncoder.encode(me.token, "UTF-8") + "&format=json").openStream()) {
            profile = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ApiError(502, "LinkedIn unreachable: " + e);
        }
        mStore.applyLinkedIn(me, profile);
        return ok().put("message", "Your profile has been refreshed from LinkedIn.");
    }

    private JSONObject location(Call c) throws JSONException {
        User me = user(c, "id");
        me.lat = c.mBody.getDouble("latitude");
        me.lon = c.mBody.getDouble("longitude");
        me.locationAt = now();
        return ok().put("latitude", me.lat).put("longitude", me.lon).put("last_location_update", me.locationAt);
    }

    // ---------------------------------------------------------------- people, judgements, matches

    /**
     * A meet (accept "1") or pass; the latest one counts. Two accepts make a match, and the other
     * user gets a match push.
     */
    private JSONObject impression(Call c) throws JSONException {
        User me = user(c, "user_id"), other = user(c, "suggest_id");
        Judgement j = me.judged.computeIfAbsent(other.id, k -> new Judgement());
        j.accept = flag(c.mBody, "accept");
        if (!j.accept) j.passes++;
        Judgement theirs = other.judged.get(me.id);
        if (j.accept && theirs != null && theirs.accept && !me.matches.containsKey(other.id)) {
            me.matches.put(other.id, now());
            other.matches.put(me.id, now());
            mStore.push(other, "match", me, "You matched with " + me.fullName() + "!");
        }
        return ok();
    }

    /**
     * Other users within my radius, in my selected group if any, minus the excluded ids, the ones
     * I accepted and, as the filters say, the ones I passed, my friends and those without the
     * switched-on tags; nearest first.
     */
    private JSONObject suggestions(Call c) throws JSONException {
        User me = user(c, "id");
        Set<String> excludes = new HashSet<>(c.mQuery.getOrDefault("excludes", Collections.<String>emptyList()));
        Group group = me.currentGroup == null ? null : mStore.groups.get(me.currentGroup);
        List<User> found = new ArrayList<>();
        for (User u : mStore.users.values()) {
            Judgement j = me.judged.get(u.id);
            if (u != me && !excludes.contains(u.key()) && nearby(me, u)
                    && (group == null || group.members.containsKey(u.id))
                    && (j == null || !(j.accept || me.hidePassed))
                    && !(me.hideFriends && friends(me, u)) && mStore.matchesFilterTags(me, u)) {
                found.add(u);
            }
        }
        found.sort(Comparator.comparingDouble(u -> miles(me, u)));
        JSONArray data = new JSONArray();
        for (User u : found) data.put(mStore.person(u, me));
        Object none = JSONObject.NULL;
        return ok().put("data", data).put("filtered", mStore.filtered(me))
                .put("tag_name", group == null ? none : group.name)
                .put("tag_title", group == null ? none : group.title)
                .put("tag_id", group == null ? none : String.valueOf(group.id));
    }

    /** My matches, latest activity (match or message) first, page by page from 1. */
    private JSONObject matches(Call c) throws JSONException {
        User me = user(c, "id");
        int page = Integer.parseInt(c.p("page"));
        List<User> all = new ArrayList<>();
        for (Integer id : me.matches.keySet()) all.add(mStore.users.get(id));
        all.sort(Comparator.comparingLong((User u) -> lastActivity(me, u)).reversed().thenComparing(u -> u.id));
        JSONArray data = new JSONArray();
        int from = (page - 1) * MATCHES_PAGE_SIZE;
        for (User u : all.subList(Math.min(from, all.size()), Math.min(from + MATCHES_PAGE_SIZE, all.size()))) {
            Channel out = mStore.existingChannel(me, u), in = mStore.existingChannel(u, me);
            boolean talked = (out != null && !out.messages.isEmpty()) || (in != null && !in.messages.isEmpty());
            // full: unread messages from them; open: a new match nobody has written to yet.
            String dot = in != null && in.unread() > 0 ? "full" : talked ? "none" : "open";
            data.put(mStore.person(u, me).put("dot", dot));
        }
        return ok().put("data", data);
    }

    /** When the match happened or its latest message was sent. */
    private long lastActivity(User me, User other) {
        long t = me.matches.get(other.id);
        for (Channel ch : new Channel[] {mStore.existingChannel(me, other), mStore.existingChannel(other, me)}) {
            if (ch != null) t = Math.max(t, ch.lastAt());
        }
        return t;
    }

    /** The faces (up to "count", which the profile screen sends) and the number of common connections. */
    private JSONObject commonConnections(Call c) throws JSONException {
        List<User> common = mStore.commonConnections(user(c, "user_id"), user(c, "suggest_id"));
        int faces = c.p("count") == null ? DEFAULT_FACES : Integer.parseInt(c.p("count"));
        JSONArray urls = new JSONArray();
        for (User u : common) if (u.pictureUrl != null && urls.length() < faces) urls.put(u.pictureUrl);
        return ok().put("picture_urls", urls).put("count", common.size());
    }

    private JSONObject fullConnections(Call c) throws JSONException {
        User me = user(c, "user_id");
        JSONArray data = new JSONArray();
        for (User u : mStore.commonConnections(me, user(c, "suggest_id"))) data.put(mStore.person(u, me));
        return ok().put("data", data);
    }

    private JSONObject commonGroups(Call c) throws JSONException {
        List<String> names = mStore.commonGroupNames(user(c, "user_id"), user(c, "suggest_id"));
        return ok().put("tag_names", new JSONArray(names)).put("count", names.size());
    }

    /** Chat header / profile insights: the groups, companies and schools the two users share. */
    private JSONObject insights(Call c) throws JSONException {
        User me = user(c, "user_id"), other = user(c, "match_id");
        List<String> groups = mStore.commonGroupNames(me, other);
        List<String> jobs = common(companies(me), companies(other));
        List<String> schools = common(schools(me), schools(other));
        JSONObject reply = ok();
        if (!groups.isEmpty()) reply.put("group_text", "You're both in " + joinNames(groups));
        if (!jobs.isEmpty()) reply.put("job_text", "You both worked at " + joinNames(jobs));
        if (!schools.isEmpty()) reply.put("edu_text", "You both studied at " + joinNames(schools));
        return reply;
    }

    // ---------------------------------------------------------------- groups (tags)

    /** My groups (newest first) with member, nearby and unmet-nearby counts, and the current one. */
    private JSONObject groups(Call c) throws JSONException {
        User me = user(c, "id");
        JSONArray data = new JSONArray();
        for (Group g : mStore.groupsOf(me)) {
            int nearby = 0, unmet = 0;
            for (Integer id : g.members.keySet()) {
                if (id != me.id && nearby(me, mStore.users.get(id))) {
                    nearby++;
                    if (!me.judged.containsKey(id)) unmet++;
                }
            }
            data.put(g.toJson().put("members", g.members.size()).put("nearby", nearby).put("new", unmet));
        }
        Group current = me.currentGroup == null ? null : mStore.groups.get(me.currentGroup);
        return ok().put("data", data).put("current", current == null ? JSONObject.NULL : current.name);
    }

    /** Selects one of my groups; suggestions are then limited to its members. */
    private JSONObject selectGroup(Call c) throws JSONException {
        user(c, "u_id").currentGroup = Integer.valueOf(c.p("t_id"));
        return ok();
    }

    private JSONObject clearGroup(Call c) throws JSONException {
        user(c, "u_id").currentGroup = null;
        return ok();
    }

    /** Joins the group whose invite code is given (ignoring case); 404 for an unknown code. */
    private JSONObject redeem(Call c) throws JSONException {
        User me = user(c, "id");
        String code = c.p("code").toUpperCase(Locale.ROOT);
        for (Group g : mStore.groups.values()) {
            if (g.codes.contains(code)) {
                g.members.putIfAbsent(me.id, System.currentTimeMillis());
                return ok().put("tag", g.toJson());
            }
        }
        throw new ApiError(404, "unknown invite code");
    }

    // ---------------------------------------------------------------- chat

    /**
     * A matched pair's channels (my send channel is the other's receive channel), the other's name
     * and picture, and the history of both directions. Opening the chat marks theirs as read.
     */
    private JSONObject setupChat(Call c) throws JSONException {
        User me = user(c, "from_id"), other = user(c, "to_id");
        Channel send = mStore.channel(me, other), receive = mStore.channel(other, me);
        receive.read = receive.messages.size();
        JSONArray history = new JSONArray(send.messages);
        for (JSONObject m : receive.messages) history.put(m);
        return ok().put("send_channel_id", send.id).put("receive_channel_id", receive.id)
                .put("title", other.fullName()).putOpt("match_picture_url", other.pictureUrl).put("history", history);
    }

    /** Stores a sent message on its channel; the receiver gets an unread and a chat push. */
    private JSONObject logMessage(Call c) throws JSONException {
        Channel ch = mStore.channels.get(c.p("channel_id"));
        String text = c.mBody.getString("text");
        ch.messages.add(new JSONObject().put("text", text).put("channel_id", ch.id).put("created_at", now()));
        User sender = mStore.users.get(ch.from);
        mStore.push(mStore.users.get(ch.to), "chat", sender, sender.firstName + ": " + text);
        return ok();
    }

    private JSONObject unreads(Call c) throws JSONException {
        User me = user(c, "id");
        int n = 0;
        for (Channel ch : mStore.channels.values()) if (ch.to == me.id) n += ch.unread();
        return ok().put("data", n);
    }

    // ---------------------------------------------------------------- invites, filters, track

    /**
     * Invite texts: "email" (the editable email body), "sms" (the SMS body) and "other" (the long
     * text shared through any other app, SharedByOtherMethod). With a group selected they carry
     * that group's invite code.
     */
    private JSONObject inviteMessage(Call c) throws JSONException {
        User me = user(c, "id");
        Group g = me.currentGroup == null ? null : mStore.groups.get(me.currentGroup);
        String join = g == null ? "" : " Use the invite code " + g.codes.get(0) + " to join " + g.name + ".";
        String link = "https://weave.example/invite/" + me.id;
        String email = "Hi,\n\nI'm using Weave to meet interesting professionals nearby, and I'd like you to "
                + "join me. Sign in with LinkedIn at " + link + " to get started." + join + "\n\n" + me.fullName();
        String sms = "Join me on Weave, the app for meeting professionals nearby!" + join + " " + link;
        String other = me.fullName() + " invited you to Weave, the app for meeting interesting professionals "
                + "nearby. Sign in with LinkedIn at " + link + " to get started." + join;
        return ok().put("email", email).put("sms", sms).put("other", other);
    }

    /** Records an email invite for each contact (the e-mail tab lists only contacts with an address). */
    private JSONObject emailInvites(Call c) throws JSONException {
        User me = user(c, "id");
        JSONArray contacts = c.mBody.getJSONArray("contacts");
        for (int i = 0; i < contacts.length(); i++) {
            mStore.invites.add(invite(me, "email", c).put("text", c.mBody.optString("text"))
                    .put("contact", contacts.getJSONObject(i)));
        }
        return ok();
    }

    private JSONObject smsInvite(Call c) throws JSONException {
        mStore.invites.add(invite(user(c, "id"), "sms", c).put("contact", c.mBody.getJSONObject("contact")));
        return ok();
    }

    private static JSONObject invite(User me, String channel, Call c) throws JSONException {
        return new JSONObject().put("user_id", me.key()).put("channel", channel).putOpt("source", c.p("source"));
    }

    /** Radius, the filter tag groups with each tag's on/off state, hide friends and hide passed. */
    private JSONObject filters(Call c) throws JSONException {
        User me = user(c, "id");
        JSONArray data = new JSONArray();
        for (Map.Entry<String, List<JSONObject>> group : mStore.filterGroups.entrySet()) {
            JSONArray tags = new JSONArray();
            for (JSONObject t : group.getValue()) {
                tags.put(new JSONObject().put("tag_id", t.getInt("tag_id")).put("name", t.getString("name"))
                        .put("on", me.filterTags.contains(t.getInt("tag_id"))));
            }
            data.put(new JSONObject().put("group_name", group.getKey()).put("tags", tags));
        }
        return ok().put("data", data).put("radius", me.radius).put("hide_f", me.hideFriends).put("hide_p", me.hidePassed);
    }

    /** Stores the filters; unknown tag ids (the app's local "OTHER" toggles, id 0) are ignored. */
    private JSONObject saveFilters(Call c) throws JSONException {
        User me = user(c, "id");
        me.radius = c.p("radius");
        me.hideFriends = flag(c.mBody, "hide_f");
        me.hidePassed = flag(c.mBody, "hide_p");
        me.filterTags.clear();
        JSONArray ids = c.mBody.getJSONArray("t_ids");
        for (int i = 0; i < ids.length(); i++) {
            if (mStore.filterTags.containsKey(ids.getInt(i))) me.filterTags.add(ids.getInt(i));
        }
        return ok();
    }

    /** Takes the event's user_id and installation_id: they tell where that user's pushes go. */
    private JSONObject track(Call c) throws JSONException {
        JSONObject act = c.mBody.getJSONObject("act");
        mStore.events.add(act);
        User u = mStore.find(str(act, "user_id"));
        if (u != null && str(act, "installation_id") != null) u.installationId = str(act, "installation_id");
        return ok();
    }

    // ---------------------------------------------------------------- Pusher auth

    /** Pusher private-channel authorisation (HttpAuthorizer's form body channel_name, socket_id). */
    private void serveAuth(HttpExchange ex) throws IOException {
        Call form = new Call(parseForm(readBody(ex)), new JSONObject());
        send(ex, 200, json("auth", PusherServer.sign(form.p("socket_id"), form.p("channel_name"))));
    }

    // ---------------------------------------------------------------- Parse installations

    /**
     * ParseInstallation.saveInBackground (Parse Android SDK 1.13.1): POST classes/_Installation
     * creates the installation (201 with a new objectId), PUT classes/_Installation/<objectId>
     * updates it. The backend's pushes go by the installation_id of track calls, so nothing is kept.
     */
    private void serveParse(HttpExchange ex) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String now = format.format(new Date());
        if (ex.getRequestMethod().equalsIgnoreCase("POST")) {
            send(ex, 201, json("objectId", randomToken(10, "abcdefghijklmnopqrstuvwxyz0123456789"), "createdAt", now));
        } else {
            send(ex, 200, json("updatedAt", now));
        }
    }
}
