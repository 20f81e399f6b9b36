package com.lorberix;

import android.os.Looper;

import com.lorberix.model.LinkedInPersonFromJsonConverter;
import com.lorberix.model.api.WeaveApi;
import com.lorberix.stubs.Stubs;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the stand-ins from stubs/, with fresh state for each test.
 * The app's singletons outlive one test's Application, so they are cleared after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /** Text a user types: accents, a dash, a euro sign, a check mark and double quotes. */
    protected static final String TYPED = "Olá — €2 ✓, bring your \"design system\" slides";

    /**
     * One set of stubs serves every test of a class; reset() after each test empties its data.
     */
    protected static Stubs sStubs;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // Port 0 lets the system pick a free port; port() reports the one chosen.
        sStubs = Stubs.start(0);
    }

    @AfterClass
    public static void stopStandIns() {
        sStubs.stop();
    }

    @After
    public void clearSingletons() throws Exception {
        // The next test's application is made before its @Before: clear the stand-ins' data here.
        sStubs.reset();
        // Each static field is nulled so the next test's application builds its own; a renamed
        // field throws here and fails every test.
        clear("com.lorberix.model.Persons", "mPersonsInstance");
        clear("com.lorberix.model.Groups", "sGroups");
        clear("com.lorberix.model.MatchList", "sMatchListModel");
        clear("com.lorberix.model.Filters", "mFiltersInstance");
        clear("com.lorberix.model.api.WeaveApi", "sApi");
        clear("com.lorberix.model.api.PusherAPI", "sPusherAPI");
        clear("com.lorberix.ActivityTracker", "mInstance");
        // Clearing the default bus drops subscribers a test registered, so none of them hears the
        // next test's events.
        clear("de.greenrobot.event.EventBus", "defaultInstance");
        WeaveApplication.setCurrentActivity(null);
        WeaveApplication.setCurrentFragment(null);
        // Destroyed so the next application can initialise the loader again; AppStartTest checks
        // isInited.
        ImageLoader.getInstance().destroy();
        // Parse.destroy() without stopping its offline queue, which Robolectric never started.
        clear("com.parse.Parse", "eventuallyQueue");
        // The core plugins and ParsePlugins are reset so the next application's Parse setup starts
        // from nothing.
        Object corePlugins = invoke(Class.forName("com.parse.ParseCorePlugins"), null, "getInstance");
        invoke(corePlugins.getClass(), corePlugins, "reset");
        invoke(Class.forName("com.parse.ParsePlugins"), null, "reset");
    }

    /**
     * Calls a declared method with no arguments; target is null for a static method.
     */
    private static Object invoke(Class<?> type, Object target, String name) throws Exception {
        Method method = type.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
    }

    /**
     * Works only for static fields, since null is passed as the instance.
     */
    private static void clear(String className, String fieldName) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Points every outside address at a server of the test's own, which hands each call to the
     * handler; backToStandIns undoes it.
     */
    protected static HttpServer pointAt(HttpHandler handler) throws IOException {
        // Loopback on a free port; the cached pool lets a slow call not hold up the others.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", handler);
        server.start();
        // A process-wide property: callers must reach backToStandIns, in a finally, or later tests
        // keep calling this server.
        System.setProperty("lorberix.server", "127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    protected static void backToStandIns(HttpServer server) {
        System.setProperty("lorberix.server", "127.0.0.1:" + sStubs.port());
        // stop(0) returns without waiting for exchanges still in progress.
        server.stop(0);
    }

    /** A handler that answers every call with the status and body. */
    protected static HttpHandler answering(int status, String body) {
        return exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // -1 sends no body at all; a length of 0 would mean a chunked body of unknown length.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        };
    }

    protected static WeaveApplication app() {
        return (WeaveApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Signs a user of the LinkedIn stand-in up as LinkedinActivity does (token, LinkedIn profile,
     * users/update, full_profiles/save, LocalStore), then sends a location. Returns the user id.
     */
    protected static String signUp(String linkedInId, double latitude, double longitude) throws Exception {
        // Each step waits for its reply because the next one needs its result: token, profile,
        // user id.
        final WeaveApi api = app().weaveApi;
        final String token = linkedInToken(linkedInId);
        final AtomicReference<JSONObject> profile = new AtomicReference<>();
        api.getLinkedinProfile(token, callback(profile));
        idleUntil("the LinkedIn profile", () -> profile.get() != null);
        com.google.code.linkedinapi.schema.Person person = new LinkedInPersonFromJsonConverter().getPerson(profile.get());

        final AtomicReference<JSONObject> user = new AtomicReference<>();
        api.update(person.getId(), profile.get().optString("emailAddress"), person, token, callback(user));
        idleUntil("users/update", () -> user.get() != null);
        LocalStore store = app().localstore;
        // UserData, AccessData and Location are inner classes, so each needs the store instance.
        LocalStore.UserData data = store.new UserData();
        data.id = user.get().getString("id");
        data.firstname = user.get().getString("first_name");
        data.lastname = user.get().getString("last_name");
        data.picture_url = user.get().getString("picture_url");
        data.linkedin_id = user.get().getString("linkedin_id");
        store.saveUserData(data);
        LocalStore.AccessData access = store.new AccessData();
        access.accessToken = token;
        // Expires one hour ahead: 3600000 ms.
        access.expiryDate = new java.util.Date(System.currentTimeMillis() + 3600000);
        store.saveAccessData(access);

        final AtomicReference<JSONObject> saved = new AtomicReference<>();
        api.saveFullProfile(data.id, person, new WeaveApi.SaveCallback() {
            public void onSuccess(JSONObject response) {
                saved.set(response);
            }

            // A failed save still ends the wait, so sign-up goes on rather than timing out.
            public void onFailure(JSONObject error) {
                saved.set(new JSONObject());
            }
        });
        idleUntil("full_profiles/save", () -> saved.get() != null);

        LocalStore.Location location = store.new Location();
        location.latitude = latitude;
        location.longitude = longitude;
        location.lastLocationUpdate = new java.util.Date();
        store.saveLocation(location);
        final AtomicReference<JSONObject> located = new AtomicReference<>();
        api.updateLocation(data.id, latitude, longitude, callback(located));
        idleUntil("users/location", () -> located.get() != null);
        return data.id;
    }

    /** A callback that keeps the reply, or an empty object on failure or an empty reply. */
    protected static WeaveApi.UpdateCallback callback(final AtomicReference<JSONObject> reply) {
        return new WeaveApi.UpdateCallback() {
            public void onSuccess(JSONObject response) {
                // A null reply becomes an empty object so waits on a non-null value still end.
                reply.set(response != null ? response : new JSONObject());
            }

            public void onFailure(JSONObject error) {
                reply.set(new JSONObject());
            }
        };
    }

    /**
     * What a user's browser does on the stand-in's sign-in page: chooses the user, follows the
     * redirect's code, and exchanges it for an access token.
     */
    protected static String linkedInToken(String linkedInId) throws Exception {
        String base = "http://127.0.0.1:" + sStubs.port() + "/uas/oauth2/";
        HttpURLConnection choose = (HttpURLConnection) new URL(base + "authorization?response_type=code"
                + "&client_id=test&redirect_uri=http%3A%2F%2Flocalhost%2Fcb&state=s&user=" + linkedInId).openConnection();
        // The redirect is not followed so its Location header, carrying the code, can be read.
        choose.setInstanceFollowRedirects(false);
        String location = choose.getHeaderField("Location");
        assertNotNull("redirect from the sign-in page", location);
        String code = location.replaceAll(".*[?&]code=([^&]*).*", "$1");
        HttpURLConnection exchange = (HttpURLConnection) new URL(base + "accessToken").openConnection();
        // Writing a body makes this request a POST.
        exchange.setDoOutput(true);
        try (OutputStream out = exchange.getOutputStream()) {
            out.write(("grant_type=authorization_code&code=" + code + "&redirect_uri=http%3A%2F%2Flocalhost%2Fcb"
                    + "&client_id=test&client_secret=test").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = exchange.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("access_token");
        }
    }

    /**
     * Runs the main looper until the condition holds; replies come from the HTTP client's threads.
     */
    protected static void idleUntil(String what, BooleanSupplier condition) {
        // Thirty-second deadline; the condition is checked once more after each idle before timing
        // out.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Runs main-thread tasks, where the client's callbacks are delivered.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
