/*
 * Maps each feed URL to a stored channel id, decides from a saved refresh date whether a feed
 * needs fetching, and builds the intents that start YouTubeService or open a video. queryItems and
 * isFresh take the id that getChannelId returns.
 */
package com.mivorio.dev508729.app464580;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.Date;

/**
 * YouTube feeds: fetched by YouTubeService into the videos provider.
 */
public class YouTubeFeedSource extends FeedSource {
    /** How long a refresh keeps a cached feed fresh. */
    private static final long FRESH_MILLIS = 60L * 60L * 1000L;

    @Override
    public long getChannelId(Context context, String url) {
        Cursor cursor = context.getContentResolver().query(VideoContract.Channels.CONTENT_URI,
                new String[]{VideoContract.Channels._ID}, VideoContract.Channels.URL + "=?", new String[]{url}, null);
        try {
            // A URL seen before keeps its id; only a new URL gets inserted.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        ContentValues values = new ContentValues();
        values.put(VideoContract.Channels.URL, url);
        return ContentUris.parseId(context.getContentResolver().insert(VideoContract.Channels.CONTENT_URI, values));
    }

    /**
     * Reads the refresh date YouTubeService stores per channel.
     */
    @Override
    public boolean isFresh(Context context, long channelId) {
        // The date is keyed by the channel id written in decimal, such as "7". A channel never
        // refreshed reads null and is never fresh.
        String refreshed = context.getSharedPreferences("com.mivorio.dev508729.app464580.YouTubeRefreshDates", Context.MODE_PRIVATE)
                .getString(String.valueOf(channelId), null);
        String cutoff = DateFormatter.format(new Date(System.currentTimeMillis() - FRESH_MILLIS));
        // The comparison is textual and strict against a cutoff one hour back. A feed refreshed at
        // 10:30 is fresh at 11:00 (cutoff 10:00) but stale at 11:45 (cutoff 10:45). This holds
        // only while DateFormatter.format text sorts in time order.
        return refreshed != null && refreshed.compareTo(cutoff) > 0;
    }

    @Override
    public Intent buildRefreshIntent(Context context, String url, long channelId, boolean removeItemsNotInFeed) {
        Intent intent = new Intent(context, YouTubeService.class);
        intent.putExtra("URL", url);
        intent.putExtra("CHANNEL_ID", channelId);
        intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", removeItemsNotInFeed);
        return intent;
    }

    @Override
    public Cursor queryItems(Context context, long channelId) {
        // Newest first, by the ISO-8601 published text.
        return context.getContentResolver().query(VideoContract.Videos.CONTENT_URI, null,
                VideoContract.Videos.CHANNEL_ID + "=?", new String[]{String.valueOf(channelId)},
                VideoContract.Videos.PUBLISHED + " DESC");
    }

    @Override
    public Intent buildViewIntent(String itemId) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + itemId));
    }

    @Override
    public Intent buildWebIntent(String itemId) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + itemId));
    }
}
