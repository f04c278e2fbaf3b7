/*
 * An IntentService that handles each request on its worker thread. onHandleIntent checks the
 * extras, maps the type to a public folder through getDirectory, opens the sound with openSound
 * and passes the stream to saveToMediaStore. When a media store uri comes back, it sets that uri
 * as the system default for the type and broadcasts the result. Invalid extras, an IOException or
 * a SecurityException instead lead to broadcastError.
 */
package com.mivorio.dev508729.app464580;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Collections;

/**
 * Makes a track the default ringtone, notification sound or alarm (RINGTONE_TYPE, a
 * RingtoneManager type): copies its sound (the bundled asset under AUDIO_FOLDER, the audio
 * cache's file, or a fresh download) to the public folder of that type, adds it to the media
 * store and sets it as the default. Answers with RINGTONE_SET (type and uri) or ERROR (message).
 */
public class SetRingtoneService extends IntentService {

    /**
     * IntentService takes this name for the worker thread that runs onHandleIntent.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Maps a RingtoneManager type to the name of its Environment public folder. Any other value
     * gives null, and onHandleIntent treats that as invalid parameters; this includes 0, which it
     * reads when the extra is missing.
     */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * Copies from in to out in 8 KB chunks until read returns -1. The finally block closes out
     * even when reading or writing fails. It leaves in open, so onHandleIntent closes that stream
     * itself.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Asset paths are relative to the playlist's folder, as in the screens; remote tracks come
     * from the audio cache when downloaded there, else straight from the web.
     */
    private InputStream openSound(AudioItem item, String folder) throws IOException {
        // An asset path is built under folder when one is given, e.g. folder "sounds" and uri
        // "bell.mp3" open "sounds/bell.mp3". A null or empty folder uses the uri as it stands.
        if (item.isAsset()) {
            String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        // The cache path is made from the uri alone, so a track already in the audio cache is read
        // from disk and not fetched again.
        File cachedFile = new File(new AudioCacheMap().makeFilePath(item.uri));
        if (cachedFile.exists()) {
            return new FileInputStream(cachedFile);
        }
        HttpURLConnection connection = HttpHelper.openConnection(item.uri, "audio/*", null, 30000, 60000);
        // A response typed as text/html is refused before any bytes are read, so an HTML page is
        // never saved as a sound. The connection is closed before the exception is thrown.
        if (HttpHelper.hasContentTypeIn(connection, Collections.singletonList("text/html"))) {
            connection.disconnect();
            throw new FileNotFoundException("Unacceptable content-type.");
        }
        return connection.getInputStream();
    }

    /**
     * Asks the external audio table for the _ID column only and turns the first match into a
     * content uri. No cursor or no match gives null, which saveToMediaStore takes as the cue to
     * insert a new row. The cursor is closed once it has been opened, whether a row matched or
     * not.
     */
    private Uri findMediaRow(String selection, String[] selectionArgs) {
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns._ID},
                selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Saves the sound as the named file in the public folder and gives it a media store row
     * flagged for the type only (the row the file already has, or a new one). From Android 10 the
     * media store places the file; before, it is written by path.
     */
    private Uri saveToMediaStore(InputStream sound, String directory, String name, AudioItem item, int type) throws IOException {
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        // An item with a null or empty title is listed under its file name instead.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri;
        // From API 29 the file is identified by display name and relative path, e.g. the Ringtones
        // folder gives RELATIVE_PATH "Ringtones/". The bytes are written only after the row
        // exists.
        if (Build.VERSION.SDK_INT >= 29) {
            String relativePath = directory + "/";
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            uri = findMediaRow(MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                    new String[]{name, relativePath});
        } else {
            // Before API 29 the file is written first, straight into the public folder, and mkdirs
            // creates the folder when it is missing. The row is then matched by the file's
            // absolute path in DATA.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, name);
            copy(sound, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = findMediaRow(MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        }
        // When the file already has a row, that row is updated instead of a second one being
        // added, so saving the same track again reuses its entry.
        if (uri != null) {
            getContentResolver().update(uri, values, null, null);
        } else {
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        // A null uri from insert becomes an IOException, which onHandleIntent reports through
        // broadcastError.
        if (uri == null) {
            throw new IOException("Unable to add " + name + " to the media store");
        }
        // On API 29 and up the row now exists, so the sound is streamed into it. Mode "wt"
        // truncates whatever an earlier save left in the file.
        if (Build.VERSION.SDK_INT >= 29) {
            OutputStream out = getContentResolver().openOutputStream(uri, "wt");
            if (out == null) {
                throw new IOException("Unable to write " + name);
            }
            copy(sound, out);
        }
        return uri;
    }

    private void broadcastError(String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev508729.app464580.SetRingtoneService.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev508729.app464580.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(errorIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing type extra reads as 0, which getDirectory rejects.
        AudioItem item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev508729.app464580.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev508729.app464580.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.mivorio.dev508729.app464580.SetRingtoneService.RINGTONE_TYPE", 0);
        String directory = getDirectory(type);
        // Each of these checks ends in the same invalid-parameters message, before any file or
        // network work starts.
        if (item == null || item.uri == null || item.uri.length() == 0 || directory == null) {
            broadcastError(getString(R.string.error_invalid_parameters));
            return;
        }
        try {
            // An asset keeps its own file name, e.g. uri "sounds/bell.mp3" gives "bell.mp3". A
            // remote uri gets a name from URLUtil.guessFileName.
            String name = item.isAsset() ? new File(item.uri).getName() : URLUtil.guessFileName(item.uri, null, null);
            InputStream sound = openSound(item, folder);
            Uri uri;
            // The input stream is closed here whether saving succeeds or fails, because copy
            // closes only the output side.
            try {
                uri = saveToMediaStore(sound, directory, name, item, type);
            } finally {
                sound.close();
            }
            // The default is changed only after the file and its media store row are both
            // complete.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            Intent setIntent = new Intent();
            setIntent.setAction("com.mivorio.dev508729.app464580.SetRingtoneService.RINGTONE_SET");
            setIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setIntent.putExtra("com.mivorio.dev508729.app464580.SetRingtoneService.RINGTONE_TYPE", type);
            // The uri is sent as a string together with the type, so a receiver can tell which
            // default changed.
            setIntent.putExtra("com.mivorio.dev508729.app464580.SetRingtoneService.RINGTONE_URI", uri.toString());
            sendBroadcast(setIntent);
        } catch (IOException | SecurityException e) {
            // SecurityException: the media store or the system settings refused the change.
            e.printStackTrace();
            // getMessage can be null when the exception carries no message, and then the error
            // broadcast has a null message.
            broadcastError(e.getMessage());
        }
    }
}
