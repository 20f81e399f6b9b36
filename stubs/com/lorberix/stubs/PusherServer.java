/*
 * Stand-in for the Pusher live chat service (wss://ws.pusherapp.com), which the app reaches
 * through pusher-java-client 1.8.2 in model/api/PusherAPI. It is a small WebSocket server that
 * speaks the part of Pusher protocol 5 the client uses: on connect it sends
 * pusher:connection_established with a fresh socket_id; it handles pusher:subscribe (private
 * channels need an auth value of PUSHER_KEY + ":" + hex HMAC-SHA256(PUSHER_SECRET,
 * socket_id + ":" + channel), the same signature the stand-in's /auth endpoint hands out) and
 * pusher:ping; and it relays client events ("client-...") on a channel to every other subscriber
 * of that channel, with data as a JSON string as Pusher does. Other events are ignored; a closed
 * connection leaves its channels.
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
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashSet;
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

    private final SecureRandom mRandom = new SecureRandom();

    /** Guarded by this: each open connection's socket id. */
    private final Map<WebSocket, String> mSocketIds = new HashMap<WebSocket, String>();
    /** Guarded by this: channel name to its subscribed connections. */
    private final Map<String, Set<WebSocket>> mChannels = new HashMap<String, Set<WebSocket>>();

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
        for (int attempt = 0; attempt < 250; attempt++) {
            try (Socket probe = new Socket(address.getAddress(), address.getPort())) {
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
        throw new IllegalStateException("Pusher stand-in could not start on " + address);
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
        String socketId = (1 + mRandom.nextInt(999999999)) + "." + (1 + mRandom.nextInt(999999999));
        synchronized (this) {
            mSocketIds.put(conn, socketId);
        }
        send(conn, frame("pusher:connection_established", null, "{\"socket_id\":\"" + socketId + "\"}"));
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        mSocketIds.remove(conn);
        for (Set<WebSocket> members : mChannels.values()) {
            members.remove(conn);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            JSONObject json = new JSONObject(message);
            String event = json.optString("event");
            if (event.equals("pusher:ping")) {
                send(conn, frame("pusher:pong", null, "{}"));
            } else if (event.equals("pusher:subscribe")) {
                subscribe(conn, json.getJSONObject("data"));
            } else if (event.startsWith("client-")) {
                relay(conn, event, json);
            }
        } catch (JSONException e) {
            LOG.log(Level.FINE, "bad frame " + message, e);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        LOG.log(Level.FINE, "Pusher stand-in error", ex);
    }

    /** Subscribes to a private channel when the auth value is the /auth stand-in's signature. */
    private void subscribe(WebSocket conn, JSONObject data) throws JSONException {
        String channel = data.getString("channel");
        synchronized (this) {
            // Every channel needs the signature here, public ones too, and a refusal is only
            // logged; Pusher lets clients into public channels without auth and reports a refused
            // subscription to the client.
            if (!sign(mSocketIds.get(conn), channel).equals(data.optString("auth"))) {
                LOG.info("refused subscription to " + channel + " without its signature");
                return;
            }
            Set<WebSocket> members = mChannels.get(channel);
            if (members == null) {
                members = new LinkedHashSet<WebSocket>();
                mChannels.put(channel, members);
            }
            members.add(conn);
        }
        send(conn, frame("pusher_internal:subscription_succeeded", channel, "{}"));
    }

    /** Hands a client event on to the channel's other subscribers, its data as JSON text. */
    private void relay(WebSocket sender, String event, JSONObject json) throws JSONException {
        // Any connection may send on any channel here, subscribed or not, while Pusher takes
        // client events only from a subscriber of a private or presence channel.
        String channel = json.getString("channel");
        String out = frame(event, channel, json.get("data").toString());
        Set<WebSocket> others;
        synchronized (this) {
            others = new LinkedHashSet<WebSocket>(mChannels.getOrDefault(channel, new LinkedHashSet<WebSocket>()));
        }
        others.remove(sender);
        for (WebSocket member : others) {
            send(member, out);
        }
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

    private static void send(WebSocket conn, String text) {
        try {
            if (conn.isOpen()) {
                conn.send(text);
            }
        } catch (RuntimeException e) {
            LOG.log(Level.FINE, "send failed", e);
        }
    }
}
