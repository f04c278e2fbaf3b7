package com.mivorio.dev508729.app464580;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A screen that lists the videos of one YouTube feed. YouTubeService fetches the feed into the
 * videos provider; the screen shows the stored rows and follows the service's broadcasts.
 */
public abstract class YouTubeActivityBase extends MivorioActivity {
    private static final String ACTION_FEED_STARTING = "com.mivorio.dev508729.app464580.intent.action.FEED_STARTING";
    private static final String ACTION_FEED_PROCESSED = "com.mivorio.dev508729.app464580.intent.action.FEED_PROCESSED";

    private long channelId;
    private VideoAdapter adapter;

    private final BroadcastReceiver feedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The service names the feed of its run; runs for other screens are ignored.
            if (!getFeedUrl().equals(intent.getStringExtra("URL"))) {
                return;
            }
            if (intent.getBooleanExtra("STARTING", false)) {
                showRefreshing();
            } else {
                hideRefreshing();
                loadVideos();
            }
        }
    };

    public abstract FeedSource getFeedSource();

    protected abstract String getFeedUrl();

    /**
     * True when the screen shows its stored videos without fetching while they are fresh.
     */
    protected abstract boolean shouldUseCache();

    protected abstract VideoLayoutParams createLayoutParams();

    protected abstract void showRefreshing();

    protected abstract void hideRefreshing();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        channelId = getFeedSource().getChannelId(this, getFeedUrl());
        adapter = new VideoAdapter(this, createLayoutParams());
        ListView list = (ListView) findViewById(R.id.video_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) adapter.getItem(position);
                openVideo(cursor.getString(cursor.getColumnIndexOrThrow(VideoContract.Videos.VIDEO_ID)));
            }
        });
        IntentFilter filter = new IntentFilter(ACTION_FEED_STARTING);
        filter.addAction(ACTION_FEED_PROCESSED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(feedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(feedReceiver, filter);
        }
        loadVideos();
        refreshFeed(false);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(feedReceiver);
        adapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            refreshFeed(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks YouTubeService for the feed. Unless forced (the user asked), a screen that uses the
     * cache does not fetch while its stored videos are fresh.
     */
    protected void refreshFeed(boolean force) {
        FeedSource source = getFeedSource();
        if (!force && shouldUseCache() && source.isFresh(this, channelId)) {
            return;
        }
        startService(source.buildRefreshIntent(this, getFeedUrl(), channelId, true));
    }

    private void loadVideos() {
        adapter.changeCursor(getFeedSource().queryItems(this, channelId));
    }

    /**
     * Opens the video in the YouTube app, or else its watch page in the browser.
     */
    private void openVideo(String videoId) {
        try {
            startActivity(getFeedSource().buildViewIntent(videoId));
        } catch (ActivityNotFoundException e) {
            startActivity(getFeedSource().buildWebIntent(videoId));
        }
    }

    /**
     * A row per stored video: thumbnail area sized by the screen's VideoLayoutParams, title and
     * date.
     */
    private static final class VideoAdapter extends CursorAdapter {
        private final VideoLayoutParams layoutParams;

        VideoAdapter(Context context, VideoLayoutParams layoutParams) {
            super(context, null, 0);
            this.layoutParams = layoutParams;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View row = LayoutInflater.from(context).inflate(R.layout.youtube_list_item, parent, false);
            layoutParams.apply(row.findViewById(R.id.thumbnail));
            return row;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) view.findViewById(R.id.title)).setText(cursor.getString(cursor.getColumnIndexOrThrow(VideoContract.Videos.TITLE)));
            ((TextView) view.findViewById(R.id.date)).setText(DateFormatter.formatPublished(cursor.getString(cursor.getColumnIndexOrThrow(VideoContract.Videos.PUBLISHED))));
        }
    }
}
