/*
 * Shows a dialog without a title bar that runs the LinkedIn OAuth sign-in inside an embedded
 * WebView. On creation, a background task clears cookies, builds the OAuth service and the API
 * client factory, fetches a request token and returns its authorization URL. Back on the UI
 * thread, that URL is loaded, or the dialog is cancelled if there is none. The WebView client
 * watches for the configured callback URL, reads the oauth_verifier query parameter, cancels the
 * dialog and passes the verifier to each registered OnVerifyListener. Listeners added after that
 * redirect are not notified.
 */
package com.lorberix;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.code.linkedinapi.client.LinkedInApiClientFactory;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthService;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthServiceException;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthServiceFactory;
import com.google.code.linkedinapi.client.oauth.LinkedInRequestToken;

import java.util.ArrayList;
import java.util.List;

public class LinkedinDialog extends Dialog {

    public static final String TAG = "LinkedinDialog";
    /**
     * These are static, so the service, factory and request token stay reachable after the dialog
     * closes. Each new login task overwrites them.
     */
    public static LinkedInOAuthService oAuthService;
    public static LinkedInApiClientFactory factory;
    public static LinkedInRequestToken requestToken;
    private List<OnVerifyListener> listeners = new ArrayList<OnVerifyListener>();
    private Context mContext;
    private OnCloseCallback callbackfn;

    public LinkedinDialog(Context context, OnCloseCallback callback) {
        super(context);
        mContext = context;
        callbackfn = callback;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ln_dialog);

        // The network work starts from onCreate, so it runs each time the dialog is created.
        new LinkedinLoginTask().execute();
    }

    public void setVerifierListener(OnVerifyListener data) {
        listeners.add(data);
    }

    private class LinkedinLoginTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // Removes every WebView cookie in the app, so the login page does not reuse an earlier
            // LinkedIn session.
            CookieSyncManager.createInstance(mContext);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            oAuthService = LinkedInOAuthServiceFactory.getInstance().createLinkedInOAuthService
            ((Config.LINKEDIN_CONSUMER_KEY), (Config.LINKEDIN_CONSUMER_SECRET), Config.scopeParams);

            factory = LinkedInApiClientFactory.newInstance((Config.LINKEDIN_CONSUMER_KEY),
                    (Config.LINKEDIN_CONSUMER_SECRET));
           	// This network call must run in the background, and its token is needed before the
           	// authorization URL can be built. Without it (offline, or LinkedIn refuses) there is no
           	// URL and the dialog closes.
           	try {
           	    requestToken = oAuthService.getOAuthRequestToken((Config.OAUTH_CALLBACK_URL));
           	} catch (LinkedInOAuthServiceException e) {
           	    LOG.w(TAG, "No request token", e);
           	    return null;
           	}
           	LOG.i(TAG, "RequestToken = "   + requestToken.getToken());
           	LOG.i(TAG, "RequestTokenExpiration = " + requestToken.getExpirationTime());
            return requestToken.getAuthorizationUrl();

        }

        @Override
        protected void onPostExecute(String mAuthURL) {
            // Null means no request token was obtained.
            if (mAuthURL == null) {
                LinkedinDialog.this.cancel();
                return;
            }
            WebView mWebView = ((WebView) findViewById(R.id.webkitWebView1));

            mWebView.getSettings().setJavaScriptEnabled(true);
            WebSettings mWebSettings = mWebView.getSettings();
            // The WebView stores neither passwords nor form input typed into the login page.
            mWebSettings.setSavePassword(false);
            mWebSettings.setSaveFormData(false);

            mWebView.loadUrl(mAuthURL);
            mWebView.setWebViewClient(new LinkedinWebViewClient());

        }


    }

    class LinkedinWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // The match is by substring, so any URL that contains the callback address counts.
            // getQueryParameter returns null when the parameter is missing, and listeners then
            // receive null.
            if (url.contains((Config.OAUTH_CALLBACK_URL))) {
                Uri uri = Uri.parse(url);
                String verifier = uri.getQueryParameter("oauth_verifier");
                // The dialog is cancelled before the listeners run. Returning true keeps the
                // WebView from loading the callback address.
                LinkedinDialog.this.cancel();

                for (OnVerifyListener data : listeners) {
                    data.onVerify(verifier);
                }
                return true;

            }

            LOG.i(TAG, "url: " + url);
            // Every other URL is loaded inside this same WebView.
            view.loadUrl(url);
            return true;
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            LOG.d(TAG, "Page loaded");
            // This runs after every page that finishes loading, not only once, so the callback can
            // fire several times during a single sign-in.
            if (callbackfn != null) callbackfn.OnClose();
        }

    }

    /**
     * Called once per matching redirect with the verifier, which may be null.
     */
    public static interface OnVerifyListener {
        public void onVerify(String verifier);
    }

    public static interface OnCloseCallback {
        public void OnClose();
    }
}
