/*
 * Keeps an in-memory audio cache session that maps source URIs to cache items, and drives three
 * helper services through explicit intents: FileDownloader fetches files, while AudioCacheSaver
 * and AudioCacheLoader write and read whole cache files. Their result broadcasts come back to
 * three inner receivers. These update item state and the shared fields (cache, cacheFileName,
 * pendingFile, the loading/saving flags and the pending save and load names), then rebroadcast
 * AudioCache.* actions for clients. Switching cache files goes save-then-load: requestCache saves
 * the current file and the saver receiver starts the deferred load. Clients reach the service
 * through start intents handled in onStartCommand, or through the binder returned by onBind.
 * onCreate registers the receivers and onDestroy unregisters them before a final save.
 */
package com.mivorio.dev508729.app464580;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each AudioCacheSession method delegates to the cache field. When cache is null, as it is after
 * onDestroy, they return neutral values (an empty item, "", false or NONE) or do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheSession {

    /**
     * Turns downloader broadcasts into item states and client broadcasts. Events whose URI is
     * missing, empty or not in the current cache are dropped, for example events for a file
     * requested before a different cache file was loaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action != null) {
                if ("com.mivorio.dev508729.app464580.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                    final String requestedFile = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.FROM_URI");
                    if (requestedFile != null && requestedFile.length() > 0) {
                        if (cache.hasItem(requestedFile)) {
                            final String toFilePath = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.TO_PATH");
                            // The reply repeats the downloader's URI and target path under this
                            // service's own action, so clients only listen to AudioCache
                            // broadcasts.
                            cache.setStatus(requestedFile, CacheItem.CacheState.DOWNLOADING);
                            Intent reply = new Intent();
                            reply.setAction("com.mivorio.dev508729.app464580.AudioCache.broadcast.DOWNLOADING");
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            reply.putExtra("com.mivorio.dev508729.app464580.extra.FROM_URI", requestedFile);
                            reply.putExtra("com.mivorio.dev508729.app464580.extra.TO_PATH", toFilePath);
                            sendBroadcast(reply);
                        }
                    }
                }
                if ("com.mivorio.dev508729.app464580.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                    final String requestedFile = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.FROM_URI");
                    if (requestedFile != null && requestedFile.length() > 0) {
                        if (cache.hasItem(requestedFile)) {
                            final String toFilePath = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.TO_PATH");
                            // The downloaded flag is set before the status, so anything reacting
                            // to the DOWNLOADED status already sees the item marked as downloaded.
                            cache.setDownloaded(requestedFile, true);
                            cache.setStatus(requestedFile, CacheItem.CacheState.DOWNLOADED);
                            // Autoplay makes a full round trip: download() puts it on the
                            // downloader intent, the downloader sends it back here, and it goes on
                            // to the client.
                            final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev508729.app464580.extra.AUTOPLAY", false);
                            Intent reply = new Intent();
                            reply.setAction("com.mivorio.dev508729.app464580.AudioCache.broadcast.DOWNLOADED");
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            reply.putExtra("com.mivorio.dev508729.app464580.extra.FROM_URI", requestedFile);
                            reply.putExtra("com.mivorio.dev508729.app464580.extra.TO_PATH", toFilePath);
                            reply.putExtra("com.mivorio.dev508729.app464580.extra.AUTOPLAY", autoplay);
                            sendBroadcast(reply);
                        }
                    }
                } else if ("com.mivorio.dev508729.app464580.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    final String requestedFile = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.FROM_URI");
                    if (requestedFile != null && requestedFile.length() > 0) {
                        if (cache.hasItem(requestedFile)) {
                            // A cancelled download only changes the item's status; no AudioCache
                            // reply is sent from this branch.
                            cache.setStatus(requestedFile, CacheItem.CacheState.CANCELLED);
                        }
                    }
                } else if ("com.mivorio.dev508729.app464580.FileDownloader.broadcast.ERROR".equals(action)) {
                    final String requestedFile = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.FROM_URI");
                    if (requestedFile != null && requestedFile.length() > 0) {
                        if (cache.hasItem(requestedFile)) {
                            cache.setStatus(requestedFile, CacheItem.CacheState.ERROR);
                            final String errorMessage = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.ERROR_MESSAGE");
                            // The error reply carries the URI in the FILE extra, not in FROM_URI.
                            // Without a message it falls back to broadcastError, whose FILE is
                            // empty, so clients cannot tell which item failed.
                            if (errorMessage != null && errorMessage.length() > 0) {
                                Intent reply = new Intent();
                                reply.setAction("com.mivorio.dev508729.app464580.AudioCache.broadcast.ERROR");
                                reply.addCategory(Intent.CATEGORY_DEFAULT);
                                reply.putExtra("com.mivorio.dev508729.app464580.extra.FILE", requestedFile);
                                reply.putExtra("com.mivorio.dev508729.app464580.extra.ERROR_MESSAGE", errorMessage);
                                sendBroadcast(reply);
                            } else {
                                broadcastError();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Completes a save started by saveCacheFile. Each of the three outcomes clears the saving
     * state and then starts any load that requestCache deferred until the save finished.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null) {
                if ("com.mivorio.dev508729.app464580.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                    final String filename = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.FILENAME");
                    // Only the save this service is waiting for counts; a broadcast for any other
                    // file name leaves the state untouched.
                    if (filename != null && filename.equals(pendingSaveFile)) {
                        Intent reply = new Intent();
                        reply.setAction("com.mivorio.dev508729.app464580.AudioCache.broadcast.SAVED");
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        reply.putExtra("com.mivorio.dev508729.app464580.extra.FILENAME", filename);
                        sendBroadcast(reply);
                        // Saving state is cleared before the deferred load starts, so the service
                        // shows no save in progress once the load begins.
                        saving = false;
                        pendingSaveFile = "";
                        // Example: cacheFileName "a.dat" and requestCache("b.dat") leave
                        // pendingFile "b.dat" and start saving "a.dat"; when SAVED arrives for
                        // "a.dat", loadCacheFile("b.dat") runs here. pendingFile is cleared even
                        // if loadCacheFile skipped because that file was already loading.
                        if (pendingFile != null && pendingFile.length() > 0) {
                            loadCacheFile(pendingFile);
                            pendingFile = "";
                        }
                    }
                } else if ("com.mivorio.dev508729.app464580.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    final String filename = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.FILENAME");
                    if (filename != null && filename.equals(pendingSaveFile)) {
                        broadcastCancelled(filename);
                        saving = false;
                        pendingSaveFile = "";
                        if (pendingFile != null && pendingFile.length() > 0) {
                            loadCacheFile(pendingFile);
                            pendingFile = "";
                        }
                    }
                } else if ("com.mivorio.dev508729.app464580.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                    final String filename = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.FILENAME");
                    if (filename != null && filename.equals(pendingSaveFile)) {
                        broadcastError();
                        saving = false;
                        pendingSaveFile = "";
                        if (pendingFile != null && pendingFile.length() > 0) {
                            loadCacheFile(pendingFile);
                            pendingFile = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Completes a load started by loadCacheFile. On success the whole in-memory cache is replaced
     * by the object carried in the broadcast, and cacheFileName takes the loaded name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null) {
                if ("com.mivorio.dev508729.app464580.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                    final String filename = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.FILENAME");
                    if (filename != null && filename.equals(pendingLoadFile)) {
                        cacheFileName = filename;
                        // The previous cache object is dropped here without a save. Loads that
                        // come through requestCache were saved first, but LOAD_CACHE in
                        // onStartCommand calls loadCacheFile directly.
                        cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev508729.app464580.extra.AUDIO_CACHE");
                        // Clearing pendingFile here stops a later save completion from loading the
                        // same file again.
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        // The new cache object needs the same listener that onCreate installs.
                        // Otherwise its status changes would not be broadcast or passed to the
                        // bound client.
                        cache.setListener(new CacheListener() {
                            @Override
                            public void onStatusChanged(String from, CacheItem.CacheState status) {
                                broadcastStatus(from, status);
                                if (listener != null) {
                                    listener.onStatusChanged(from, status);
                                }
                            }
                        });
                        Intent reply = new Intent();
                        reply.setAction("com.mivorio.dev508729.app464580.AudioCache.broadcast.LOADED");
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        reply.putExtra("com.mivorio.dev508729.app464580.extra.FILENAME", filename);
                        sendBroadcast(reply);

                        loading = false;
                        pendingLoadFile = "";
                    }
                } else if ("com.mivorio.dev508729.app464580.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    final String filename = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.FILENAME");
                    // On cancel or error the old cache and cacheFileName stay in place; only the
                    // loading state is reset.
                    if (filename != null && filename.equals(pendingLoadFile)) {
                        broadcastCancelled(filename);
                        loading = false;
                        pendingLoadFile = "";
                    }
                } else if ("com.mivorio.dev508729.app464580.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    final String filename = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.FILENAME");
                    if (filename != null && filename.equals(pendingLoadFile)) {
                        broadcastError();
                        loading = false;
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }
    /**
     * Each receiver stays null until onCreate registers it, and onDestroy sets it back to null.
     * The null checks in onCreate keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Listener set by a bound client. It is called after each STATUS_CHANGE broadcast sent from
     * the cache listener.
     */
    private CacheListener listener;
    /**
     * Name of the file the current cache came from. It stays "" until a LOADED broadcast arrives,
     * so requestCache loads at once instead of saving first, and onDestroy's save does nothing.
     */
    private String cacheFileName = "";
    /**
     * File requestCache wants loaded once the running save of cacheFileName finishes; "" means
     * none.
     */
    private String pendingFile = "";
    /**
     * Declared as the interface, but saveCacheFile and the loader receiver treat it as
     * AudioCacheMap. It is null after onDestroy.
     */
    private AudioCacheSession cache = new AudioCacheMap();
    private final Handler handler = new Handler();
    /**
     * pendingLoadFile and pendingSaveFile start as null and become "" in onCreate. A request for
     * the same name as the pending one is ignored, which collapses duplicate requests.
     */
    private boolean loading;
    private String pendingLoadFile;
    private boolean saving;
    private String pendingSaveFile;

    /**
     * The flag argument exists from API 33. With RECEIVER_NOT_EXPORTED these receivers take
     * broadcasts only from this app; older versions use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Sends the whole cache, parcelled into the intent, to AudioCacheSaver and returns at once;
     * the outcome arrives in saverReceiver. Starting a save under a different name while one is
     * pending replaces pendingSaveFile, so the earlier save's result is then ignored.
     */
    private void saveCacheFile(final String filename) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(pendingSaveFile)) {
            Intent reply = new Intent(this, AudioCacheSaver.class);
            reply.putExtra("com.mivorio.dev508729.app464580.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            reply.putExtra("com.mivorio.dev508729.app464580.extra.FILENAME", filename);
            // The state is set before startService so that the saver's broadcast can match
            // pendingSaveFile.
            saving = true;
            pendingSaveFile = filename;
            startService(reply);
        }
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        return cache != null ? cache.getItem(fromUri) : CacheItem.emptyItem();
    }

    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String fromUri, int value) {
        if (cache != null) {
            cache.setProgress(fromUri, value);
        }
    }

    @Override
    public final void setProgressStatus(String fromUri, int value, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setProgressStatus(fromUri, value, status);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setFilePath(String fromUri, String filepath) {
        if (cache != null) {
            cache.setFilePath(fromUri, filepath);
        }
    }

    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * Returns true if the file is already on disk, which needs no download, or if a download was
     * started. It returns false for a null or empty URI, a null cache, or missing storage.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite false, a cached item whose file still exists is reported as
            // ALREADY_IN_CACHE. If the item is marked cached but its file is gone, the code falls
            // through and downloads it again.
            if (!overwrite && cache.isCached(fromUri)) {
                final String toFilePath = cache.getFilePath(fromUri);
                File dlFile = new File(toFilePath);
                if (dlFile.exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent reply = new Intent();
                    reply.setAction("com.mivorio.dev508729.app464580.AudioCache.broadcast.ALREADY_IN_CACHE");
                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                    reply.putExtra("com.mivorio.dev508729.app464580.extra.FROM_URI", fromUri);
                    reply.putExtra("com.mivorio.dev508729.app464580.extra.TO_PATH", toFilePath);
                    reply.putExtra("com.mivorio.dev508729.app464580.extra.AUTOPLAY", autoplay);
                    sendBroadcast(reply);
                    return true;
                }
            }
            // The method returns false before the status changes, so an item is never left QUEUED
            // when storage is unavailable. The caller learns why from an ERROR broadcast.
            if (!CacheSettings.isStorageAvailable()) {
                Intent reply = new Intent();
                reply.setAction("com.mivorio.dev508729.app464580.AudioCache.broadcast.ERROR");
                reply.addCategory(Intent.CATEGORY_DEFAULT);
                reply.putExtra("com.mivorio.dev508729.app464580.extra.ERROR_MESSAGE", getString(R.string.error_no_external_storage));
                reply.putExtra("com.mivorio.dev508729.app464580.extra.FILE", fromUri);
                sendBroadcast(reply);
                return false;
            }
            // The item becomes QUEUED before the downloader starts; later states come from
            // FileDownloaderReceiver. mkdirs returns false when the directory already exists, and
            // that result is not checked.
            cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
            final File dir = new File(cache.getCacheDirPath());
            dir.mkdirs();
            // The target path is computed once and stored on the item. The intent then reads it
            // back from the cache, so the downloader and the item hold the same path.
            final String toFilePath = cache.makeFilePath(fromUri);
            cache.setFilePath(fromUri, toFilePath);
            Intent newIntent = new Intent(this, FileDownloader.class);
            newIntent.putExtra("com.mivorio.dev508729.app464580.extra.FROM_URI", fromUri);
            newIntent.putExtra("com.mivorio.dev508729.app464580.extra.TO_PATH", cache.getFilePath(fromUri));
            // The extras ask for audio content and list text/html as an unacceptable response type
            // for the downloader.
            newIntent.putExtra("com.mivorio.dev508729.app464580.extra.ACCEPT_HEADER", "audio/*");
            newIntent.putExtra("com.mivorio.dev508729.app464580.extra.AUTOPLAY", autoplay);
            newIntent.putExtra("com.mivorio.dev508729.app464580.extra.OVERWRITE", overwrite);
            ArrayList<String> mimeTypes = new ArrayList<String>();
            mimeTypes.add("text/html");
            newIntent.putStringArrayListExtra("com.mivorio.dev508729.app464580.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
            startService(newIntent);

            return true;
        }
        return false;
    }

    /**
     * Generic error with an empty FILE and no ERROR_MESSAGE extra. Receivers learn that something
     * failed, but not what.
     */
    final void broadcastError() {
        Intent reply = new Intent();
        reply.setAction("com.mivorio.dev508729.app464580.AudioCache.broadcast.ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev508729.app464580.extra.FILE", "");
        sendBroadcast(reply);
    }

    /**
     * The status is sent as the enum constant's name, for example "DOWNLOADING", so receivers
     * match it by name.
     */
    final void broadcastStatus(String fromUri, CacheItem.CacheState status) {
        Intent reply = new Intent();
        reply.setAction("com.mivorio.dev508729.app464580.AudioCache.broadcast.STATUS_CHANGE");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev508729.app464580.extra.STATUS", status.name());
        reply.putExtra("com.mivorio.dev508729.app464580.extra.FILE", fromUri);
        sendBroadcast(reply);
    }

    @Override
    public final boolean hasItem(String fromUri) {
        return cache != null ? cache.hasItem(fromUri) : false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        return cache != null ? cache.isCached(fromUri) : false;
    }

    @Override
    public final CacheItem.CacheState getStatus(String fromUri) {
        return cache != null ? cache.getStatus(fromUri) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getFilePath(String fromUri) {
        return cache != null ? cache.getFilePath(fromUri) : "";
    }

    @Override
    public final String getTempPath(String fromUri) {
        return cache != null ? cache.getTempPath(fromUri) : "";
    }

    @Override
    public final String makeFilePath(String fromUri) {
        return cache != null ? cache.makeFilePath(fromUri) : "";
    }

    /**
     * Starts AudioCacheLoader and returns; cache and cacheFileName change only when LOADED arrives
     * in loaderReceiver. The request is skipped if this file is already being loaded.
     */
    final void loadCacheFile(String filename) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(pendingLoadFile)) {
            Intent reply = new Intent(this, AudioCacheLoader.class);
            reply.putExtra("com.mivorio.dev508729.app464580.extra.FILENAME", filename);
            loading = true;
            pendingLoadFile = filename;
            startService(reply);
            // The deferred request is now in progress, so it is cleared to stop the saver receiver
            // from starting it again.
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    // Saves the current cache first; the requested file is loaded once saving has finished.
    public final void requestCache(String filename) {
        // filename must not be null, since length() is called on it. An empty name is ignored. A
        // request for the current file only clears any deferred load.
        if (filename.length() > 0) {
            if (cacheFileName != null && cacheFileName.length() != 0) {
                if (!filename.equals(cacheFileName)) {
                    pendingFile = filename;
                    saveCacheFile(cacheFileName);
                } else {
                    pendingFile = "";
                }
            } else {
                loadCacheFile(filename);
            }
        }
    }

    /**
     * A cancel is sent only for items in DOWNLOADING; QUEUED or other items are left alone. The
     * outcome comes back as a downloader CANCELLED broadcast.
     */
    public final void cancelDownload(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(fromUri);
            if (status == CacheItem.CacheState.DOWNLOADING) {
                Intent reply = new Intent("com.mivorio.dev508729.app464580.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                reply.putExtra("com.mivorio.dev508729.app464580.extra.FROM_URI", fromUri);
                startService(reply);
            }
        }
    }

    /**
     * Returns true when storage is available and the item is cached, before any file is actually
     * deleted. The real result arrives as a DELETED or ERROR broadcast. An item with an empty path
     * also returns true with no change.
     */
    public final boolean deleteItem(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (CacheSettings.isStorageAvailable() && cache.isCached(fromUri)) {
                final String filepath = cache.getFilePath(fromUri);
                if (filepath != null && filepath.length() > 0) {
                    File dlFile = new File(filepath);
                    if (dlFile.exists()) {
                        // The callback runs after the delete finishes. It goes through the
                        // service's null-checked setters because cache may have been cleared by
                        // onDestroy in the meantime.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleteResult(boolean success) {
                                if (success) {
                                    // After a delete the item goes back to READY and not
                                    // downloaded, so a later download() fetches it again.
                                    AudioCacheService.this.setDownloaded(fromUri, false);
                                    AudioCacheService.this.setStatus(fromUri, CacheItem.CacheState.READY);
                                    Intent reply = new Intent();
                                    reply.setAction("com.mivorio.dev508729.app464580.AudioCache.broadcast.DELETED");
                                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                                    reply.putExtra("com.mivorio.dev508729.app464580.extra.FROM_URI", fromUri);
                                    reply.putExtra("com.mivorio.dev508729.app464580.extra.TO_PATH", filepath);
                                    sendBroadcast(reply);
                                } else {
                                    String errorMessage = getString(R.string.unable_to_delete_file, filepath);
                                    Intent reply = new Intent();
                                    reply.setAction("com.mivorio.dev508729.app464580.AudioCache.broadcast.ERROR");
                                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                                    reply.putExtra("com.mivorio.dev508729.app464580.extra.ERROR_MESSAGE", errorMessage);
                                    reply.putExtra("com.mivorio.dev508729.app464580.extra.FILE", fromUri);
                                    sendBroadcast(reply);
                                }
                            }
                        }).execute(filepath);
                    } else {
                        // The file is already missing, so the flags are reset directly and no
                        // broadcast is sent.
                        cache.setDownloaded(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Used for both save and load cancellations, so the action alone does not say which one; only
     * the file name is given.
     */
    final void broadcastCancelled(String filename) {
        Intent reply = new Intent();
        reply.setAction("com.mivorio.dev508729.app464580.AudioCache.broadcast.CANCELLED");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev508729.app464580.extra.FILENAME", filename);
        sendBroadcast(reply);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get the service instance itself, so they can call download, setListener
        // and the other methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again, instead of
        // onBind.
        return true;
    }

    @Override
    public void onCreate() {
        // This is an identity check against the shared EMPTY instance; any other existing cache
        // object is kept.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Each status change is broadcast as STATUS_CHANGE and passed to the bound client's
        // listener. The loader receiver installs the same pairing on every newly loaded cache.
        cache.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String from, CacheItem.CacheState status) {
                broadcastStatus(from, status);
                if (listener != null) {
                    listener.onStatusChanged(from, status);
                }

            }
        });
        if (downloaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev508729.app464580.FileDownloader.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.mivorio.dev508729.app464580.FileDownloader.broadcast.DOWNLOADING");
            broadcastFilter.addAction("com.mivorio.dev508729.app464580.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.mivorio.dev508729.app464580.FileDownloader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, broadcastFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev508729.app464580.AudioCacheSaver.broadcast.SAVED");
            broadcastFilter.addAction("com.mivorio.dev508729.app464580.AudioCacheSaver.broadcast.CANCELLED");
            broadcastFilter.addAction("com.mivorio.dev508729.app464580.AudioCacheSaver.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, broadcastFilter);
                // Saving and loading state is reset only when the matching receiver is newly
                // registered. Results of a save or load started earlier would not reach a receiver
                // that did not exist yet.
                saving = false;
                pendingSaveFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev508729.app464580.AudioCacheLoader.broadcast.LOADED");
            broadcastFilter.addAction("com.mivorio.dev508729.app464580.AudioCacheLoader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.mivorio.dev508729.app464580.AudioCacheLoader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, broadcastFilter);
                loading = false;
                pendingLoadFile = "";
            }
        }
    }

    /**
     * Receivers are unregistered first, so late helper broadcasts no longer change state. The
     * pending names are cleared so the final save of cacheFileName is not skipped as a duplicate.
     * Its result is not received.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            pendingLoadFile = "";
        }
        // The save intent is built and started while cache still exists; only afterwards are the
        // listener and the cache cleared.
        saveCacheFile(cacheFileName);
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Each start intent must carry an action, since getAction() is compared without a null check.
     * LOAD_CACHE and SAVE_CACHE fall back to a fixed default file name when none is given.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String actionValue = intent.getAction();
        if (!actionValue.equals("com.mivorio.dev508729.app464580.AudioCache.action.START")) {
            if (actionValue.equals("com.mivorio.dev508729.app464580.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    filename = "com.mivorio.dev508729.app464580_cache.dat";
                }
                saveCacheFile(filename);
            } else if (actionValue.equals("com.mivorio.dev508729.app464580.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    filename = "com.mivorio.dev508729.app464580_cache.dat";
                }
                loadCacheFile(filename);
            } else if (actionValue.equals("com.mivorio.dev508729.app464580.AudioCache.action.SET_ITEM")) {

            } else if (actionValue.equals("com.mivorio.dev508729.app464580.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.mivorio.dev508729.app464580.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev508729.app464580.extra.AUTOPLAY", false);
                // The result of download() is discarded here; clients learn the outcome from the
                // broadcasts it triggers.
                download(fromUri, overwrite, autoplay);
            } else if (actionValue.equals("com.mivorio.dev508729.app464580.AudioCache.action.DELETE")) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.FROM_URI");
                deleteItem(fromUri);
            }
        }

        // START_NOT_STICKY: the system does not recreate the service after killing it, so no null
        // intent reaches this method on restart.
        return START_NOT_STICKY;
    }

}
