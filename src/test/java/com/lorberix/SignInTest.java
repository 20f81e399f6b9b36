/*
 * These tests drive sign-in under Robolectric against local HTTP servers. The login button starts
 * LinkedinActivity, whose WebView is given an authorization page URL. choose() fetches that page
 * over plain HTTP, picks a link and returns the Location it redirects to. redirect() hands that
 * Location to the WebView's client, as a real page load would. Each test then checks which
 * activity was started next, which dialog is showing and what the local store and backend hold.
 * Other tests cover the tutorial pages, skipping login with a valid token, and the OAuth 1
 * LinkedinDialog.
 */
package com.lorberix;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.lorberix.activity.CoreAppActivity;
import com.lorberix.activity.LinkedinActivity;
import com.lorberix.activity.LoginActivity;
import com.lorberix.activity.TutorialActivity;
import com.lorberix.linkedin.AsyncResourceLoader;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4: sign-in (LoginActivity, LinkedinActivity, the OAuth pages), the tutorial, LinkedinDialog. */
public class SignInTest extends AppTestCase {

    /**
     * The id used in the sign-in page's "user-<id>" link. The tests expect it back as the stored
     * linkedin_id, and the last test passes it to signUp.
     */
    private static final String MARA = "mR4kQ7xP2a";

    /** The sign-in page's link for a choice ("user-<id>" or "deny"), followed to its redirect. */
    private static String choose(String pageUrl, String linkId) throws Exception {
        // The shadow WebView only records the URL it was told to load, so the page is fetched here
        // directly.
        HttpURLConnection page = (HttpURLConnection) new URL(pageUrl).openConnection();
        String html;
        try (InputStream in = page.getInputStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The id attribute must come straight before href, both in double quotes. For linkId
        // "deny" and the markup id="deny" href="/a?x=1&amp;y=2", group(1) is "/a?x=1&amp;y=2", a
        // path on Config.server().
        Matcher link = Pattern.compile("id=\"" + linkId + "\" href=\"([^\"]*)\"").matcher(html);
        // The whole page is the failure message, so a missing link shows what was served instead.
        assertTrue(html, link.find());
        // The href is HTML-escaped, so "&amp;" is turned back into "&" to get the real query
        // string.
        HttpURLConnection choice = (HttpURLConnection) new URL("http://" + Config.server()
                + link.group(1).replace("&amp;", "&")).openConnection();
        // With redirects off, the Location header is returned rather than followed. That header is
        // the app's callback URL. Reading the header sends the request.
        choice.setInstanceFollowRedirects(false);
        String location = choice.getHeaderField("Location");
        assertNotNull("redirect after choosing " + linkId, location);
        return location;
    }

    /** Hands a redirect to the WebView's client, as the WebView does when the page redirects. */
    private static boolean redirect(WebView web, String location) {
        // The return value is whether the app's client takes the URL over itself. The tests assert
        // true for every callback.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location);
    }

    /** Taps the launcher's sign-in button and opens the sign-in screen it starts. */
    private static ActivityController<LinkedinActivity> signInFromLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_button).performClick();
        // getNextStartedActivity takes the intent off the queue, and the same intent then builds
        // the LinkedinActivity. This copies what the login screen passes on.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(LinkedinActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LinkedinActivity.class, next).setup();
    }

    /** Takes the next started activity's class name off the (app-wide) queue. */
    private static String nextStarted(android.app.Activity activity) {
        // Gives null when nothing has been started. Each start is consumed by the call that sees
        // it, which is why the idleUntil lambdas can poll it repeatedly.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when no dialog exists or the latest one was dismissed.
        // assertNull(latestDialogMessage()) therefore means no error is on screen.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void newUserSignsInFromLoginAndEndsOnTheTutorialStoredLocallyAndOnTheBackend() throws Exception {
        LinkedinActivity signIn = signInFromLogin().get();
        WebView web = (WebView) signIn.findViewById(R.id.oauth_webview);
        // Choosing the user link and handing its redirect back to the WebView completes the
        // authorization. Token exchange and profile calls then run asynchronously, hence the waits
        // below.
        assertTrue(redirect(web, choose(shadowOf(web).getLastLoadedUrl(), "user-" + MARA)));
        idleUntil("the tutorial", () -> TutorialActivity.class.getName().equals(nextStarted(signIn)));
        // The activity finishing is the last step of the sign-in that is waited for. By then the
        // local store should hold the user.
        idleUntil("the full profile saved", signIn::isFinishing);
        assertNull(latestDialogMessage());

        LocalStore.UserData user = app().localstore.loadUserData();
        assertEquals("Mara", user.firstname);
        assertEquals(MARA, user.linkedin_id);
        // The stored expiry must lie more than one day (86400000 ms) ahead of now.
        assertTrue(app().localstore.loadAccessData().expiryDate.getTime() > System.currentTimeMillis() + 86400000L);
        AtomicReference<JSONObject> profile = new AtomicReference<>();
        // The profile is read back through the app's own API client, so the check covers the
        // backend and not only the local store.
        app().weaveApi.getUserProfile(user.id, callback(profile));
        idleUntil("the stored profile", () -> profile.get() != null);
        assertTrue(profile.get().toString(), profile.get().toString().contains("Mara"));
    }

    @Test
    public void deniedOrStaleSignInShowsTheErrorAndTheNextAttemptSucceeds() throws Exception {
        LinkedinActivity signIn = signInFromLogin().get();
        WebView web = (WebView) signIn.findViewById(R.id.oauth_webview);
        String firstPage = shadowOf(web).getLastLoadedUrl();
        // This redirect is fetched from the first page but not delivered yet. It is replayed
        // later, after a new attempt has begun.
        String staleChoice = choose(firstPage, "user-" + MARA);

        // Denying must show connection_error and load a new authorization page.
        assertTrue(redirect(web, choose(firstPage, "deny")));
        assertEquals(signIn.getString(R.string.connection_error), latestDialogMessage());
        String secondPage = shadowOf(web).getLastLoadedUrl();
        // A different URL shows that a new attempt was started rather than the old page kept.
        assertNotEquals("a fresh attempt is offered", firstPage, secondPage);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // A redirect from the earlier attempt no longer matches this one's state.
        assertTrue(redirect(web, staleChoice));
        assertEquals(signIn.getString(R.string.connection_error), latestDialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Queued main-thread work from the stale redirect runs first, so the null checks below see
        // its full effect.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(nextStarted(signIn));
        // A null user id means nothing from the rejected attempts was saved.
        assertNull(app().localstore.loadUserData().id);

        // The third attempt uses whatever page is loaded now and must succeed normally.
        assertTrue(redirect(web, choose(shadowOf(web).getLastLoadedUrl(), "user-" + MARA)));
        idleUntil("the tutorial", () -> TutorialActivity.class.getName().equals(nextStarted(signIn)));
        assertEquals(MARA, app().localstore.loadUserData().linkedin_id);
    }

    @Test
    public void aCodeTheTokenCallRefusesShowsTheErrorAndStoresNothing() throws Exception {
        LinkedinActivity signIn = signInFromLogin().get();
        WebView web = (WebView) signIn.findViewById(R.id.oauth_webview);
        String location = choose(shadowOf(web).getLastLoadedUrl(), "user-" + MARA);
        sStubs.reset(); // LinkedIn no longer knows the code (as when it expires)
        // The Location still carries the code fetched before the reset, which the token call now
        // refuses.
        assertTrue(redirect(web, location));
        idleUntil("the error dialog", () -> latestDialogMessage() != null);
        assertEquals(signIn.getString(R.string.connection_error), latestDialogMessage());
        assertNull(nextStarted(signIn));
        // A null access token shows nothing was stored on failure.
        assertNull(app().localstore.loadAccessData().accessToken);
    }

    @Test
    public void leavingTheScreenDuringTheTokenExchangeStillEndsOnTheTutorial() throws Exception {
        ActivityController<LinkedinActivity> controller = signInFromLogin();
        WebView web = (WebView) controller.get().findViewById(R.id.oauth_webview);
        assertTrue(redirect(web, choose(shadowOf(web).getLastLoadedUrl(), "user-" + MARA)));
        // The activity is paused and stopped while the token exchange may still be running. Idling
        // lets results arrive while it is stopped.
        controller.pause().stop();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After a normal restart the pending result must still lead to the tutorial, with no error
        // dialog.
        controller.restart().start().resume();
        idleUntil("the tutorial", () -> TutorialActivity.class.getName().equals(nextStarted(controller.get())));
        assertNull(latestDialogMessage());
    }

    @Test
    public void failedProfileCallShowsTheErrorDialog() throws Exception {
        // The activity is built without the login intent, and onDone is fed a Result by hand,
        // skipping the WebView. The token was never issued, so only the profile call can fail.
        LinkedinActivity signIn = Robolectric.buildActivity(LinkedinActivity.class).setup().get();
        AsyncResourceLoader.Result<Credential> result = new AsyncResourceLoader.Result<Credential>();
        // The expiry is an hour ahead, so the credential is not expired and the failure must come
        // from the profile request.
        result.data = new Credential(BearerToken.queryParameterAccessMethod())
                .setAccessToken("a-token-linkedin-never-issued")
                .setExpirationTimeMilliseconds(System.currentTimeMillis() + 3600000L);
        signIn.onDone(result);
        idleUntil("the error dialog", () -> latestDialogMessage() != null);
        assertEquals(signIn.getString(R.string.connection_error), latestDialogMessage());
        assertNull(app().localstore.loadUserData().id);
        assertNull(nextStarted(signIn));
    }

    @Test
    public void tutorialStartOpensCoreAppOnceForThisVersion() throws Exception {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.tutorial_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Jumps straight to the last of the three pages (index 2) without smooth scrolling.
        pager.setCurrentItem(2, false);
        // Idling lets the pager create the page views.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.view.View start = null;
        // The pager holds more than one page view as children. Each child is checked, and the
        // button must be visible on exactly one.
        for (int i = 0; i < pager.getChildCount(); i++) {
            android.view.View button = pager.getChildAt(i).findViewById(R.id.tutorial_start_button);
            if (button.getVisibility() == android.view.View.VISIBLE) {
                assertNull("only the last page has the start button", start);
                start = button;
            }
        }
        assertNotNull(start);
        start.performClick();
        idleUntil("the main screen", () -> CoreAppActivity.class.getName().equals(nextStarted(tutorial)));
        // The tutorial finishes after opening the main screen.
        assertTrue(tutorial.isFinishing());

        // Seen for this version: the next start goes straight on.
        TutorialActivity again = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        // A second TutorialActivity goes straight to CoreAppActivity without setting its layout,
        // so the pager is not found.
        assertEquals(CoreAppActivity.class.getName(), nextStarted(again));
        assertNull(again.findViewById(R.id.tutorial_pager));
    }

    @Test
    public void signedInUserSkipsTheLoginPagesUntilTheTokenExpires() throws Exception {
        signUp(MARA, 37.7749, -122.4194);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With a valid token, LoginActivity starts CoreAppActivity and finishes without showing
        // the button layout.
        assertEquals(CoreAppActivity.class.getName(), nextStarted(login));
        assertTrue(login.isFinishing());
        assertNull(login.findViewById(R.id.login_button));

        LocalStore.AccessData access = app().localstore.loadAccessData();
        // The expiry is moved one second into the past and saved. A new LoginActivity then starts
        // nothing and shows the login button.
        access.expiryDate = new java.util.Date(System.currentTimeMillis() - 1000);
        app().localstore.saveAccessData(access);
        LoginActivity expired = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(nextStarted(expired));
        assertNotNull(expired.findViewById(R.id.login_button));
    }

    @Test
    public void oauth1DialogHandsTheVerifierToItsListener() throws Exception {
        LoginActivity host = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LinkedinDialog dialog = new LinkedinDialog(host, null);
        AtomicReference<String> verifier = new AtomicReference<>();
        // The listener only records the verifier for the assertions below.
        dialog.setVerifierListener(verifier::set);
        dialog.show();
        WebView web = dialog.findViewById(R.id.webkitWebView1);
        // The dialog fetches a request token before loading the page, so the test waits until a
        // URL has been recorded.
        idleUntil("the authorization page", () -> shadowOf(web).getLastLoadedUrl() != null);

        String callback = choose(shadowOf(web).getLastLoadedUrl(), "user-" + MARA);
        assertTrue(callback, callback.startsWith(Config.OAUTH_CALLBACK_URL));
        // The callback's oauth_verifier query parameter must reach the listener, and the dialog
        // must close.
        assertTrue(redirect(web, callback));
        assertEquals(Uri.parse(callback).getQueryParameter("oauth_verifier"), verifier.get());
        assertFalse(dialog.isShowing());
        // The verifier is the one LinkedIn issued for the dialog's request token.
        assertNotNull(LinkedinDialog.oAuthService.getOAuthAccessToken(LinkedinDialog.requestToken, verifier.get()));

        // Without a request token (LinkedIn refuses) the dialog closes.
        HttpServer refusing = pointAt(answering(500, ""));
        try {
            LinkedinDialog refused = new LinkedinDialog(host, null);
            refused.show();
            idleUntil("the dialog to close", () -> !refused.isShowing());
        } finally {
            backToStandIns(refusing);
        }
    }
}
