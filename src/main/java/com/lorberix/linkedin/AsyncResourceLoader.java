package com.lorberix.linkedin;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.lorberix.LOG;

/**
 * Loader that fetches one resource off the main thread and hands it over wrapped in a
 * {@link Result}, so a failure reaches the caller as data instead of an exception. The last
 * result is kept and delivered again to a caller that reconnects (e.g. after a rotation).
 */
public abstract class AsyncResourceLoader<T> extends AsyncTaskLoader<AsyncResourceLoader.Result<T>> {

    private static final String TAG = "AsyncResourceLoader";

    private Result<T> mResult;
    /** A load was started and its result has not arrived yet. */
    private boolean mLoading;

    public AsyncResourceLoader(Context context) {
        super(context);
    }

    /**
     * Does the work on a background thread. Any exception thrown here marks the result as failed.
     */
    protected abstract T loadResourceInBackground() throws Exception;

    /**
     * Called on the background thread after a failure, so subclasses can turn the exception into a
     * message for the user. By default the exception's own message is used.
     */
    protected void updateErrorStateIfApplicable(Result<T> result) {
        if (result.exception != null) {
            result.errorMessage = result.exception.getMessage();
        }
    }

    @Override
    public Result<T> loadInBackground() {
        Result<T> result = new Result<T>();
        try {
            // A null returned here still counts as success with null data.
            result.data = loadResourceInBackground();
        } catch (Exception e) {
            LOG.w(TAG, "Loading failed", e);
            result.success = false;
            result.exception = e;
            // Runs after success, exception are set, so overrides can read the exception.
            updateErrorStateIfApplicable(result);
        }
        return result;
    }

    @Override
    public void deliverResult(Result<T> result) {
        // A result arriving after reset is dropped.
        if (isReset()) {
            return;
        }
        // Kept even while stopped. onStartLoading hands it over at the next start.
        mResult = result;
        mLoading = false;
        if (isStarted()) {
            super.deliverResult(result);
        }
    }

    @Override
    protected void onStartLoading() {
        // The kept result is delivered first. A new load starts only if content changed, or if
        // nothing is loaded and nothing is running.
        if (mResult != null) {
            deliverResult(mResult);
        }
        // A load still running from before a stop is not started again: its result is coming.
        if (takeContentChanged() || (mResult == null && !mLoading)) {
            mLoading = true;
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // A running load is left to finish, since repeating it may redo a one-time request (an
        // authorization code is good for one exchange); its result is kept for the next start.
    }

    @Override
    protected void onReset() {
        super.onReset();
        // mLoading is cleared too, so a start after reset loads afresh.
        cancelLoad();
        mResult = null;
        mLoading = false;
    }

    /**
     * The outcome of one load: data on success, otherwise success is false and exception and
     * errorMessage say why.
     */
    public static final class Result<T> {
        public T data;
        public Exception exception;
        public boolean success = true;
        public String errorMessage;
    }
}
