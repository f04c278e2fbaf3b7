package com.mivorio.dev508729.app464580;

import android.os.AsyncTask;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import twitter4j.Paging;

/**
 * A query run in the background for a {@link QueryListener}. A retry time stored from an
 * earlier rate-limit answer holds the request back until it has passed; every outcome is
 * handed to the listener on the UI thread, and a cancelled query hands over nothing.
 */
public abstract class QueryTask extends AsyncTask<String, Void, List<Tweet>> {

    public interface QueryListener {
        /** A rate-limit answer gave this retry time (epoch milliseconds); the listener keeps it. */
        void onRetryTimeReceived(String retryTime);

        /** No request may be sent before resetTime; ends the load. */
        void onRateLimited(Date resetTime);

        /** Ends the load; tweets and profileImages are null when the query failed. */
        void onTweetsLoaded(List<Tweet> tweets, HashMap<String, String> profileImages, boolean newer, Paging paging);

        void showToast(String text);

        /** The stored retry time, or "" when none is stored. */
        String getRetryTime();
    }

    protected final QueryListener listener;

    private String storedRetryTime = "";
    /** Set when the request may not be sent or the server refused it for its rate limit. */
    protected Date resetTime = null;
    /** Set when the server gave resetTime, so that the listener stores it. */
    protected boolean resetTimeReceived = false;
    /** The message of a failed query. */
    protected String errorMessage = null;

    protected QueryTask(QueryListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        storedRetryTime = listener.getRetryTime();
    }

    @Override
    protected final List<Tweet> doInBackground(String... params) {
        long retryTime = 0;
        try {
            retryTime = Long.parseLong(storedRetryTime);
        } catch (NumberFormatException e) {
            retryTime = 0;
        }
        if (retryTime > System.currentTimeMillis()) {
            resetTime = new Date(retryTime);
            return null;
        }
        return query(params);
    }

    /** Runs the query in the background; sets resetTime or errorMessage when it fails. */
    protected abstract List<Tweet> query(String... params);

    /** Hands a finished query's result (null when it failed) to the listener. */
    protected abstract void deliver(List<Tweet> result);

    @Override
    protected void onPostExecute(List<Tweet> result) {
        if (resetTime != null) {
            if (resetTimeReceived) {
                listener.onRetryTimeReceived(String.valueOf(resetTime.getTime()));
            }
            listener.onRateLimited(resetTime);
        } else {
            if (errorMessage != null) {
                listener.showToast(errorMessage);
            }
            deliver(result);
        }
    }
}
