/*
 * Drives the Twitter19436 screen end to end against a local TwitterApiServer fed from a
 * tab-separated data file. setUp copies the default data to a temporary file, starts the server on
 * it and points twitter4j at it through system properties; tearDown stops the server and clears
 * those properties. Tests edit the file to shape the server's answers and open the screen through
 * the home screen's button. They then call awaitLoad, which polls the activity's loading flag
 * while idling the main looper so query results reach the adapter.
 */
package com.mivorio.dev508729.app464580;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.twitter.TwitterApiServer;

/** The Twitter screen against the Twitter API stand-in on this machine (account newsdesk, tweets 1001-1032). */
@RunWith(RobolectricTestRunner.class)
public class Twitter19436Test {
    /**
     * The account record in the data file, tab-separated; the rate-limit test sets its last field
     * to 0, and the error test removes the whole line.
     */
    private static final String ACCOUNT = "account\tnewsdesk\tStation Newsdesk\t900";

    private File data;
    private TwitterApiServer server;
    private ActivityController<Twitter19436> controller;
    private Twitter19436 activity;

    @Before
    public void setUp() throws Exception {
        // Each test works on its own copy, so the edits made by replaceInData and addTweet never
        // reach DEFAULT_DATA or other tests.
        data = File.createTempFile("tweets", ".tsv");
        Files.copy(TwitterApiServer.DEFAULT_DATA.toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        server = new TwitterApiServer(data);
        // Started with 0 and then asked for its URLs, so the tests depend on no fixed port.
        server.start(0);
        // twitter4j reads these system properties for its REST base and OAuth2 token endpoints,
        // which sends every request from the screen to the local server.
        pointTwitter4jAt(server.getRestBaseUrl(), server.getTokenUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        data.delete();
        // Cleared so a later test never points twitter4j at a server that has already stopped, or
        // at the closed port used by the no-network test.
        System.clearProperty("twitter4j.restBaseURL");
        System.clearProperty("twitter4j.oauth2.tokenURL");
    }

    private static void pointTwitter4jAt(String restBaseUrl, String tokenUrl) {
        System.setProperty("twitter4j.restBaseURL", restBaseUrl);
        System.setProperty("twitter4j.oauth2.tokenURL", tokenUrl);
    }

    /**
     * Rewrites the whole file with every occurrence replaced; the tests call it after the server
     * has started and expect the next requests to see the change.
     */
    private void replaceInData(String from, String to) throws Exception {
        String text = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
        Files.write(data.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    private void addTweet(long id, String text) throws Exception {
        // Same layout as the data file's tweet lines: kind, id, account, a number and text,
        // tab-separated and ended by a newline so the next appended line starts cleanly.
        String line = "tweet\t" + id + "\tnewsdesk\t1800000000\t" + text + "\n";
        Files.write(data.toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    }

    /** Opens the screen from the launcher's Twitter button; its first load starts at once. */
    private void startScreen() {
        // Goes through the real launcher so the test also covers the button's wiring; every button
        // whose label equals the screen's title is clicked.
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        LinearLayout buttons = (LinearLayout) home.findViewById(R.id.home_buttons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button button = (Button) buttons.getChildAt(i);
            if (button.getText().toString().equals(home.getString(R.string.Twitter19436_activity_title))) {
                button.performClick();
            }
        }
        // The click only records the intent under Robolectric, so the activity is built from that
        // recorded intent; setup takes it to resumed, which starts the first load.
        controller = Robolectric.buildActivity(Twitter19436.class, shadowOf(home).getNextStartedActivity()).setup();
        activity = controller.get();
    }

    private void openScreen() throws Exception {
        startScreen();
        awaitLoad();
    }

    /** Lets the running query answer and hands its outcome to the screen. */
    private void awaitLoad() throws Exception {
        // Polls for at most 1000 rounds of 10 ms, about ten seconds; each idle runs what the
        // query's worker thread posted back to the main thread, which is where loading is cleared.
        for (int i = 0; i < 1000 && activity.loading; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails here rather than later if the load never ended within the polling limit.
        assertFalse(activity.loading);
    }

    private String rowText(int position, int id) {
        // getChildAt counts laid-out rows, so position equals the adapter position only while the
        // list is scrolled to the top, as it is wherever this is called.
        return ((TextView) activity.recyclerView.getChildAt(position).findViewById(id)).getText().toString();
    }

    private void pullToRefresh() {
        View swipe = activity.findViewById(R.id.swipe_container);
        long t = SystemClock.uptimeMillis();
        // A press near the top dragged down to y 400, 380 pixels in all, in two moves and then
        // released: a downward pull of the kind that starts a pull-to-refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 120, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 400, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    /** Long-presses a row and picks an entry of its context menu (0 share, 1 follow user). */
    private void pickFromContextMenu(int position, int entry) {
        // The long press opens the row's menu as an AlertDialog; clicking its item by index and
        // idling the looper lets the chosen action run.
        activity.recyclerView.getChildAt(position).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithTheAccountsNewestTweets() throws Exception {
        openScreen();

        // A page holds 20 tweets, newest first: 1032 down to 1032 - 19 = 1013.
        assertEquals(20, activity.adapter.getItemCount());
        assertEquals(1032, activity.adapter.getItem(0).getId());
        assertEquals(1013, activity.adapter.getItem(19).getId());
        assertEquals("Station Newsdesk", rowText(0, R.id.tweet_name));
        assertEquals("@newsdesk", rowText(0, R.id.tweet_screen_name));
        // Row 0 shows tweet 1032, the newest, so its text comes from that tweet's line in the
        // default data.
        assertEquals("Back tomorrow at 6 with the early show.", rowText(0, R.id.tweet_text));
        assertFalse(rowText(0, R.id.tweet_time).isEmpty());
    }

    @Test
    public void scrollingToTheEndLoadsOlderTweetsBelow() throws Exception {
        openScreen();

        // Scrolls far past any content to reach the list's end, which starts the load of older
        // tweets.
        activity.recyclerView.scrollBy(0, 100000);
        awaitLoad();

        // The 12 remaining tweets, 1012 down to 1001, are added below the first 20, giving 32.
        assertEquals(32, activity.adapter.getItemCount());
        assertEquals(1012, activity.adapter.getItem(20).getId());
        assertEquals(1001, activity.adapter.getItem(31).getId());
    }

    @Test
    public void pullAndRefreshItemLoadNewerTweetsAtTheTop() throws Exception {
        openScreen();

        // Tweet 1033 is written to the data only after the first load, so it can arrive only
        // through the pull; it must land at position 0, making 21 rows.
        addTweet(1033, "Pulled in.");
        pullToRefresh();
        awaitLoad();
        assertEquals(21, activity.adapter.getItemCount());
        assertEquals("Pulled in.", activity.adapter.getItem(0).getText());

        addTweet(1034, "Refreshed in.");
        // The toolbar refresh item takes the same path, placing 1034 above 1033 at a count of 22.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        awaitLoad();
        assertEquals(22, activity.adapter.getItemCount());
        assertEquals("Refreshed in.", rowText(0, R.id.tweet_text));
        assertEquals(1033, activity.adapter.getItem(1).getId());
    }

    @Test
    public void rateLimitShowsMinutesStoresRetryTimeAndHoldsRequestsBackUntilThen() throws Exception {
        // With the account's last field at 0, the server refuses the first timeline request with a
        // rate-limit error.
        replaceInData(ACCOUNT, "account\tnewsdesk\tStation Newsdesk\t0");
        openScreen();

        // The stand-in's window ends 15 minutes after it started.
        assertEquals(activity.getString(R.string.twitter_rate_limit_exceeded_minutes, 14L), ShadowToast.getTextOfLatestToast());
        // The retry time is stored as a string of epoch milliseconds; it must lie more than 14
        // minutes ahead, matching the minutes shown in the toast.
        long retryTime = Long.parseLong(activity.getRetryTime());
        assertTrue(retryTime > System.currentTimeMillis() + 14 * 60 * 1000L);
        assertEquals(0, activity.adapter.getItemCount());

        // Restoring the field would let the server answer again, so an unchanged request count
        // proves the refresh was held back on the client before any request was sent.
        int requests = server.getRequestCount();
        replaceInData("Station Newsdesk\t0", "Station Newsdesk\t900");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        awaitLoad();
        assertEquals(requests, server.getRequestCount());
        // The held-back refresh shows a second toast and still leaves the list empty.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(0, activity.adapter.getItemCount());
    }

    @Test
    public void contextMenuSharesATweetOrOffersToFollowItsUser() throws Exception {
        openScreen();

        // Entry 0 of row 1's menu shares the tweet: a chooser wraps a send intent whose text is
        // the tweet followed by "-- name (@screen name)".
        pickFromContextMenu(1, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Thanks for listening, good night! -- Station Newsdesk (@newsdesk)",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Entry 1 asks for confirmation first; only the positive button opens the follow intent
        // for the tweet's author.
        pickFromContextMenu(1, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent follow = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, follow.getAction());
        assertEquals("https://twitter.com/intent/follow?screen_name=newsdesk", follow.getDataString());
    }

    @Test
    public void serverErrorShowsItsMessageAndTheListStaysUsable() throws Exception {
        // With the account line removed, the server answers with an error, and the screen toasts
        // its message instead of crashing.
        replaceInData(ACCOUNT + "\n", "");
        openScreen();

        assertEquals("Sorry, that page does not exist.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.adapter.getItemCount());

        // Putting the account line back, right before the data's exhausted-account line, lets the
        // next pull load a full page, so the failure left the list usable.
        replaceInData("account\texhausted", ACCOUNT + "\naccount\texhausted");
        pullToRefresh();
        awaitLoad();
        assertEquals(20, activity.adapter.getItemCount());
    }

    @Test
    public void noNetworkShowsItsMessageAndEndsTheLoad() throws Exception {
        // Binds a free port and closes it at once, so nothing listens there and connections are
        // refused at once instead of timing out.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        pointTwitter4jAt("http://127.0.0.1:" + closedPort + "/1.1/", "http://127.0.0.1:" + closedPort + "/oauth2/token");
        openScreen();

        // The toast carries the connection error's text, and the load ends with the list empty.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Connection refused"));
        assertEquals(0, activity.adapter.getItemCount());
    }

    @Test
    public void pauseCancelsTheRunningQueryAndALaterLoadStillRuns() throws Exception {
        // The stand-in answers timelines one at a time, so holding it holds the answer back.
        synchronized (server) {
            // The lock on the server is held, so the timeline answer cannot go out yet and the
            // query stays running.
            startScreen();
            for (int i = 0; i < 1000 && server.getRequestCount() < 2; i++) {
                Thread.sleep(10); // the token and the timeline request have arrived
            }
            assertTrue(activity.loading);
            // Pausing must cancel the query and clear loading before the lock is released, while
            // the server is still unable to answer.
            controller.pause();
            assertFalse(activity.loading);
        }
        // Resuming alone does not reload; the refresh item starts the next load.
        controller.resume();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        awaitLoad();

        // The cancelled query delivered nothing; the later one loaded the page once.
        assertEquals(20, activity.adapter.getItemCount());
        // 4 requests: token and timeline for the cancelled load plus token and timeline for the
        // refresh.
        assertEquals(4, server.getRequestCount());
    }
}
