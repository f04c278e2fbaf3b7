/*
 * Robolectric tests that drive the app's YouTube screens from the home launcher to the filled
 * video list, with each test served by a YouTubeApiStandIn whose base URL is published in the
 * youtube.api.baseUrl system property. A test opens a screen through open(), which clicks the
 * matching home button and builds the activity from the intent that click starts. The fetch the
 * screen requests is then run by hand through runService, and the main looper is idled so the
 * results reach the list. Stored videos, refresh dates in shared preferences and the network state
 * are edited directly to reach the fresh, stale and failing cases.
 */
package com.mivorio.dev508729.app464580;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mivorio.dev508729.standin.YouTubeApiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YouTubeScreensTest {
    private Application app;
    private YouTubeApiStandIn standIn;
    /**
     * Base URL returned by standIn.start; the tests build their feed URLs from it, and it is
     * replaced when startStandIn runs again.
     */
    private String base;
    /**
     * Every controller built by open(), so tearDown can pause, stop and destroy each screen even
     * after a test has called finish() on it.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The key given here is the app's own, so requests the app signs with
        // R.string.youtube_api_key are accepted; failedRefreshShowsServiceMessageAndKeepsVideos
        // restarts it with another key to get a rejection.
        startStandIn(app.getString(R.string.youtube_api_key));
        // www.youtube.com goes through a closed local proxy, so it is unreachable, as offline.
        try (ServerSocket closed = new ServerSocket(0)) {
            // ServerSocket(0) binds a free port and the try block closes it again, so nothing
            // listens on that port when the proxy settings are used.
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // The field is static and outlives a test, so it is reset before each test.
        NetworkUtils.permissionChecked = false;
    }

    private void startStandIn(String key) throws Exception {
        standIn = new YouTubeApiStandIn(new File(YouTubeApiStandIn.DATA_FILE), key);
        base = standIn.start(0);
        System.setProperty("youtube.api.baseUrl", base);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        standIn.stop();
        // System properties are JVM-wide; clearing them keeps one test's server and proxy from
        // leaking into the next test class.
        System.clearProperty("youtube.api.baseUrl");
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** From the start: the launcher's button for the screen, then the screen it starts. */
    private <T extends Activity> T open(Class<T> screen) {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        LinearLayout buttons = (LinearLayout) home.findViewById(R.id.home_buttons);
        // The button text is looked up by naming convention: Youtube135275 maps to the string
        // resource Youtube135275_activity_title.
        String title = app.getString(app.getResources().getIdentifier(screen.getSimpleName() + "_activity_title", "string", app.getPackageName()));
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (((Button) buttons.getChildAt(i)).getText().toString().equals(title)) {
                // Every button with that text is clicked; getNextStartedActivity below takes only
                // the first intent started, and if no button matched it is null and the test fails
                // at getComponent.
                buttons.getChildAt(i).performClick();
            }
        }
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // The screen is built from the very intent the button started, so extras the launcher adds
        // reach it as they would on a device.
        ActivityController<T> controller = Robolectric.buildActivity(screen, started).setup();
        opened.add(controller);
        T activity = controller.get();
        // Idling runs work the screen posted during setup, such as the service start that the
        // tests then read with getNextStartedService.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Does what the system does with a started YouTubeService: creates it and hands it the intent. */
    private void runService(Intent intent) {
        // The service is only created, never started on a worker thread; calling onHandleIntent
        // directly makes the fetch finish on the test thread before this method returns.
        YouTubeService service = Robolectric.buildIntentService(YouTubeService.class, intent).create().get();
        service.onHandleIntent(intent);
    }

    private void runStartedService() {
        // Takes the oldest service intent the app has started; callers rely on the screen having
        // just requested exactly one fetch.
        runService(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void run(String url, long channelId) {
        // Builds the same refresh intent a screen would, but for any URL and channel id, so a feed
        // can be fetched without opening a screen.
        runService(new YouTubeFeedSource().buildRefreshIntent(app, url, channelId, true));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.video_list);
    }

    private static View row(Activity activity, int position) {
        ListView list = list(activity);
        return list.getAdapter().getView(position, null, list);
    }

    private static String title(Activity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.title)).getText().toString();
    }

    private int count(long channelId) {
        // try-with-resources closes the cursor after the rows are counted.
        try (Cursor c = new YouTubeFeedSource().queryItems(app, channelId)) {
            return c.getCount();
        }
    }

    /** Makes the stored videos an hour old, as if fetched on an earlier visit. */
    private void ageVideos() {
        ContentValues values = new ContentValues();
        // 3600000 ms is one hour; the empty selection updates every stored video row.
        values.put(VideoContract.Videos.LAST_UPDATE, DateFormatter.format(new Date(System.currentTimeMillis() - 3600000L)));
        app.getContentResolver().update(VideoContract.Videos.CONTENT_URI, values, null, null);
    }

    private static void pull(View view) {
        long t = SystemClock.uptimeMillis();
        // All four events share the down time t and are 50 ms apart; from the ACTION_DOWN at y 10
        // to the ACTION_UP at y 300 the finger travels 290 pixels, past 64dp at any density up to
        // 4.
        float[] ys = {10, 100, 300, 300};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            MotionEvent event = MotionEvent.obtain(t, t + i * 50, actions[i], 50, ys[i], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void screenFetchesItsChannelAndListsTheVideos() {
        Youtube135275 screen = open(Youtube135275.class);
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(screen.getString(R.string.Youtube135275_youtube_feed_url), request.getStringExtra("URL"));
        runService(request);
        shadowOf(Looper.getMainLooper()).idle();

        // The list holds only this screen's seven videos, and the newest comes first.
        assertEquals(7, list(screen).getCount());
        View row = row(screen, 0);
        assertEquals("Weekly recap 7", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(DateFormatter.formatPublished("2024-03-22T16:00:00Z"), ((TextView) row.findViewById(R.id.date)).getText().toString());
        View thumbnail = row.findViewById(R.id.thumbnail);
        int width = screen.getResources().getDisplayMetrics().widthPixels;
        assertEquals(width, thumbnail.getLayoutParams().width);
        // Integer division truncates, so a width of 1080 pixels gives a 16:9 height of 607.
        assertEquals(width * 9 / 16, thumbnail.getLayoutParams().height);
    }

    @Test
    public void pullAndRefreshItemFetchAgainWhileIndicatorFollowsService() {
        Youtube135275 screen = open(Youtube135275.class);
        runStartedService();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) screen.findViewById(R.id.swipe_container);
        // Emptying the table first means the seven rows counted later can only come from the fetch
        // that the pull starts.
        app.getContentResolver().delete(VideoContract.Videos.CONTENT_URI, null, null);

        pull(swipe);
        assertTrue(swipe.isRefreshing());
        // A run for another screen's feed leaves this screen's indicator alone.
        run(base + "search?part=snippet&channelId=UCmivorioDemoChannel0003", 99);
        assertTrue(swipe.isRefreshing());
        runStartedService();
        assertFalse(swipe.isRefreshing());
        assertEquals(7, list(screen).getCount());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        runService(shadowOf(app).getNextStartedService());
        // runOneTask runs only the first posted main-looper task; the indicator is still on after
        // it and turns off only once idle() has run the remaining tasks.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(swipe.isRefreshing());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void cachedScreenShowsStoredVideosWithoutFetchingWhileFresh() {
        Youtube144106 first = open(Youtube144106.class);
        runStartedService();
        assertEquals(4, list(first).getCount());
        // finish() alone does not destroy the activity; its controller stays in opened and is torn
        // down in tearDown.
        first.finish();

        Youtube144106 again = open(Youtube144106.class);
        // Nothing is started because the videos stored by the first visit count as fresh.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(4, list(again).getCount());

        // The last refresh two hours ago: stale, so the screen fetches.
        String url = app.getString(R.string.Youtube144106_youtube_feed_url);
        long channel = new YouTubeFeedSource().getChannelId(app, url);
        String twoHoursAgo = DateFormatter.format(new Date(System.currentTimeMillis() - 2 * 3600000L));
        // Refresh dates live in this preferences file keyed by channel id; commit() writes
        // synchronously, so the next open already sees the older date.
        app.getSharedPreferences("com.mivorio.dev508729.app464580.YouTubeRefreshDates", Context.MODE_PRIVATE).edit()
                .putString(String.valueOf(channel), twoHoursAgo).commit();
        open(Youtube144106.class);
        assertEquals(url, shadowOf(app).getNextStartedService().getStringExtra("URL"));
    }

    @Test
    public void tapOpensVideoInYouTubeAppElseInBrowser() {
        Youtube144107 screen = open(Youtube144107.class);
        runStartedService();
        ListView list = list(screen);
        // With checkActivities on, starting an intent that nothing resolves throws instead of
        // being recorded, so each click can only open a target registered just before it.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=demo3vid003"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());

        list.performItemClick(row(screen, 0), 0, list.getItemIdAtPosition(0));
        // Only the web URL resolves at this point, so the tap falls back to the browser.
        assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());

        Intent youtube = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:demo3vid003"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(youtube, new ResolveInfo());
        list.performItemClick(row(screen, 0), 0, list.getItemIdAtPosition(0));
        // Once the YouTube app's vnd.youtube URI resolves, the same tap prefers it over the
        // browser.
        assertEquals(youtube.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void failedRefreshShowsServiceMessageAndKeepsVideos() throws Exception {
        Youtube135275 screen = open(Youtube135275.class);
        runStartedService();
        ageVideos();

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network is how the app is made to see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        runStartedService();
        assertEquals(app.getString(R.string.no_data_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(7, list(screen).getCount());
        assertEquals("Weekly recap 7", title(screen, 0));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        standIn.stop();
        // The server now expects a different key from the one the app sends, and the test expects
        // the rejection to surface as code 400 in the toast.
        startStandIn("another-key");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        runStartedService();
        assertEquals(app.getString(R.string.youtube_feed_error, 400), ShadowToast.getTextOfLatestToast());
        // The failed refresh leaves the seven stored videos in place.
        assertEquals(7, list(screen).getCount());
    }

    @Test
    public void unknownResourceOrPlaylistShowsErrorAndKeepsVideos() {
        // Channel id 6 gets the three videos of the search feed; these rows must survive the two
        // failing requests below.
        run(base + "search?part=snippet&channelId=UCmivorioDemoChannel0003&type=video", 6);
        assertEquals(3, count(6));
        ageVideos();

        run(base + "videos?part=snippet&id=demo3vid001", 6);
        assertEquals(app.getString(R.string.youtube_feed_error, 51), ShadowToast.getTextOfLatestToast());
        run(base + "playlistItems?part=snippet&playlistId=UUnone", 6);
        assertEquals(app.getString(R.string.youtube_feed_error, 404), ShadowToast.getTextOfLatestToast());
        assertEquals(3, count(6));
    }

    @Test
    public void followsPageTokensOfPlaylist() {
        // maxResults=3 with seven videos stored means the fetch followed page tokens through at
        // least three pages (3, 3 and 1).
        run(base + "playlistItems?part=snippet&maxResults=3&playlistId=UUmivorioDemoChannel0001", 5);
        assertEquals(7, count(5));
    }
}
