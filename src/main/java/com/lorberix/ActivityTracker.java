/*
 * Turns app events posted on the default EventBus into named analytics records sent through
 * WeaveApi. A single instance is created lazily by getInstance and registers itself with the bus
 * in its constructor. From then on, each posted event object reaches the onEvent overload whose
 * parameter type matches it. Each handler maps its event to a fixed event name and calls one of
 * three track overloads, sometimes adding a key/value pair or a JSON payload built from the
 * event's data. No state is kept beyond the WeaveApi reference.
 */
package com.lorberix;

import android.location.Location;

import com.lorberix.model.Person;
import com.lorberix.model.api.WeaveApi;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for tracking events which happen in the App.
 */
public class ActivityTracker {
    private static final String TAG = "ActivityTracker";

    /**
     * Holds the one tracker, created lazily; it is read and written only inside the mLock block in
     * getInstance.
     */
    private static ActivityTracker mInstance;

    /**
     * Static lock, so concurrent first calls to getInstance build only one tracker and register it
     * with the bus only once.
     */
    private static Object mLock = new Object();

    /**
     * Taken from the application at construction; every track overload forwards to it.
     */
    private WeaveApi mWeaveApi;

    /**
     * Registering here means the tracker receives events as soon as it exists. Greenrobot EventBus
     * delivers each posted event by calling the onEvent method that matches the event's runtime
     * type.
     */
    private ActivityTracker(WeaveApplication application) {
        mWeaveApi = application.weaveApi;
        EventBus.getDefault().register(this);
    }

    /**
     * Returns the shared tracker and builds it on the first call. The application argument is used
     * only then, so a later call with a different application still gets the tracker holding the
     * first one's WeaveApi.
     */
    public static ActivityTracker getInstance(WeaveApplication application) {
        synchronized (mLock) {
            if (mInstance == null) {
                mInstance = new ActivityTracker(application);
            }
            return mInstance;
        }
    }

    public void track(String event_type) {
        mWeaveApi.track(event_type);
    }

    /**
     * Sends one string key/value pair with the event name, used below for target user ids, checked
     * flags, codes and page indexes.
     */
    public void track(String event_type, String key, String value) {
        mWeaveApi.track(event_type, key, value);
    }

    /**
     * Sends a JSON payload with the event name; the LocationError handler can pass null here.
     */
    public void track(String event_type, JSONObject payload) {
        mWeaveApi.track(event_type, payload);
    }

    public void onEvent(ConnectionsBackClicked event) {
        track("connections_back_clicked");
    }

    public void onEvent(ChatBackClicked event) {
        track("chat_back_clicked");
    }

    public void onEvent(CoachMarksClicked event){
        track("coach_marks_clicked");
    }

    public void onEvent(BlurbBackClicked event){
        track("blurb_back_clicked");
    }

    public void onEvent(SaveBlurbClicked event){
        track("blurb_save_clicked");
    }

    public void onEvent(ProfileBackClicked event){
        track("profile_back_clicked");
    }

    public void onEvent(ConnectionsClicked event){
        track("profile_connections_clicked");
    }


    public void onEvent(RefreshLinkedInClicked event){
        track("profile_refresh_linkedin");
    }


    public void onEvent(EditBlurb event){
        track("profile_edit_blurb");
    }

    public void onEvent(ChatSendClicked event){
        track("chat_send_clicked");
    }

    public void onEvent(ChatHeaderClicked event){
        track("chat_header_clicked");
    }

    public void onEvent(MatchListItemClicked event){
        track("matches_clicked");
    }

    public void onEvent(KeepGoingClicked event){
        // Reads the id from the event's Person; a null Person throws here before anything is
        // tracked.
        track("main_match_dialog_keep_going_clicked", "target_user_id", event.getPerson().getId());
    }

    public void onEvent(SendMessageClicked event){
        track("main_match_dialog_send_message_clicked", "target_user_id", event.getPerson().getId());
    }

    public void onEvent(GroupsRedeemClicked event){
        track("groups_redeem_clicked");
    }

    public void onEvent(GroupSelected event){
        track("groups_group_clicked");
    }

    public void onEvent(CancelFiltersClicked event){
        track("filters_cancel_clicked");
    }

    public void onEvent(ResetFiltersClicked event){
        track("filters_reset_clicked");
    }

    public void onEvent(ApplyFiltersClicked event){
        track("filters_apply_clicked");
    }

    public void onEvent(FiltersButtonPressed event){
        track("main_filters_clicked");
    }

    public void onEvent(MainTabClicked event){
        track("main_cards_tab_clicked");
    }

    public void onEvent(GroupsTabSelected event){
        track("main_groups_tab_clicked");
    }

    public void onEvent(MatchListTabSelected event){
        track("main_matches_tab_clicked");
    }

    public void onEvent(NavRedeemClicked event){
        track("main_nav_redeem_clicked");
    }

    public void onEvent(NavSelectEveryoneClicked event){
        track("main_nav_everyone_clicked");
    }

    public void onEvent(NavGroupSelected event){
        track("main_nav_group_clicked");
    }

    public void onEvent(NavDrawerOpened event){
        track("main_nav_open");
    }

    public void onEvent(SwipedLeft event) {
        track("main_card_swiped_left", "target_user_id", event.getPerson().getId());
    }

    public void onEvent(SwipedRight event) {
        track("main_card_swiped_right", "target_user_id", event.getPerson().getId());
    }

    public void onEvent(PersonSelected event) {
        track("main_card_clicked");
    }

    public void onEvent(MeetButtonClicked event){
        track("main_card_meet_clicked", "target_user_id", event.getPerson().getId());
    }

    public void onEvent(LaterButtonClicked event){
        track("main_card_later_clicked", "target_user_id", event.getPerson().getId());
    }

    public void onEvent(ShareEmailItemClicked event){
        // String.valueOf turns the flag into "true" or "false", because this overload takes only
        // string values.
        track("share_email_item_clicked", "checked", String.valueOf(event.isChecked()));
    }

    public void onEvent(ShareEmailAddAllChanged event){
        track("share_email_add_all_changed", "checked", String.valueOf(event.isChecked()));
    }

    public void onEvent(ShareEmailTabSelected event){
        track("share_email_tab_clicked");
    }

    public void onEvent(ShareSmsItemClicked event){
        track("share_sms_item_clicked");
    }

    public void onEvent(ShareSmsTabSelected event){
        track("share_sms_tab_clicked");
    }

    public void onEvent(ShareShareTabSelected event){
        track("share_share_tab_clicked");
    }

    public void onEvent(ShareBackClicked event){
        track("share_back_clicked");
    }

    public void onEvent(ShareWithContacts event){
        track("share_email_send_clicked");
    }

    public void onEvent(RedeemBackClicked event){
        track("redeem_back_clicked");
    }

    public void onEvent(RedeemCodeClicked event){
        track("redeem_ok_clicked", "code", event.getInviteCode());
    }

    public void onEvent(InviteSendClicked event){
        track("invite_send_clicked");
    }

    public void onEvent(InviteBackClicked event){
        track("invite_back_clicked");
    }

    public void onEvent(TutorialEndedEvent event){
        track("tutorial_start_clicked");
    }

    /**
     * Builds {"match_id": id} from the matched person's id. Any exception, including one from a
     * null person, is caught and logged, and then no matched event is sent.
     */
    public void onEvent(MatchEvent event) {
        Person matchedPerson = event.getPerson();
        try {
            JSONObject object = new JSONObject();
            object.put("match_id", matchedPerson.getId());
            track("matched", object);



        } catch (Exception e) {
            LOG.w(TAG, "Exception building json", e);
        }

    }

    public void onEvent(ReloadGroupButtonClicked event) {
        track("main_group_reload_clicked");
    }

    public void onEvent(AllDoneInviteClicked event){
        track("main_everyone_done_invite_clicked");
    }

    public void onEvent(HomeEvent event){
        track("home");
    }

    public void onEvent(ChoicesEmpty event){
        track("choices_empty");
    }

    /**
     * Latitude and longitude go in as doubles, e.g. {"latitude": 52.5, "longitude": 13.4}.
     * JSONObject.put throws for NaN or infinite values; that case is logged and the update is not
     * tracked.
     */
    public void onEvent(LocationChanged event){
        Location location = event.getLocation();
        JSONObject object = new JSONObject();
        try {
            object.put("latitude", location.getLatitude());
            object.put("longitude", location.getLongitude());
            track("location_update", object);
        } catch(JSONException e){
            LOG.w(TAG, "Exception building json", e);
        }
    }

    public void onEvent(LocationError event) {
        String error = event.getError();
        // Starts as null so that a null or empty error string still records location_error, only
        // without a payload. Assert.isNotNull logs such a string as an error first.
        JSONObject object = null;
        if (Assert.isNotNull(error)) {
        try {
            object = new JSONObject();
            object.put("error", error);
        } catch(JSONException e){
            // On a JSON failure, falls back to sending the event with no payload instead of
            // skipping it.
            object = null;
            LOG.w(TAG, "Exception", e);
        }

        }
        track("location_error", object);


    }

    public void onEvent(LoginPageSwiped event) {
        // The page position is sent as text, e.g. position 2 becomes "2".
        track("login_swiped", "page_index", String.valueOf(event.getPosition()));
    }

    public void onEvent(LoginPressed event) {
        track("login_sign_in_clicked");
    }

    public void onEvent(LogoutEvent event) {
        track("main_menu_logout_clicked");
    }

    public void onEvent(ShareWeaveMenuClicked event) {
        track("main_menu_share_clicked");
    }

    public void onEvent(SendFeedbackEvent event){
        track("main_menu_feedback_clicked");
    }

    public void onEvent(SharedByOtherMethod event){
        // Sends the package name read from the event's ActivityInfo under the key package_name.
        track("share_share_item_clicked", "package_name", event.getActivityInfo().packageName);
    }

}
