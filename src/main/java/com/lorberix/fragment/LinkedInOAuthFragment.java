package com.lorberix.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenErrorResponse;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.lorberix.Config;
import com.lorberix.LOG;
import com.lorberix.R;
import com.lorberix.activity.LinkedinActivity;
import com.lorberix.linkedin.AsyncResourceLoader;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Signs the user in with LinkedIn's OAuth 2 authorization-code flow: shows LinkedIn's
 * authorization page in a WebView, catches the redirect to the callback address, exchanges the
 * code for a token in a loader and hands the Credential to LinkedinActivity.onDone. A refused or
 * failed sign-in shows the connection error dialog and offers the authorization page again.
 */
public class LinkedInOAuthFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<AsyncResourceLoader.Result<Credential>> {

    /**
     * Loader id shared by the existence checks in onCreateView and onActivityCreated, by
     * restartLoader in onRedirect and by destroyLoader after a failed exchange.
     */
    private static final String TAG = "LinkedInOAuthFragment";

    public static final String AUTHORIZATION_URL = "https://www.linkedin.com/uas/oauth2/authorization";
    public static final String TOKEN_URL = "https://www.linkedin.com/uas/oauth2/accessToken";

    private static final int LOADER_GET_TOKEN = 1;
    private static final String ARG_CODE = "code";
    /**
     * Key under which mState survives a recreation. A redirect for a page loaded before a rotation
     * still carries the old state, so it must not change.
     */
    private static final String STATE_OAUTH_STATE = "oauth_state";
    // The credential is not stored by the flow; this only names it.
    private static final String CREDENTIAL_USER = "linkedin";

    private WebView mWebView;
    private View mProgress;
    /**
     * Random value sent with the authorization request. A redirect whose state differs is refused,
     * and a failed attempt replaces it.
     */
    private String mState;

    public LinkedInOAuthFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved state is restored before a new one is made. Otherwise the redirect of a page
        // loaded before recreation would fail the state check.
        if (savedInstanceState != null) {
            mState = savedInstanceState.getString(STATE_OAUTH_STATE);
        }
        if (mState == null) {
            mState = newState();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.linkedin_oauth, container, false);
        mProgress = root.findViewById(R.id.oauth_progress);
        mWebView = (WebView) root.findViewById(R.id.oauth_webview);

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Passwords and form data typed on the sign-in page are not kept.
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        // Set before the first load so the callback redirect goes through
        // shouldOverrideUrlLoading.
        mWebView.setWebViewClient(new OAuthWebViewClient());

        // A loader exists while an exchange runs and after a successful one. In either case the
        // authorization page is not loaded again.
        if (getLoaderManager().getLoader(LOADER_GET_TOKEN) == null) {
            loadAuthorizationPage();
        } else {
            // A token exchange is under way (e.g. after a rotation): its result is delivered again.
            root.setVisibility(View.GONE);
        }
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reconnect to a token exchange started before the activity was recreated.
        if (getLoaderManager().getLoader(LOADER_GET_TOKEN) != null) {
            // initLoader with null arguments is only reached when the loader already exists. It
            // then reconnects to it, and onCreateLoader, which reads the arguments, is not called.
            getLoaderManager().initLoader(LOADER_GET_TOKEN, null, this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept so the state check in onRedirect still passes after a recreation.
        outState.putString(STATE_OAUTH_STATE, mState);
    }

    @Override
    public void onDestroyView() {
        // Callbacks that arrive after the view is gone find these null and skip their view work.
        mWebView = null;
        mProgress = null;
        super.onDestroyView();
    }

    /**
     * The address of LinkedIn's authorization page for this sign-in attempt (the flow adds the
     * scopes).
     */
    private String getAuthorizationUrl() {
        // The state parameter ties the redirect to this attempt. The same callback address is sent
        // again in the token request.
        return newFlow().newAuthorizationUrl()
                .setRedirectUri(Config.OAUTH_CALLBACK_URL)
                .setState(mState)
                .build();
    }

    private void loadAuthorizationPage() {
        String url = getAuthorizationUrl();
        LOG.d(TAG, "Loading authorization page " + url);
        mWebView.loadUrl(url);
    }

    /**
     * Handles the redirect to the callback address: an error or a mismatched state ends the
     * attempt, a code starts the token exchange.
     */
    private void onRedirect(String url) {
        Uri uri = Uri.parse(url);
        // A refused authorization comes back with error and without code, so error is checked
        // first.
        String error = uri.getQueryParameter("error");
        if (error != null) {
            onSignInFailed("Authorization refused: " + error + " "
                    + uri.getQueryParameter("error_description"));
            return;
        }
        // mState is never null here. A redirect without a state parameter gives null and fails the
        // check.
        if (!mState.equals(uri.getQueryParameter("state"))) {
            onSignInFailed("The redirect's state does not match this sign-in attempt");
            return;
        }
        String code = uri.getQueryParameter("code");
        if (code == null || code.length() == 0) {
            onSignInFailed("The redirect carries no authorization code");
            return;
        }
        LOG.d(TAG, "Authorization code received, exchanging it for a token.");
        // Uncover the activity's own status screen while the token is fetched.
        View root = getView();
        if (root != null) {
            root.setVisibility(View.GONE);
        }
        Bundle args = new Bundle();
        args.putString(ARG_CODE, code);
        // restartLoader rather than initLoader, so a new code replaces any earlier loader and its
        // kept result.
        getLoaderManager().restartLoader(LOADER_GET_TOKEN, args, this);
    }

    private void onSignInFailed(String reason) {
        LOG.w(TAG, "LinkedIn sign-in failed: " + reason);
        // Offer a fresh attempt behind the error dialog.
        mState = newState();
        View root = getView();
        if (root != null) {
            root.setVisibility(View.VISIBLE);
        }
        // Without a view the page is loaded when onCreateView runs again.
        if (mWebView != null) {
            loadAuthorizationPage();
        }
        showConnectionFailure();
    }

    /**
     * The same error dialog LinkedinActivity shows when a later sign-in step fails.
     */
    private void showConnectionFailure() {
        // A redirect or loader result can arrive after the fragment is detached.
        if (getActivity() == null) {
            return;
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(R.string.error);
        alertDialog.setMessage(R.string.connection_error);
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    @Override
    public Loader<AsyncResourceLoader.Result<Credential>> onCreateLoader(int id, Bundle args) {
        // args comes from onRedirect and always holds the code.
        return new GetTokenLoader(getActivity(), args.getString(ARG_CODE));
    }

    @Override
    public void onLoadFinished(Loader<AsyncResourceLoader.Result<Credential>> loader,
                               AsyncResourceLoader.Result<Credential> result) {
        // A success without a Credential counts as a failure.
        if (result.success && result.data != null) {
            LOG.d(TAG, "Token exchange succeeded.");
            ((LinkedinActivity) getActivity()).onDone(result);
        } else {
            onSignInFailed("Token exchange failed: " + result.errorMessage);
            // Dropped after this delivery so a recreated activity does not show the failure again.
            if (mWebView != null) {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The posted task can run after the fragment is detached, when its loader
                        // manager must not be used.
                        if (isAdded()) {
                            getLoaderManager().destroyLoader(LOADER_GET_TOKEN);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<AsyncResourceLoader.Result<Credential>> loader) {
    }

    /**
     * The OAuth 2 flow for LinkedIn: client id and secret are sent as form parameters to the token
     * address, and the token is used as a query parameter.
     */
    static AuthorizationCodeFlow newFlow() {
        // The consumer key is given twice: inside ClientParametersAuthentication for the token
        // request, and as the client id for the authorization URL. No credential store is set, so
        // createAndStoreCredential only builds the Credential.
        return new AuthorizationCodeFlow.Builder(
                BearerToken.queryParameterAccessMethod(),
                new NetHttpTransport(),
                GsonFactory.getDefaultInstance(),
                new GenericUrl(Config.local(TOKEN_URL)),
                new ClientParametersAuthentication(Config.LINKEDIN_CONSUMER_KEY, Config.LINKEDIN_CONSUMER_SECRET),
                Config.LINKEDIN_CONSUMER_KEY,
                Config.local(AUTHORIZATION_URL))
                .setScopes(scopes())
                .build();
    }

    /**
     * Config.scopeParams holds the scopes joined with '+' (as in a query string).
     */
    private static List<String> scopes() {
        List<String> scopes = new ArrayList<String>();
        // Plus signs, whitespace and commas all separate scopes, e.g. "a+b, c" gives [a, b, c]. A
        // leading separator yields an empty first piece, which the length check drops.
        for (String scope : Config.scopeParams.split("[+\\s,]+")) {
            if (scope.length() > 0) {
                scopes.add(scope);
            }
        }
        return scopes;
    }

    private static String newState() {
        // 130 random bits in base 32 give at most 26 digits (130 / 5). Leading zero digits are not
        // written, so the value can be shorter.
        return new BigInteger(130, new SecureRandom()).toString(32);
    }

    /**
     * Catches the redirect to the callback address so it never leaves the app; every other page
     * loads in the WebView.
     */
    class OAuthWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A prefix match, so the callback with any query string is caught. Returning true
            // keeps the WebView from loading it.
            if (url.startsWith(Config.OAUTH_CALLBACK_URL)) {
                onRedirect(url);
                return true;
            }
            LOG.d(TAG, "url: " + url);
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (mProgress != null) {
                mProgress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (mProgress != null) {
                mProgress.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            LOG.w(TAG, "Could not load " + failingUrl + ": " + description);
            if (mProgress != null) {
                mProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Exchanges the authorization code for an access token on the loader's background thread.
     */
    static class GetTokenLoader extends AsyncResourceLoader<Credential> {

        private final String mCode;

        GetTokenLoader(Context context, String code) {
            super(context);
            mCode = code;
        }

        @Override
        protected Credential loadResourceInBackground() throws Exception {
            AuthorizationCodeFlow flow = newFlow();
            // The token request repeats the redirect URI of the authorization request, as the
            // OAuth 2 code grant requires when one was sent.
            TokenResponse response = flow.newTokenRequest(mCode)
                    .setRedirectUri(Config.OAUTH_CALLBACK_URL)
                    .execute();
            return flow.createAndStoreCredential(response, CREDENTIAL_USER);
        }

        @Override
        protected void updateErrorStateIfApplicable(Result<Credential> result) {
            // Details are present when the server answered with an OAuth error body. The message
            // is then "error" or "error: description". Anything else falls back to the loader's
            // own message.
            if (result.exception instanceof TokenResponseException
                    && ((TokenResponseException) result.exception).getDetails() != null) {
                TokenErrorResponse details = ((TokenResponseException) result.exception).getDetails();
                result.errorMessage = details.getError()
                        + (details.getErrorDescription() != null ? ": " + details.getErrorDescription() : "");
            } else {
                super.updateErrorStateIfApplicable(result);
            }
        }
    }
}
