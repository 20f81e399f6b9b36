/*
 * Stand-in for linkedin-j's LinkedInOAuthServiceFactory (same name, so it shadows the class in
 * linkedin-j-core 1.0.416, which lacks the three-argument createLinkedInOAuthService with a scope
 * that LinkedinDialog calls). The services it makes do LinkedIn's OAuth 1.0a request-token and
 * access-token calls over plain HttpURLConnection against Config.local(...) addresses, signed with
 * the PLAINTEXT method. Request signing and token invalidation are not provided.
 */
package com.google.code.linkedinapi.client.oauth;

import com.lorberix.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class LinkedInOAuthServiceFactory {

    private static LinkedInOAuthServiceFactory instance;

    private LinkedInOAuthServiceFactory() {
    }

    public static synchronized LinkedInOAuthServiceFactory getInstance() {
        if (instance == null) {
            instance = new LinkedInOAuthServiceFactory();
        }
        return instance;
    }

    public LinkedInOAuthService createLinkedInOAuthService(String consumerKey, String consumerSecret) {
        return createLinkedInOAuthService(consumerKey, consumerSecret, null);
    }

    public LinkedInOAuthService createLinkedInOAuthService(LinkedInApiConsumer consumer) {
        if (consumer == null) {
            throw new IllegalArgumentException("api consumer cannot be null.");
        }
        return createLinkedInOAuthService(consumer.getConsumerKey(), consumer.getConsumerSecret(), null);
    }

    /**
     * scope is sent as the request token call's scope parameter, already query-encoded (e.g.
     * "r_fullprofile+r_emailaddress"); null sends none.
     */
    public LinkedInOAuthService createLinkedInOAuthService(String consumerKey, String consumerSecret, String scope) {
        if (consumerKey == null || consumerKey.length() == 0) {
            throw new IllegalArgumentException("consumer key cannot be null or empty.");
        }
        if (consumerSecret == null || consumerSecret.length() == 0) {
            throw new IllegalArgumentException("consumer secret cannot be null or empty.");
        }
        return new HttpOAuthService(consumerKey, consumerSecret, scope);
    }

    /**
     * OAuth 1.0a client for LinkedIn's /uas/oauth endpoints.
     */
    static final class HttpOAuthService implements LinkedInOAuthService {

        static final String REQUEST_TOKEN_URL = "https://api.linkedin.com/uas/oauth/requestToken";
        static final String AUTHORIZE_URL = "https://www.linkedin.com/uas/oauth/authorize";
        static final String ACCESS_TOKEN_URL = "https://api.linkedin.com/uas/oauth/accessToken";

        private final String mConsumerKey;
        private final String mConsumerSecret;
        private final String mScope;
        private final Map<String, String> mRequestHeaders = new HashMap<String, String>();
        private final SecureRandom mRandom = new SecureRandom();

        HttpOAuthService(String consumerKey, String consumerSecret, String scope) {
            mConsumerKey = consumerKey;
            mConsumerSecret = consumerSecret;
            mScope = scope;
        }

        public LinkedInRequestToken getOAuthRequestToken() {
            return getOAuthRequestToken("oob");
        }

        public LinkedInRequestToken getOAuthRequestToken(String callbackUrl) {
            Map<String, String> oauth = oauthParams(null);
            oauth.put("oauth_callback", callbackUrl == null ? "oob" : callbackUrl);
            oauth.put("oauth_signature", encode(mConsumerSecret) + "&");
            String url = Config.local(REQUEST_TOKEN_URL);
            if (mScope != null && mScope.length() > 0) {
                url += "?scope=" + mScope;
            }
            Map<String, String> reply = post(url, oauth);
            String token = reply.get("oauth_token");
            String secret = reply.get("oauth_token_secret");
            if (token == null || secret == null) {
                throw new LinkedInOAuthServiceException("Request token reply lacks oauth_token or oauth_token_secret");
            }
            LinkedInRequestToken requestToken = new LinkedInRequestToken(token, secret);
            requestToken.setAuthorizationUrl(Config.local(AUTHORIZE_URL) + "?oauth_token=" + encode(token));
            requestToken.setExpirationTime(expiration(reply.get("oauth_expires_in")));
            return requestToken;
        }

        public LinkedInAccessToken getOAuthAccessToken(LinkedInRequestToken requestToken, String oauthVerifier) {
            if (requestToken == null) {
                throw new IllegalArgumentException("request token cannot be null.");
            }
            Map<String, String> oauth = oauthParams(requestToken.getToken());
            oauth.put("oauth_verifier", oauthVerifier);
            oauth.put("oauth_signature", encode(mConsumerSecret) + "&" + encode(requestToken.getTokenSecret()));
            Map<String, String> reply = post(Config.local(ACCESS_TOKEN_URL), oauth);
            String token = reply.get("oauth_token");
            String secret = reply.get("oauth_token_secret");
            if (token == null || secret == null) {
                throw new LinkedInOAuthServiceException("Access token reply lacks oauth_token or oauth_token_secret");
            }
            LinkedInAccessToken accessToken = new LinkedInAccessToken(token, secret);
            accessToken.setExpirationTime(expiration(reply.get("oauth_expires_in")));
            return accessToken;
        }

        public void signRequestWithToken(HttpURLConnection request, LinkedInAccessToken accessToken) {
            throw new UnsupportedOperationException("Request signing is not part of the stand-in");
        }

        public void invalidateAccessToken(LinkedInAccessToken accessToken) {
            throw new UnsupportedOperationException("Token invalidation is not part of the stand-in");
        }

        public void setRequestHeaders(Map<String, String> requestHeaders) {
            mRequestHeaders.clear();
            mRequestHeaders.putAll(requestHeaders);
        }

        public Map<String, String> getRequestHeaders() {
            return mRequestHeaders;
        }

        public void addRequestHeader(String headerName, String headerValue) {
            mRequestHeaders.put(headerName, headerValue);
        }

        public void removeRequestHeader(String headerName) {
            mRequestHeaders.remove(headerName);
        }

        public void addLocale(Locale locale) {
            String language = locale.toString().replace('_', '-');
            String current = mRequestHeaders.get("Accept-Language");
            mRequestHeaders.put("Accept-Language", current == null ? language : current + ", " + language);
        }

        private Map<String, String> oauthParams(String token) {
            Map<String, String> oauth = new LinkedHashMap<String, String>();
            oauth.put("oauth_consumer_key", mConsumerKey);
            oauth.put("oauth_nonce", Long.toHexString(mRandom.nextLong()));
            oauth.put("oauth_signature_method", "PLAINTEXT");
            oauth.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            oauth.put("oauth_version", "1.0");
            if (token != null) {
                oauth.put("oauth_token", token);
            }
            return oauth;
        }

        /** POSTs with the OAuth parameters in the Authorization header; returns the form reply. */
        private Map<String, String> post(String url, Map<String, String> oauth) {
            StringBuilder header = new StringBuilder("OAuth ");
            for (Map.Entry<String, String> entry : oauth.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                if (header.length() > 6) {
                    header.append(", ");
                }
                header.append(encode(entry.getKey())).append("=\"").append(encode(entry.getValue())).append('"');
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setInstanceFollowRedirects(false);
                for (Map.Entry<String, String> entry : mRequestHeaders.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
                connection.setRequestProperty("Authorization", header.toString());
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.close();
                int status = connection.getResponseCode();
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                String body = in == null ? "" : new String(readAll(in), "UTF-8");
                if (status != 200) {
                    throw new LinkedInOAuthServiceException("HTTP " + status + " from " + url + ": " + body);
                }
                return parseForm(body);
            } catch (IOException e) {
                throw new LinkedInOAuthServiceException(e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private static Date expiration(String expiresInSeconds) {
            if (expiresInSeconds == null) {
                return null;
            }
            try {
                return new Date(System.currentTimeMillis() + Long.parseLong(expiresInSeconds.trim()) * 1000);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        private static Map<String, String> parseForm(String body) {
            Map<String, String> params = new HashMap<String, String>();
            for (String pair : body.trim().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
            return params;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        }

        /** OAuth's percent-encoding (RFC 3986 unreserved characters kept). */
        private static String encode(String text) {
            if (text == null) {
                return "";
            }
            try {
                return URLEncoder.encode(text, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }

        private static String decode(String text) {
            try {
                return URLDecoder.decode(text, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                return text;
            }
        }
    }
}
