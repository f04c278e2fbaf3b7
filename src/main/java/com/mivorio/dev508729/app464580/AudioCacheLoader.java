package com.mivorio.dev508729.app464580;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads an audio cache map from a file in the app's files folder, one request at a time on a
 * worker thread, and answers with LOADED (with the file name and the map) or ERROR. A file that
 * does not exist yet loads as a new, empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    private static String readText(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                data.write(buffer, 0, count);
            }
            return data.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.FILENAME");
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev508729.app464580.extra.FILENAME", filename);
        if (filename == null || filename.length() == 0) {
            reply.setAction("com.mivorio.dev508729.app464580.AudioCacheLoader.broadcast.ERROR");
            reply.putExtra("com.mivorio.dev508729.app464580.extra.ERROR_MESSAGE", getString(R.string.error_invalid_parameters));
            sendBroadcast(reply);
            return;
        }
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = file.exists() ? AudioCacheMap.fromJson(new JSONArray(readText(file))) : new AudioCacheMap();
            reply.setAction("com.mivorio.dev508729.app464580.AudioCacheLoader.broadcast.LOADED");
            reply.putExtra("com.mivorio.dev508729.app464580.extra.AUDIO_CACHE", cache);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            reply.setAction("com.mivorio.dev508729.app464580.AudioCacheLoader.broadcast.ERROR");
            reply.putExtra("com.mivorio.dev508729.app464580.extra.ERROR_MESSAGE", e.getMessage());
        }
        sendBroadcast(reply);
    }
}
