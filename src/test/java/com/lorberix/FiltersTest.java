package com.lorberix;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.lorberix.activity.CoreAppActivity;
import com.lorberix.fragment.MainFragment;
import com.lorberix.model.Tag;
import com.lorberix.model.TagGroup;
import com.lorberix.model.api.WeaveApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static com.lorberix.CardsTest.ids;
import static org.junit.Assert.assertEquals;

/**
 * The filters dialog of the cards tab (FiltersDialogFragment, opened by the Filters button):
 * it shows the filters stored on the backend, saves the user's choices and reloads the cards,
 * resets them, and gives up with a message when they cannot be loaded. Mara uses the app in San
 * Francisco; Daniel (her colleague, software engineer) and Priya (health founder) are near, Tomás
 * (designer at a software firm) 4.8 mi away.
 */
public class FiltersTest extends AppTestCase {

    /**
     * The tag id that the dialog shows as Engineering.
     */
    private static final int ENGINEERING = 201;

    private String mMara, mDaniel, mPriya, mTomas;

    @Test
    public void filtersOpenWithTheStoredValuesAndCancelKeepsThem() throws Exception {
        CoreAppActivity main = start();
        // Stored after the app has started, so the dialog must load them when it opens.
        store("region", true, false, ENGINEERING);

        Dialog dialog = open(main);
        assertEquals(Arrays.asList("region", "Engineering", "Hide Friends"), checked(dialog));
        // Tech is switched on and then cancelled, so none of it may be stored.
        click(dialog, "Tech");
        dialog.findViewById(R.id.filters_cancel).performClick();
        idleUntil("the filters to close", () -> filters(main) == null);
        assertEquals(Arrays.asList("region", "Engineering", "Hide Friends"), checked(open(main)));
    }

    @Test
    public void aTagAndHidePassedAppliedAreStoredAndTheReloadedCardsRespectThem() throws Exception {
        CoreAppActivity main = start();
        // Passes the first card, which is Daniel's.
        main.findViewById(R.id.pass_button).performClick(); // Daniel
        assertEquals(Arrays.asList(mPriya, mTomas), ids(cards(main)));

        Dialog dialog = open(main);
        click(dialog, "Tech");
        click(dialog, "Hide Passed");
        dialog.findViewById(R.id.filters_apply).performClick();
        idleUntil("the filters to close", () -> filters(main) == null);
        // Passed Daniel would be back after a plain reload; Priya is not in tech.
        idleUntil("the filtered cards", () -> ids(cards(main)).equals(Arrays.asList(mTomas)));
        // No radius was chosen, so the dialog stored city. The tag and Hide Passed follow it.
        assertEquals(Arrays.asList("city", "Tech", "Hide Passed"), stored());
    }

    @Test
    public void resetTurnsEverythingOff() throws Exception {
        CoreAppActivity main = start();
        // Every kind of filter is on: a radius other than city, both switches and two tags.
        store("neighborhood", true, true, ENGINEERING, 102);
        Dialog dialog = open(main);

        dialog.findViewById(R.id.filters_reset).performClick();
        // Reset leaves only the radius, set back to city.
        assertEquals(Arrays.asList("city"), checked(dialog));
        dialog.findViewById(R.id.filters_apply).performClick();
        idleUntil("everyone's cards", () -> ids(cards(main)).equals(Arrays.asList(mDaniel, mPriya, mTomas)));
        assertEquals(Arrays.asList("city"), stored());
    }

    @Test
    public void aFailedLoadClosesTheFiltersWithAMessage() throws Exception {
        CoreAppActivity main = start();
        sStubs.reset(); // the backend no longer knows Mara

        // This is not open(), because the dialog never shows its content here.
        main.findViewById(R.id.filters_button).performClick();
        idleUntil("the filters to close", () -> filters(main) == null);
        assertEquals(app().getString(R.string.cards_filters_load_failed), ShadowToast.getTextOfLatestToast());
    }

    /** Signs Daniel, Priya and Tomás up, then Mara; opens the main screen with their cards. */
    private CoreAppActivity start() throws Exception {
        mDaniel = signUp("dT9wE3nL5b", CardsTest.NEAR[0], CardsTest.NEAR[1]);
        mPriya = signUp("pN2vH8cJ6c", 37.7810, -122.4194);
        mTomas = signUp("tL6sG1fK8d", CardsTest.MILES_5[0], CardsTest.MILES_5[1]);
        mMara = signUp("mR4kQ7xP2a", CardsTest.SF[0], CardsTest.SF[1]);
        CoreAppActivity main = Robolectric.buildActivity(CoreAppActivity.class).setup().get();
        // Waits for all three cards, then checks their order.
        idleUntil("the cards", () -> ids(cards(main)).size() == 3);
        assertEquals(Arrays.asList(mDaniel, mPriya, mTomas), ids(cards(main)));
        return main;
    }

    private static MainFragment cards(CoreAppActivity main) {
        return (MainFragment) main.getSupportFragmentManager().findFragmentByTag("cards");
    }

    private static DialogFragment filters(CoreAppActivity main) {
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("filters");
    }

    /** Taps the Filters button and waits until the dialog shows the loaded filters. */
    private static Dialog open(CoreAppActivity main) {
        main.findViewById(R.id.filters_button).performClick();
        DialogFragment filters = filters(main);
        // The content shows only after the filters have loaded.
        idleUntil("the filters", () -> filters.getDialog().findViewById(R.id.filters_content).getVisibility() == View.VISIBLE);
        return filters.getDialog();
    }

    /** The radius value and the names of the switched-on tags shown by the dialog. */
    private static List<String> checked(Dialog dialog) {
        List<String> on = new ArrayList<>();
        for (CompoundButton button : buttons(dialog)) {
            // Radio buttons give their tag, the radius value as the backend stores it, rather than
            // their label.
            if (button.isChecked()) on.add(button instanceof RadioButton ? (String) button.getTag() : button.getText().toString());
        }
        return on;
    }

    private static void click(Dialog dialog, String name) {
        for (CompoundButton button : buttons(dialog)) {
            // Every button with this label is clicked, not only the first.
            if (button.getText().toString().equals(name)) button.performClick();
        }
    }

    private static List<CompoundButton> buttons(Dialog dialog) {
        List<CompoundButton> buttons = new ArrayList<>();
        // Radius buttons come first, so the radius leads the list, as it does in stored().
        for (int id : new int[] {R.id.filters_radius, R.id.filters_groups}) {
            ViewGroup group = (ViewGroup) dialog.findViewById(id);
            for (int i = 0; i < group.getChildCount(); i++) {
                // Only direct children of each container are read.
                if (group.getChildAt(i) instanceof CompoundButton) buttons.add((CompoundButton) group.getChildAt(i));
            }
        }
        return buttons;
    }

    /** Stores Mara's filters on the backend, as another device of hers would. */
    private void store(String radius, boolean hideFriends, boolean hidePassed, int... tagIds) {
        List<Tag> tags = new ArrayList<>();
        for (int id : tagIds) {
            // Only id and state are set. The names come back from the backend.
            Tag tag = new Tag();
            tag.setId(id);
            tag.setOn(true);
            tags.add(tag);
        }
        AtomicReference<String> reply = new AtomicReference<>();
        app().weaveApi.saveFilters(mMara, radius, tags, hideFriends, hidePassed, new WeaveApi.SimpleCallback() {
            public void onSuccess() {
                reply.set("saved");
            }

            public void onFailure(String message) {
                reply.set(message);
            }
        });
        idleUntil("users/filters", () -> reply.get() != null);
        assertEquals("saved", reply.get());
    }

    /** Mara's filters as the backend has them: the radius and the names of the tags on. */
    private List<String> stored() {
        AtomicReference<List<String>> reply = new AtomicReference<>();
        app().weaveApi.getFilters(mMara, new WeaveApi.FiltersCallback() {
            public void onSuccess(String radius, List<TagGroup> groups, boolean hideFriends, boolean hidePassed) {
                // Built in the same order as checked(), so the two lists compare directly.
                List<String> on = new ArrayList<>(Arrays.asList(radius));
                for (TagGroup group : groups) {
                    for (Tag tag : group.getTags()) {
                        if (tag.getOn()) on.add(tag.getName());
                    }
                }
                if (hideFriends) on.add("Hide Friends");
                if (hidePassed) on.add("Hide Passed");
                reply.set(on);
            }

            public void onFailure(String message) {
                throw new AssertionError(message);
            }
        });
        idleUntil("the stored filters", () -> reply.get() != null);
        return reply.get();
    }
}
