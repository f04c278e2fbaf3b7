/*
 * Handles one feed refresh per intent. It reads a channel id and URL from the extras, broadcasts
 * FEED_STARTING, stores the refresh date for the channel in private preferences, then checks
 * connectivity and passes the URL to the YouTubeFeedFetcher method chosen by the URL's last path
 * segment. Failures become toasts posted through a Handler made in onCreate, because
 * onHandleIntent runs off the main thread. After a successful fetch it can delete the channel's
 * stale videos, and it sends FEED_PROCESSED once the shared counter is back at zero.
 */
package com.mivorio.dev508729.app464580;

import android.Manifest;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

public class YouTubeService extends IntentService {
    /**
     * Static, so it is shared by every instance. It goes up before the fetch and down after it,
     * and FEED_PROCESSED is sent only when it reads zero.
     */
    private static int activeCount = 0;
    private Handler handler = null;
    private long channelId = -1L;
    private String feedUrl = "";

    public YouTubeService() {
        super("YouTubeService");
    }

    /**
     * Does nothing until onCreate has made the handler; after that, the toast runs later on the
     * thread that created the handler.
     */
    private void showToast(final String message) {
        if (handler != null) {
            handler.post(new ToastMessage(message, getApplicationContext()));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent i) {
        final Bundle extras = i.getExtras();
        // Reset on each call so a request without extras never reuses the previous URL; with no
        // extras nothing else happens, not even a broadcast.
        feedUrl = "";
        if (extras != null) {
            channelId = extras.getLong("CHANNEL_ID");
            feedUrl = extras.getString("URL");
            //Send message to UI that we are starting...
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev508729.app464580.intent.action.FEED_STARTING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("URL", feedUrl);
            broadcastIntent.putExtra("STARTING", true);
            sendBroadcast(broadcastIntent);
            activeCount++;

            String currentDate = DateFormatter.currentDate();
            final String key = String.valueOf(channelId);
            // Stores the start date under the channel id as text, so channel 42 gets key "42";
            // commit writes synchronously before the fetch starts.
            final SharedPreferences sp = getSharedPreferences("com.mivorio.dev508729.app464580.YouTubeRefreshDates", Context.MODE_PRIVATE);
            if (sp != null) {
                final SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putString(key, currentDate);
                    editor.commit();
                }
            }

            ContentResolver resolver = getContentResolver();
            boolean success = false;
            String url = feedUrl;

            // Tries reaching the site first. Only if that fails does it consult the device's
            // network state, and only when ACCESS_NETWORK_STATE is granted; that answer is kept in
            // NetworkUtils' static fields, so the permission is checked just once.
            boolean networkEnabled = NetworkUtils.isReachable("http://www.youtube.com/");
            if (!networkEnabled) {
                if (!NetworkUtils.permissionChecked && this != null) {
                    NetworkUtils.networkPermitted = NetworkUtils.checkPermission(getApplicationContext(), Manifest.permission.ACCESS_NETWORK_STATE);
                    NetworkUtils.permissionChecked = true;
                }
                networkEnabled = NetworkUtils.networkPermitted ?
                        NetworkUtils.isNetworkAvailable(this) :
                        false;
            }
            if (networkEnabled) {
                YouTubeFeedFetcher reedFetcher = new YouTubeFeedFetcher(this);
                // A null or empty URL, or a fetcher with no API key, skips the fetch and leaves
                // success false, so the fetcher's errorMessage is toasted.
                if (url != null && !url.equals("") && reedFetcher.apiKey != null) {
                    Uri uri = Uri.parse(url);
                    if (uri != null) {
                        // The last path segment of the request URL selects how the feed is read
                        int feedType = -1;
                        // For example, a URL whose path ends in /search gives feedType 2; any
                        // other segment, or none, goes to the default branch.
                        String lastPathSegment = uri.getLastPathSegment();
                        if (lastPathSegment != null && !lastPathSegment.equals("")) {
                            if (lastPathSegment.equals("channels")) {
                                feedType = 0;
                            } else if (lastPathSegment.equals("playlistItems")) {
                                feedType = 1;
                            } else if (lastPathSegment.equals("search")) {
                                feedType = 2;
                            }
                        }
                        switch (feedType) {
                            case 0:
                                success = reedFetcher.processChannels(uri, channelId, resolver);
                                break;
                            case 1:
                                success = reedFetcher.processPlaylistItems(uri, channelId, resolver);
                                break;
                            case 2:
                                success = reedFetcher.processSearch(uri, channelId, resolver);
                                break;
                            default:
                                // Records code 51 on the fetcher, whose errorMessage the failure
                                // toast below then shows.
                                reedFetcher.setError(51);
                                success = false;
                                break;
                        }
                    }
                }
                if (!success) {
                    showToast(reedFetcher.errorMessage);
                }
            } else {
                showToast(getString(R.string.no_data_connection));
            }
            activeCount--;

            // Runs only after a successful fetch and only when the caller asks for it. It removes
            // this channel's rows whose last_update is below the date stored at the start.
            if (success && extras.getBoolean("REMOVE_ITEMS_NOT_IN_FEED", false)) {
                final String where = "channel_id= ? AND last_update < ?";
                final String[] clause = {String.valueOf(channelId), currentDate};
                resolver.delete(VideoContract.Videos.CONTENT_URI, where, clause);
            }

            if (activeCount == 0) {
                //Send message to UI that we are done...
                broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev508729.app464580.intent.action.FEED_PROCESSED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("URL", feedUrl);
                broadcastIntent.putExtra("STARTING", false);
                sendBroadcast(broadcastIntent);
            }
        }
    }

    private static final class ToastMessage implements Runnable {
        private final Context context;
        private final String message;

        public ToastMessage(final String message, final Context context) {
            this.message = message;
            this.context = context.getApplicationContext();
        }

        @Override
        public final void run() {
            if (context != null) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
