/*
 * Stand-in for LinkedIn's sign-in, profile and picture service (www.linkedin.com /
 * api.linkedin.com), which the app reaches through Config.local(...). A plain stand-in for the
 * users listed in linkedin-users.json; it checks no client id, secret, scope or expiry:
 * - OAuth 2 (LinkedInOAuthFragment): GET /uas/oauth2/authorization shows a page with a link per
 *   user and a deny link; a user's link redirects to redirect_uri?code=..&state=.., the deny link
 *   with error=access_denied. POST /uas/oauth2/accessToken exchanges the code (once) for a token.
 * - OAuth 1.0a (LinkedinDialog through the stand-in LinkedInOAuthServiceFactory):
 *   POST /uas/oauth/requestToken (oauth_callback), GET /uas/oauth/authorize (the same page; a
 *   user's link redirects to the callback with oauth_token and oauth_verifier),
 *   POST /uas/oauth/accessToken (oauth_verifier).
 * - GET /v1/people/~:(field,...)?oauth2_access_token=.. answers the token's user with the
 *   projection's (top-level) fields in LinkedIn's JSON shape; 401 for a token it did not issue.
 * - GET /pictures/<id>.jpg: the user's picture, a small square of the user's "pictureColor"; the
 *   people call hands out this address on the host the call was made to.
 */
package com.lorberix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class LinkedInServer {

    private static final String PICTURES_PATH = "/pictures/";
    private static final Pattern PICTURE = Pattern.compile(PICTURES_PATH + "([^/]+)\\.jpg");
    private static final int PICTURE_SIZE = 80;
    private static final Pattern DASH = Pattern.compile("-(.)");
    /** LinkedIn's access tokens lasted 60 days; the app keeps the expiry date it is told. */
    private static final long TOKEN_LIFETIME_S = 60L * 24 * 60 * 60;

    private final Map<String, JSONObject> mUsers = new LinkedHashMap<String, JSONObject>();
    /** OAuth 2 codes and OAuth 1 verifiers, each good for one exchange: code -> user id. */
    private final Map<String, String> mCodes = Collections.synchronizedMap(new HashMap<String, String>());
    /** OAuth 1 request tokens: token -> callback address. */
    private final Map<String, String> mCallbacks = Collections.synchronizedMap(new HashMap<String, String>());
    /** Access tokens: token -> user id. */
    private final Map<String, String> mTokens = Collections.synchronizedMap(new HashMap<String, String>());

    public LinkedInServer() {
        try (InputStream in = LinkedInServer.class.getResourceAsStream("linkedin-users.json")) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JSONArray users = new JSONObject(json).getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                mUsers.put(user.getString("id"), user);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read linkedin-users.json", e);
        }
    }

    public void register(HttpServer server) {
        server.createContext("/uas/oauth2/authorization", this::oauth2Authorization);
        server.createContext("/uas/oauth2/accessToken", this::oauth2Token);
        server.createContext("/uas/oauth/requestToken", this::oauth1RequestToken);
        server.createContext("/uas/oauth/authorize", this::oauth1Authorize);
        server.createContext("/uas/oauth/accessToken", this::oauth1AccessToken);
        server.createContext("/v1/people/", this::people);
        server.createContext(PICTURES_PATH, this::picture);
    }

    // ---------------------------------------------------------------- OAuth 2

    private void oauth2Authorization(HttpExchange exchange) throws IOException {
        Map<String, String> q = parseForm(exchange.getRequestURI().getRawQuery());
        String redirectUri = q.get("redirect_uri");
        if (q.containsKey("deny")) {
            redirect(exchange, withParams(redirectUri, "error", "access_denied",
                    "error_description", "the user denied your request", "state", q.get("state")));
        } else if (mUsers.containsKey(q.get("user"))) {
            String code = newToken();
            mCodes.put(code, q.get("user"));
            redirect(exchange, withParams(redirectUri, "code", code, "state", q.get("state")));
        } else {
            choicePage(exchange);
        }
    }

    private void oauth2Token(HttpExchange exchange) throws IOException {
        String userId = mCodes.remove(parseForm(body(exchange)).get("code"));
        try {
            if (userId == null) {
                sendJson(exchange, 400, new JSONObject().put("error", "invalid_grant")
                        .put("error_description", "unknown authorization code"));
                return;
            }
            sendJson(exchange, 200, new JSONObject().put("access_token", newAccessToken(userId))
                    .put("expires_in", TOKEN_LIFETIME_S));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    // ---------------------------------------------------------------- OAuth 1.0a

    private void oauth1RequestToken(HttpExchange exchange) throws IOException {
        String token = newToken();
        mCallbacks.put(token, parseForm(body(exchange)).get("oauth_callback"));
        send(exchange, 200, "application/x-www-form-urlencoded",
                "oauth_token=" + token + "&oauth_token_secret=" + newToken());
    }

    private void oauth1Authorize(HttpExchange exchange) throws IOException {
        Map<String, String> q = parseForm(exchange.getRequestURI().getRawQuery());
        String token = q.get("oauth_token");
        String callback = mCallbacks.get(token);
        if (callback == null) {
            send(exchange, 400, "text/plain", "unknown request token");
        } else if (q.containsKey("deny")) {
            redirect(exchange, withParams(callback, "oauth_token", token, "oauth_problem", "user_refused"));
        } else if (mUsers.containsKey(q.get("user"))) {
            String verifier = newToken();
            mCodes.put(verifier, q.get("user"));
            redirect(exchange, withParams(callback, "oauth_token", token, "oauth_verifier", verifier));
        } else {
            choicePage(exchange);
        }
    }

    private void oauth1AccessToken(HttpExchange exchange) throws IOException {
        // Only the verifier is checked here and the oauth_token sent with it is ignored, whereas
        // OAuth 1.0a ties a verifier to its own request token.
        String userId = mCodes.remove(parseForm(body(exchange)).get("oauth_verifier"));
        if (userId == null) {
            send(exchange, 401, "application/x-www-form-urlencoded", "oauth_problem=token_rejected");
            return;
        }
        send(exchange, 200, "application/x-www-form-urlencoded",
                "oauth_token=" + newAccessToken(userId) + "&oauth_token_secret=" + newToken());
    }

    /** The sign-in page: the same request again with user=<id> (link id "user-<id>"), or deny=1 (id "deny"). */
    private void choicePage(HttpExchange exchange) throws IOException {
        String here = exchange.getRequestURI().toString();
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<title>Sign in with LinkedIn</title></head>\n<body>\n"
                + "<p>Choose the LinkedIn member to sign in as:</p>\n<ul>\n");
        for (JSONObject user : mUsers.values()) {
            html.append("<li><a id=\"user-").append(escape(user.optString("id"))).append("\" href=\"")
                    .append(escape(here + "&user=" + encode(user.optString("id")))).append("\">")
                    .append(escape(user.optString("firstName") + " " + user.optString("lastName")))
                    .append("</a> ").append(escape(user.optString("headline"))).append("</li>\n");
        }
        html.append("</ul>\n<p><a id=\"deny\" href=\"").append(escape(here + "&deny=1"))
                .append("\">Cancel</a></p>\n</body></html>\n");
        send(exchange, 200, "text/html; charset=UTF-8", html.toString());
    }

    // ---------------------------------------------------------------- People API and pictures

    /** The token's user with the fields of the projection, named as LinkedIn's JSON names them. */
    private void people(HttpExchange exchange) throws IOException {
        String userId = mTokens.get(parseForm(exchange.getRequestURI().getRawQuery()).get("oauth2_access_token"));
        String path = exchange.getRequestURI().getPath();
        try {
            if (userId == null) {
                sendJson(exchange, 401, new JSONObject().put("status", 401).put("message", "Invalid access token."));
                return;
            }
            JSONObject user = mUsers.get(userId);
            JSONObject profile = new JSONObject();
            for (String field : path.substring(path.indexOf('(') + 1, path.lastIndexOf(')')).split(",")) {
                // first-name -> firstName
                String key = DASH.matcher(field.trim()).replaceAll(m -> m.group(1).toUpperCase());
                Object value = key.equals("pictureUrl") ? pictureUrl(exchange, userId) : user.opt(key);
                if (value instanceof JSONArray) {
                    value = new JSONObject().put("_total", ((JSONArray) value).length()).put("values", value);
                }
                profile.putOpt(key, value);
            }
            // The app's LinkedInPersonFromJsonConverter reads the picture from this key.
            profile.putOpt("picture_url", profile.opt("pictureUrl"));
            // The answer is always JSON, whatever format was asked for, while LinkedIn's v1 API
            // answered in XML unless JSON was requested.
            sendJson(exchange, 200, profile);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The picture's address on the host the request was made to. */
    private static String pictureUrl(HttpExchange exchange, String userId) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host") + PICTURES_PATH + encode(userId) + ".jpg";
    }

    private void picture(HttpExchange exchange) throws IOException {
        Matcher m = PICTURE.matcher(exchange.getRequestURI().getPath());
        JSONObject user = m.matches() ? mUsers.get(m.group(1)) : null;
        if (user == null) {
            send(exchange, 404, "text/plain", "no such picture");
            return;
        }
        BufferedImage image = new BufferedImage(PICTURE_SIZE, PICTURE_SIZE, BufferedImage.TYPE_INT_RGB);
        int rgb = Integer.parseInt(user.optString("pictureColor", "#808080").substring(1), 16);
        for (int y = 0; y < PICTURE_SIZE; y++) {
            for (int x = 0; x < PICTURE_SIZE; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        send(exchange, 200, "image/jpeg", jpeg.toByteArray());
    }

    // ---------------------------------------------------------------- HTTP helpers

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", json.toString());
    }

    private static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        send(exchange, status, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Parses a query string or form body. */
    private static Map<String, String> parseForm(String raw) {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return params;
    }

    /** url with the non-null parameters added to its query. */
    private static String withParams(String url, String... keyValues) {
        StringBuilder out = new StringBuilder(url);
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                out.append(out.indexOf("?") < 0 ? '?' : '&').append(keyValues[i]).append('=')
                        .append(encode(keyValues[i + 1]));
            }
        }
        return out.toString();
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String newAccessToken(String userId) {
        String token = newToken();
        mTokens.put(token, userId);
        return token;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
