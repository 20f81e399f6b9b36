package com.lorberix.model.api;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lorberix.Config;
import com.lorberix.LOG;

import org.apache.http.entity.StringEntity;

import java.util.LinkedList;

/**
 * Static wrapper around one shared AsyncHttpClient. Relative paths are resolved against BASE_URL.
 */
public class WeaveRestClient {

	public static final String TAG = "WeaveRestClient";
	
    private static final String RAW_URL = "https://";
    private static final String BASE_URL = "https://api.sample-backend.example/";
    private static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * android-async-http 1.4.4 holds a handler only weakly while its reply waits for the main
     * looper, so a garbage collection in between drops the reply (the library's issue #453).
     * The latest handlers are held here until newer requests push them out.
     */
    private static final LinkedList<AsyncHttpResponseHandler> sRecentHandlers = new LinkedList<AsyncHttpResponseHandler>();

    private static void keep(AsyncHttpResponseHandler handler) {
        synchronized (sRecentHandlers) {
            sRecentHandlers.addLast(handler);
            if (sRecentHandlers.size() > 100) {
                sRecentHandlers.removeFirst();
            }
        }
    }

    // GET calls; the call returns at once, and the handler runs on the client's request thread
    public static void getSync(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {

        // Synchronous mode calls the handler on the thread that does the request, so it works on
        // threads without a Looper.
        responseHandler.setUseSynchronousMode(true);
        String surl = getAbsoluteUrl(url);
        LOG.d(TAG, "url = " + AsyncHttpClient.getUrlWithQueryString(false, surl, params));
        client.get(surl, params, responseHandler);
    }

    // GET calls
    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        String surl = getAbsoluteUrl(url);
        LOG.d(TAG, "url = " + AsyncHttpClient.getUrlWithQueryString(false, surl, params));
        keep(responseHandler);
        client.get(surl, params, responseHandler);
    }

    // GET calls to an absolute host, without the base url
    public static void getwithURL(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        String surl = getAbsoluteRawUrl(url);
        LOG.d(TAG, "url = " + surl);
        keep(responseHandler);
        client.get(surl, params, responseHandler);
    }

    // POST calls
    public static void post(Context context, String url, StringEntity entity,
                            AsyncHttpResponseHandler responseHandler) {
    	url = getAbsoluteUrl(url);
    	LOG.d(TAG, "url = " + url);

    	//Set content type
    	entity.setContentType("application/x-www-form-urlencoded; charset=utf-8");
    	// The entity's own content type was set just above. The "application/json" argument is the
    	// content type passed to the client for this request.
    	keep(responseHandler);
    	client.post(context, url, entity, "application/json", responseHandler);
    }

    // POST calls
    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        // Sends params as the request body in the library's default encoding.
        keep(responseHandler);
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        return Config.local(BASE_URL + relativeUrl);
    }

    private static String getAbsoluteRawUrl(String relativeUrl) {
        return Config.local(RAW_URL + relativeUrl);
    }

}
