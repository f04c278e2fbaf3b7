package com.mivorio.dev508729.app464580;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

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

import stubs.RadioHost;

/**
 * A path of Radio156568 and Radio194605 that the shared screen tests don't take: the cache entries
 * the screen corrects when it comes back. The system's part is played as in RadioScreensTest: bound services, started services'
 * intents, media lengths, the radio host on a free port.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Radio156568And194605Test {
    private static final String PKG = "com.mivorio.dev508729.app464580.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Radio156568.class}, {Radio194605.class}});
    }

    private final Class<? extends Activity> type;
    private final ProxySelector proxySelector = ProxySelector.getDefault();
    private Application app;
    private RadioHost host;
    private StartedServiceHost services;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<? extends Activity> controller;

    public Radio156568And194605Test(Class<? extends Activity> type) {
        this.type = type;
    }

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        host = RadioHost.start(0, new File("stubs/radio-host"));
        final int port = host.getPort();
        // the tracks name the host's usual port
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
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        services = new StartedServiceHost(app, PKG + "AudioCache.broadcast.LOADED");
        audio = services.service(AudioService.class);
        cache = services.service(AudioCacheService.class);
        for (String action : new String[] {PKG + "audio.action.START", audio.getPlayAction()}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, AudioService.class),
                    new ComponentName(app, AudioService.class), audio.onBind(null));
        }
        Intent cacheStart = new Intent(PKG + "AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheStart,
                new ComponentName(app, AudioCacheService.class), cache.onBind(cacheStart));
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(proxySelector);
        host.stop();
    }

    private void await(String what, BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what + " on " + type.getSimpleName());
            }
            services.settle();
        }
    }

    /** From the start screen's button to the screen, with its list shown and its cache file loaded. */
    private Activity open() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        List<String> classes = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_classes));
        ((android.view.ViewGroup) home.findViewById(R.id.home_buttons)).getChildAt(classes.indexOf(type.getSimpleName())).performClick();
        controller = Robolectric.buildActivity(type, shadowOf(home).getNextStartedActivity()).setup();
        services.await(PKG + "AudioCache.broadcast.LOADED");
        await("the first track", () -> audio.isPlaying() && list().getChildCount() > 2);
        return controller.get();
    }

    private RecyclerView list() {
        return controller.get().findViewById(R.id.recycler);
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    /**
     * Coming back to the screen, the cache entries are brought in line with the files and the
     * player: a download whose file is gone is no longer marked downloaded, and a track that no
     * longer plays is no longer marked playing.
     */
    @Test
    public void comingBackCorrectsTheCacheEntries() {
        open();
        String gone = item(1).uri;
        cache.setDownloaded(gone, true);
        cache.setFilePath(gone, new File(app.getCacheDir(), "gone.wav").getPath());
        String stale = item(2).uri;
        cache.setStatus(stale, CacheItem.CacheState.PLAYING);

        controller.pause().stop();
        controller.restart().resume();
        await("the corrected entries", () -> !cache.getItem(gone).downloaded
                && cache.getStatus(stale) == CacheItem.CacheState.STOPPED);
        assertFalse(cache.isCached(gone));
    }
}
