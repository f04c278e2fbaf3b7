/*
 * Downloads one URL per queued intent to a file or directory on a worker thread, reporting each
 * stage as a broadcast tagged with the source URL. onHandleIntent reads the extras and calls
 * downloadFile, which holds a wifi lock while HttpHelper writes the response to the file through
 * ProgressListener. Cancel intents are caught in onStartCommand on the main thread and never
 * queued. They set volatile flags that the listener returns from onProgress and that
 * onHandleIntent checks once the download returns.
 */
package com.mivorio.dev508729.app464580;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Written by the worker in onHandleIntent and read by onStartCommand on the main thread, hence
     * volatile.
     */
    private volatile String currentUrl;
    /**
     * Raised by a matching cancel intent or by onDestroy.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for every download so that a cancel reaches the listener of the one currently
     * running.
     */
    ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    private void broadcastCancelled(String fromUrl) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.mivorio.dev508729.app464580.FileDownloader.broadcast.CANCELLED");
        downloadedIntent.putExtra("com.mivorio.dev508729.app464580.extra.FROM_URI", fromUrl);
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(downloadedIntent);
    }

    private void broadcastError(String fromUrl, String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev508729.app464580.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev508729.app464580.extra.FROM_URI", fromUrl);
        errorIntent.putExtra("com.mivorio.dev508729.app464580.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(errorIntent);
    }

    /**
     * Returns null for a null URL or target, or after an IOException has been broadcast as an
     * error; when overwrite is off, an existing file is returned untouched. A directory target
     * gets a file name guessed from the URL, e.g. /sdcard/Download with a URL ending in song.mp3
     * gives /sdcard/Download/song.mp3. An IllegalArgumentException for an unguessable name is not
     * caught here.
     */
    private File downloadFile(String fromUrl, String saveTo, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwriteIfExisting) {
        if (fromUrl == null || saveTo == null) {
            return null;
        }
        File toFile = new File(saveTo);
        if (toFile.isDirectory()) {
            // Saving into a directory: guess a file name for it
            String filename = URLUtil.guessFileName(fromUrl, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }
        
        // If we're not told to overwrite existing files, and output file already exists, we'll just return it
        if (!overwriteIfExisting && toFile.exists()) {
            return toFile;
        }

        // Hold a wifi lock while the download runs
        WifiManager.WifiLock wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			if (wifiLock != null) {
				// Not reference counted, so the single release in finally frees it; a device that
				// rejects acquire still downloads, just without the lock.
				wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ignored) {
                    ignored.printStackTrace();
                }
			}
	        File result;
			String saveToPath = toFile.getAbsolutePath();
			Intent downloadingIntent = new Intent();
			downloadingIntent.setAction("com.mivorio.dev508729.app464580.FileDownloader.broadcast.DOWNLOADING");
			downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
			downloadingIntent.putExtra("com.mivorio.dev508729.app464580.extra.FROM_URI", fromUrl);
			downloadingIntent.putExtra("com.mivorio.dev508729.app464580.extra.TO_PATH", saveToPath);
			// DOWNLOADING is sent before the connection opens, so receivers see it even when the
			// request then fails.
			FileDownloader.this.sendBroadcast(downloadingIntent);

            try {
                progressListener = new ProgressListener(fromUrl);
                ProgressListener listener = progressListener;
                if (fromUrl == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection = HttpHelper.openConnection(fromUrl, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    // A response whose content type is in the rejected list fails as
                    // FileNotFoundException, which the catch below reports like any other
                    // IOException.
                    if (unacceptableMimeTypes != null && HttpHelper.hasContentTypeIn(connection, unacceptableMimeTypes)) {
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpHelper.writeToFile(connection, toFile, listener);
                }
				result = toFile;
			} catch(IOException e) {
				e.printStackTrace();
				broadcastError(fromUrl, e.getMessage());
                result = null;
			}
			return result;
		} finally {
			// Released on every exit path, including exceptions that escape the inner catch.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
	        }
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the service's worker thread, one intent at a time; a missing source or target is
		// reported as an error with the invalid-parameters message.
		currentUrl = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.FROM_URI");

		String saveTo = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev508729.app464580.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwriteIfExisting = intent.getBooleanExtra("com.mivorio.dev508729.app464580.extra.OVERWRITE", true);
		if (currentUrl == null || saveTo == null) {
            broadcastError(currentUrl, getString(R.string.error_invalid_parameters));
            return;
        }

        File downloadedFile = downloadFile(currentUrl, saveTo, acceptHeader, unacceptableMimeTypes, overwriteIfExisting);
        // A cancelled run broadcasts CANCELLED even if a file came back. A null file without a
        // cancel sends nothing more, because downloadFile already broadcast the error.
        if (cancelled) {
            broadcastCancelled(currentUrl);
        } else if (downloadedFile != null) {
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev508729.app464580.extra.AUTOPLAY", false);
            String saveToPath = downloadedFile.getAbsolutePath();
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.mivorio.dev508729.app464580.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadedIntent.putExtra("com.mivorio.dev508729.app464580.extra.FROM_URI", currentUrl);
            downloadedIntent.putExtra("com.mivorio.dev508729.app464580.extra.TO_PATH", saveToPath);
            downloadedIntent.putExtra("com.mivorio.dev508729.app464580.extra.AUTOPLAY", autoPlay);
            FileDownloader.this.sendBroadcast(downloadedIntent);
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.mivorio.dev508729.app464580.FileDownloader.action.CANCEL")) {
					// Cancel if no URL is given or it is the URL being downloaded
					String fromUrl = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.FROM_URI");
					if (fromUrl == null || (fromUrl.length() > 0 && fromUrl.equals(currentUrl))) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
						// Report the cancellation right away
						broadcastCancelled(currentUrl);
						stopSelf();
					}
					// A cancel is not a download, so it is not queued for onHandleIntent.
					return START_NOT_STICKY;
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    public void onDestroy() {
        // Marks any running download cancelled, so the listener sends no more progress and returns
        // true on its next call.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Counts bytes through addBytes and, on each onProgress call, broadcasts the running total
     * against the given file size unless cancelled; it returns the cancelled flag to the caller.
     */
    private final class ProgressListener implements HttpHelper.ProgressCallback {
        private long downloadedBytes;
        private String fromUri;
        volatile boolean cancelled;

        ProgressListener(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean onProgress(long fileSize) {
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.mivorio.dev508729.app464580.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                progressIntent.putExtra("com.mivorio.dev508729.app464580.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.mivorio.dev508729.app464580.extra.PROGRESS_BYTES", downloadedBytes);
                progressIntent.putExtra("com.mivorio.dev508729.app464580.extra.TOTAL_BYTES", fileSize);
                FileDownloader.this.sendBroadcast(progressIntent);
            }
            return cancelled;
        }

        @Override
        public final void addBytes(long delta) {
            downloadedBytes += delta;
        }
    }
}
