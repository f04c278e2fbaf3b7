package com.mivorio.dev508729.app464580;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads one YouTube Data API v3 resource (channels, playlistItems or search) and stores its videos
 * under a channel id. The request goes to the base URL of the system property
 * "youtube.api.baseUrl" or else of R.string.youtube_api_base_url, followed by the feed URL's last
 * path segment and query, plus the API key.
 */
public class YouTubeFeedFetcher {
    /** No answer from the server. */
    public static final int ERROR_CONNECTION = 50;
    /** The answer was not the expected JSON. */
    public static final int ERROR_BAD_JSON = 52;
    /** The channel has no uploads playlist. */
    public static final int ERROR_CHANNEL_NOT_FOUND = 53;
    /** Result pages read at most per feed. */
    private static final int MAX_PAGES = 10;

    private final Context context;
    private final String baseUrl;
    /** Null when R.string.youtube_api_key is empty. */
    String apiKey;
    /** What went wrong last; shown by the service when a fetch fails. */
    String errorMessage;

    public YouTubeFeedFetcher(Context context) {
        this.context = context;
        String key = context.getString(R.string.youtube_api_key);
        apiKey = key.length() > 0 ? key : null;
        // The service skips the fetch without a key or a feed URL and shows this.
        errorMessage = context.getString(apiKey == null ? R.string.youtube_no_api_key : R.string.youtube_no_feed_url);
        String base = System.getProperty("youtube.api.baseUrl", context.getString(R.string.youtube_api_base_url));
        baseUrl = base.endsWith("/") ? base : base + "/";
    }

    public void setError(int code) {
        errorMessage = context.getString(R.string.youtube_feed_error, code);
    }

    /**
     * Looks up the channel's uploads playlist and stores its videos.
     */
    public boolean processChannels(Uri uri, long channelId, ContentResolver resolver) {
        JSONObject json = get(uri);
        if (json == null) {
            return false;
        }
        JSONArray items = json.optJSONArray("items");
        JSONObject channel = items != null ? items.optJSONObject(0) : null;
        JSONObject details = channel != null ? channel.optJSONObject("contentDetails") : null;
        JSONObject playlists = details != null ? details.optJSONObject("relatedPlaylists") : null;
        String uploads = playlists != null ? playlists.optString("uploads") : "";
        if (uploads.length() == 0) {
            setError(ERROR_CHANNEL_NOT_FOUND);
            return false;
        }
        Uri playlist = Uri.parse(baseUrl + "playlistItems").buildUpon()
                .appendQueryParameter("part", "snippet")
                .appendQueryParameter("maxResults", "50")
                .appendQueryParameter("playlistId", uploads)
                .build();
        return processPlaylistItems(playlist, channelId, resolver);
    }

    public boolean processPlaylistItems(Uri uri, long channelId, ContentResolver resolver) {
        return processPages(uri, channelId, resolver, false);
    }

    public boolean processSearch(Uri uri, long channelId, ContentResolver resolver) {
        return processPages(uri, channelId, resolver, true);
    }

    /**
     * Stores the videos of each result page, following nextPageToken up to MAX_PAGES pages.
     */
    private boolean processPages(Uri uri, long channelId, ContentResolver resolver, boolean search) {
        String pageToken = null;
        int pages = 0;
        do {
            Uri.Builder page = uri.buildUpon();
            if (pageToken != null) {
                page.appendQueryParameter("pageToken", pageToken);
            }
            JSONObject json = get(page.build());
            if (json == null) {
                return false;
            }
            JSONArray items = json.optJSONArray("items");
            List<ContentValues> rows = new ArrayList<ContentValues>();
            for (int i = 0; items != null && i < items.length(); i++) {
                ContentValues row = toRow(items.optJSONObject(i), channelId, search);
                if (row != null) {
                    rows.add(row);
                }
            }
            resolver.bulkInsert(VideoContract.Videos.CONTENT_URI, rows.toArray(new ContentValues[0]));
            pageToken = json.optString("nextPageToken");
        } while (pageToken.length() > 0 && ++pages < MAX_PAGES);
        return true;
    }

    /**
     * A playlist item names its video in snippet.resourceId, a search result in id (only
     * youtube#video results are kept). Null for anything else.
     */
    private static ContentValues toRow(JSONObject item, long channelId, boolean search) {
        JSONObject snippet = item != null ? item.optJSONObject("snippet") : null;
        if (snippet == null) {
            return null;
        }
        JSONObject id = search ? item.optJSONObject("id") : snippet.optJSONObject("resourceId");
        if (id == null || !"youtube#video".equals(id.optString("kind")) || id.optString("videoId").length() == 0) {
            return null;
        }
        ContentValues row = new ContentValues();
        row.put(VideoContract.Videos.CHANNEL_ID, channelId);
        row.put(VideoContract.Videos.VIDEO_ID, id.optString("videoId"));
        row.put(VideoContract.Videos.TITLE, snippet.optString("title"));
        row.put(VideoContract.Videos.PUBLISHED, snippet.optString("publishedAt"));
        // Taken at write time, so it is never before the cutoff of the run that writes it.
        row.put(VideoContract.Videos.LAST_UPDATE, DateFormatter.currentDate());
        return row;
    }

    /**
     * GETs the resource on the base URL; null after setting the error.
     */
    private JSONObject get(Uri uri) {
        Uri request = Uri.parse(baseUrl + uri.getLastPathSegment()).buildUpon()
                .encodedQuery(uri.getEncodedQuery())
                .appendQueryParameter("key", apiKey)
                .build();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.toString()).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                setError(code);
                return null;
            }
            return new JSONObject(read(connection.getInputStream()));
        } catch (IOException e) {
            setError(ERROR_CONNECTION);
            return null;
        } catch (JSONException e) {
            setError(ERROR_BAD_JSON);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
