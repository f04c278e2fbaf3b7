package com.mivorio.dev508729.app464580;

import android.os.Environment;

/**
 * How the audio cache behaves. The app has no settings for it, so the answers are fixed:
 * downloaded files are kept, and queued tracks wait to be downloaded on request.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** Downloads go to external storage, so they need it mounted and writable. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether a track stays marked downloaded while its file is still there. */
    public static boolean keepDownloads() {
        return true;
    }

    /** Whether the screens start the downloads of queued tracks themselves. */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
