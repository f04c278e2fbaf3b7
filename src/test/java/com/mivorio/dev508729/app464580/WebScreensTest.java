/*
 * Checks the three web screens listed in SCREENS: which page each loads, and how each handles
 * clicked links, downloads, the refresh item, the back key, recreation and location prompts. open
 * starts a screen through the home screen's button with intent checks off and location denied. It
 * then keeps the screen and its WebView in fields that the helpers and assertions read. Most tests
 * loop over every entry, reopening the screen each time. Link clicks are sent straight to the
 * WebViewClient's shouldOverrideUrlLoading, and the intents a screen starts are read back one at a
 * time from its shadow.
 */
package com.mivorio.dev508729.app464580;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    /**
     * Intent extra naming a page inside the screen's asset folder; open adds it to the launcher's
     * intent when a page is given.
     */
    private static final String PAGE = "com.mivorio.dev508729.app464580.NAVIGATION_PAGE";
    /**
     * Prefix of every asset URL; assertAssetExists strips it to get the asset path.
     */
    private static final String ASSETS = "file:///android_asset/";
    /**
     * An address outside the app's assets, used to tell in-place loading apart from handing off to
     * a browser.
     */
    private static final String OUTSIDE = "http://127.0.0.1:8080/news.html";
    /** Each screen with the second page of its asset folder. */
    private static final Object[][] SCREENS = {
        { Html43331.class, "/cakes.html" },
        { Html49347.class, "/holidays.html" },
        { Custompage245840.class, "/team.html" },
    };

    /**
     * Both fields are replaced by each call to open, so assertions always read the most recently
     * opened screen.
     */
    private Activity screen;
    private WebView webView;

    /** Opens the screen as a user does: its button on the start screen, plus the page extra if any. */
    private ActivityController<? extends Activity> open(Class<? extends Activity> screenClass, String page) {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // a fresh start each time: an app takes every intent, location is not granted
        shadowOf(home.getApplication()).checkActivities(false);
        shadowOf(home.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Each screen's button label comes from a string resource named after the class, so one
        // lookup serves every entry in SCREENS.
        String title = home.getString(home.getResources().getIdentifier(
                screenClass.getSimpleName() + "_activity_title", "string", home.getPackageName()));
        LinearLayout buttons = home.findViewById(R.id.home_buttons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button button = (Button) buttons.getChildAt(i);
            if (button.getText().toString().equals(title)) {
                button.performClick();
            }
        }
        // The recorded launcher intent is reused, so the screen sees the same extras the button
        // puts in.
        Intent intent = shadowOf(home).getNextStartedActivity();
        if (page != null) {
            intent.putExtra(PAGE, page);
        }
        // setup takes the screen to resumed, so its first page has been loaded by the time
        // assertions run.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass, intent).setup();
        screen = controller.get();
        webView = screen.findViewById(R.id.webView1);
        return controller;
    }

    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> open(Object[] entry) {
        // No page extra: the screen falls back to its default page.
        return open((Class<? extends Activity>) entry[0], null);
    }

    private ShadowWebView web() {
        return shadowOf(webView);
    }

    /**
     * The default page is a string resource named after the screen class plus "_webview_content".
     */
    private String defaultPage() {
        return screen.getString(screen.getResources().getIdentifier(
                screen.getClass().getSimpleName() + "_webview_content", "string", screen.getPackageName()));
    }

    private boolean click(String url) {
        // Calls the screen's client directly; true means the screen handled the URL itself rather
        // than leaving it to the WebView.
        return web().getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private Intent started() {
        // Each call takes the next recorded intent off the queue and gives null once none is left,
        // so every expected intent is read exactly once.
        return shadowOf(screen).getNextStartedActivity();
    }

    private void pressBack() {
        // Both a down and an up event are sent, so the screen sees a whole press whether it acts
        // on key down or on key up.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void assertAssetExists(String url) throws IOException {
        // open throws if the asset is missing, which fails the test with an IOException.
        screen.getAssets().open(url.substring(ASSETS.length())).close();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void eachScreenLoadsItsPageOrTheNamedOne() throws IOException {
        for (Object[] entry : SCREENS) {
            open(entry);
            assertTrue(webView instanceof NestedScrollWebView);
            assertTrue(defaultPage().startsWith(ASSETS + screen.getClass().getSimpleName() + "/"));
            assertEquals(defaultPage(), web().getLastLoadedUrl());
            assertAssetExists(defaultPage());

            // Reopening with the named page makes the screen load it from its own folder, e.g.
            // ASSETS + "Html43331" + "/cakes.html".
            open((Class<? extends Activity>) entry[0], (String) entry[1]);
            String named = ASSETS + screen.getClass().getSimpleName() + entry[1];
            assertEquals(named, web().getLastLoadedUrl());
            assertAssetExists(named);
        }
    }

    @Test
    public void customPageRefusesAPathLeavingItsFolder() {
        // A page that climbs out of the folder through ".." is not loaded; the screen falls back
        // to its default page.
        open(Custompage245840.class, "/../Html43331/index.html");
        assertEquals(defaultPage(), web().getLastLoadedUrl());
    }

    @Test
    public void linksOpenTheirAppsAndContactLinksGoToContactActions() {
        for (Object[] entry : SCREENS) {
            open(entry);
            // tel: links start a dial intent instead of a call, keeping the number as the intent's
            // data.
            assertTrue(click("tel:+15550100"));
            Intent dial = started();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:+15550100", dial.getDataString());

            // These schemes start a view intent carrying the unchanged URL.
            for (String url : new String[] { "mailto:info@example.com", "geo:0,0?q=bakery",
                    "market://details?id=x", "vnd.youtube:abc123" }) {
                assertTrue(click(url));
                Intent view = started();
                assertEquals(Intent.ACTION_VIEW, view.getAction());
                assertEquals(url, view.getDataString());
            }

            // sms: links start a SENDTO intent, and none of the contact links changes the page
            // shown.
            assertTrue(click("sms:+15550100"));
            assertEquals(Intent.ACTION_SENDTO, started().getAction());
            assertEquals(defaultPage(), web().getLastLoadedUrl());
        }
    }

    @Test
    public void linksWithNoAppToOpenThem() {
        for (Object[] entry : SCREENS) {
            open(entry);
            // From here on, intents that no installed activity accepts fail to start, as on a
            // device without such an app.
            shadowOf(screen.getApplication()).checkActivities(true);
            assertTrue(click("tel:+15550100"));
            // With no dialer, a toast is shown and the page stays; mailto and sms instead load the
            // URL in the WebView, and no intent is left queued.
            assertEquals(screen.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
            assertEquals(defaultPage(), web().getLastLoadedUrl());

            assertTrue(click("mailto:info@example.com"));
            assertEquals("mailto:info@example.com", web().getLastLoadedUrl());
            assertTrue(click("sms:+15550100"));
            assertEquals("sms:+15550100", web().getLastLoadedUrl());
            assertNull(started());
        }
    }

    @Test
    public void otherLinksLoadInPlace() {
        // Only the first two screens: the custom page handles outside links differently, as the
        // next test shows.
        for (Object[] entry : new Object[][] { SCREENS[0], SCREENS[1] }) {
            open(entry);
            assertTrue(click(OUTSIDE));
            // An outside link loads in the WebView itself, and no intent is started.
            assertEquals(OUTSIDE, web().getLastLoadedUrl());
            assertNull(started());
            // about:blank shows the last link again
            assertTrue(click("about:blank"));
            assertEquals(OUTSIDE, web().getLastLoadedUrl());
            // false here: this asset URL is left for the WebView to load as usual.
            assertFalse(click("file:///android_asset/webkit/"));
        }
    }

    @Test
    public void customPageOpensOutsideLinksInTheBrowser() {
        open(SCREENS[2]);
        String team = ASSETS + "Custompage245840/team.html";
        // A link into the screen's own asset folder loads in place.
        assertTrue(click(team));
        assertEquals(team, web().getLastLoadedUrl());

        // Outside links go to a browser through a view intent, and the WebView keeps showing the
        // team page.
        assertTrue(click(OUTSIDE));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(OUTSIDE, view.getDataString());
        assertEquals(team, web().getLastLoadedUrl());

        // no browser: the link loads in place
        shadowOf(screen.getApplication()).checkActivities(true);
        // Once no app can take the view intent, the outside link is loaded in place instead.
        assertTrue(click(OUTSIDE));
        assertEquals(OUTSIDE, web().getLastLoadedUrl());
    }

    @Test
    public void downloadOpensTheFilesAppOrElseTheBrowser() {
        String file = "http://127.0.0.1:8080/price-list.pdf";
        for (Object[] entry : SCREENS) {
            open(entry);
            // The first choice is a view intent with the download's MIME type, so an app for that
            // file type can open it.
            web().getDownloadListener().onDownloadStart(file, "agent", "attachment", "application/pdf", 1000);
            Intent view = started();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("application/pdf", view.getType());
            assertEquals(file, view.getDataString());

            // no PDF app, only a browser
            shadowOf(screen.getApplication()).checkActivities(true);
            // Registers a made-up activity that accepts only http view intents, so the typed
            // intent fails and only an untyped one can be resolved.
            ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
            shadowOf(screen.getPackageManager()).addActivityIfNotPresent(browser);
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("http");
            shadowOf(screen.getPackageManager()).addIntentFilterForActivity(browser, filter);
            web().getDownloadListener().onDownloadStart(file, "agent", "attachment", "application/pdf", 1000);
            view = started();
            // The fallback intent carries the URL without a type, which lets the browser take it.
            assertNull(view.getType());
            assertEquals(file, view.getDataString());
        }
    }

    @Test
    public void refreshReloadsAndShowsLoadingWhileAPageLoads() {
        for (Object[] entry : SCREENS) {
            open(entry);
            View decor = screen.getWindow().getDecorView();
            // The refresh item is looked up in the decor view because it sits in the action bar,
            // outside the content layout.
            decor.findViewById(R.id.refresh).performClick();
            // Clicking it reloads the WebView exactly once.
            assertEquals(1, web().getReloadInvocations());

            WebViewClient client = web().getWebViewClient();
            client.onPageStarted(webView, defaultPage(), null);
            // While a page loads, the item's view is a ProgressBar; the end of the load restores
            // it.
            assertTrue(decor.findViewById(R.id.refresh) instanceof ProgressBar);
            client.onPageFinished(webView, defaultPage());
            assertFalse(decor.findViewById(R.id.refresh) instanceof ProgressBar);

            // a page loading when the menu is made shows at once
            client.onPageStarted(webView, defaultPage(), null);
            // Rebuilding the menu while a load is under way must show the ProgressBar at once;
            // idling the main looper lets the rebuild run.
            screen.invalidateOptionsMenu();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(decor.findViewById(R.id.refresh) instanceof ProgressBar);
        }
    }

    @Test
    public void backGoesThroughThePageHistoryThenLeaves() {
        for (Object[] entry : SCREENS) {
            open(entry);
            String second = ASSETS + screen.getClass().getSimpleName() + entry[1];
            // Two history entries, default then second: the first back press returns to the
            // default page, and the second, with no history left, finishes the screen.
            web().pushEntryToHistory(defaultPage());
            web().pushEntryToHistory(second);
            pressBack();
            assertEquals(defaultPage(), webView.getUrl());
            assertFalse(screen.isFinishing());
            pressBack();
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void pageStateComesBackAfterRecreate() {
        for (Object[] entry : SCREENS) {
            ActivityController<? extends Activity> controller = open(entry);
            String second = ASSETS + screen.getClass().getSimpleName() + entry[1];
            web().pushEntryToHistory(defaultPage());
            web().pushEntryToHistory(second);
            // recreate builds a new activity and WebView, so the view is looked up again; it must
            // reopen the second page and still be able to go back.
            controller.recreate();
            webView = controller.get().findViewById(R.id.webView1);
            assertEquals(second, webView.getUrl());
            assertTrue(webView.canGoBack());
        }
    }

    /** What the page is told about its location request. */
    private static class Answer implements GeolocationPermissions.Callback {
        /**
         * origin and allowed stay null until the page is answered, so a null allowed means no
         * answer has been given yet.
         */
        String origin;
        Boolean allowed;

        @Override
        public void invoke(String origin, boolean allow, boolean retain) {
            this.origin = origin;
            this.allowed = allow;
            // No answer may be remembered, so each later request is asked about again.
            assertFalse(retain);
        }
    }

    private Answer askLocation() {
        Answer answer = new Answer();
        // Sends a location request from the page as if a script had asked for it.
        web().getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1", answer);
        return answer;
    }

    @Test
    public void locationIsRefusedByTheCodesFlag() {
        for (Object[] entry : SCREENS) {
            open(entry);
            Answer answer = askLocation();
            assertEquals("http://127.0.0.1", answer.origin);
            // By default the page is refused at once and no permission request is made.
            assertEquals(false, answer.allowed);
            assertNull(shadowOf(screen).getLastRequestedPermission());
        }
    }

    @Test
    public void whereLocationIsAskedThePermissionAnswerReachesThePage() {
        String fine = Manifest.permission.ACCESS_FINE_LOCATION;
        for (Object[] entry : SCREENS) {
            open(entry);
            // Turns location on through the screen's private field, since nothing in the screen's
            // interface does.
            ReflectionHelpers.setField(screen, "geolocationEnabled", true);
            Answer answer = askLocation();
            // With the permission not yet granted, the page waits without an answer while the
            // screen requests fine location with request code 1.
            assertNull(answer.allowed);
            assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
            assertEquals(fine, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
            // The result for code 1 passes the grant on to the waiting page with the origin it
            // asked from.
            screen.onRequestPermissionsResult(1, new String[] { fine },
                    new int[] { PackageManager.PERMISSION_GRANTED });
            assertEquals("http://127.0.0.1", answer.origin);
            assertEquals(true, answer.allowed);

            // Once the permission is already granted, a new request is answered true at once.
            shadowOf(screen.getApplication()).grantPermissions(fine);
            assertEquals(true, askLocation().allowed);
        }
    }

    @Test
    public void locationRationaleDialogAsksOrRefuses() {
        String fine = Manifest.permission.ACCESS_FINE_LOCATION;
        for (Object[] entry : SCREENS) {
            open(entry);
            ReflectionHelpers.setField(screen, "geolocationEnabled", true);
            // When a rationale is due, the screen first shows a dialog with
            // location_permission_request as its message.
            shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(fine, true);
            Answer answer = askLocation();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(screen.getString(R.string.location_permission_request),
                    shadowOf(dialog).getMessage().toString());
            // The positive button leads to the permission request and leaves the page unanswered.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(answer.allowed);
            assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);

            answer = askLocation();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The negative button refuses the page.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(false, answer.allowed);

            answer = askLocation();
            // Cancelling the dialog refuses the page too, so the page is never left without an
            // answer.
            ShadowAlertDialog.getLatestAlertDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(false, answer.allowed);
        }
    }
}
