package com.mivorio.dev508729.app464580;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import stubs.RadioHost;

/**
 * A path of Radio135736, Radio135737 and Radio135738 that the shared RadioScreensTest does not
 * take: the cache sync that each start runs once the cache service is bound.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Radio135736To135738Test {
    private static final String PKG = "com.mivorio.dev508729.app464580.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Radio135736"}, {"Radio135737"}, {"Radio135738"}});
    }

    private final String name;
    private final ProxySelector proxySelector = ProxySelector.getDefault();
    private Application app;
    private RadioHost host;
    private StartedServiceHost system;
    private AudioCacheService cache;
    private ActivityController<? extends Activity> controller;

    public Radio135736To135738Test(String name) {
        this.name = name;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = RadioHost.start(0, new File("stubs/radio-host"));
        final int port = host.getPort();
        // the tracks name the host's usual port: its requests go to the free port it has
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(uri.getPort() == RadioHost.DEFAULT_PORT
                        ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), port)) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        system = new StartedServiceHost(app, PKG + "AudioCache.broadcast.LOADED");
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                system.service(AudioService.class).onBind(null));
        cache = system.service(AudioCacheService.class);
        Intent cacheStart = new Intent(PKG + "AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheStart,
                new ComponentName(app, AudioCacheService.class), cache.onBind(cacheStart));

        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        String title = home.getString(home.getResources().getIdentifier(name + "_activity_title", "string", home.getPackageName()));
        LinearLayout buttons = home.findViewById(R.id.home_buttons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (((Button) buttons.getChildAt(i)).getText().toString().equals(title)) {
                buttons.getChildAt(i).performClick();
            }
        }
        Intent intent = shadowOf(home).getNextStartedActivity();
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        system.await(PKG + "AudioCache.broadcast.LOADED");
        await("the playlist", () -> list().getChildCount() > 2);
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(proxySelector);
        host.stop();
    }

    private void await(String what, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what + " on " + name);
            }
            Thread.sleep(5);
            system.settle();
        }
    }

    private RecyclerView list() {
        return controller.get().findViewById(R.id.recycler);
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    /** The first row whose track is of the type. */
    private int row(AudioItem.TrackType type) {
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            if (item(i).trackType == type) {
                return i;
            }
        }
        throw new AssertionError(name + " has no " + type);
    }

    /** Long-presses the row and picks the context menu entry of the group. */
    private void pick(int position, int group) {
        assertTrue(list().getChildAt(position).performLongClick());
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (((MenuItem) entries.getAdapter().getItem(i)).getGroupId() == group) {
                entries.performItemClick(null, i, i);
                system.settle();
                return;
            }
        }
        fail(name + " offers no entry of group " + group);
    }

    /** A start drops the cache's mark on a download whose file has gone meanwhile. */
    @Test
    public void startForgetsADownloadWhoseFileHasGone() throws InterruptedException {
        int row = row(AudioItem.TrackType.REMOTE_FILE);
        String uri = item(row).uri;
        pick(row, 12);
        await("the download", () -> cache.isCached(uri));
        assertTrue(new File(cache.getFilePath(uri)).delete());

        controller.pause().stop();
        system.settle();
        assertTrue(cache.isCached(uri));
        controller.restart().start().resume();
        await("the cache sync", () -> !cache.isCached(uri));
        assertFalse(cache.getItem(uri).downloaded);
    }
}
