package com.lorberix.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorberix.AllDoneInviteClicked;
import com.lorberix.ChatBackClicked;
import com.lorberix.GroupNameSet;
import com.lorberix.GroupSelected;
import com.lorberix.GroupsNavDrawerAdapter;
import com.lorberix.GroupsTabSelected;
import com.lorberix.HomeEvent;
import com.lorberix.LOG;
import com.lorberix.LocalStore;
import com.lorberix.LogoutEvent;
import com.lorberix.MainTabClicked;
import com.lorberix.MatchListItemClicked;
import com.lorberix.MatchListTabSelected;
import com.lorberix.NavDrawerOpened;
import com.lorberix.NavGroupSelected;
import com.lorberix.NavRedeemClicked;
import com.lorberix.NavSelectEveryoneClicked;
import com.lorberix.R;
import com.lorberix.ReloadGroupButtonClicked;
import com.lorberix.SelectEveryoneButtonClicked;
import com.lorberix.SendFeedbackEvent;
import com.lorberix.ShareWeaveMenuClicked;
import com.lorberix.WeaveApplication;
import com.lorberix.fragment.ChatFragment;
import com.lorberix.fragment.GroupsFragment;
import com.lorberix.fragment.MainFragment;
import com.lorberix.fragment.MatchListFragment;
import com.lorberix.model.Group;
import com.lorberix.model.Groups;
import com.lorberix.model.MatchList;
import com.lorberix.model.Person;
import com.lorberix.model.Persons;
import com.lorberix.model.UnreadCount;
import com.lorberix.model.api.WeaveApi;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen: three action-bar tabs (cards, groups, matches) sharing one content frame, a
 * chat that covers the match list, a navigation drawer that picks the group whose people are
 * shown, and the options menu (share, own profile, feedback, log out).
 */
public class CoreAppActivity extends WeaveActivity {

    private static final String TAG = "CoreAppActivity";

    /** Sent by RedeemActivity after a redeem, with the new Group in EXTRA_ADD_GROUP. */
    public static final String ACTION_SHOW_GROUP = "com.lorberix.action.SHOW_GROUP";
    public static final String EXTRA_ADD_GROUP = "com.lorberix.extra.ADD_GROUP";

    /**
     * A push for a match or chat: the local broadcast from MyCustomReceiver while this screen is
     * shown, or the activity intent forwarded by LoginActivity from a notification.
     */
    public static final String ACTION_SHOW_MESSAGE = "com.lorberix.SHOW_MESSAGE";
    /**
     * Holds a JSON string; only "sender_id" is read from it, and only for the log.
     */
    public static final String EXTRA_PUSH_DATA = "com.parse.Data";

    public static final int TAB_CARDS = 0;
    public static final int TAB_GROUPS = 1;
    public static final int TAB_MATCHES = 2;

    /**
     * Order matches TAB_CARDS, TAB_GROUPS and TAB_MATCHES and the order of addTab, because a tab's
     * position is used as the index here and in mTabFragments.
     */
    private static final String[] TAB_TAGS = {"cards", "groups", "matches"};
    private static final String CHAT_TAG = "chat";
    private static final String CHAT_BACK_STACK = "chat";

    private static final String STATE_TAB = "com.lorberix.CoreAppActivity.tab";
    private static final String STATE_TITLE = "com.lorberix.CoreAppActivity.title";
    /**
     * Saved so that recreating the screen, e.g. on rotation, does not send the heartbeat again.
     */
    private static final String STATE_HEARTBEAT = "com.lorberix.CoreAppActivity.heartbeat";

    private WeaveApplication mApp;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private GroupsNavDrawerAdapter mNavAdapter;

    /** The tab fragments by tab index; null until a tab is first shown. */
    private Fragment[] mTabFragments = new Fragment[TAB_TAGS.length];

    /** True while tabs are added or restored in onCreate: no events, and a restored chat stays. */
    private boolean mSettingUpTabs = false;
    /** True while this code selects a tab itself, so no tab event is posted. */
    private boolean mSilentTabChange = false;

    /** The title shown whenever the chat is not: the selected group's name, or "Everyone". */
    private String mTitle;
    private boolean mHeartbeatSent = false;

    /** Receives the local SHOW_MESSAGE broadcast from MyCustomReceiver while resumed. */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An empty or absent text shows no crouton, but the matches are still refreshed.
            String text = intent.getStringExtra("data");
            LOG.d(TAG, "Message received: " + text);
            if (text != null && text.length() > 0) {
                Crouton.makeText(CoreAppActivity.this, text, Style.INFO).show();
            }
            refreshMatches();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (WeaveApplication) getApplication();

        setContentView(R.layout.core_app);

        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString(STATE_TITLE);
            mHeartbeatSent = savedInstanceState.getBoolean(STATE_HEARTBEAT, false);
        }
        if (mTitle == null) {
            mTitle = titleForGroupName(Groups.getInstance(mApp).getSelectedGroupName());
        }

        // Fragments restored by the FragmentManager are picked up again by their tags.
        FragmentManager fragmentManager = getSupportFragmentManager();
        // This has to run before setupTabs: showTab only adds a fragment whose slot is null, so an
        // unrecovered one would be added a second time under the same tag.
        for (int i = 0; i < TAB_TAGS.length; i++) {
            mTabFragments[i] = fragmentManager.findFragmentByTag(TAB_TAGS[i]);
        }
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateChatState();
                if (!isChatShown()) {
                    // The chat may have read or sent messages (and sending clears the cached
                    // matches): the list loads again with the server's dots.
                    refreshMatches();
                }
            }
        });

        setupDrawer();
        // After setupDrawer, because showTab and updateChatState use the drawer and its toggle.
        setupTabs(savedInstanceState);

        updateChatState();

        // Only on the first creation. A recreated activity gets the same intent back and would
        // select the group or refresh the matches again.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    private void setupDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.core_drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.core_drawer_list);

        // The footer goes in before the adapter, as older ListViews require.
        View footer = LayoutInflater.from(this).inflate(R.layout.nav_footer_item, mDrawerList, false);
        // Selectable, so taps on the footer reach the item listener below.
        mDrawerList.addFooterView(footer, null, true);

        mNavAdapter = new GroupsNavDrawerAdapter(mApp);
        // The adapter takes GroupsChanged itself; it stays registered until onDestroy.
        EventBus.getDefault().register(mNavAdapter);
        mDrawerList.setAdapter(mNavAdapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onDrawerItemClicked(position);
            }
        });

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.string.core_drawer_open, R.string.core_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                EventBus.getDefault().post(new NavDrawerOpened());
                // The header (filtered or not) and the highlighted group may have changed.
                mNavAdapter.notifyDataSetChanged();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    private void setupTabs(Bundle savedInstanceState) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        mSettingUpTabs = true;
        try {
            // Adding the first tab selects it, which shows the cards.
            addTab(actionBar, R.string.core_tab_cards);
            addTab(actionBar, R.string.core_tab_groups);
            addTab(actionBar, R.string.core_tab_matches);
            if (savedInstanceState != null) {
                // Selected while mSettingUpTabs is set, so no tab event is posted and a restored
                // chat is not closed. Without a saved tab it falls back to the cards.
                int tab = savedInstanceState.getInt(STATE_TAB, TAB_CARDS);
                if (tab != actionBar.getSelectedNavigationIndex()) {
                    actionBar.setSelectedNavigationItem(tab);
                }
            }
        } finally {
            mSettingUpTabs = false;
        }
    }

    private void addTab(ActionBar actionBar, int textRes) {
        ActionBar.Tab tab = actionBar.newTab();
        tab.setText(textRes);
        tab.setTabListener(new ActionBar.TabListener() {
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction t) {
                int index = tab.getPosition();
                if (!mSettingUpTabs && !mSilentTabChange) {
                    postTabEvent(index);
                }
                // During setup the chat is left open so that a restored chat survives; any later
                // tab change closes it.
                showTab(index, !mSettingUpTabs);
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction t) {
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction t) {
                int index = tab.getPosition();
                // Reselecting the cards posts the same event as selecting them; reselecting the
                // groups tab does nothing.
                if (index == TAB_CARDS) {
                    EventBus.getDefault().post(new MainTabClicked());
                } else if (index == TAB_MATCHES && isChatShown()) {
                    // Tapping the matches tab from a chat goes back to the list.
                    popChat();
                }
            }
        });
        actionBar.addTab(tab);
    }

    private void postTabEvent(int index) {
        switch (index) {
        case TAB_CARDS:
            EventBus.getDefault().post(new MainTabClicked());
            break;
        case TAB_GROUPS:
            EventBus.getDefault().post(new GroupsTabSelected());
            break;
        case TAB_MATCHES:
            EventBus.getDefault().post(new MatchListTabSelected());
            break;
        }
    }

    /**
     * Shows the fragment of the given tab and hides the others, creating it on first use. A chat
     * on screen is closed first, unless the tabs are being restored with it.
     */
    private void showTab(int index, boolean closeChat) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // popChat pops immediately, so isChatShown below already sees the chat gone.
        if (closeChat && isChatShown()) {
            popChat();
        }
        // A restored chat keeps covering the list: every tab fragment stays hidden under it.
        boolean chatShown = isChatShown();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i = 0; i < TAB_TAGS.length; i++) {
            Fragment fragment = mTabFragments[i];
            // While a chat is shown even the selected tab stays hidden, and a missing fragment is
            // not created yet.
            if (i == index && !chatShown) {
                if (fragment == null) {
                    fragment = createTabFragment(i);
                    mTabFragments[i] = fragment;
                    transaction.add(R.id.core_content, fragment, TAB_TAGS[i]);
                } else {
                    transaction.show(fragment);
                }
            } else if (fragment != null) {
                transaction.hide(fragment);
            }
        }
        transaction.commit();
    }

    private Fragment createTabFragment(int index) {
        switch (index) {
        case TAB_GROUPS:
            return new GroupsFragment();
        case TAB_MATCHES:
            return new MatchListFragment();
        default:
            return new MainFragment();
        }
    }

    /**
     * Selects a tab from code: no tab event is posted, since the user did not choose it.
     */
    private void selectTab(int index) {
        ActionBar actionBar = getSupportActionBar();
        // Selecting the tab that is already selected does nothing, not even showTab.
        if (actionBar.getSelectedNavigationIndex() != index) {
            mSilentTabChange = true;
            try {
                actionBar.setSelectedNavigationItem(index);
            } finally {
                mSilentTabChange = false;
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Chat

    /**
     * Opens the chat with a person over the match list (the matches tab is selected); up or back
     * returns to the list. Called for a tapped match and from the cards' match dialog.
     */
    public void showChat(Person person) {
        if (person == null) {
            LOG.w(TAG, "showChat without a person");
            return;
        }
        closeDrawer();

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The same person leaves the open chat as it is. Another person's chat is popped first, so
        // the back stack never holds more than one chat, which isChatShown relies on.
        if (isChatShown()) {
            Fragment current = fragmentManager.findFragmentByTag(CHAT_TAG);
            if (current instanceof ChatFragment && person.equals(((ChatFragment) current).getPerson())) {
                return;
            }
            popChat();
        }

        // This may run showTab, which shows the list; the transaction below hides it again under
        // the chat.
        selectTab(TAB_MATCHES);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment list = mTabFragments[TAB_MATCHES];
        if (list != null) {
            // Popping the chat reverses this, so the list comes back.
            transaction.hide(list);
        }
        transaction.add(R.id.core_content, ChatFragment.newInstance(person), CHAT_TAG);
        transaction.addToBackStack(CHAT_BACK_STACK);
        transaction.commit();
    }

    /** True while a chat covers the match list. Only the chat uses the back stack. */
    private boolean isChatShown() {
        // Counts any back-stack entry. Adding another fragment with addToBackStack would make it
        // read as an open chat.
        return getSupportFragmentManager().getBackStackEntryCount() > 0;
    }

    private void popChat() {
        // Immediate, so callers can test isChatShown right after. The back-stack listener then
        // restores the title and drawer and refreshes the matches.
        getSupportFragmentManager().popBackStackImmediate(CHAT_BACK_STACK,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * With a chat shown, home is an up arrow and the drawer is locked; without, the drawer
     * indicator and the group title come back.
     */
    private void updateChatState() {
        boolean chatShown = isChatShown();
        mDrawerToggle.setDrawerIndicatorEnabled(!chatShown);
        mDrawerLayout.setDrawerLockMode(chatShown
                ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
        if (!chatShown) {
            // The chat sets the person's name as title; the group's name replaces it again.
            setTitle(mTitle);
        }
    }

    private void chatBack() {
        EventBus.getDefault().post(new ChatBackClicked());
        popChat();
    }

    // ---------------------------------------------------------------------------------------
    // Drawer and groups

    private void onDrawerItemClicked(int position) {
        // Footer rows come after the adapter's rows, so any position at or past its count is the
        // footer. Position 0 has no action here.
        if (position >= mNavAdapter.getCount()) {
            // The footer row
            EventBus.getDefault().post(new NavRedeemClicked());
            closeDrawer();
            startActivity(new Intent(this, RedeemActivity.class));
        } else if (position == 1) {
            EventBus.getDefault().post(new NavSelectEveryoneClicked());
            selectTab(TAB_CARDS);
            selectEveryone();
        } else if (position >= 2) {
            Group group = mNavAdapter.getItem(position);
            EventBus.getDefault().post(new NavGroupSelected(group));
            selectTab(TAB_CARDS);
            selectGroup(group);
        }
    }

    private void closeDrawer() {
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    private void toggleDrawer() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /**
     * Makes the group the user's current one on the server, then shows its name and reloads the
     * people, who are now limited to that group.
     */
    private void selectGroup(final Group group) {
        if (group == null) {
            LOG.w(TAG, "selectGroup without a group");
            return;
        }
        closeDrawer();
        String userId = currentUserId();
        if (userId == null) {
            LOG.w(TAG, "selectGroup: no user");
            return;
        }
        LOG.d(TAG, "Selecting group " + group.getName());
        // The local selection changes only after the server accepts it; on failure nothing local
        // changes. onGroupChanged and showSelectFailed move their UI work to the main thread
        // themselves, so these callbacks may come on any thread.
        mApp.weaveApi.selectTag(userId, group.getId(), new WeaveApi.SimpleCallback() {
            @Override
            public void onSuccess() {
                Groups.getInstance(mApp).setSelectedGroupName(group.getName());
                onGroupChanged(group.getName());
            }

            @Override
            public void onFailure(String message) {
                LOG.w(TAG, "selectTag failed: " + message);
                showSelectFailed();
            }
        });
    }

    /**
     * Clears the user's group on the server ("Everyone"), then reloads the people.
     */
    private void selectEveryone() {
        closeDrawer();
        String userId = currentUserId();
        if (userId == null) {
            LOG.w(TAG, "selectEveryone: no user");
            return;
        }
        LOG.d(TAG, "Selecting everyone");
        mApp.weaveApi.clearTag(userId, new WeaveApi.SimpleCallback() {
            @Override
            public void onSuccess() {
                Groups.getInstance(mApp).setSelectedGroupName(null);
                onGroupChanged(null);
            }

            @Override
            public void onFailure(String message) {
                LOG.w(TAG, "clearTag failed: " + message);
                showSelectFailed();
            }
        });
    }

    /**
     * Drops the loaded people and loads them again for the current group.
     */
    public void reloadPeople() {
        Persons persons = Persons.getInstance(mApp);
        persons.reset(true);
        persons.load();
    }

    private void onGroupChanged(final String groupName) {
        // Runs on the callback's thread; only the title and drawer updates go through
        // runOnUiThread.
        reloadPeople();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setGroupTitle(groupName);
                mNavAdapter.notifyDataSetChanged();
            }
        });
    }

    private void showSelectFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The answer can arrive after the screen has started finishing; no crouton is
                // shown then.
                if (!isFinishing()) {
                    Crouton.makeText(CoreAppActivity.this, getString(R.string.core_group_select_failed),
                            Style.ALERT).show();
                }
            }
        });
    }

    private void setGroupTitle(String groupName) {
        mTitle = titleForGroupName(groupName);
        if (!isChatShown()) {
            setTitle(mTitle);
        }
    }

    /** Null, empty and "None" all mean no group is selected. */
    private String titleForGroupName(String groupName) {
        // Example: null, "" and "None" give the "Everyone" title, while "Hiking" stays "Hiking".
        if (groupName == null || groupName.length() == 0 || "None".equals(groupName)) {
            return getString(R.string.core_title_everyone);
        }
        return groupName;
    }

    // ---------------------------------------------------------------------------------------
    // Events

    public void onEventMainThread(MatchListItemClicked event) {
        showChat(event.getPerson());
    }

    public void onEventMainThread(GroupSelected event) {
        selectTab(TAB_CARDS);
        selectGroup(event.getGroup());
    }

    public void onEventMainThread(SelectEveryoneButtonClicked event) {
        selectEveryone();
    }

    public void onEventMainThread(ReloadGroupButtonClicked event) {
        reloadPeople();
    }

    public void onEventMainThread(GroupNameSet event) {
        setGroupTitle(event.getTagTitle());
        mNavAdapter.notifyDataSetChanged();
    }

    public void onEventMainThread(AllDoneInviteClicked event) {
        startShare("done_card");
    }

    // ---------------------------------------------------------------------------------------
    // Intents

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_SHOW_GROUP.equals(action)) {
            Group group = (Group) intent.getSerializableExtra(EXTRA_ADD_GROUP);
            LOG.d(TAG, "Showing group " + (group == null ? null : group.getName()));
            if (group != null) {
                selectTab(TAB_CARDS);
                selectGroup(group);
            }
        } else if (ACTION_SHOW_MESSAGE.equals(action)) {
            // The chat needs the Person, which only the match list has; the list is shown instead.
            LOG.d(TAG, "Showing matches for a message from " + senderOf(intent));
            // Popping runs the back-stack listener, which refreshes the matches. Either branch
            // therefore reloads the list once.
            if (isChatShown()) {
                // Closing the chat reloads the list.
                popChat();
            } else {
                refreshMatches();
            }
            selectTab(TAB_MATCHES);
        }
    }

    private String senderOf(Intent intent) {
        String data = intent.getStringExtra(EXTRA_PUSH_DATA);
        if (data == null) {
            return null;
        }
        try {
            // A missing "sender_id" gives null rather than an exception.
            return new JSONObject(data).optString("sender_id", null);
        } catch (JSONException e) {
            LOG.w(TAG, "Bad push data", e);
            return null;
        }
    }

    /**
     * Clears the cached matches and, when the match list exists, rebuilds its view, which loads
     * the first page again.
     */
    private void refreshMatches() {
        MatchList.reset();
        Fragment list = mTabFragments[TAB_MATCHES];
        if (list != null && list.isAdded() && !list.isDetached()) {
            // Detaching and reattaching the same fragment rebuilds its view without creating a new
            // fragment. A list that was never added is left alone and loads fresh when first
            // shown.
            getSupportFragmentManager().beginTransaction().detach(list).attach(list).commit();
        }
        showUnreadCount();
    }

    /**
     * The matches tab shows how many messages wait unread, as the backend counts them.
     */
    private void showUnreadCount() {
        String userId = currentUserId();
        if (userId == null) {
            return;
        }
        new UnreadCount(mApp).Load(userId, new UnreadCount.UnreadCallback() {
            @Override
            public void onComplete(final int n) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String text = getString(R.string.core_tab_matches);
                        // Example: n = 3 shows the tab text followed by " (3)"; with n at 0 or
                        // below only the plain tab text is shown.
                        getSupportActionBar().getTabAt(TAB_MATCHES).setText(n > 0 ? text + " (" + n + ")" : text);
                    }
                });
            }

            @Override
            public void onFailure(String message) {
                LOG.w(TAG, "Unread count failed: " + message);
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // Options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            // With a chat open, home is the up arrow and closes it; otherwise it opens or closes
            // the drawer, which is locked while a chat is shown.
            if (isChatShown()) {
                chatBack();
            } else {
                EventBus.getDefault().post(new HomeEvent());
                toggleDrawer();
            }
            break;
        case R.id.core_menu_share:
            EventBus.getDefault().post(new ShareWeaveMenuClicked());
            startShare("menu");
            break;
        case R.id.core_menu_profile:
            showOwnProfile();
            break;
        case R.id.core_menu_feedback:
            EventBus.getDefault().post(new SendFeedbackEvent());
            sendFeedback();
            break;
        case R.id.core_menu_logout:
            EventBus.getDefault().post(new LogoutEvent());
            logout();
            break;
        default:
            returnValue = super.onOptionsItemSelected(item);
            break;
        }
        return returnValue;
    }

    private void startShare(String source) {
        Intent intent = new Intent(this, ShareWeaveActivity.class);
        intent.putExtra(ShareWeaveActivity.EXTRA_SOURCE, source);
        startActivity(intent);
    }

    private void showOwnProfile() {
        String userId = currentUserId();
        if (userId == null) {
            LOG.w(TAG, "No user for the profile");
            return;
        }
        Intent intent = new Intent(this, FullProfileActivity.class);
        intent.putExtra(MainFragment.EXTRA_USER_ID, userId);
        startActivity(intent);
    }

    private void sendFeedback() {
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", getString(R.string.core_feedback_email), null));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.core_feedback_subject));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LOG.w(TAG, "No mail app", e);
            Crouton.makeText(this, getString(R.string.core_feedback_no_mail_app), Style.ALERT).show();
        }
    }

    /**
     * Forgets the user (stored user, access and app data, people, group selection, matches) and
     * returns to the login screen.
     */
    private void logout() {
        LocalStore localstore = mApp.localstore;
        localstore.clearUserData();
        localstore.clearAccessData();
        localstore.clearAppData();

        Persons.getInstance(mApp).reset(true);
        // Groups has no reset: only the selection is cleared; the list is fetched again on login.
        Groups.getInstance(mApp).setSelectedGroupName(null);
        MatchList.reset();

        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK removes this and every other activity of the task, so
        // back from the login screen cannot return to a logged-out screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    // ---------------------------------------------------------------------------------------
    // Lifecycle

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
        // syncState shows the drawer indicator again; a restored chat needs the up arrow.
        mDrawerToggle.setDrawerIndicatorEnabled(!isChatShown());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, like the broadcast receiver below; events and broadcasts
        // sent while paused are not received.
        EventBus.getDefault().register(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(ACTION_SHOW_MESSAGE));

        // The last-seen heartbeat, once per start of this screen. It is sent after super.onResume
        // so the application already knows this activity as the current one.
        if (!mHeartbeatSent) {
            String userId = currentUserId();
            if (userId != null) {
                mApp.weaveApi.update(userId);
                // Marked sent only when there was a user, so a missing user means another try on
                // the next resume.
                mHeartbeatSent = true;
            }
        }
        // Refreshed on every resume, as the count may have changed while the screen was away.
        showUnreadCount();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The saved tab is skipped without an action bar; onCreate then falls back to the
            // cards.
            outState.putInt(STATE_TAB, actionBar.getSelectedNavigationIndex());
        }
        outState.putString(STATE_TITLE, mTitle);
        outState.putBoolean(STATE_HEARTBEAT, mHeartbeatSent);
    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer first, then the chat, and only then leaves the screen.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else if (isChatShown()) {
            chatBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Ends the registration made in setupDrawer, which outlives pause and resume.
        if (mNavAdapter != null && EventBus.getDefault().isRegistered(mNavAdapter)) {
            EventBus.getDefault().unregister(mNavAdapter);
        }
        Crouton.clearCroutonsForActivity(this);
        super.onDestroy();
    }

    private String currentUserId() {
        // The id can be null when no user is stored; every caller checks for that.
        return mApp.localstore.loadUserData().id;
    }
}
