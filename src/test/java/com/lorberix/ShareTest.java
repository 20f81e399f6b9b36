/*
 * Robolectric tests for inviting people: the e-mail, SMS and share-app tabs, the invite message
 * screen, and redeeming a group code. Before each test a small contacts provider is registered
 * under the contacts authority and filled with three people, two of whom have a phone number, and
 * then a user signs up. Tests pick a tab, wait for the list rows, click rows, follow the intents
 * the activities start, and check what the backend recorded through invites(). The fixed contact
 * set fixes the counts the tests expect: three e-mail rows and two SMS rows.
 */
package com.lorberix;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorberix.activity.CoreAppActivity;
import com.lorberix.activity.InviteMessageActivity;
import com.lorberix.activity.RedeemActivity;
import com.lorberix.activity.ShareWeaveActivity;
import com.lorberix.model.Contact;
import com.lorberix.model.EmailContactsAdapter;
import com.lorberix.model.Group;
import com.lorberix.model.Groups;
import com.lorberix.model.api.WeaveApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10: inviting by e-mail, SMS and other apps, and redeeming a group code. */
public class ShareTest extends AppTestCase {

    /**
     * Fixed coordinates for the sign-up in contactsAndUser.
     */
    private static final double LAT = 37.7749, LON = -122.4194;

    /**
     * Id of the user signed up before each test; the SMS test expects it in the invite link and
     * the redeem test asks for its groups.
     */
    private String mMe;

    /** The contacts provider's data table, enough for the app's phone, e-mail and name queries. */
    public static class ContactsProvider extends ContentProvider {
        /**
         * An in-memory database created in onCreate, so every provider instance, and with it every
         * test, starts from an empty table.
         */
        private SQLiteDatabase mDb;

        @Override
        public boolean onCreate() {
            mDb = SQLiteDatabase.create(null);
            // The columns follow the contacts data table the app reads: data1 holds the value of
            // the row (name, e-mail or number), data2 and data3 the given and family name.
            mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, raw_contact_id INTEGER,"
                    + " lookup TEXT, display_name TEXT, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            SQLiteQueryBuilder query = new SQLiteQueryBuilder();
            query.setTables("data");
            // Phone and Email URIs are narrowed to rows of their mimetype, Data.CONTENT_URI
            // returns every row, and any other URI gets a null cursor; with the rows from
            // contactsAndUser an Email query sees three rows and a Phone query two.
            String kind = uri.equals(Phone.CONTENT_URI) ? Phone.CONTENT_ITEM_TYPE
                    : uri.equals(Email.CONTENT_URI) ? Email.CONTENT_ITEM_TYPE : null;
            if (kind != null) {
                // appendWhere is ANDed with the caller's selection, so the app's own filters still
                // apply on top of the mimetype.
                query.appendWhere("mimetype = '" + kind + "'");
            } else if (!uri.equals(ContactsContract.Data.CONTENT_URI)) {
                return null;
            }
            return query.query(mDb, projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Answers the given URI with the new row id appended; SQLiteDatabase.insert returns -1
            // when the insert fails, which then ends up in the returned URI.
            return Uri.withAppendedPath(uri, String.valueOf(mDb.insert("data", null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Rows are never removed or changed; the tests only insert and query.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void contactsAndUser() throws Exception {
        // Registering under ContactsContract.AUTHORITY routes the app's contact queries to this
        // provider.
        ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // Each entry is given name, family name, e-mail and phone number; a null number means no
        // phone row is written.
        String[][] people = {{"Ann", "Lee", "ann@example.com", "+1 415 555 0101"},
                {"Bob", "Stone", "bob@example.com", "+1 415 555 0102"},
                {"Cara", "Diaz", "cara@example.com", null}};
        // Contact ids start at 1; each person gets a name row, an e-mail row and, if a number is
        // given, a phone row, so the third person appears on the e-mail tab but not on the SMS
        // tab.
        for (int i = 0; i < people.length; i++) {
            String[] p = people[i];
            row(contacts, i + 1, p, StructuredName.CONTENT_ITEM_TYPE, p[0] + " " + p[1]);
            row(contacts, i + 1, p, Email.CONTENT_ITEM_TYPE, p[2]);
            if (p[3] != null) row(contacts, i + 1, p, Phone.CONTENT_ITEM_TYPE, p[3]);
        }
        // Signs up after the contacts exist, so they are already in place when the share screen
        // first queries them.
        mMe = signUp("mR4kQ7xP2a", LAT, LON);
    }

    /**
     * Every row of one person shares contact_id, raw_contact_id, lookup key "k" plus the id, and
     * display name; data2 and data3 hold the given and family name on every row, whatever the
     * kind.
     */
    private static void row(ContactsProvider contacts, int id, String[] person, String kind, String data1) {
        ContentValues v = new ContentValues();
        v.put("contact_id", id);
        v.put("raw_contact_id", id);
        v.put("lookup", "k" + id);
        v.put("display_name", person[0] + " " + person[1]);
        v.put("mimetype", kind);
        v.put("data1", data1);
        v.put("data2", person[0]);
        v.put("data3", person[1]);
        contacts.insert(ContactsContract.Data.CONTENT_URI, v);
    }

    /**
     * Invites the backend has recorded so far, as JSON objects.
     */
    private static List<JSONObject> invites() {
        return sStubs.backend().invites();
    }

    /**
     * Starts the share screen with source "menu" and selects the action bar tab at the given
     * index; the tests use 0 for e-mail, 1 for SMS and 2 for other apps.
     */
    private static ShareWeaveActivity share(int tab) {
        Intent intent = new Intent(app(), ShareWeaveActivity.class).putExtra(ShareWeaveActivity.EXTRA_SOURCE, "menu");
        ShareWeaveActivity activity = Robolectric.buildActivity(ShareWeaveActivity.class, intent).setup().get();
        activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(tab));
        return activity;
    }

    private static ListView list(ActionBarActivity activity, int id, int rows) {
        // The list is looked up again on each poll since it may not be in the view tree when the
        // wait starts; the count must match exactly, so a wait for one row only passes once a
        // filter has taken effect.
        idleUntil(rows + " rows", () -> {
            ListView list = (ListView) activity.findViewById(id);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == rows;
        });
        return (ListView) activity.findViewById(id);
    }

    private static void click(ListView list, int position) {
        // performItemClick counts header views but the given position does not, so the header
        // count is added; with one header, the first contact is clicked at position 1.
        list.performItemClick(null, position + list.getHeaderViewsCount(), list.getItemIdAtPosition(position));
    }

    @Test
    public void twoChosenEmailContactsGetInvitesOnTheBackend() throws Exception {
        ShareWeaveActivity activity = share(0);
        ListView contacts = list(activity, android.R.id.list, 3);
        // Chooses the first and third contacts, leaving the second out.
        click(contacts, 0);
        click(contacts, 2);
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent invite = shadowOf(activity).getNextStartedActivity();

        InviteMessageActivity message = Robolectric.buildActivity(InviteMessageActivity.class, invite).setup().get();
        idleUntil("the invite text", () -> message.findViewById(R.id.message) != null);
        // The message screen arrives with a default text before the test replaces it with TYPED.
        assertTrue(((EditText) message.findViewById(R.id.message)).getText().toString().contains("join me"));
        ((EditText) message.findViewById(R.id.message)).setText(TYPED);
        message.findViewById(R.id.ok_button).performClick();
        // While the reply waits for the main looper, a garbage collection must not lose it.
        long end = System.currentTimeMillis() + 15000;
        while (invites().size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Thread.sleep(300);
        System.gc();
        idleUntil("the invites sent", message::isFinishing);

        List<String> addresses = new ArrayList<>();
        for (JSONObject sent : invites()) {
            assertEquals("menu", sent.getString("source"));
            assertEquals(TYPED, sent.getString("text"));
            addresses.add(sent.getJSONObject("contact").getString("email"));
        }
        // The order in which invites are recorded is not fixed, so the addresses are sorted before
        // comparing.
        addresses.sort(null);
        assertEquals("[ann@example.com, cara@example.com]", addresses.toString());
    }

    @Test
    public void aRefusedInviteClosesTheSendingDialogAndKeepsTheMessageToTryAgain() throws Exception {
        ShareWeaveActivity activity = share(0);
        click(list(activity, android.R.id.list, 3), 0);
        shadowOf(activity).clickMenuItem(R.id.action_share);
        ActivityController<InviteMessageActivity> controller = Robolectric.buildActivity(InviteMessageActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        InviteMessageActivity message = controller.get();
        idleUntil("the invite text", () -> message.findViewById(R.id.message) != null);
        sStubs.reset(); // the backend no longer knows the user
        message.findViewById(R.id.ok_button).performClick();
        // Waits for the failure toast specifically, since the toast log is not cleared before this
        // step.
        idleUntil("the refusal", () -> message.getString(R.string.failed_to_send_invite).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A refused invite closes the dialog but keeps the activity open, so the typed message is
        // still there to send again.
        assertFalse(message.isFinishing());

        // Sending again and turning the phone meanwhile leaves no dialog on the rebuilt screen.
        message.findViewById(R.id.ok_button).performClick();
        // The rebuild happens while the second send is still waiting; idling the main looper
        // delivers its outcome before the dialog is checked.
        controller.recreate();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void addAllChoosesEveryContactAndUncheckingOneClearsTheBoxOnly() {
        ShareWeaveActivity activity = share(0);
        ListView contacts = list(activity, android.R.id.list, 3);
        CheckBox all = (CheckBox) activity.findViewById(R.id.contact_list_selection_row);
        // The select-all box chooses all three contacts.
        all.performClick();
        idleUntil("all checked", () -> ((EmailContactsAdapter) contacts.getAdapter()).getSelectedCount() == 3);
        // Unchecking one contact clears the select-all box but leaves the other two chosen, as the
        // extras below show.
        click(contacts, 1);
        assertFalse(all.isChecked());
        shadowOf(activity).clickMenuItem(R.id.action_share);
        List<String> chosen = new ArrayList<>();
        // The chosen contacts travel as a serializable List of Contact under EXTRA_CONTACTS; the
        // cast is unchecked, hence the warning suppression.
        for (Contact contact : (List<Contact>) shadowOf(activity).getNextStartedActivity()
                .getSerializableExtra(InviteMessageActivity.EXTRA_CONTACTS)) {
            chosen.add(contact.getFirstName() + " " + contact.getEmail());
        }
        chosen.sort(null);
        assertEquals("[Ann ann@example.com, Cara cara@example.com]", chosen.toString());
    }

    @Test
    public void searchNarrowsTheListAndClearingItBringsAllBack() {
        ShareWeaveActivity activity = share(0);
        list(activity, android.R.id.list, 3);
        // The search box is the first child of the action bar's custom view.
        SearchView search = (SearchView) ((ViewGroup) activity.getSupportActionBar().getCustomView()).getChildAt(0);
        // false means the query is not submitted; the list has to narrow as the text changes, and
        // "bo" matches only one of the three people.
        search.setQuery("bo", false);
        ListView contacts = list(activity, android.R.id.list, 1);
        assertEquals("Bob Stone", ((TextView) contacts.getAdapter().getView(0, null, contacts)
                .findViewById(android.R.id.text1)).getText().toString());
        // Clearing the query must bring back all three rows.
        search.setQuery("", false);
        list(activity, android.R.id.list, 3);
    }

    @Test
    public void smsTabOpensTheSmsAppForTheNumberAndTheBackendRecordsIt() throws Exception {
        ShareWeaveActivity activity = share(1);
        // Only two people have a phone number, so the SMS tab lists two rows.
        ListView contacts = list(activity, android.R.id.list, 2);
        click(contacts, 1);
        // peekNextStartedActivity leaves the intent in place, so the line after can still take it.
        idleUntil("the SMS app", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        // The number is used exactly as stored in the contact, spaces included, and the body must
        // carry an invite link ending in the signed-in user's id.
        assertEquals("sms:+1 415 555 0102", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("https://weave.example/invite/" + mMe));

        // Besides opening the SMS app, the tab records the invite with the backend on the sms
        // channel.
        idleUntil("the SMS invite recorded", () -> invites().size() == 1);
        JSONObject recorded = invites().get(0);
        assertEquals("sms", recorded.getString("channel"));
        assertEquals("+1 415 555 0102", recorded.getJSONObject("contact").getString("phoneNumber"));
    }

    @Test
    public void shareTabListsATextSharingAppAndOpensItWithTheInviteText() {
        // Registers one app that handles ACTION_SEND of text/plain, so the share tab lists exactly
        // one row.
        ResolveInfo texter = new ResolveInfo();
        texter.nonLocalizedLabel = "Texter";
        texter.activityInfo = new ActivityInfo();
        texter.activityInfo.packageName = "com.example.texter";
        texter.activityInfo.name = "com.example.texter.ShareActivity";
        texter.activityInfo.applicationInfo = new ApplicationInfo();
        texter.activityInfo.applicationInfo.packageName = "com.example.texter";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), texter);

        ShareWeaveActivity activity = share(2);
        ListView apps = list(activity, R.id.share_app_list, 1);
        TextView message = (TextView) activity.findViewById(R.id.share_message);
        // The message must hold the invite link before the app is clicked, since its text is what
        // the share intent has to carry.
        idleUntil("the invite text", () -> message.getText().toString().contains("weave.example/invite/"));
        // Clicking the app starts an explicit ACTION_SEND to that activity with the message shown
        // as EXTRA_TEXT.
        click(apps, 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.example.texter.ShareActivity", sent.getComponent().getClassName());
        assertEquals(message.getText().toString(), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void validCodeJoinsTheGroupAndShowsItWrongCodeShowsAnError() {
        ActivityController<CoreAppActivity> core = Robolectric.buildActivity(CoreAppActivity.class).setup();
        // Waits for the groups to load before using the drawer, whose last row opens the redeem
        // screen.
        idleUntil("the user's groups", () -> Groups.getInstance(app()).all() != null);
        ListView drawer = (ListView) core.get().findViewById(R.id.core_drawer_list);
        click(drawer, drawer.getCount() - 1);
        Intent opened = shadowOf(core.get()).getNextStartedActivity();
        RedeemActivity redeem = Robolectric.buildActivity(RedeemActivity.class, opened).setup().get();

        EditText code = (EditText) redeem.findViewById(R.id.redeem_code);
        code.setText("nope");
        redeem.findViewById(R.id.redeem_button).performClick();
        idleUntil("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(redeem.getString(R.string.redeem_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(redeem).getNextStartedActivity());
        // A wrong code starts nothing and re-enables the button for another try.
        assertTrue(redeem.findViewById(R.id.redeem_button).isEnabled());

        code.setText("makers");
        redeem.findViewById(R.id.redeem_button).performClick();
        idleUntil("the main screen", () -> shadowOf(redeem).peekNextStartedActivity() != null);
        Intent main = shadowOf(redeem).getNextStartedActivity();
        assertEquals(CoreAppActivity.class.getName(), main.getComponent().getClassName());
        // newIntent hands the redeem screen's intent to the running main activity instead of
        // building a new one.
        core.newIntent(main);
        idleUntil("the group selected", () -> "Product Hunt".equals(Groups.getInstance(app()).getSelectedGroupName()));
        assertEquals("Product Hunt", core.get().getTitle().toString());
        AtomicReference<String> current = new AtomicReference<>();
        // Asks the backend for the user's groups; onFailure stores its message, so a failure shows
        // up in the assertion instead of only timing out.
        app().weaveApi.getGroups(mMe, new WeaveApi.GroupsCallback() {
            public void onSuccess(List<Group> groups, String currentName) {
                current.set(groups.size() + " " + currentName);
            }

            public void onFailure(String message) {
                current.set(message);
            }
        });
        idleUntil("the user's groups", () -> current.get() != null);
        // The expected string is the number of groups, a space, and the current group's name, so
        // the user must be in exactly one group and have it selected.
        assertEquals("1 Product Hunt", current.get());
    }
}
