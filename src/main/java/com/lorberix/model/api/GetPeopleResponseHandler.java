/*
 * Parses a people list reply into Person objects together with optional group filter details, for
 * a WeaveApi.GetPeopleCallback. The success overloads lead to parseJson: a raw string is parsed
 * first, and a top-level array is replaced by null so it becomes a failure. parseJson converts
 * each "data" entry with WeavePersonFromJsonConverter, reads four optional top-level fields and
 * passes everything to onSuccess. Network failures reach the callback as onFailure(null), while
 * reply-level errors carry the status or exception message.
 */
package com.lorberix.model.api;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.lorberix.LOG;
import com.lorberix.model.Person;
import com.lorberix.model.WeavePersonFromJsonConverter;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPeopleResponseHandler extends JsonHttpResponseHandler {

  // tag used in logging!
  private static final String TAG = "GetUnreadCountHandler";

  /**
   * Reused for every entry of a reply.
   */
  private final WeavePersonFromJsonConverter mConverter = new WeavePersonFromJsonConverter();

  private WeaveApi.GetPeopleCallback mCallback;

  public GetPeopleResponseHandler(WeaveApi.GetPeopleCallback callback) {
    mCallback = callback;
  }
  
  /**
   * A missing "status" or "data" fails the whole reply, but a bad entry only drops that person.
   */
  private void parseJson(int statusCode, Header[] headers, JSONObject json) {
    JSONArray jsonArray;
    JSONObject jsonPerson;
    String result;

    LOG.d(TAG, "webservice getUnreadCount success");
    try {
      if (json == null) throw new JSONException("The reply is no JSON object");
      LOG.v(TAG, "json:" + json.toString());
      result = json.getString("status");
      if (result.equalsIgnoreCase("success")) {
        jsonArray = json.getJSONArray("data");
        LOG.v(TAG, "getsugg returned jsonarray: " + jsonArray.toString());

        ArrayList<Person> persons = new ArrayList<>();
        // An entry that is not an object, or that the converter rejects, is logged and skipped.
        // For example, three entries with one malformed give a list of two.
        for (int i = 0; i < jsonArray.length(); i++) {
          try {
            jsonPerson = jsonArray.getJSONObject(i);
            Person person = mConverter.parsePerson(jsonPerson);
            persons.add(person);
          } catch (JSONException e) {
            LOG.w(TAG, "Exception: ", e);
          }
        }
        
        // All three tag fields default to null when missing or JSON null.
        String groupFilter = null;
        if (!json.isNull("tag_name")) {
          groupFilter = json.getString("tag_name");
        }

        String groupTitle = null;
        if (!json.isNull("tag_title")) {
          groupTitle = json.getString("tag_title");
        }

        String tagId = null;
        if (!json.isNull("tag_id")) {
          tagId = json.getString("tag_id");
        }

        // Defaults to false when absent. If it is present but not readable as a boolean,
        // getBoolean throws and the whole reply fails.
        boolean isFiltered = false;
        if (!json.isNull("filtered")) {
          isFiltered = json.getBoolean("filtered");
        }
        if (mCallback != null) {
          mCallback.onSuccess(persons, groupFilter, groupTitle, tagId, isFiltered);
        }

        return;
      } else {
        // Here the failure message is the status string as sent by the server.
        LOG.e(TAG, "getsuggestions failed with response=" + result);
        if (mCallback != null) {
          mCallback.onFailure(result);
        }
      }
    } catch (JSONException e) {
      LOG.w(TAG, "Exception", e);
      if (mCallback != null) {
        mCallback.onFailure(e.getMessage());
      }
    }
  }

  @Override
  public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
    parseJson(statusCode, headers, null);
  }

  @Override
  public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    parseJson(statusCode, headers, response);
  }

  @Override
  public void onSuccess(int statusCode, Header[] headers, String responseString) {
    JSONObject json = null;
    try {
      json = new JSONObject(responseString);
    } catch (JSONException e) {
      LOG.w(TAG, "Exception", e);
    }
    parseJson(statusCode, headers, json);
  }

  /**
   * The throwable is logged only when a body exists, and the callback always receives null, so the
   * reason is not passed on.
   */
  @Override
  public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
    LOG.d(TAG, "getUnreadCount webservice failed!");
    if (responseString != null) {
      LOG.w(TAG, "Exception", throwable);
    }
    if (mCallback != null) {
      mCallback.onFailure(null);
    }
  }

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
