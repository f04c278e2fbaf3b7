package com.mivorio.dev508729.app464580;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

/**
 * One kind of feed a list screen shows: where its items are stored, how a refresh is started and
 * how an item is opened. A screen keeps one in a static field, so it holds no Context.
 */
public abstract class FeedSource {
    /**
     * The id under which the items of this feed URL are stored, created on first use.
     */
    public abstract long getChannelId(Context context, String url);

    /**
     * True while the last refresh of the channel is recent enough to show the stored items
     * without fetching.
     */
    public abstract boolean isFresh(Context context, long channelId);

    /**
     * The service intent that fetches the feed and stores its items under the channel id.
     */
    public abstract Intent buildRefreshIntent(Context context, String url, long channelId, boolean removeItemsNotInFeed);

    /**
     * The stored items of the channel, newest first.
     */
    public abstract Cursor queryItems(Context context, long channelId);

    /**
     * The intent that opens an item in its own app.
     */
    public abstract Intent buildViewIntent(String itemId);

    /**
     * The intent that opens an item in the browser, when no app takes {@link #buildViewIntent}.
     */
    public abstract Intent buildWebIntent(String itemId);
}
