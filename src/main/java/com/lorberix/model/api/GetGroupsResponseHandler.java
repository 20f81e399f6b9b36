/*
 * Turns the groups web service reply into Group objects and hands them to a
 * WeaveApi.GroupsCallback. Each onSuccess overload funnels into handleResponse. A raw string is
 * parsed into a JSONObject first, while a top-level JSON array is passed on as null and so is
 * reported as a failure. handleResponse checks the "status" field, builds the list through
 * getGroups and getGroup, and has the ids it read tracked by ActivityTracker before calling back.
 * Each onFailure overload converts its error body to a string and ends in the string version,
 * which calls onFailure on the callback.
 */
package com.lorberix.model.api;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.lorberix.ActivityTracker;
import com.lorberix.LOG;
import com.lorberix.WeaveApplication;
import com.lorberix.model.Group;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// class to handle Json response to groups webservice request
public class GetGroupsResponseHandler extends JsonHttpResponseHandler {

  // tag used in logging!
  private static final String TAG = "GetGroupsHandler";

  /**
   * Receives the outcome of the reply; it may be null, so every call to it is guarded and results
   * are then only logged.
   */
  private WeaveApi.GroupsCallback mCallback;
  /**
   * Used here only to obtain the ActivityTracker instance in getGroups.
   */
  private WeaveApplication mApp;

  public GetGroupsResponseHandler(WeaveApplication app, WeaveApi.GroupsCallback callback) {
    mCallback = callback;
    mApp = app;
  }

  @Override
  public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
    handleResponse(statusCode, headers, null);
  }

  @Override
  public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    handleResponse(statusCode, headers, response);
  }

  @Override
  public void onSuccess(int statusCode, Header[] headers, String responseString) {
    JSONObject json = null;
    try {
      json = new JSONObject(responseString);
    } catch (JSONException e) {
      LOG.w(TAG, "Exception", e);
    }
    handleResponse(statusCode, headers, json);
  }

  /**
   * Any JSONException lands in the catch, and its message becomes the failure text: this covers a
   * null json and a missing "status" or "data". A status other than success, compared ignoring
   * case, falls through with the status string itself as the failure text.
   */
  private void handleResponse(int statusCode, Header[] headers, JSONObject json) {
    JSONArray jsonArray;
    String result, currentTag = null;

    try {
      if (json == null) throw new JSONException("The reply is no JSON object");
      LOG.v(TAG, "json:" + json.toString());
      result = json.getString("status");
      if (result.equalsIgnoreCase("success")) {
        LOG.d(TAG, "webservice success");

        jsonArray = json.getJSONArray("data");
        LOG.v(TAG, "returned jsonarray: " + jsonArray.toString());

        List<Group> groups = getGroups(jsonArray);
        // isNull is true both for a missing key and for an explicit JSON null, so either case
        // leaves currentTag null.
        if (!json.isNull("current")) {
          currentTag = json.getString("current");
        }
        if (mCallback != null) {
          mCallback.onSuccess(groups, currentTag);
        }

        return;
      } else {
        LOG.e(TAG, "getmatches failed with response=" + result);
      }
    } catch (JSONException e) {
      LOG.w(TAG, "Exception", e);
      result = e.getMessage();
    }
    if (mCallback != null) {
      mCallback.onFailure(result);
    }
  }
  
  /**
   * Entries that fail to parse are skipped rather than failing the reply. For example, with three
   * entries where the second lacks "tag_id", two groups are returned and tag_ids holds two ids.
   */
  private List<Group> getGroups(JSONArray groupArray) {
    List<Group> groups = new ArrayList<>();
    
    // get groups from json response
    LOG.d(TAG, "starting onSuccess.");
    JSONObject jsonGroup;
    // Filled in step with groups, so it holds ids only of entries that parsed.
    JSONArray tagIds = new JSONArray();

    for (int i = 0; i < groupArray.length(); i++) {
      try {
        jsonGroup = groupArray.getJSONObject(i);
        Group group = getGroup(jsonGroup);
        tagIds.put(group.getId());
        groups.add(group);
      } catch (JSONException e) {
        LOG.w(TAG, "error parsing json object from group list. skipping this object", e);
      }
    }
    
    // track the returned tag ids
    JSONObject payload = null;
    // If building the payload fails, tracking still happens, with a null payload.
    try {
      payload = new JSONObject();
      payload.put("tag_ids", tagIds);
    } catch(JSONException e) {
      LOG.w(TAG, "Exception", e);
      payload = null;
    }
    ActivityTracker.getInstance(mApp).track("tags", payload);

    return groups;
  }

  /**
   * Only "tag_id" is required and throws when absent. The other fields are set only when present
   * and non-null; otherwise the Group keeps whatever its constructor left.
   */
  private Group getGroup(JSONObject jsonGroup) throws JSONException {
    String name, id;
    int nearby, members, newMatches;
    Group group = new Group();

    id = jsonGroup.getString("tag_id");
    group.setId(id);

    if (!jsonGroup.isNull("name")) {
      name = jsonGroup.getString("name");
      group.setName(name);
    }

    if (!jsonGroup.isNull("nearby")) {
      nearby = jsonGroup.getInt("nearby");
      group.setNearby(nearby);
    }

    if (!jsonGroup.isNull("members")) {
      members = jsonGroup.getInt("members");
      group.setMembers(members);
    }

    if (!jsonGroup.isNull("new")) {
      newMatches = jsonGroup.getInt("new");
      group.setNewMatches(newMatches);
    }
    return group;
  }

  @Override
  public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
    LOG.w(TAG, "Get Matches webservice failed!", throwable);
    if (responseString != null) {
      LOG.w(TAG, responseString);
    }

    // The server body is preferred as failure text; the throwable's message is used only when
    // there is no body.
    String result = responseString != null ? responseString : throwable.getMessage();

    if (mCallback != null) {
      mCallback.onFailure(result);
    }
  }

  /**
   * Both JSON error variants serialize their body and reuse the string overload, so all failures
   * share one logging and callback path.
   */
  @Override
  public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
    String res = null;
    if (errorResponse != null) {
      res = errorResponse.toString();
    }
    onFailure(statusCode, headers, res, throwable);
  }

  @Override
  public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
    String res = null;
    if (errorResponse != null) {
      res = errorResponse.toString();
    }
    onFailure(statusCode, headers, res, throwable);
  }
}
