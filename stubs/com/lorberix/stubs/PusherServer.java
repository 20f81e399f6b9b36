/*
 * Stand-in for the Pusher live chat service (wss://ws.pusherapp.com), which the app reaches
 * through pusher-java-client 1.8.2 in model/api/PusherAPI. It is a small WebSocket server that
 * speaks the part of Pusher protocol 5 the client uses: on connect it sends
 * pusher:connection_established with a fresh socket_id; it handles pusher:subscribe (private
 * channels need an auth value of PUSHER_KEY + ":" + hex HMAC-SHA256(PUSHER_SECRET,
 * socket_id + ":" + channel), the same signature the stand-in's /auth endpoint hands out),
 * pusher:unsubscribe and pusher:ping; and it relays client events ("client-...") on a channel to
 * every other subscriber of that channel, with data as a JSON string as Pusher does.
 * The app must connect to it unencrypted: PusherOptions setHost(host), setWsPort(port),
 * setEncrypted(false); the client then opens ws://host:port/app/<key>?client=java-client&protocol=5&...
 */
package com.lorberix.stubs;

import com.pusher.java_websocket.WebSocket;
import com.pusher.java_websocket.handshake.ClientHandshake;
import com.pusher.java_websocket.server.WebSocketServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A Pusher-protocol WebSocket server for the app's private chat channels.
 * Note: java-websocket 1.4.1 (the pusher fork) keeps its classes under com.pusher.java_websocket.
 */
public class PusherServer extends WebSocketServer {

    private static final Logger LOG = Logger.getLogger("PusherServer");

    /** Lowest protocol version this server speaks; the 1.8.2 client asks for 5. */
    private static final int PROTOCOL = 5;
    private static final int ACTIVITY_TIMEOUT_SECONDS = 120;

    // Pusher's error codes (the 4000-4099 range tells a client not to reconnect).
    private static final int ERROR_APP_NOT_FOUND = 4001;
    private static final int ERROR_PATH_NOT_FOUND = 4005;
    private static final int ERROR_UNSUPPORTED_PROTOCOL = 4007;
    private static final int ERROR_NO_PROTOCOL = 4008;
    private static final int ERROR_UNAUTHORIZED = 4009;
    private static final int ERROR_GENERIC = 4200;
    private static final int ERROR_CLIENT_EVENT = 4301;

    private static final long START_WAIT_MS = 5000;

    private final SecureRandom mRandom = new SecureRandom();

    /** Guarded by this: the open connections and their state. */
    private final Map<WebSocket, Session> mSessions = new HashMap<WebSocket, Session>();
    /** Guarded by this: channel name to its subscribed connections. */
    private final Map<String, Set<WebSocket>> mChannels = new HashMap<String, Set<WebSocket>>();

    private volatile Exception mStartError;

    /** One connection's socket id and the channels it joined. */
    private static final class Session {
        final String socketId;
        final Set<String> channels = new LinkedHashSet<String>();

        Session(String socketId) {
            this.socketId = socketId;
        }
    }

    public PusherServer(InetSocketAddress address) {
        super(address);
    }

    /**
     * Starts the server thread and returns once the port accepts connections (the library binds
     * it on its own thread), so a client may connect right away.
     */
    @Override
    public void start() {
        super.start();
        InetSocketAddress address = getAddress();
        long deadline = System.currentTimeMillis() + START_WAIT_MS;
        while (System.currentTimeMillis() < deadline && mStartError == null && address.getPort() != 0) {
            try (Socket probe = new Socket()) {
                probe.connect(new InetSocketAddress(address.getAddress(), address.getPort()), 200);
                return;
            } catch (IOException notYet) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        if (mStartError != null) {
            throw new IllegalStateException("Pusher stand-in could not start on " + address, mStartError);
        }
    }

    /**
     * The signature Pusher expects for a private channel; the /auth stand-in (BackendServer) hands
     * out this one.
     */
    public static String sign(String socketId, String channel) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(Stubs.PUSHER_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal((socketId + ":" + channel).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(Stubs.PUSHER_KEY).append(':');
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException("HmacSHA256 unavailable", e);
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String resource = handshake.getResourceDescriptor();
        String problem = null;
        int code = 0;
        try {
            URI uri = new URI(resource == null ? "/" : resource);
            String path = uri.getPath() == null ? "" : uri.getPath();
            String protocol = queryValue(uri.getRawQuery(), "protocol");
            if (!path.startsWith("/app/")) {
                problem = "Path not found: " + path;
                code = ERROR_PATH_NOT_FOUND;
            } else if (!Stubs.PUSHER_KEY.equals(path.substring("/app/".length()))) {
                problem = "Could not find app by key " + path.substring("/app/".length());
                code = ERROR_APP_NOT_FOUND;
            } else if (protocol == null) {
                problem = "No protocol version supplied";
                code = ERROR_NO_PROTOCOL;
            } else if (parseInt(protocol) < PROTOCOL) {
                problem = "Unsupported protocol version " + protocol;
                code = ERROR_UNSUPPORTED_PROTOCOL;
            }
        } catch (URISyntaxException e) {
            problem = "Path not found: " + resource;
            code = ERROR_PATH_NOT_FOUND;
        }
        if (problem != null) {
            LOG.info("refusing connection to " + resource + ": " + problem);
            sendError(conn, problem, code);
            conn.close(code, problem);
            return;
        }

        String socketId = (1 + mRandom.nextInt(999999999)) + "." + (1 + mRandom.nextInt(999999999));
        synchronized (this) {
            mSessions.put(conn, new Session(socketId));
        }
        JSONObject data = new JSONObject();
        try {
            data.put("socket_id", socketId);
            data.put("activity_timeout", ACTIVITY_TIMEOUT_SECONDS);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        LOG.fine("connection " + socketId + " opened");
        send(conn, frame("pusher:connection_established", null, data.toString()));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (this) {
            Session session = mSessions.remove(conn);
            if (session != null) {
                for (String channel : session.channels) {
                    leave(conn, channel);
                }
                LOG.fine("connection " + session.socketId + " closed");
            }
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JSONObject json;
        String event;
        try {
            json = new JSONObject(message);
            event = json.optString("event", null);
        } catch (JSONException e) {
            sendError(conn, "Invalid JSON: " + message, ERROR_GENERIC);
            return;
        }
        if (event == null) {
            sendError(conn, "Missing event", ERROR_GENERIC);
            return;
        }
        Session session;
        synchronized (this) {
            session = mSessions.get(conn);
        }
        if (session == null) {
            // Refused or already closed.
            return;
        }

        if (event.equals("pusher:ping")) {
            send(conn, frame("pusher:pong", null, "{}"));
        } else if (event.equals("pusher:pong")) {
            // Answer to a ping; nothing to do.
        } else if (event.equals("pusher:subscribe")) {
            subscribe(conn, session, dataObject(json));
        } else if (event.equals("pusher:unsubscribe")) {
            JSONObject data = dataObject(json);
            String channel = data == null ? null : data.optString("channel", null);
            if (channel != null) {
                synchronized (this) {
                    session.channels.remove(channel);
                    leave(conn, channel);
                }
            }
        } else if (event.startsWith("client-")) {
            relay(conn, session, event, json);
        } else {
            sendError(conn, "Unsupported event " + event, ERROR_GENERIC);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            // The server socket itself failed (e.g. the port is taken).
            mStartError = ex;
            LOG.log(Level.WARNING, "Pusher stand-in server error", ex);
        } else {
            LOG.log(Level.FINE, "connection error", ex);
        }
    }

    private void subscribe(WebSocket conn, Session session, JSONObject data) {
        String channel = data == null ? null : data.optString("channel", null);
        if (channel == null || channel.isEmpty()) {
            sendError(conn, "Missing channel", ERROR_GENERIC);
            return;
        }
        if (channel.startsWith("presence-")) {
            sendError(conn, "Presence channels are not supported by this stand-in", ERROR_GENERIC);
            return;
        }
        if (channel.startsWith("private-")) {
            String auth = data.optString("auth", null);
            String expected = sign(session.socketId, channel);
            if (auth == null || !MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                    auth.getBytes(StandardCharsets.UTF_8))) {
                LOG.info("refused subscription to " + channel + " for " + session.socketId);
                sendError(conn, "Invalid signature: Expected HMAC SHA256 hex digest of "
                        + session.socketId + ":" + channel + ", but got " + auth, ERROR_UNAUTHORIZED);
                return;
            }
        }
        synchronized (this) {
            session.channels.add(channel);
            Set<WebSocket> members = mChannels.get(channel);
            if (members == null) {
                members = new LinkedHashSet<WebSocket>();
                mChannels.put(channel, members);
            }
            members.add(conn);
        }
        send(conn, frame("pusher_internal:subscription_succeeded", channel, "{}"));
    }

    private void relay(WebSocket sender, Session session, String event, JSONObject json) {
        String channel = json.optString("channel", null);
        if (channel == null || !(channel.startsWith("private-") || channel.startsWith("presence-"))) {
            sendError(sender, "Client event rejected - only supported on private and presence channels",
                    ERROR_CLIENT_EVENT);
            return;
        }
        List<WebSocket> others = new ArrayList<WebSocket>();
        synchronized (this) {
            if (!session.channels.contains(channel)) {
                others = null;
            } else {
                for (WebSocket member : mChannels.get(channel)) {
                    if (member != sender) {
                        others.add(member);
                    }
                }
            }
        }
        if (others == null) {
            sendError(sender, "Client event rejected - not subscribed to " + channel, ERROR_CLIENT_EVENT);
            return;
        }
        // Pusher hands the data on as a string: an object or array sent by the client becomes
        // its JSON text; a string stays as it is.
        Object data = json.opt("data");
        String dataString = data == null || data == JSONObject.NULL ? "" : data.toString();
        String out = frame(event, channel, dataString);
        for (WebSocket member : others) {
            send(member, out);
        }
    }

    /** Removes conn from channel's members; the caller holds the lock. */
    private void leave(WebSocket conn, String channel) {
        Set<WebSocket> members = mChannels.get(channel);
        if (members != null) {
            members.remove(conn);
            if (members.isEmpty()) {
                mChannels.remove(channel);
            }
        }
    }

    /** The "data" member as an object, whether it came as an object or as JSON text. */
    private static JSONObject dataObject(JSONObject json) {
        Object data = json.opt("data");
        if (data instanceof JSONObject) {
            return (JSONObject) data;
        }
        if (data instanceof String) {
            try {
                return new JSONObject((String) data);
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    private static String frame(String event, String channel, String data) {
        JSONObject json = new JSONObject();
        try {
            json.put("event", event);
            if (channel != null) {
                json.put("channel", channel);
            }
            json.put("data", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    /** pusher:error carries its data as an object with a message and a numeric code. */
    private static void sendError(WebSocket conn, String message, int code) {
        JSONObject data = new JSONObject();
        JSONObject json = new JSONObject();
        try {
            data.put("message", message);
            data.put("code", code);
            json.put("event", "pusher:error");
            json.put("data", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        send(conn, json.toString());
    }

    private static void send(WebSocket conn, String text) {
        try {
            if (conn.isOpen()) {
                conn.send(text);
            }
        } catch (RuntimeException e) {
            LOG.log(Level.FINE, "send failed", e);
        }
    }

    private static String queryValue(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (key.equals(name)) {
                return eq < 0 ? "" : pair.substring(eq + 1);
            }
        }
        return null;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
