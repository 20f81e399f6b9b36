/*
 * Passes the user profile reply to a WeaveApi.UpdateCallback as a JSONObject, leaving its
 * interpretation to the callback. All three success overloads meet in onSuccessEx, where an array
 * reply or an unparsable string becomes null. Every failure overload ends in the string onFailure,
 * which reports onFailure(null) and logs only a short message.
 */
package com.lorberix.model.api;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.lorberix.LOG;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetUserProfileResponseHandler extends JsonHttpResponseHandler {

  // tag used in logging!
  private static final String TAG = "GetUserProfileHandler";

  private WeaveApi.UpdateCallback mCallback;

  public GetUserProfileResponseHandler(WeaveApi.UpdateCallback callback) {
    mCallback = callback;
  }

  /**
   * Public, so a parsed object can be fed in directly. No status is checked: null is logged as
   * "null" and forwarded to onSuccess. Only an exception thrown by the callback turns into
   * onFailure(null).
   */
  public void onSuccessEx(int statusCode, Header[] headers, JSONObject json) {
    LOG.d(TAG, "webservice GetMatches success");

    try {
      LOG.v(TAG, "json:" + (json==null?"null":json.toString()));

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
    onSuccessEx(statusCode, headers, null);
  }

  @Override
  public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    onSuccessEx(statusCode, headers, response);
  }

  @Override
  public void onSuccess(int statusCode, Header[] headers, String responseString) {
    JSONObject res = null;
    try {
      res = new JSONObject(responseString);
    } catch (Exception e) {
      // handled in onSuccessEx
    }
    onSuccessEx(statusCode, headers, res);
  }

  /**
   * Neither the body nor the throwable is logged or forwarded.
   */
  @Override
  public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
    LOG.d(TAG, "GetProfile webservice failed!");
    if (mCallback != null) {
      mCallback.onFailure(null);
    }
  }

  /**
   * The body is serialized only to match the string overload, which then ignores it.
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
