/*
 * Stand-in for LinkedIn's sign-in and profile service (www.linkedin.com / api.linkedin.com), which
 * the app reaches through Config.local(...). It signs in the users listed in linkedin-users.json:
 * - OAuth 2 (LinkedInOAuthFragment): GET /uas/oauth2/authorization shows a page listing the users;
 *   choosing one redirects to redirect_uri?code=..&state=.., the deny link redirects with
 *   error=access_denied. POST /uas/oauth2/accessToken exchanges the code for an access token.
 * - OAuth 1.0a (LinkedinDialog through the stand-in LinkedInOAuthServiceFactory):
 *   POST /uas/oauth/requestToken, GET /uas/oauth/authorize (redirects to the callback with
 *   oauth_token and oauth_verifier), POST /uas/oauth/accessToken.
 * - GET /v1/people/~:(field,...)?oauth2_access_token=..&format=json answers the signed-in user's
 *   profile with the requested fields, in LinkedIn's JSON shape (plus "picture_url", the key the
 *   app's LinkedInPersonFromJsonConverter reads); 401 for an unknown or expired token.
 * Codes, request tokens and access tokens live in memory. Signatures and client secrets are not
 * checked (the stand-in has no registry of client applications).
 */
package com.lorberix.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LinkedInServer {

    private static final Logger LOG = Logger.getLogger("LinkedInServer");

    private static final String OAUTH2_AUTHORIZATION_PATH = "/uas/oauth2/authorization";
    private static final String OAUTH2_TOKEN_PATH = "/uas/oauth2/accessToken";
    private static final String OAUTH1_REQUEST_TOKEN_PATH = "/uas/oauth/requestToken";
    private static final String OAUTH1_AUTHORIZE_PATH = "/uas/oauth/authorize";
    private static final String OAUTH1_ACCESS_TOKEN_PATH = "/uas/oauth/accessToken";
    private static final String PEOPLE_PATH = "/v1/people/";

    /** How long an OAuth 2 authorization code can be exchanged. */
    static final long CODE_LIFETIME_MS = 10 * 60 * 1000L;
    /** How long an OAuth 1 request token can be authorized and exchanged (LinkedIn: 10 minutes). */
    static final long REQUEST_TOKEN_LIFETIME_S = 599;
    /** Access tokens live 60 days, as LinkedIn's did. */
    static final long ACCESS_TOKEN_LIFETIME_S = 60L * 24 * 60 * 60;

    private static final String[] DEFAULT_PROFILE_FIELDS = {"id", "first-name", "last-name", "headline"};

    private final Map<String, JSONObject> mUsers = new LinkedHashMap<String, JSONObject>();
    private final Map<String, Grant> mCodes = new ConcurrentHashMap<String, Grant>();
    private final Map<String, RequestToken> mRequestTokens = new ConcurrentHashMap<String, RequestToken>();
    private final Map<String, AccessToken> mAccessTokens = new ConcurrentHashMap<String, AccessToken>();
    private final SecureRandom mRandom = new SecureRandom();

    public LinkedInServer() {
        try (InputStream in = LinkedInServer.class.getResourceAsStream("linkedin-users.json")) {
            if (in == null) {
                throw new IllegalStateException("linkedin-users.json is not on the class path");
            }
            JSONArray users = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8)).getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                mUsers.put(user.getString("id"), user);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read linkedin-users.json", e);
        }
    }

    public void register(HttpServer server) {
        server.createContext(OAUTH2_AUTHORIZATION_PATH, guarded(OAUTH2_AUTHORIZATION_PATH, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                oauth2Authorization(exchange);
            }
        }));
        server.createContext(OAUTH2_TOKEN_PATH, guarded(OAUTH2_TOKEN_PATH, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                oauth2Token(exchange);
            }
        }));
        server.createContext(OAUTH1_REQUEST_TOKEN_PATH, guarded(OAUTH1_REQUEST_TOKEN_PATH, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                oauth1RequestToken(exchange);
            }
        }));
        server.createContext(OAUTH1_AUTHORIZE_PATH, guarded(OAUTH1_AUTHORIZE_PATH, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                oauth1Authorize(exchange);
            }
        }));
        server.createContext(OAUTH1_ACCESS_TOKEN_PATH, guarded(OAUTH1_ACCESS_TOKEN_PATH, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                oauth1AccessToken(exchange);
            }
        }));
        server.createContext(PEOPLE_PATH, guarded(null, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                people(exchange);
            }
        }));
    }

    // ---------------------------------------------------------------- OAuth 2

    private void oauth2Authorization(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            sendText(exchange, 405, "text/plain", "Use GET");
            return;
        }
        Map<String, String> q = parseForm(exchange.getRequestURI().getRawQuery());
        String clientId = q.get("client_id");
        String redirectUri = q.get("redirect_uri");
        String state = q.get("state");
        if (isEmpty(redirectUri) || isEmpty(clientId)) {
            sendHtml(exchange, 400, page("Sign-in error",
                    "<p>The request is missing " + (isEmpty(redirectUri) ? "redirect_uri" : "client_id") + ".</p>"));
            return;
        }
        if (!"code".equals(q.get("response_type"))) {
            redirect(exchange, withParams(redirectUri, "error", "unsupported_response_type",
                    "error_description", "response_type must be code", "state", state));
            return;
        }
        if (q.containsKey("deny")) {
            redirect(exchange, withParams(redirectUri, "error", "access_denied",
                    "error_description", "the user denied your request", "state", state));
            return;
        }
        String userId = q.get("user");
        if (userId != null && mUsers.containsKey(userId)) {
            String code = newToken(24);
            mCodes.put(code, new Grant(userId, clientId, redirectUri, q.get("scope"),
                    System.currentTimeMillis() + CODE_LIFETIME_MS));
            LOG.info("OAuth2: " + userId + " authorized client " + clientId);
            redirect(exchange, withParams(redirectUri, "code", code, "state", state));
            return;
        }
        // The choice page: the same request again with user=<id>, or deny=1.
        Map<String, String> base = new LinkedHashMap<String, String>();
        for (String key : new String[] {"response_type", "client_id", "redirect_uri", "state", "scope"}) {
            if (q.get(key) != null) {
                base.put(key, q.get(key));
            }
        }
        sendHtml(exchange, 200, choicePage(OAUTH2_AUTHORIZATION_PATH, base,
                userId != null ? "Unknown user " + userId + "." : null));
    }

    private void oauth2Token(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            sendOAuth2Error(exchange, 405, "invalid_request", "use POST");
            return;
        }
        Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
        params.putAll(parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        addBasicClientCredentials(exchange.getRequestHeaders(), params);

        if (!"authorization_code".equals(params.get("grant_type"))) {
            sendOAuth2Error(exchange, 400, "unsupported_grant_type", "grant_type must be authorization_code");
            return;
        }
        for (String key : new String[] {"code", "redirect_uri", "client_id", "client_secret"}) {
            if (isEmpty(params.get(key))) {
                sendOAuth2Error(exchange, 400, "invalid_request", "missing required parameters, " + key);
                return;
            }
        }
        // A code is good for one exchange only.
        Grant grant = mCodes.remove(params.get("code"));
        if (grant == null || grant.expiresAt < System.currentTimeMillis()) {
            sendOAuth2Error(exchange, 400, "invalid_grant", "authorization code not found or expired");
            return;
        }
        if (!grant.redirectUri.equals(params.get("redirect_uri"))) {
            sendOAuth2Error(exchange, 400, "invalid_grant", "redirect_uri does not match the authorization request");
            return;
        }
        if (!grant.clientId.equals(params.get("client_id"))) {
            sendOAuth2Error(exchange, 401, "invalid_client", "the code was issued to another client");
            return;
        }
        String token = newToken(40);
        mAccessTokens.put(token, new AccessToken(grant.userId, null, grant.scope,
                System.currentTimeMillis() + ACCESS_TOKEN_LIFETIME_S * 1000));
        LOG.info("OAuth2: access token issued to " + grant.userId);
        JSONObject reply = new JSONObject();
        try {
            reply.put("access_token", token);
            reply.put("expires_in", ACCESS_TOKEN_LIFETIME_S);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        sendJson(exchange, 200, reply.toString());
    }

    private void sendOAuth2Error(HttpExchange exchange, int status, String error, String description) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            reply.put("error", error);
            reply.put("error_description", description);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        sendJson(exchange, status, reply.toString());
    }

    // ---------------------------------------------------------------- OAuth 1.0a

    private void oauth1RequestToken(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            sendText(exchange, 405, "text/plain", "oauth_problem=method_not_allowed");
            return;
        }
        Map<String, String> params = oauth1Params(exchange);
        String missing = firstMissing(params, "oauth_consumer_key", "oauth_signature");
        if (missing != null) {
            sendOAuth1Problem(exchange, "parameter_absent&oauth_parameters_absent=" + missing);
            return;
        }
        String callback = isEmpty(params.get("oauth_callback")) ? "oob" : params.get("oauth_callback");
        String token = newToken(24);
        String secret = newToken(24);
        mRequestTokens.put(token, new RequestToken(secret, params.get("oauth_consumer_key"), callback,
                params.get("scope"), System.currentTimeMillis() + REQUEST_TOKEN_LIFETIME_S * 1000));
        sendText(exchange, 200, "application/x-www-form-urlencoded", form(
                "oauth_token", token,
                "oauth_token_secret", secret,
                "oauth_callback_confirmed", "true",
                "xoauth_request_auth_url", "https://api.linkedin.com" + OAUTH1_AUTHORIZE_PATH,
                "oauth_expires_in", String.valueOf(REQUEST_TOKEN_LIFETIME_S)));
    }

    private void oauth1Authorize(HttpExchange exchange) throws IOException {
        Map<String, String> q = parseForm(exchange.getRequestURI().getRawQuery());
        String token = q.get("oauth_token");
        RequestToken request = token == null ? null : mRequestTokens.get(token);
        if (request == null || request.expiresAt < System.currentTimeMillis()) {
            sendHtml(exchange, 400, page("Sign-in error", "<p>The request token is missing, unknown or expired.</p>"));
            return;
        }
        if (q.containsKey("deny")) {
            mRequestTokens.remove(token);
            redirectOrShow(exchange, request.callback,
                    withParams(request.callback, "oauth_token", token, "oauth_problem", "user_refused"),
                    "<p>You refused access.</p>");
            return;
        }
        String userId = q.get("user");
        if (userId != null && mUsers.containsKey(userId)) {
            request.userId = userId;
            request.verifier = String.valueOf(10000 + mRandom.nextInt(90000));
            LOG.info("OAuth1: " + userId + " authorized request token " + token);
            redirectOrShow(exchange, request.callback,
                    withParams(request.callback, "oauth_token", token, "oauth_verifier", request.verifier),
                    "<p>Your verification code is <b id=\"verifier\">" + request.verifier + "</b>.</p>");
            return;
        }
        Map<String, String> base = new LinkedHashMap<String, String>();
        base.put("oauth_token", token);
        sendHtml(exchange, 200, choicePage(OAUTH1_AUTHORIZE_PATH, base,
                userId != null ? "Unknown user " + userId + "." : null));
    }

    private void oauth1AccessToken(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            sendText(exchange, 405, "text/plain", "oauth_problem=method_not_allowed");
            return;
        }
        Map<String, String> params = oauth1Params(exchange);
        String missing = firstMissing(params, "oauth_consumer_key", "oauth_token", "oauth_verifier", "oauth_signature");
        if (missing != null) {
            sendOAuth1Problem(exchange, "parameter_absent&oauth_parameters_absent=" + missing);
            return;
        }
        RequestToken request = mRequestTokens.get(params.get("oauth_token"));
        if (request == null || request.expiresAt < System.currentTimeMillis() || request.verifier == null) {
            sendOAuth1Problem(exchange, "token_rejected");
            return;
        }
        if (!request.consumerKey.equals(params.get("oauth_consumer_key"))) {
            sendOAuth1Problem(exchange, "consumer_key_rejected");
            return;
        }
        if (!request.verifier.equals(params.get("oauth_verifier"))) {
            sendOAuth1Problem(exchange, "permission_denied");
            return;
        }
        mRequestTokens.remove(params.get("oauth_token"));
        String token = newToken(24);
        String secret = newToken(24);
        mAccessTokens.put(token, new AccessToken(request.userId, secret, request.scope,
                System.currentTimeMillis() + ACCESS_TOKEN_LIFETIME_S * 1000));
        LOG.info("OAuth1: access token issued to " + request.userId);
        sendText(exchange, 200, "application/x-www-form-urlencoded", form(
                "oauth_token", token,
                "oauth_token_secret", secret,
                "oauth_expires_in", String.valueOf(ACCESS_TOKEN_LIFETIME_S),
                "oauth_authorization_expires_in", String.valueOf(ACCESS_TOKEN_LIFETIME_S)));
    }

    private void sendOAuth1Problem(HttpExchange exchange, String problem) throws IOException {
        sendText(exchange, 401, "application/x-www-form-urlencoded", "oauth_problem=" + problem);
    }

    /** OAuth 1 parameters from the query, a form body and the Authorization: OAuth header. */
    private Map<String, String> oauth1Params(HttpExchange exchange) throws IOException {
        Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
        params.putAll(parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "OAuth ", 0, 6)) {
            for (String part : auth.substring(6).split(",")) {
                int eq = part.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String key = part.substring(0, eq).trim();
                String value = part.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                params.put(decode(key), decode(value));
            }
        }
        return params;
    }

    // ---------------------------------------------------------------- People API

    private void people(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            sendApiError(exchange, 405, "Use GET.");
            return;
        }
        String selector = exchange.getRequestURI().getPath().substring(PEOPLE_PATH.length());
        Map<String, String> q = parseForm(exchange.getRequestURI().getRawQuery());

        AccessToken token = findAccessToken(exchange, q);
        if (token == null) {
            sendApiError(exchange, 401, "Invalid access token.");
            return;
        }
        String fields = null;
        if (selector.startsWith("~:(") && selector.endsWith(")")) {
            fields = selector.substring(3, selector.length() - 1);
        } else if (!selector.equals("~")) {
            sendApiError(exchange, 404, "Only the signed-in member (~) can be read.");
            return;
        }
        JSONObject user = mUsers.get(token.userId);
        try {
            sendJson(exchange, 200, profile(user, fields).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private AccessToken findAccessToken(HttpExchange exchange, Map<String, String> q) {
        String token = q.get("oauth2_access_token");
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (token == null && auth != null) {
            if (auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
                token = auth.substring(7).trim();
            } else if (auth.regionMatches(true, 0, "OAuth ", 0, 6)) {
                int at = auth.indexOf("oauth_token=\"");
                if (at >= 0) {
                    int end = auth.indexOf('"', at + 13);
                    token = end < 0 ? null : decode(auth.substring(at + 13, end));
                }
            }
        }
        AccessToken access = token == null ? null : mAccessTokens.get(token);
        if (access == null || access.expiresAt < System.currentTimeMillis()) {
            return null;
        }
        return access;
    }

    /**
     * The user's profile with the fields of a projection such as
     * "id,first-name,positions:(title,company)", named as LinkedIn's JSON format names them
     * (first-name becomes firstName). A sub-projection is answered with the whole value.
     */
    JSONObject profile(JSONObject user, String projection) throws JSONException {
        List<String> fields = new ArrayList<String>();
        if (projection == null) {
            for (String field : DEFAULT_PROFILE_FIELDS) {
                fields.add(field);
            }
        } else {
            fields = splitTopLevel(projection);
        }
        JSONObject out = new JSONObject();
        for (String field : fields) {
            int colon = field.indexOf(':');
            String name = (colon < 0 ? field : field.substring(0, colon)).trim();
            String key = camelCase(name);
            if (user.isNull(key)) {
                continue;
            }
            Object value = user.get(key);
            if (value instanceof JSONArray) {
                JSONObject collection = new JSONObject();
                collection.put("_total", ((JSONArray) value).length());
                collection.put("values", value);
                value = collection;
            }
            out.put(key, value);
            if (key.equals("pictureUrl")) {
                // The app's LinkedInPersonFromJsonConverter reads the picture from this key.
                out.put("picture_url", value);
            }
        }
        return out;
    }

    /** Splits "a,b:(c,d),e" at the commas outside parentheses. */
    static List<String> splitTopLevel(String projection) {
        List<String> parts = new ArrayList<String>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < projection.length(); i++) {
            char c = projection.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                parts.add(projection.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(projection.substring(start));
        List<String> nonEmpty = new ArrayList<String>();
        for (String part : parts) {
            if (part.trim().length() > 0) {
                nonEmpty.add(part.trim());
            }
        }
        return nonEmpty;
    }

    static String camelCase(String name) {
        StringBuilder out = new StringBuilder();
        boolean upper = false;
        for (char c : name.toCharArray()) {
            if (c == '-') {
                upper = true;
            } else {
                out.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return out.toString();
    }

    private void sendApiError(HttpExchange exchange, int status, String message) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            reply.put("errorCode", 0);
            reply.put("message", message);
            reply.put("requestId", newToken(10));
            reply.put("status", status);
            reply.put("timestamp", System.currentTimeMillis());
        } catch (JSONException e) {
            throw new IOException(e);
        }
        sendJson(exchange, status, reply.toString());
    }

    // ---------------------------------------------------------------- pages

    /** The sign-in page: one link per user (id "user-<member id>") and a deny link (id "deny"). */
    private String choicePage(String path, Map<String, String> base, String notice) {
        StringBuilder body = new StringBuilder();
        if (notice != null) {
            body.append("<p class=\"notice\">").append(escape(notice)).append("</p>\n");
        }
        body.append("<p>Choose the LinkedIn member to sign in as:</p>\n<ul>\n");
        for (JSONObject user : mUsers.values()) {
            Map<String, String> params = new LinkedHashMap<String, String>(base);
            params.put("user", user.optString("id"));
            body.append("<li><a id=\"user-").append(escape(user.optString("id"))).append("\" href=\"")
                    .append(escape(path + "?" + form(params))).append("\">")
                    .append(escape(user.optString("firstName") + " " + user.optString("lastName")))
                    .append("</a> ").append(escape(user.optString("headline"))).append("</li>\n");
        }
        body.append("</ul>\n");
        Map<String, String> deny = new LinkedHashMap<String, String>(base);
        deny.put("deny", "1");
        body.append("<p><a id=\"deny\" href=\"").append(escape(path + "?" + form(deny)))
                .append("\">Cancel</a></p>\n");
        return page("Sign in with LinkedIn", body.toString());
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + escape(title)
                + "</title></head>\n<body>\n<h1>" + escape(title) + "</h1>\n" + body + "</body></html>\n";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- HTTP helpers

    /** Wraps a handler: exact path match (unless path is null) and a 500 for unexpected failures. */
    private static HttpHandler guarded(final String path, final HttpHandler handler) {
        return new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    if (path != null && !path.equals(exchange.getRequestURI().getPath())) {
                        sendText(exchange, 404, "text/plain", "Not found");
                        return;
                    }
                    handler.handle(exchange);
                } catch (RuntimeException | IOException e) {
                    LOG.log(Level.WARNING, "Request failed: " + exchange.getRequestURI(), e);
                    try {
                        sendText(exchange, 500, "text/plain", "Internal error");
                    } catch (IOException | RuntimeException ignored) {
                        // the reply was already under way
                    }
                } finally {
                    exchange.close();
                }
            }
        };
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(302, -1);
    }

    /** Redirects to the callback, or shows a page when the client asked for out-of-band ("oob"). */
    private void redirectOrShow(HttpExchange exchange, String callback, String location, String oobBody)
            throws IOException {
        if ("oob".equals(callback)) {
            sendHtml(exchange, 200, page("Sign in with LinkedIn", oobBody));
        } else {
            redirect(exchange, location);
        }
    }

    private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        sendText(exchange, status, "application/json; charset=UTF-8", json);
    }

    private static void sendHtml(HttpExchange exchange, int status, String html) throws IOException {
        sendText(exchange, status, "text/html; charset=UTF-8", html);
    }

    private static void sendText(HttpExchange exchange, int status, String contentType, String text)
            throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Client credentials sent as HTTP Basic authorization count like client_id/client_secret. */
    private static void addBasicClientCredentials(Headers headers, Map<String, String> params) {
        String auth = headers.getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            return;
        }
        try {
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            if (colon > 0) {
                if (isEmpty(params.get("client_id"))) {
                    params.put("client_id", decode(pair.substring(0, colon)));
                }
                if (isEmpty(params.get("client_secret"))) {
                    params.put("client_secret", decode(pair.substring(colon + 1)));
                }
            }
        } catch (IllegalArgumentException e) {
            LOG.warning("Malformed Basic authorization header");
        }
    }

    /** Parses a query string or form body; the first value of a repeated name wins. */
    static Map<String, String> parseForm(String raw) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (raw == null || raw.length() == 0) {
            return params;
        }
        for (String pair : raw.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!params.containsKey(key)) {
                params.put(key, value);
            }
        }
        return params;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String form(String... keyValues) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return form(params);
    }

    private static String form(Map<String, String> params) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            if (out.length() > 0) {
                out.append('&');
            }
            out.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return out.toString();
    }

    /** url with the non-null parameters added to its query. */
    private static String withParams(String url, String... keyValues) {
        String query = form(keyValues);
        if (query.length() == 0) {
            return url;
        }
        return url + (url.indexOf('?') < 0 ? "?" : "&") + query;
    }

    private static String firstMissing(Map<String, String> params, String... keys) {
        for (String key : keys) {
            if (isEmpty(params.get(key))) {
                return key;
            }
        }
        return null;
    }

    private static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    private static String newToken(int length) {
        return BackendStore.randomToken(length, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- stored grants

    /** An OAuth 2 authorization code waiting to be exchanged. */
    private static final class Grant {
        final String userId;
        final String clientId;
        final String redirectUri;
        final String scope;
        final long expiresAt;

        Grant(String userId, String clientId, String redirectUri, String scope, long expiresAt) {
            this.userId = userId;
            this.clientId = clientId;
            this.redirectUri = redirectUri;
            this.scope = scope;
            this.expiresAt = expiresAt;
        }
    }

    /** An OAuth 1 request token; user and verifier are set once a user authorizes it. */
    private static final class RequestToken {
        final String secret;
        final String consumerKey;
        final String callback;
        final String scope;
        final long expiresAt;
        volatile String userId;
        volatile String verifier;

        RequestToken(String secret, String consumerKey, String callback, String scope, long expiresAt) {
            this.secret = secret;
            this.consumerKey = consumerKey;
            this.callback = callback;
            this.scope = scope;
            this.expiresAt = expiresAt;
        }
    }

    /** An issued access token (OAuth 2, or OAuth 1 with its secret). */
    private static final class AccessToken {
        final String userId;
        final String secret;
        final String scope;
        final long expiresAt;

        AccessToken(String userId, String secret, String scope, long expiresAt) {
            this.userId = userId;
            this.secret = secret;
            this.scope = scope;
            this.expiresAt = expiresAt;
        }
    }
}
