/*
 * Robolectric tests that build the profile screen, the blurb editor and the connections list
 * against the backend behind app().weaveApi, after signing users up through the shared test base.
 * Each test starts activities with Robolectric, then polls with idleUntil until the asynchronous
 * loads have changed the views, and only then checks text, visibility, toasts and started intents.
 * The helpers build a profile activity for a user id and flatten a view tree into its text, so
 * assertions can search the rendered content without knowing the layout.
 */
package com.lorberix;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorberix.activity.ConnectionsActivity;
import com.lorberix.activity.CoreAppActivity;
import com.lorberix.activity.EditBlurbActivity;
import com.lorberix.activity.FullProfileActivity;
import com.lorberix.model.Person;
import com.lorberix.model.api.WeaveApi;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9: the profile screen, the blurb editor and the connections list. */
public class ProfileTest extends AppTestCase {

    /**
     * Fixed coordinates passed to every signUp and setImpression call in this class.
     */
    private static final double LAT = 37.7749, LON = -122.4194;

    /**
     * Passes the user id under the "userid" extra and runs setup(), so the activity is created,
     * started and resumed; the controller is returned so that a test can pause or recreate it
     * later.
     */
    private static ActivityController<FullProfileActivity> profile(String userId) {
        Intent intent = new Intent(app(), FullProfileActivity.class).putExtra("userid", userId);
        return Robolectric.buildActivity(FullProfileActivity.class, intent).setup();
    }

    /** Every text shown in the view tree, one per line. */
    private static String texts(View view) {
        // Depth-first walk: a TextView (EditText included) adds its text and a newline, a
        // ViewGroup recurses into its children in order, and any other view adds nothing; a group
        // holding TextViews "A" and "B" gives "A\nB\n", which is why assertions can match a title
        // line followed by its date line.
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /**
     * The cast assumes the id names a TextView in this activity; an id missing from the layout
     * makes findViewById return null and this throws.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void anotherUsersProfileShowsNameTitleExperienceEducationAndInsights() throws Exception {
        String daniel = signUp("dT9wE3nL5b", LAT, LON);
        signUp("mR4kQ7xP2a", LAT, LON);
        // The profile shown is the first user's; the second sign-up only exists so that someone
        // else is viewing it and the shared-history insights have a second person to compare with.
        FullProfileActivity activity = profile(daniel).get();
        View details = activity.findViewById(R.id.details);
        // Both texts must be present, so the assertions below never run against a details view
        // that has only part of its content.
        idleUntil("profile and insights", () -> texts(details).contains("Education")
                && texts(details).contains("You both studied at"));

        assertEquals("Daniel Reyes", text(activity, R.id.person_name));
        assertEquals("Senior Software Engineer at Harbor Robotics", text(activity, R.id.person_title));
        String shown = texts(details);
        assertTrue(shown, shown.contains("Senior Software Engineer, Harbor Robotics\nJan 2013 \u2013 Present\n"));
        assertTrue(shown, shown.contains("Bayview Institute of Technology, MS, Electrical Engineering\n2006 \u2013 2008\n"));
        assertTrue(shown, shown.contains("You both worked at Harbor Robotics"));
        assertTrue(shown, shown.contains("You both studied at Westfield University"));
        // Not the signed-in user: no blurb editing, no LinkedIn refresh.
        assertEquals(View.GONE, activity.findViewById(R.id.blurb_edit_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.refresh_button).getVisibility());
    }

    @Test
    public void ownProfileFromTheMenuEditsTheBlurbOnScreenAndOnTheBackend() throws Exception {
        String me = signUp("mR4kQ7xP2a", LAT, LON);
        CoreAppActivity core = Robolectric.buildActivity(CoreAppActivity.class).setup().get();
        // The menu click does not launch anything in Robolectric; getNextStartedActivity takes the
        // recorded intent so the test can check it and build the activity itself.
        shadowOf(core).clickMenuItem(R.id.core_menu_profile);
        Intent opened = shadowOf(core).getNextStartedActivity();
        assertEquals(FullProfileActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(me, opened.getStringExtra("userid"));

        ActivityController<FullProfileActivity> controller =
                Robolectric.buildActivity(FullProfileActivity.class, opened).setup();
        FullProfileActivity first = controller.get();
        idleUntil("own profile", () -> text(first, R.id.person_name).equals("Mara Okafor"));
        assertEquals("", text(first, R.id.blurb));

        first.findViewById(R.id.blurb_edit_button).performClick();
        Intent edit = shadowOf(first).getNextStartedActivity();
        // The profile is paused before the editor starts, following the platform order when
        // another activity comes to the front.
        controller.pause();
        ActivityController<EditBlurbActivity> editor = Robolectric.buildActivity(EditBlurbActivity.class, edit).setup();
        EditText field = (EditText) editor.get().findViewById(R.id.blurb_text);
        // The surrounding spaces check that the saved blurb is trimmed, since the assertions below
        // expect TYPED exactly.
        field.setText("  " + TYPED + "  ");
        editor.get().findViewById(R.id.blurb_save_button).performClick();
        // The editor finishing itself is the only signal the test has that the save went through.
        idleUntil("the blurb saved", () -> editor.get().isFinishing());

        // The page was rebuilt meanwhile (a rotation): it shows the new blurb once more.
        controller.recreate().resume();
        FullProfileActivity profile = controller.get();
        idleUntil("the rebuilt profile", () -> text(profile, R.id.person_name).equals("Mara Okafor"));
        assertEquals(TYPED, text(profile, R.id.blurb));
        profile.findViewById(R.id.blurb_edit_button).performClick();
        // The edit button must hand the blurb now shown to the editor through EXTRA_BLURB.
        assertEquals(TYPED, shadowOf(profile).getNextStartedActivity().getStringExtra(EditBlurbActivity.EXTRA_BLURB));
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        // Reads the profile straight from the backend to prove the blurb was stored, not only
        // shown on screen.
        app().weaveApi.getUserProfile(me, callback(reply));
        idleUntil("the stored profile", () -> reply.get() != null);
        assertEquals(TYPED, reply.get().getJSONObject("user").getString("blurb_text"));

        // A refresh that worked shows the server's message and can't be repeated.
        View refresh = profile.findViewById(R.id.refresh_button);
        // Clears earlier toasts so the wait below can only be satisfied by the answer to this
        // refresh.
        ShadowToast.reset();
        refresh.performClick();
        idleUntil("the refresh answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Your profile has been refreshed from LinkedIn.", ShadowToast.getTextOfLatestToast());
        // After a successful refresh the button stays disabled; the failure case at the end of
        // this class expects the opposite.
        assertFalse(refresh.isEnabled());
    }

    @Test
    public void connectionsListShowsThePeopleInCommon() throws Exception {
        String priya = signUp("pN2vH8cJ6c", LAT, LON);
        String daniel = signUp("dT9wE3nL5b", LAT, LON);
        String mara = signUp("mR4kQ7xP2a", LAT, LON);
        // Priya matched with both Daniel and Mara; Daniel and Mara have not met.
        String[][] accepts = {{priya, daniel}, {daniel, priya}, {priya, mara}, {mara, priya}};
        // Only onSuccess counts, so a refused impression makes the wait below time out instead of
        // letting the test go on with a missing match.
        AtomicInteger answered = new AtomicInteger();
        for (String[] pair : accepts) {
            app().weaveApi.setImpression(pair[0], pair[1], true, 0, LAT, LON, new WeaveApi.UpdateCallback() {
                public void onSuccess(JSONObject response) {
                    answered.incrementAndGet();
                }

                public void onFailure(JSONObject error) {
                }
            });
        }
        idleUntil("the impressions", () -> answered.get() == accepts.length);

        FullProfileActivity profile = profile(daniel).get();
        View thumbnail = profile.findViewById(R.id.person_picture1);
        idleUntil("connection thumbnails", () -> thumbnail.getVisibility() == View.VISIBLE);
        // Exactly one connection is shared, so the second thumbnail slot stays invisible.
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.person_picture2).getVisibility());
        thumbnail.performClick();
        Intent opened = shadowOf(profile).getNextStartedActivity();
        // The thumbnail opens the connections list for the profile's owner, not for the signed-in
        // user.
        assertEquals(daniel, opened.getStringExtra(ConnectionsActivity.EXTRA_USER_ID));

        ConnectionsActivity connections = Robolectric.buildActivity(ConnectionsActivity.class, opened).setup().get();
        ListView list = (ListView) connections.findViewById(R.id.connections_list);
        idleUntil("common connections", () -> list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Priya Natarajan", ((Person) list.getAdapter().getItem(0)).getFullName());
        // The progress indicator must be hidden once the list has its rows.
        assertEquals(View.GONE, connections.findViewById(R.id.connections_progress).getVisibility());
    }

    @Test
    public void failedProfileLoadOrRefreshShowsItsMessageAndLeavesTheButtonEnabled() throws Exception {
        // Signed in as a user the backend no longer knows: the refresh is refused.
        LocalStore.UserData data = app().localstore.new UserData();
        data.id = "4711";
        data.firstname = "Gone";
        app().localstore.saveUserData(data);
        // Every request made while this server is in use gets HTTP 500 with an empty body, so the
        // profile load fails with the connection_error text.
        HttpServer refusing = pointAt(answering(500, ""));
        try {
            // The controller is not needed; only the toast raised by the failed load is checked.
            profile("4711");
            idleUntil("the failed load", () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(app().getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        } finally {
            // In finally, so backToStandIns is given the refusing server even when the wait or the
            // assertion throws.
            backToStandIns(refusing);
        }

        FullProfileActivity profile = profile("4711").get();
        View refresh = profile.findViewById(R.id.refresh_button);
        // The refresh button appears because the id matches the locally stored user, even though
        // the backend cannot find that user.
        idleUntil("own profile", () -> refresh.getVisibility() == View.VISIBLE);
        ShadowToast.reset();
        refresh.performClick();
        idleUntil("the refresh answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Failed to update profile", ShadowToast.getTextOfLatestToast());
        // Unlike a successful refresh, a failed one leaves the button enabled so the user can try
        // again.
        assertTrue(refresh.isEnabled());
    }
}
