package com.mivorio.dev508729.app464580;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.mivorio.dev508729.standin.YouTubeApiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class YouTubeServiceTest {
    private Application app;
    private YouTubeApiStandIn standIn;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        standIn = new YouTubeApiStandIn(new File(YouTubeApiStandIn.DATA_FILE), app.getString(R.string.youtube_api_key));
        base = standIn.start(0);
        System.setProperty("youtube.api.baseUrl", base);
        // www.youtube.com goes through a closed local proxy, so it is unreachable here as offline.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        NetworkUtils.permissionChecked = false;
    }

    @After
    public void tearDown() {
        standIn.stop();
        System.clearProperty("youtube.api.baseUrl");
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void run(String url, long channelId) {
        Intent intent = new YouTubeFeedSource().buildRefreshIntent(app, url, channelId, true);
        YouTubeService service = Robolectric.buildIntentService(YouTubeService.class, intent).create().get();
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int count(long channelId) {
        try (Cursor c = new YouTubeFeedSource().queryItems(app, channelId)) {
            return c.getCount();
        }
    }

    /** Makes the channel's stored videos an hour old, as if fetched on an earlier visit. */
    private void age(long channelId) {
        ContentValues values = new ContentValues();
        values.put(VideoContract.Videos.LAST_UPDATE, DateFormatter.format(new Date(System.currentTimeMillis() - 3600000L)));
        app.getContentResolver().update(VideoContract.Videos.CONTENT_URI, values,
                VideoContract.Videos.CHANNEL_ID + "=?", new String[]{String.valueOf(channelId)});
    }

    @Test
    public void followsPageTokensOfPlaylist() {
        run(base + "playlistItems?part=snippet&maxResults=3&playlistId=UUmivorioDemoChannel0001", 5);
        assertEquals(7, count(5));
    }

    @Test
    public void unknownResourceOrPlaylistShowsErrorAndKeepsVideos() {
        run(base + "search?part=snippet&channelId=UCmivorioDemoChannel0003&type=video", 6);
        assertEquals(3, count(6));
        age(6);

        run(base + "videos?part=snippet&id=demo3vid001", 6);
        assertEquals(app.getString(R.string.youtube_feed_error, 51), ShadowToast.getTextOfLatestToast());
        assertEquals(3, count(6));

        run(base + "playlistItems?part=snippet&playlistId=UUnone", 6);
        assertEquals(app.getString(R.string.youtube_feed_error, 404), ShadowToast.getTextOfLatestToast());
        assertEquals(3, count(6));
    }
}
