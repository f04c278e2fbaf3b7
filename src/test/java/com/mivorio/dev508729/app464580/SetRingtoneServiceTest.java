/*
 * Drives SetRingtoneService through intents and checks that an asset, a cached download or a fresh
 * download ends up as a file in the public folder for its ringtone type, registered in the media
 * store with that type's flag set, and made the system default. A local RadioHost serves files
 * from stubs/radio-host on a free port, and StartedServiceHost gathers the intents the service
 * sends with the RINGTONE_SET and ERROR actions so a test can wait for them. Action and extra
 * names share the SERVICE prefix and must match what the service reads and sends.
 */
package com.mivorio.dev508729.app464580;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import stubs.RadioHost;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The trailing dot lets each action and extra name be built by appending a bare suffix.
     */
    private static final String SERVICE = "com.mivorio.dev508729.app464580.SetRingtoneService.";

    private Application app;
    private RadioHost radioHost;
    private StartedServiceHost host;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // External storage must report mounted, since the sound is expected to land in a public
        // external folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 binds any free port; base is built from the port actually bound.
        radioHost = RadioHost.start(0, new File("stubs/radio-host"));
        base = "http://127.0.0.1:" + radioHost.getPort() + "/";
        host = new StartedServiceHost(app, SERVICE + "RINGTONE_SET", SERVICE + "ERROR");
    }

    @After
    public void tearDown() {
        // Runs after every test, failed or not, so no host is left holding a port.
        radioHost.stop();
    }

    private void setAs(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SERVICE + "AUDIO_ITEM", item);
        intent.putExtra(SERVICE + "AUDIO_FOLDER", folder);
        intent.putExtra(SERVICE + "RINGTONE_TYPE", type);
        app.startService(intent);
    }

    /** Checks the sound's file in the type's public folder, its media store row and the default. */
    private void assertSetAs(int count, int type, String directory, byte[] sound, String flag) throws Exception {
        // The test passes 1, 2 and 3 for its successive requests, so count is the running total of
        // RINGTONE_SET results it waits for.
        Intent set = host.await(SERVICE + "RINGTONE_SET", count);
        Uri uri = Uri.parse(set.getStringExtra(SERVICE + "RINGTONE_URI"));
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, type));
        // Reads the file path and the type's flag column for the returned URI; the flag must be 1
        // for the row to count as that type.
        Cursor row = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA, flag}, null, null, null);
        assertTrue(row.moveToFirst());
        File file = new File(row.getString(0));
        assertEquals(1, row.getInt(1));
        row.close();
        // The parent folder name must equal the type's public directory, for example
        // DIRECTORY_ALARMS for TYPE_ALARM.
        assertEquals(directory, file.getParentFile().getName());
        assertArrayEquals(sound, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void copiesAssetCachedFileOrDownloadAndMakesItTheDefault() throws Exception {
        // The expected bytes come from src/main/assets under the given folder, so asset items are
        // read from the app's assets at folder plus file name.
        setAs(new AudioItem("chime.wav", "Chime", "", AudioItem.TrackType.ASSET_FILE), "Radio124633", RingtoneManager.TYPE_RINGTONE);
        assertSetAs(1, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                Files.readAllBytes(new File("src/main/assets/Radio124633/chime.wav").toPath()), MediaStore.Audio.AudioColumns.IS_RINGTONE);

        String cachedUrl = base + "cached.wav";
        // Pre-writes three bytes at the path AudioCacheMap gives for this URL, so the service is
        // expected to copy these bytes rather than fetch the URL.
        File cached = new File(new AudioCacheMap().makeFilePath(cachedUrl));
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[] {1, 2, 3});
        setAs(new AudioItem(cachedUrl, "Cached", "", AudioItem.TrackType.REMOTE_FILE), "", RingtoneManager.TYPE_NOTIFICATION);
        assertSetAs(2, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                new byte[] {1, 2, 3}, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);

        // Not cached beforehand, so the bytes must match the host's episode1.wav.
        setAs(new AudioItem(base + "episode1.wav", "Episode", "", AudioItem.TrackType.REMOTE_FILE), "", RingtoneManager.TYPE_ALARM);
        assertSetAs(3, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                Files.readAllBytes(new File("stubs/radio-host/episode1.wav").toPath()), MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void failureSendsError() {
        // Going by the message check below, the host answers missing.wav with a 404.
        setAs(new AudioItem(base + "missing.wav", "Missing", "", AudioItem.TrackType.REMOTE_FILE), "", RingtoneManager.TYPE_ALARM);
        Intent error = host.await(SERVICE + "ERROR");

        assertTrue(error.getStringExtra("com.mivorio.dev508729.app464580.extra.ERROR_MESSAGE").contains("404"));
        // A failed request must leave the alarm default unset and send no RINGTONE_SET intent.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertTrue(host.received(SERVICE + "RINGTONE_SET").isEmpty());
    }
}
