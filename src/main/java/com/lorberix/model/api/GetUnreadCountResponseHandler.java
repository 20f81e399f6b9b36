/*
 * Forwards the unread count reply to a WeaveApi.UpdateCallback without interpreting it. Every
 * success overload ends in parseJson, which hands the JSONObject straight to onSuccess. A
 * top-level array or an unparsable string arrives there as null. Failures of any shape end in the
 * string onFailure, which calls onFailure(null).
 */
package com.lorberix.model.api;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.lorberix.LOG;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUnreadCountResponseHandler extends JsonHttpResponseHandler {

  // tag used in logging!
  private static final String TAG = "GetUnreadCountHandler";

  private WeaveApi.UpdateCallback mCallback;

  public GetUnreadCountResponseHandler(WeaveApi.UpdateCallback callback) {
    mCallback = callback;
  }

  /**
   * No "status" check is made, so a reply reporting an error still reaches onSuccess, and reading
   * its fields is left to the callback. The catch covers only exceptions thrown by the callback's
   * onSuccess, which are turned into onFailure(null).
   */
  private void parseJson(int statusCode, Header[] headers, JSONObject json) {
    LOG.d(TAG, "webservice getUnreadCount success");
    try {
      if (mCallback != null) {
        mCallback.onSuccess(json);
      }
    } catch (Exception e) {
      LOG.w(TAG, "Exception", e);
      if (mCallback != null) {
        mCallback.onFailure(null);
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

  /**
   * A parse error is logged and parseJson is still called, so the callback sees onSuccess(null)
   * rather than a failure.
   */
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
   * Logs the throwable only when a body came back.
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
