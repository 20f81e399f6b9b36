/*
 * Parses the insights web service reply into an Insights object for a WeaveApi.InsightsCallback.
 * String and JSONObject successes both reach handleResponse, the string one after parsing, while a
 * top-level array arrives as null and is reported as a failure. On a success status the three
 * optional text fields are copied across; otherwise the status or exception message is passed to
 * onFailure. Error responses of any shape end in the string onFailure, which prefers the response
 * body over the throwable's message.
 */
package com.lorberix.model.api;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.lorberix.LOG;
import com.lorberix.model.Insights;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetInsightsResponseHandler extends JsonHttpResponseHandler {

  private static final String TAG = "GetInsightsResponseHandler";

  private WeaveApi.InsightsCallback mCallback;

  public GetInsightsResponseHandler(WeaveApi.InsightsCallback callback) {
    mCallback = callback;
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
   * Missing text fields do not fail the reply. With only "job_text" present, only setJobInsights
   * is called and the other two insights stay unset.
   */
  private void handleResponse(int statusCode, Header[] headers, JSONObject json) {
    String result;
    try {
      // Throwing here sends a null or unparsable reply through the same catch that reports a
      // missing "status" or a type error, so the callback receives the exception message.
      if (json == null) throw new JSONException("The reply is no JSON object");
      LOG.v(TAG, "json:" + json.toString());
      result = json.getString("status");
      if (result.equalsIgnoreCase("success")) {
        LOG.d(TAG, "webservice success");

        Insights insights = new Insights();
        String groupInsights, jobInsights, eduInsights;

        if (!json.isNull("group_text")) {
          groupInsights = json.getString("group_text");
          insights.setGroupInsights(groupInsights);
        }

        if (!json.isNull("job_text")) {
          jobInsights = json.getString("job_text");
          insights.setJobInsights(jobInsights);
        }

        if (!json.isNull("edu_text")) {
          eduInsights = json.getString("edu_text");
          insights.setEducationInsights(eduInsights);
        }

        if (mCallback != null) {
          mCallback.onSuccess(insights);
        }

        // Returning skips the shared failure call below, which is reached only by a non-success
        // status or a caught exception.
        return;
      } else {
        LOG.e(TAG, "insights failed with response=" + result);
      }
    } catch (JSONException e) {
      LOG.w(TAG, "Exception", e);
      result = e.getMessage();
    }
    if (mCallback != null) {
      mCallback.onFailure(result);
    }
  }

  @Override
  public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
    LOG.w(TAG, "Get Matches webservice failed!", throwable);
    if (responseString != null) {
      LOG.w(TAG, responseString);
    }

    String result = responseString != null ? responseString : throwable.getMessage();

    if (mCallback != null) {
      mCallback.onFailure(result);
    }
  }

  /**
   * Serializes the array body so the string overload can log it and use it as the failure text.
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
