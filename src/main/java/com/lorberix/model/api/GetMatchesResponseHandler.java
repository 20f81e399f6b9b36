/*
 * Turns the getmatches web service reply into a list of Person objects plus a map of each person's
 * dot state, for a WeaveApi.GetMatchesCallback. The success overloads reach handleResponse: raw
 * strings are parsed first, and a top-level array is passed as null, which is reported as a
 * failure. Each entry in "data" goes through WeavePersonFromJsonConverter, and its "dot" string is
 * mapped to a DotState. Error responses of any shape funnel into the string onFailure, which sends
 * the body or the throwable's message to the callback.
 */
package com.lorberix.model.api;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.lorberix.LOG;
import com.lorberix.model.DotState;
import com.lorberix.model.Person;
import com.lorberix.model.WeavePersonFromJsonConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// class to handle Json response to getmatches webservice request
public class GetMatchesResponseHandler extends JsonHttpResponseHandler {

  // tag used in logging!
  private static final String TAG = "GetMatchesHandler";

  private WeaveApi.GetMatchesCallback mCallback;

  /**
   * One converter per handler, reused for every entry in a reply.
   */
  private WeavePersonFromJsonConverter mConverter =  new WeavePersonFromJsonConverter();

  public GetMatchesResponseHandler(WeaveApi.GetMatchesCallback callback) {
    mCallback = callback;
  }
  
  /**
   * Any JSONException inside the loop aborts the whole reply. So a single entry without "dot"
   * sends the exception message to onFailure instead of a partial list.
   */
  private void handleResponse(int statusCode, Header[] headers, JSONObject json) {
    JSONArray jsonArray;
    JSONObject jsonPerson;
    String result;

    try {
      if (json == null) throw new JSONException("The reply is no JSON object");
      LOG.v(TAG, "json:" + json.toString());
      result = json.getString("status");
      if (result.equalsIgnoreCase("success")) {
        LOG.d(TAG, "webservice GetMatches success");

        jsonArray = json.getJSONArray("data");
        LOG.v(TAG, "getmatches returned jsonarray: " + jsonArray.toString());

        String dotStateString;
        // persons keeps the order of the "data" array; dots is a separate lookup keyed by the same
        // Person instances.
        List<Person> persons = new ArrayList<>();
        Map<Person, DotState> dots = new HashMap<>();
        
        for (int i = 0; i < jsonArray.length(); i++) {
          jsonPerson = jsonArray.getJSONObject(i);
          Person person = mConverter.parsePerson(jsonPerson);
          persons.add(person);
          
          dotStateString = jsonPerson.getString("dot");
          // Only "open", "full" and "none" are recognized, compared case-sensitively. Any other
          // value keeps the person in the list but leaves it out of the map, so a lookup for that
          // person returns null.
          if ("open".equals(dotStateString)) {
            dots.put(person, DotState.Open);
          } else if ("full".equals(dotStateString)) {
            dots.put(person, DotState.Full);
          } else if ("none".equals(dotStateString)) {
            dots.put(person, DotState.None);
          }
        }
        if (mCallback != null) {
          mCallback.onSuccess(persons, dots);
        }

        return;
      } else {
        LOG.e(TAG, "getmatches failed with response=" + result);
      }
    } catch (JSONException e) {
      LOG.w(TAG, "Exception", e);
      result = e.getMessage();
    }
    // Reached for a non-success status, where the status string is the message, or after a caught
    // exception, where its message is used.
    if (mCallback != null) {
      mCallback.onFailure(result);
    }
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

  @Override
  public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
    LOG.w(TAG, "Get Matches webservice failed!", throwable);
    if (responseString != null) {
      LOG.w(TAG, responseString);
    }

    // The body, when present, takes priority over the throwable's message as failure text.
    String result = responseString != null ? responseString : throwable.getMessage();

    if (mCallback != null) {
      mCallback.onFailure(result);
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
