/*
 * Turns each backend operation into one method on a process-wide singleton. A method gathers its
 * arguments into query parameters or a JSON body, pairs the request with a response handler that
 * holds the caller's callback, and passes both to WeaveRestClient, which joins the relative path
 * to the base URL and sends the request. Many POST methods build the body first, and when the
 * builder yields null they report failure to the callback at once, with a null argument, instead
 * of sending anything. No method returns a result, so replies reach callers only through the
 * nested callback interfaces. Instances come only from get, which keeps the first Application
 * passed in and reads the app version once for later tracking events.
 */
package com.lorberix.model.api;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.code.linkedinapi.schema.Person;
import com.loopj.android.http.RequestParams;
import com.lorberix.Assert;
import com.lorberix.LOG;
import com.lorberix.WeaveApplication;
import com.lorberix.model.Contact;
import com.lorberix.model.DotState;
import com.lorberix.model.Group;
import com.lorberix.model.Insights;
import com.lorberix.model.Persons;
import com.lorberix.model.Tag;
import com.lorberix.model.TagGroup;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no per-request state: each call creates its own builder and handler, so calls may overlap,
 * and the only shared fields are the singleton, the app version and the application.
 */
public class WeaveApi {
	
	/**
	 * The paths are relative and WeaveRestClient prefixes the base URL. PATH_TAGS and
	 * PATH_USERS_FILTERS each serve a GET that reads and a POST that writes.
	 */
	private static final String TAG = "WeaveAPI";
	private static final String PATH_GET_PROFILE = "api/full_profiles/fetch";
	private static final String PATH_COMMON_CONNECTIONS = "api/connections/fetch";
	private static final String PATH_FULL_CONNECTIONS = "api/connections/full";
	private static final String PATH_GROUPS_COMMONS = "api/groups/commons";
	private static final String PATH_MATCHES = "api/users/matches";
	private static final String PATH_LOCATION = "api/users/location";
	private static final String PATH_IMPRESSIONS = "api/impressions";
	private static final String PATH_SUGGESTIONS = "api/users/suggestions";
	private static final String PATH_FULL_PROFILE = "api/full_profiles/save";
	private static final String PATH_REDEEM = "api/users/redeem_tag";
	private static final String PATH_TAGS = "api/users/tags";
	private static final String PATH_CLEAR_TAGS = "api/users/clear_tags";
	private static final String PATH_CHAT_SETUP = "api/chat/setup";
	private static final String PATH_CHAT_COMMONS = "api/chat/commons";
	private static final String PATH_MESSAGE = "api/chat/message";
	private static final String PATH_UNREAD = "api/chat/unreads";
	private static final String PATH_INVITE_MESSAGE = "api/invites/message";
	private static final String PATH_INVITES = "api/invites/linkedin";
	private static final String PATH_SAVE_BLURB = "api/full_profiles/blurb";
	private static final String PATH_INVITES_SMS = "api/invites/sms";
	private static final String PATH_USERS_FILTERS = "api/users/filters";
	private static final String PATH_PROFILE_UPDATE = "api/full_profiles/update";
    private static final String PATH_TRACK      = "api/track";
    private static final String PATH_UPDATE     = "api/users/update";
		
	
	/**
	 * Stays null if the package lookup in get fails; track then puts null under app_version, which
	 * JSONObject treats as removing the key, so events go out without a version.
	 */
	private static String sAppVersion;
	
	/**
	 * Holds the Application from the first get call; track's request builder, getGroups' handler
	 * and getPeople's Persons lookup all use it.
	 */
	private WeaveApplication mApp = null;
	private WeaveApi() {}
	private WeaveApi(Application app) {
		// The caller's Application must be a WeaveApplication, or this cast throws
		// ClassCastException and no singleton is stored.
		mApp = (WeaveApplication) app;
	}

    /**
     * Guards the one-time creation of sApi and the matching read of sAppVersion, so two threads
     * calling get at once cannot both create an instance.
     */
    private static final Object sLock = new Object();

	private static WeaveApi sApi;
	/**
	 * Only the first call's app is used; later calls return the existing instance and ignore their
	 * argument.
	 */
	public static WeaveApi get(Application app) {
		
		synchronized (sLock) {
    		if (sApi == null) {
    			sApi = new WeaveApi(app);
    			//First time: initialize app version
    			try {
					// Read once, when the singleton is first created, and reused for every later
					// track call.
					sAppVersion = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {
					LOG.e(TAG, "Unable to get app version");
				}
    		}
		}
		
		return sApi;
	}
	
	/**
	 * Unlike WeaveCallback, its failure carries a JSONObject, and the methods below pass null here
	 * when the request body could not be built.
	 */
	public interface UpdateCallback {
        void onSuccess(JSONObject response);
        void onFailure(JSONObject error);
    }
    
    /**
     * Used by calls whose success carries no data, so only the outcome matters.
     */
    public interface SimpleCallback extends WeaveCallback {
        void onSuccess();
    }

    public interface SaveCallback {
        void onSuccess(JSONObject response);
        void onFailure(JSONObject error);
    }
    
    /**
     * The base of most callbacks. The message may be null when a method fails before sending.
     */
    public interface WeaveCallback {
    	void onFailure(String message);
    }
    
    public interface GetCommonConnectionsCallback extends WeaveCallback {
        void onSuccess(List<String> pictureUrls, int connectionsCount);
    }
    
    public interface GetFullCommonConnectionsCallback extends WeaveCallback {
        void onSuccess(List<com.lorberix.model.Person> connections);
    }
    
    public interface GetCommonGroupsCallback extends WeaveCallback {
        void onSuccess(List<String> commonGroups, int count);
    }
    
    public interface GetMatchesCallback extends WeaveCallback {
        void onSuccess(List<com.lorberix.model.Person> persons, Map<com.lorberix.model.Person, DotState> dots);
    }
    
    public interface InviteMessageCallback extends WeaveCallback {
    	void onSuccess(String mailMessage, String smsMessage, String otherMessage);
    }
    
    public interface GetPeopleCallback extends WeaveCallback {
    	void onSuccess(List<com.lorberix.model.Person> persons, String tagName, String tagTitle, String tagId,
    			boolean filtered);
    }
    
    public interface MessageCallback extends WeaveCallback {
        void onSuccess(String message);
    }

    public interface RedeemCallback extends WeaveCallback {
        void onSuccess(Group group);
    }
    
    public interface GroupsCallback extends WeaveCallback {
        void onSuccess(List<Group> groups, String tagName);
    }
    
    public interface InsightsCallback extends WeaveCallback {
        void onSuccess(Insights insights);
    }

    public interface FiltersCallback extends WeaveCallback {
        void onSuccess(String radius, List<TagGroup> groups, boolean hideFriends, boolean hidePassed);
    }
    
    
    /**
     * Passing a bare null resolves to the two-argument JSONObject overload, because the
     * three-argument overload needs one more parameter; that overload then starts from an empty
     * object.
     */
    public void track(String strAction){
        this.track(strAction, null);
    }
    
    /**
     * A null strTag makes put throw JSONException, which is only logged, so the event is sent
     * without that pair. A null strVal removes the key instead, so the event goes out with just
     * the action and platform fields.
     */
    public void track(String strAction, String strTag, String strVal) {
    	
    	JSONObject jObj = new JSONObject();
    	try {
			jObj.put(strTag, strVal);
		} catch (JSONException e) {
			LOG.e(TAG, "Exception", e);
		}
    	
        this.track(strAction, jObj);
    }
    
    /**
     * A non-null jsonParam is changed in place: platform and app_version are added to the caller's
     * own object, and any values it already had under those keys are overwritten.
     */
    public void track(final String strAction, JSONObject jsonParam) {
    	
    	// build parameters
    	if(jsonParam == null) jsonParam = new JSONObject();
    	final JSONObject params = jsonParam;
    	try {
			params.put("platform", "android");
			params.put("app_version",sAppVersion);
		} catch (JSONException e) {
			LOG.e(TAG, "Exception", e);
		} 
        
    	// The body is built now, with the user and location as they are when the event happens.
        TrackRequestBuilder builder = new TrackRequestBuilder(mApp);
        builder.setAction(strAction);
        builder.setJsonParams(params);
        final StringEntity entity = builder.build();

        // The send is posted to the main looper, so the request is issued from the main thread
        // even when track is called from a worker thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
			@Override
			public void run() {
	            // The handler is created inside run, on the main thread. The activity is looked up
	            // only when the post runs, which may be later than the track call.
	            WeaveRestClient.post(WeaveApplication.getCurrentActivity(), PATH_TRACK, entity, new TrackResponseHandler());
			}
        });
    }
    
    /**
     * Sends only the user id and the current time, in epoch milliseconds, as the last-seen value.
     * The reply handler gets no callback, so the caller learns nothing of the outcome.
     */
    public void update(String userid) {
    	long timeStamp = System.currentTimeMillis();
        Assert.isTrue(TAG, (userid != null), "userid is null.");
        UpdateRequestBuilder builder = new UpdateRequestBuilder();
        builder.setUserId(userid);
        builder.setLastSeen(timeStamp);
        StringEntity entity = builder.build();
        UpdateResponseHandler handler = new UpdateResponseHandler(null);
        WeaveRestClient.post(WeaveApplication.getCurrentActivity(), PATH_UPDATE, entity, handler);
    }

    /**
     * Sends the user id, email, LinkedIn profile and access token in one body to the same path as
     * the one-argument update.
     */
    public void update(String userid, String email, Person profile, 
			String accessToken, UpdateCallback callback) {
    	
    	Assert.isNotNull(TAG, userid, "LinkedIn id is null.");
    	
        UpdateRequestBuilder builder = new UpdateRequestBuilder();
        builder.setUserId(userid);
        builder.setEmail(email);
        builder.setPerson(profile);
        builder.setAccessToken(accessToken);
        StringEntity entity = builder.build();
        
        // A null entity means the builder could not produce a body; failure is then reported
        // synchronously, before this method returns.
        if (entity == null) {
            if (null != callback) callback.onFailure(null);
        }else{
            UpdateResponseHandler handler = new UpdateResponseHandler(callback);
            WeaveRestClient.post(WeaveApplication.getCurrentActivity(), PATH_UPDATE, entity, handler);
        }
    }

    public void saveFullProfile(String userid, Person pl, SaveCallback callback) {
        StringEntity entity = null;
        
        // The body is built only when the id passes the check. For example, an empty userid leaves
        // entity null, so the callback gets onFailure(null) and nothing is posted.
        if (Assert.isNotNullOrEmpty(TAG, userid)) {
        	SaveFullProfileRequestBuilder builder = new SaveFullProfileRequestBuilder();
        	builder.setUserId(userid);
        	builder.setPerson(pl);
        	entity = builder.build();
        }
        
        if (entity == null) {
            if (null != callback) callback.onFailure(null);
        } else {
        	SaveFullProfileResponseHandler handler = new SaveFullProfileResponseHandler(callback);
            WeaveRestClient.post(WeaveApplication.getCurrentActivity(), PATH_FULL_PROFILE, entity, handler);
        }
    }

    /**
     * Asks LinkedIn directly rather than the backend. The access token goes as the
     * oauth2_access_token query parameter, and format=json selects a JSON reply.
     */
    public void getLinkedinProfile(String accesstoken, UpdateCallback callback) {
        
        LOG.d(TAG, "getLinkedinProfile");
        RequestParams params = new RequestParams();
        params.put("oauth2_access_token", accesstoken);
        params.put("format", "json");

        String query = "api.linkedin.com/v1/people/~:(%s)";
        
        ArrayList<String> profilelist = new ArrayList<String>();
        profilelist.add("id");
        profilelist.add("first-name");
        profilelist.add("last-name");
        profilelist.add("summary");
        profilelist.add("headline");
        profilelist.add("location");
        profilelist.add("industry");
        profilelist.add("email-address");
        profilelist.add("picture-url");
        profilelist.add("public-profile-url");
        profilelist.add("positions");
        profilelist.add("educations");
    
        String value = TextUtils.join(",", profilelist);
        String finalQuery = String.format(query, value);

        GetFullLinkedInProfileResponseHandler handler = new GetFullLinkedInProfileResponseHandler(callback);
        
        WeaveRestClient.getwithURL(finalQuery, params, handler);
    }
    
    public void getCommonConnections(String userid, String suggestid, GetCommonConnectionsCallback callback) {
        this.getCommonConnections(userid, suggestid, null, callback);
    }
    
    /**
     * A null count leaves the count parameter out of the query. For example, a count of 12 is sent
     * as the string "12".
     */
    public void getCommonConnections(String userid, String suggestid, Integer count,
    								GetCommonConnectionsCallback callback) {
        
        LOG.d(TAG, "getCommonConnections:" + userid + "," + suggestid);
        RequestParams params = new RequestParams();
        params.put("user_id", userid);
        params.put("suggest_id", suggestid);
        
        if (null != count)
        	params.put("count", count.toString());

        GetCommonConnectionsResponseHandler handler = new GetCommonConnectionsResponseHandler(callback);
        WeaveRestClient.get(PATH_COMMON_CONNECTIONS, params, handler);
    }
    
    
    public void getFullCommonConnections(String userID, String suggestID, GetFullCommonConnectionsCallback callback) {
        
    	LOG.d(TAG, "getFullCommonConnections:" + userID + "," + suggestID);
        RequestParams params = new RequestParams();
        params.put("user_id", userID);
        params.put("suggest_id", suggestID);
        GetFullCommonConnectionsResponseHandler handler = new GetFullCommonConnectionsResponseHandler(callback);
        WeaveRestClient.get(PATH_FULL_CONNECTIONS, params, handler);
    }

    public void getCommonGroups(String userid, String suggestid, GetCommonGroupsCallback callback) {
        
        RequestParams params = new RequestParams();
        params.put("user_id", userid);
        params.put("suggest_id", suggestid);
        
        GetCommonGroupsResponseHandler handler = new GetCommonGroupsResponseHandler(callback);
        WeaveRestClient.get(PATH_GROUPS_COMMONS, params, handler);
    }

    /**
     * Uses the synchronous-mode GET: the call returns at once, and the handler runs on the client's
     * request thread and not through a looper, so callers hand the results to the UI thread.
     */
    public void getMatches(String userid, int page, final GetMatchesCallback callback) {
    	
    	RequestParams params = new RequestParams();
    	params.put("id", userid);
    	// The page number travels as a decimal string; for example, page 2 becomes "2".
    	params.put("page", Integer.toString(page));

    	WeaveRestClient.getSync(PATH_MATCHES, params, new GetMatchesResponseHandler(callback));
    }
    
    /**
     * Posts the position as a JSON body with keys id, latitude and longitude.
     */
    public void updateLocation(String userid, double Latitude, double Longitude, 
    		final UpdateCallback callback) {
    	
    	StringEntity entity = null;
        try {
            JSONObject jsonLocation = new JSONObject();
            
            jsonLocation.put("id", userid);
            // JSONObject rejects NaN and infinite doubles with JSONException. A NaN coordinate
            // therefore leaves entity null and ends in onFailure(null), with no request sent.
            jsonLocation.put("latitude", Latitude);
            jsonLocation.put("longitude", Longitude);

            LOG.d(TAG, "json=" + jsonLocation.toString());
            
            entity = new StringEntity(jsonLocation.toString());
        } catch (UnsupportedEncodingException e) {
            LOG.w(TAG, "Exception", e);
        } catch (JSONException e) {
        	LOG.w(TAG, "Exception", e);
		}

        if (entity == null) {
            if (null != callback) callback.onFailure(null);
        } else {
            
        	UpdateLocationResponseHandler handler = new UpdateLocationResponseHandler(callback);       
            WeaveRestClient.post(WeaveApplication.getCurrentActivity(), PATH_LOCATION, entity, handler);
        }
    }

    public void getUserProfile(String userid, final UpdateCallback callback) {
    	
        RequestParams params = new RequestParams();
        params.put("id", userid);
        
        GetUserProfileResponseHandler handler = new GetUserProfileResponseHandler(callback);
        WeaveRestClient.get(PATH_GET_PROFILE, params, handler);
    }

    /**
     * accept is unboxed by the ternary below, so it must not be null; a null accept throws
     * NullPointerException, which the catch blocks do not handle.
     */
    public void setImpression(String userid, String suggestid, Boolean accept, double distance,
    												double Latitude, double Longitude, 
    												UpdateCallback callback) {
    	
        StringEntity entity = null;
        try {
            JSONObject jsonImpression = new JSONObject();
            jsonImpression.put("user_id", userid);
            jsonImpression.put("suggest_id", suggestid);
            jsonImpression.put("longitude", Longitude);
            jsonImpression.put("latitude", Latitude);
            // The flag goes as the string "1" or "0", not as a JSON boolean. push is always "1".
            jsonImpression.put("accept", (accept ? "1": "0"));
            jsonImpression.put("distance", distance);
            jsonImpression.put("push", "1");

            LOG.d(TAG, "json=" + jsonImpression.toString());
            
            entity = new StringEntity(jsonImpression.toString());
        } catch (UnsupportedEncodingException e) {
            LOG.w(TAG, "Exception", e);
        } catch (JSONException e) {
			LOG.w(TAG, "Exception", e);
		}
        
        if (entity == null) {
            if (null != callback) callback.onFailure(null);
        } else {
            GetLinkedInProfileResponseHandler handler = new GetLinkedInProfileResponseHandler(callback);
            WeaveRestClient.post(WeaveApplication.getCurrentActivity(), PATH_IMPRESSIONS, entity, handler);
        }
    }

    /**
     * A GET with from_id and to_id; the reply goes to the callback through
     * SetupChatResponseHandler.
     */
    public void setupChat(String fromid, String toid,
						final UpdateCallback callback) {
    	
        RequestParams params = new RequestParams();
        params.put("from_id", fromid );
        params.put("to_id", toid);

        WeaveRestClient.get(PATH_CHAT_SETUP, params, new SetupChatResponseHandler(callback));
    }
    
    public void logMessage(String channelid, String text, 
								final UpdateCallback callback) {
    	
        StringEntity entity = null;
        try {
            JSONObject jsonlog = new JSONObject();
            jsonlog.put("channel_id", channelid);
            jsonlog.put("text", text);
            jsonlog.put("push", "1");

            LOG.d(TAG, "json=" + jsonlog.toString());
            // Encodes the body as UTF-8, so the bytes match the charset=utf-8 content type that
            // WeaveRestClient.post sets and chat text beyond ASCII reaches the server intact.
            entity = new StringEntity(jsonlog.toString(), "UTF-8");

        } catch (JSONException ex) {
            LOG.w(TAG, "Exception", ex);
        } catch (UnsupportedEncodingException ex) {
        	LOG.w(TAG, "Exception", ex);
		}
        
        if (entity == null) {
            if (null != callback) callback.onFailure(null);
        } else {
            LogMessageResponseHandler handler = new LogMessageResponseHandler(callback);
            WeaveRestClient.post(WeaveApplication.getCurrentActivity(), PATH_MESSAGE, entity, handler);
        }
    }

    public void getUnreadCount(String userid, final UpdateCallback callback) {
    	RequestParams params = new RequestParams();
    	params.add("id", userid);
    	WeaveRestClient.get(PATH_UNREAD, params, new GetUnreadCountResponseHandler(callback));
    }

    /**
     * The suggestid argument travels under the key match_id.
     */
    public void getCommonInsights(String userid, String suggestid,
    		InsightsCallback callback) {
        RequestParams params = new RequestParams();
        params.add("user_id", userid);
        params.add("match_id", suggestid);
        WeaveRestClient.get(PATH_CHAT_COMMONS, params, new GetInsightsResponseHandler(callback));
    }
    
    public void getGroups(final String userid, final GroupsCallback callback) {
    	
        RequestParams params = new RequestParams();
        params.add("id", userid);
        // The same path also accepts the POST from selectTag; here it is read with a GET, and the
        // handler also receives the application.
        WeaveRestClient.get(PATH_TAGS, params, new GetGroupsResponseHandler(mApp, callback));
    }
	
    /**
     * callback is called without a null check inside the wrapper below, so it must not be null.
     */
    public void getPeople(String userid, Map<String, com.lorberix.model.Person> excludes, final GetPeopleCallback callback) {

        RequestParams params = new RequestParams();
        params.put("id", userid);

        // Only the map's keys, the ids, are sent. A null or empty map leaves the excludes
        // parameter out.
        if(excludes != null && excludes.size() > 0) {

            //Add excludes
            params.put("excludes", new ArrayList<String>(excludes.keySet()));
        }

        // Wraps the caller's callback so each person is prepared before the caller sees the list;
        // a failure is passed through unchanged.
        GetPeopleResponseHandler handler = new GetPeopleResponseHandler(new GetPeopleCallback() {
                
        		@Override
        		public void onSuccess(List<com.lorberix.model.Person> people, String tagName,
        				String tagTitle, String tagId, boolean filtered) {

        			//Init details for each person
        			for (com.lorberix.model.Person p : people) {
        				// The connections-loaded flag is cleared before the basic connection info
        				// is loaded through the shared Persons instance, and this runs for each
        				// person before the caller's onSuccess.
        				p.setConnectionsLoaded(false);
        				Persons.getInstance(mApp).loadBasicConnectionInfo(p);
        			}

        			callback.onSuccess(people, tagName, tagTitle, tagId, filtered);
        		}
            
        		@Override
        		public void onFailure(String message) {
        			callback.onFailure(message);
        		}
        });
        
        WeaveRestClient.get(PATH_SUGGESTIONS, params, handler);
    }
    
    public void redeem(String userid, String code, final RedeemCallback callback) {
        
    	Assert.isNotNull(TAG, userid, "userid is null.");
        RedeemRequestBuilder builder = new RedeemRequestBuilder();
        builder.setUserId(userid);
        builder.setInviteCode(code);
        StringEntity entity = builder.build();
        
        // A null body fails at once with a null message, and the redeem request is not sent.
        if (entity == null) {
            if (null != callback) callback.onFailure(null);
        } else {
            RedeemResponseHandler handler = new RedeemResponseHandler(callback);
            WeaveRestClient.post(WeaveApplication.getCurrentActivity(), PATH_REDEEM, entity, handler);
        }
    }

    /**
     * POSTs to the same path that getGroups reads with GET.
     */
    public void selectTag(String userid, String tagid, final SimpleCallback callback) {
        Assert.isNotNull(TAG, userid, "userid is null");
        SelectTagRequestBuilder builder = new SelectTagRequestBuilder();
        builder.setUserId(userid);
        builder.setTagId(tagid);
        StringEntity entity = builder.build();
        
        if (entity == null) {
            if (null != callback) callback.onFailure(null);
        } else {
            SelectTagResponseHandler handler = new SelectTagResponseHandler(callback);
            WeaveRestClient.post(WeaveApplication.getCurrentActivity(), PATH_TAGS, entity, handler);
        }
    }

    public void clearTag(String userid, final SimpleCallback callback) {
        Assert.isNotNull(TAG, userid, "userid is null");
        ClearTagRequestBuilder builder = new ClearTagRequestBuilder();
        builder.setUserId(userid);
        StringEntity entity = builder.build();
        
        if (entity == null) {
            if (null != callback) callback.onFailure(null);
        } else {
            ClearTagResponseHandler handler = new ClearTagResponseHandler(callback);
            WeaveRestClient.post(WeaveApplication.getCurrentActivity(), PATH_CLEAR_TAGS, entity, handler);
        }
    }
    
    public void saveBlurb(String userid, String blurb, final SimpleCallback callback) {
        // If either argument is null, the method returns without calling the callback at all.
        // Callers waiting on it must not rely on hearing back in that case.
        if(!Assert.isNotNull(TAG, userid, "userid is null") || !Assert.isNotNull(TAG, blurb, "blurb is null"))
        	return;
        SaveBlurbRequestBuilder builder = new SaveBlurbRequestBuilder();
        builder.setUserId(userid);
        builder.setBlurb(blurb);
        StringEntity entity = builder.build();

        if (entity == null) {
            if (null != callback) callback.onFailure(null);
        } else {
            SaveBlurbResponseHandler handler = new SaveBlurbResponseHandler(callback);
            WeaveRestClient.post(WeaveApplication.getCurrentActivity(), PATH_SAVE_BLURB, entity, handler);
        }
    }
    
    /**
     * Posts the text, contact list and source in one body; SuccessResponseHandler reports only
     * success or failure to the callback.
     */
    public void invite(String userid, String text, List<Contact> contacts, String source,
    		final SimpleCallback callback) {
    	InviteRequestBuilder builder = new InviteRequestBuilder();
        builder.setUserId(userid);
        builder.setText(text);
        builder.setContacts(contacts);
        builder.setSource(source);
        StringEntity entity = builder.build();
        SuccessResponseHandler handler = new SuccessResponseHandler(callback);
        WeaveRestClient.post(WeaveApplication.getCurrentActivity(), PATH_INVITES, entity, handler);
    }

    public void getInviteMessage(String userid, final InviteMessageCallback callback) {
    	RequestParams params = new RequestParams();
        params.put("id", userid);
        InviteMessageResponseHandler handler = new InviteMessageResponseHandler(callback);
        WeaveRestClient.get(PATH_INVITE_MESSAGE, params, handler);
    }
    
    /**
     * Fire and forget: the reply handler has no callback, so the caller is not told the result.
     */
    public void trackSmsInvite(String userid, String source, Contact contact) {
        TrackSmsInviteRequestBuilder builder = new TrackSmsInviteRequestBuilder();
        builder.setUserId(userid);
        builder.setContact(contact);
        builder.setSource(source);
        StringEntity entity = builder.build();
        TrackSmsInviteResponseHandler handler = new TrackSmsInviteResponseHandler();
        WeaveRestClient.post(WeaveApplication.getCurrentActivity(), PATH_INVITES_SMS, entity, handler); 
    }
    
    /**
     * Builds a one-field body holding just the id; the handler passes a message string to the
     * callback.
     */
    public void updateProfile(String userid, final MessageCallback callback) {
    	StringEntityBuilder builder = new StringEntityBuilder();
    	builder.add("id", userid);
    	StringEntity entity = builder.build();
    	MessageResponseHandler handler = new MessageResponseHandler(callback);
    	WeaveRestClient.post(WeaveApplication.getCurrentActivity(), PATH_PROFILE_UPDATE, entity, handler);
    }

    /**
     * Reads the filter settings that saveFilters writes to the same path.
     */
    public void getFilters(String userid, FiltersCallback callback) {
    	RequestParams params = new RequestParams();
        params.put("id", userid);
        GetFiltersResponseHandler handler = new GetFiltersResponseHandler(callback);
        WeaveRestClient.get(PATH_USERS_FILTERS, params, handler);
    }
    
    /**
     * The radius is sent as the string given. The tags, radius and the two hide flags go together
     * in one body.
     */
    public void saveFilters(String userid, String radius, Collection<Tag> tags, boolean hideFriends,
    		boolean hidePassed, SimpleCallback callback) {
    	SaveFiltersEntityBuilder builder = new SaveFiltersEntityBuilder();
        builder.setUserId(userid);
        builder.setTags(tags);
        builder.setRadius(radius);
        builder.setHideFriends(hideFriends);
        builder.setHidePassed(hidePassed);
        StringEntity entity = builder.build();
        SuccessResponseHandler handler = new SuccessResponseHandler(callback);
        WeaveRestClient.post(WeaveApplication.getCurrentActivity(), PATH_USERS_FILTERS, entity, handler);
    }
}
