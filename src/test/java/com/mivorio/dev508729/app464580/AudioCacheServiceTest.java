/*
 * Robolectric tests that start AudioCacheService and FileDownloader with intents and point them at
 * a local RadioHost serving the files under stubs/radio-host. They check the broadcasts
 * StartedServiceHost records, along with the service's cache state and the files on disk. Each
 * test gets a new RadioHost, stopped afterwards, and builds its URLs from the port that host
 * reports.
 */
package com.mivorio.dev508729.app464580;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.RadioHost;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String PKG = "com.mivorio.dev508729.app464580.";
    /**
     * The assertions expect host.actions() to name these broadcasts in short form, such as
     * "AudioCache.DOWNLOADED" and "FileDownloader.CANCELLED".
     */
    private static final String CACHE = PKG + "AudioCache.broadcast.";

    private Application app;
    private RadioHost radioHost;
    private StartedServiceHost host;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Storage starts mounted; the error test removes it for its third case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        radioHost = RadioHost.start(0, new File("stubs/radio-host"));
        base = "http://127.0.0.1:" + radioHost.getPort() + "/";
        // The host records these nine actions, seven from the cache and two from the downloader.
        host = new StartedServiceHost(app, CACHE + "DOWNLOADING", CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE",
                CACHE + "ERROR", CACHE + "DELETED", CACHE + "LOADED", CACHE + "SAVED",
                PKG + "FileDownloader.broadcast.DOWNLOADED", PKG + "FileDownloader.broadcast.CANCELLED");
    }

    @After
    public void tearDown() {
        radioHost.stop();
    }

    private void startCache(String action, String extra, String value) {
        Intent intent = new Intent(PKG + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(extra, value);
        app.startService(intent);
    }

    /**
     * Returns only once the cache has broadcast DOWNLOADED, so the file and cache entry can be
     * checked right away.
     */
    private AudioCacheService download(String url) {
        startCache("DOWNLOAD", PKG + "extra.FROM_URI", url);
        host.await(CACHE + "DOWNLOADED");
        return host.service(AudioCacheService.class);
    }

    @Test
    public void downloadSavesTheTrackInTheCacheFolderOnce() throws Exception {
        String url = base + "sample.wav";
        AudioCacheService cache = download(url);

        File file = new File(cache.getCacheDirPath(), "sample.wav");
        // The saved file must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/radio-host/sample.wav").toPath()), Files.readAllBytes(file.toPath()));
        assertTrue(cache.getItem(url).downloaded);
        assertEquals(file.getAbsolutePath(), cache.getFilePath(url));
        // The downloader's own DOWNLOADED may come before or after the cache relays DOWNLOADING.
        List<String> actions = new ArrayList<String>(host.actions());
        // remove() both checks that the downloader's broadcast is present and drops it, so the
        // rest can be compared in order.
        assertTrue(actions.remove("FileDownloader.DOWNLOADED"));
        assertEquals(Arrays.asList("AudioCache.DOWNLOADING", "AudioCache.DOWNLOADED"), actions);

        startCache("DOWNLOAD", PKG + "extra.FROM_URI", url);
        Intent again = host.await(CACHE + "ALREADY_IN_CACHE");
        assertEquals(file.getAbsolutePath(), again.getStringExtra(PKG + "extra.TO_PATH"));
        // A second DOWNLOAD of a cached URL answers ALREADY_IN_CACHE with the same path and starts
        // no new download, so the downloader's DOWNLOADED count stays at one.
        assertEquals(1, host.received(PKG + "FileDownloader.broadcast.DOWNLOADED").size());
    }

    @Test
    public void cancelStopsTheDownload() {
        String url = base + "episode1.wav?pause=1500";
        startCache("DOWNLOAD", PKG + "extra.FROM_URI", url);
        host.await(CACHE + "DOWNLOADING");
        AudioCacheService cache = host.service(AudioCacheService.class);

        cache.cancelDownload(url);
        // The count argument waits for the second CANCELLED, matching the two expected in the
        // action list below.
        host.await(PKG + "FileDownloader.broadcast.CANCELLED", 2);
        host.settle();

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(url));
        assertFalse(cache.getItem(url).downloaded);
        // A cancelled download leaves no file at the path the cache would have used.
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertEquals(Arrays.asList("AudioCache.DOWNLOADING", "FileDownloader.CANCELLED", "FileDownloader.CANCELLED"), host.actions());
    }

    @Test
    public void failedDownloadsReportErrorWithTheirMessage() {
        startCache("DOWNLOAD", PKG + "extra.FROM_URI", base + "missing.wav");
        Intent notFound = host.await(CACHE + "ERROR");
        assertEquals(base + "missing.wav", notFound.getStringExtra(PKG + "extra.FILE"));
        assertTrue(notFound.getStringExtra(PKG + "extra.ERROR_MESSAGE").contains("404"));

        startCache("DOWNLOAD", PKG + "extra.FROM_URI", base + "7.html");
        // ERROR broadcasts accumulate over the test, so each case waits for the next count: 2
        // here, 3 below.
        Intent html = host.await(CACHE + "ERROR", 2);
        assertEquals("Unacceptable content-type.", html.getStringExtra(PKG + "extra.ERROR_MESSAGE"));

        // With storage removed, even a URL that downloads fine in the other tests must fail with
        // the no-storage message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        startCache("DOWNLOAD", PKG + "extra.FROM_URI", base + "sample.wav");
        Intent noStorage = host.await(CACHE + "ERROR", 3);
        assertEquals(app.getString(R.string.error_no_external_storage), noStorage.getStringExtra(PKG + "extra.ERROR_MESSAGE"));

        host.settle();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(base + "7.html"));
        assertFalse(cache.isCached(base + "missing.wav") || cache.isCached(base + "7.html") || cache.isCached(base + "sample.wav"));
        // None of the three failures leaves a file in the cache folder.
        assertEquals(0, new File(cache.getCacheDirPath()).list().length);
        assertTrue(host.received(CACHE + "DOWNLOADED").isEmpty());
    }

    @Test
    public void deleteRemovesTheFile() {
        String url = base + "sample.wav";
        AudioCacheService cache = download(url);
        File file = new File(cache.getFilePath(url));

        startCache("DELETE", PKG + "extra.FROM_URI", url);
        Intent deleted = host.await(CACHE + "DELETED");

        assertEquals(file.getAbsolutePath(), deleted.getStringExtra(PKG + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.getItem(url).downloaded);
        // Deleting keeps the entry but resets it to READY with downloaded false.
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(url));
    }

    @Test
    public void cacheMapIsSavedAndReadBackByTheNextService() {
        String url = base + "sample.wav";
        AudioCacheService cache = download(url);
        cache.setProgress(url, 42000);
        startCache("SAVE_CACHE", PKG + "extra.FILENAME", "Radio135737_cache.dat");
        host.await(CACHE + "SAVED");
        // After the service is destroyed, whatever LOAD_CACHE restores has to come from the saved
        // file.
        host.destroy(AudioCacheService.class);

        startCache("LOAD_CACHE", PKG + "extra.FILENAME", "Radio135737_cache.dat");
        host.await(CACHE + "LOADED");
        AudioCacheService restarted = host.service(AudioCacheService.class);
        CacheItem item = restarted.getItem(url);
        assertTrue(item.downloaded);
        // The progress of 42000 set before saving is read back along with the downloaded flag.
        assertEquals(42000, item.progress);
        assertEquals(restarted.getCacheDirPath() + "/sample.wav", item.filePath);

        startCache("LOAD_CACHE", PKG + "extra.FILENAME", "Radio124633_cache.dat");
        host.await(CACHE + "LOADED", 2);
        // Loading a file name that was never saved leaves the restarted cache without the URL.
        assertFalse(restarted.hasItem(url));
    }

    @Test
    public void downloaderNamesAFileInAFolderAfterTheUrl() throws Exception {
        File folder = app.getDir("downloads", 0);
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(PKG + "extra.FROM_URI", base + "episode2.wav");
        // TO_PATH is a folder here; the downloader names the file after the URL's last path
        // segment, episode2.wav.
        intent.putExtra(PKG + "extra.TO_PATH", folder.getAbsolutePath());
        app.startService(intent);

        Intent downloaded = host.await(PKG + "FileDownloader.broadcast.DOWNLOADED");
        File file = new File(folder, "episode2.wav");
        assertEquals(file.getAbsolutePath(), downloaded.getStringExtra(PKG + "extra.TO_PATH"));
        assertTrue(file.isFile());
    }
}
