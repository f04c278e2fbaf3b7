package com.mivorio.dev508729.app464580;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file on the web, executed with its URL, and hands them to the
 * callback on the main thread: null when the file can't be read.
 */
public class RemoteInfoTask extends TrackInfoTask {
    private final MetadataCallback callback;

    public RemoteInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource((String) params[0], new HashMap<String, String>());
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onMetadata((TrackMetadata) result);
    }
}
