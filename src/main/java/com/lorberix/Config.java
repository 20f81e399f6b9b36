package com.lorberix;

/**
 * LinkedIn OAuth constants and the address setting for the outside services.
 */
public class Config {

    public static String LINKEDIN_CONSUMER_KEY = "YOUR_LINKEDIN_CONSUMER_KEY";
    public static String LINKEDIN_CONSUMER_SECRET = "YOUR_LINKEDIN_CONSUMER_SECRET";
    public static String scopeParams = "r_fullprofile+r_emailaddress";

    public static String OAUTH_CALLBACK_SCHEME = "x-oauthflow-linkedin";
    public static String OAUTH_CALLBACK_HOST = "callback";
    public static String OAUTH_CALLBACK_URL = OAUTH_CALLBACK_SCHEME + "://" + OAUTH_CALLBACK_HOST;

    /**
     * The system property "lorberix.server" ("host:port") points every outside address at one
     * machine, e.g. the stand-ins in stubs/. Unset, the addresses the code names are kept.
     */
    public static String server() {
        return System.getProperty("lorberix.server");
    }

    /**
     * Returns url with its scheme and host replaced by the server setting; path and query stay.
     */
    public static String local(String url) {
        String server = server();
        if (server == null) {
            return url;
        }
        String rest = url.substring(url.indexOf("://") + 3);
        int slash = rest.indexOf('/');
        return "http://" + server + (slash < 0 ? "/" : rest.substring(slash));
    }
}
