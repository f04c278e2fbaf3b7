/*
 * Runs on the IntentService worker thread: each start intent carries a file name and a parcelled
 * AudioCacheMap, which is turned into JSON text, encoded as UTF-8 and written to that private
 * file, and a broadcast with CATEGORY_DEFAULT reports the outcome.
 */
package com.mivorio.dev508729.app464580;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes an audio cache map to a file in the app's files folder, one request at a time on a
 * worker thread, and answers with SAVED or ERROR (with the file name).
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * filename can be null in an ERROR reply when the request lacked it; SAVED passes a null
     * message, so it carries no message extra.
     */
    private void broadcast(String action, String filename, String errorMessage) {
        Intent reply = new Intent();
        reply.setAction(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev508729.app464580.extra.FILENAME", filename);
        if (errorMessage != null) {
            reply.putExtra("com.mivorio.dev508729.app464580.extra.ERROR_MESSAGE", errorMessage);
        }
        sendBroadcast(reply);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.FILENAME");
        AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev508729.app464580.extra.AUDIO_CACHE");
        // A missing name or map is answered with ERROR and nothing is written.
        if (filename == null || filename.length() == 0 || cache == null) {
            broadcast("com.mivorio.dev508729.app464580.AudioCacheSaver.broadcast.ERROR", filename, getString(R.string.error_invalid_parameters));
            return;
        }
        try {
            // The bytes are built before the file is opened, so a JSON failure leaves any existing
            // file as it was.
            byte[] data = cache.toJson().toString().getBytes("UTF-8");
            // MODE_PRIVATE replaces the file's contents rather than appending to them.
            FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            // SAVED is sent only after both the write and the close returned.
            broadcast("com.mivorio.dev508729.app464580.AudioCacheSaver.broadcast.SAVED", filename, null);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            broadcast("com.mivorio.dev508729.app464580.AudioCacheSaver.broadcast.ERROR", filename, e.getMessage());
        }
    }
}
