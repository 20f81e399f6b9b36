/*
 * Handles the reply to a LinkedIn profile request by checking only its "status" field and
 * signalling a WeaveApi.UpdateCallback. Both success overloads feed onSuccessEx, the string one
 * after trying to parse. onSuccessEx reports onSuccess for a success status and onFailure
 * otherwise. Every failure path passes null, so the callback learns only whether the call worked,
 * not why.
 */
package com.lorberix.model.api;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.lorberix.LOG;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetLinkedInProfileResponseHandler extends JsonHttpResponseHandler {

  // tag used in logging!
  private static final String TAG = "GetLinkedInHandler";

  private WeaveApi.UpdateCallback mCallback;

  public GetLinkedInProfileResponseHandler(WeaveApi.UpdateCallback callback) {
    mCallback = callback;
  }

  /**
   * Public, so it can also be driven directly with an already parsed object. A null json, a
   * missing "status", or a status other than success (compared ignoring case) each end in
   * onFailure(null).
   */
  public void onSuccessEx(int statusCode, Header[] headers, JSONObject json) {
    String result;
    LOG.d(TAG, "webservice setimpression success");

    try {
      if (json == null) throw new JSONException("The reply is no JSON object");
      LOG.v(TAG, "json" + json.toString());
      result = json.getString("status");

      if (result.equalsIgnoreCase("success")) {
        if (mCallback != null) {
          // The reply content is not forwarded; null is the only success value.
          mCallback.onSuccess(null);
        }
      } else {
        LOG.e(TAG, "update failed with error: " + result);
        if (mCallback != null) {
          mCallback.onFailure(null);
        }
      }

    } catch (JSONException e) {
      if (mCallback != null) {
        mCallback.onFailure(null);
      }
    }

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
      // unparsable response leaves res null
    }
    onSuccessEx(statusCode, headers, res);
  }

  /**
   * The response body and throwable are only logged; the callback still gets null.
   */
  @Override
  public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
    LOG.w(TAG, "webservice setimpression failed with exception: ", throwable);
    if (responseString != null) {
      LOG.w(TAG, responseString);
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
