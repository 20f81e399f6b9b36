/*
 * Stand-in for linkedin-j's LinkedInOAuthServiceFactory (same name, so it shadows the class in
 * linkedin-j-core 1.0.416, which lacks the three-argument createLinkedInOAuthService with a scope
 * that LinkedinDialog calls). Its services make the two OAuth 1.0a calls LinkedinDialog needs, the
 * request token (with the callback) and the access token (with the verifier), as plain form POSTs
 * to the sign-in stand-in at Config.local(...) addresses. The stand-in checks no consumer key,
 * scope or signature, so none is sent; the services' other methods are not provided.
 */
package com.google.code.linkedinapi.client.oauth;

import com.lorberix.Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LinkedInOAuthServiceFactory {

    private static final LinkedInOAuthServiceFactory INSTANCE = new LinkedInOAuthServiceFactory();

    private LinkedInOAuthServiceFactory() {
    }

    public static LinkedInOAuthServiceFactory getInstance() {
        return INSTANCE;
    }

    /**
     * In this stub the consumer key, secret and scope are ignored, unlike linkedin-j, which builds
     * its service from the consumer key and secret.
     */
    public LinkedInOAuthService createLinkedInOAuthService(String consumerKey, String consumerSecret, String scope) {
        return new HttpOAuthService();
    }

    /**
     * OAuth 1.0a client for LinkedIn's /uas/oauth endpoints.
     */
    static final class HttpOAuthService implements LinkedInOAuthService {

        static final String REQUEST_TOKEN_URL = "https://api.linkedin.com/uas/oauth/requestToken";
        static final String AUTHORIZE_URL = "https://www.linkedin.com/uas/oauth/authorize";
        static final String ACCESS_TOKEN_URL = "https://api.linkedin.com/uas/oauth/accessToken";

        public LinkedInRequestToken getOAuthRequestToken(String callbackUrl) {
            Map<String, String> reply = post(REQUEST_TOKEN_URL, "oauth_callback=" + encode(callbackUrl));
            LinkedInRequestToken requestToken =
                    new LinkedInRequestToken(reply.get("oauth_token"), reply.get("oauth_token_secret"));
            requestToken.setAuthorizationUrl(
                    Config.local(AUTHORIZE_URL) + "?oauth_token=" + encode(requestToken.getToken()));
            return requestToken;
        }

        public LinkedInAccessToken getOAuthAccessToken(LinkedInRequestToken requestToken, String oauthVerifier) {
            Map<String, String> reply = post(ACCESS_TOKEN_URL,
                    "oauth_token=" + encode(requestToken.getToken()) + "&oauth_verifier=" + encode(oauthVerifier));
            return new LinkedInAccessToken(reply.get("oauth_token"), reply.get("oauth_token_secret"));
        }

        public LinkedInRequestToken getOAuthRequestToken() {
            throw notProvided();
        }

        public void signRequestWithToken(HttpURLConnection request, LinkedInAccessToken accessToken) {
            throw notProvided();
        }

        public void invalidateAccessToken(LinkedInAccessToken accessToken) {
            throw notProvided();
        }

        public void setRequestHeaders(Map<String, String> requestHeaders) {
            throw notProvided();
        }

        public Map<String, String> getRequestHeaders() {
            throw notProvided();
        }

        public void addRequestHeader(String headerName, String headerValue) {
            throw notProvided();
        }

        public void removeRequestHeader(String headerName) {
            throw notProvided();
        }

        public void addLocale(Locale locale) {
            throw notProvided();
        }

        private static UnsupportedOperationException notProvided() {
            return new UnsupportedOperationException("Not part of the stand-in");
        }

        /** POSTs the form to the address's local counterpart; returns the form reply. */
        private static Map<String, String> post(String url, String form) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(Config.local(url)).openConnection();
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
                if (connection.getResponseCode() != 200) {
                    throw new LinkedInOAuthServiceException("HTTP " + connection.getResponseCode() + " from " + url);
                }
                Map<String, String> reply = new HashMap<String, String>();
                try (InputStream in = connection.getInputStream()) {
                    for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                        int eq = pair.indexOf('=');
                        if (eq > 0) {
                            reply.put(pair.substring(0, eq),
                                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                        }
                    }
                }
                return reply;
            } catch (IOException e) {
                throw new LinkedInOAuthServiceException(e);
            }
        }

        private static String encode(String text) {
            return URLEncoder.encode(text, StandardCharsets.UTF_8);
        }
    }
}
