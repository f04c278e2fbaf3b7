/*
 * Keeps per-uri CacheItem records in insertion order and moves them between memory, a JSON array
 * and a Parcel. The readers (getItem, getStatus, getFilePath, isCached, hasItem) never add an
 * entry, while every setter goes through obtainItem and so creates one for a new uri. Only
 * setStatus and setProgressStatus tell the listener. toJson/fromJson and writeToParcel/CREATOR
 * each carry the same five fields (uri, downloaded, state name, progress, filePath), so a map
 * keeps its entries through either round trip.
 */
package com.mivorio.dev508729.app464580;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by track uri. Parcelable, so AudioCacheService can hand it to
 * AudioCacheSaver and get it back from AudioCacheLoader; the listener stays behind. Files go to
 * the app's folder on external storage, which needs no Context to find.
 */
public class AudioCacheMap implements AudioCacheSession, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so toJson and the parcel list entries in the order
     * their uris were first set or read back.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Get-or-create used by every setter and by both readers, fromJson and CREATOR; a repeated uri
     * reuses the same item, so its later fields win.
     */
    private CacheItem obtainItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * With no listener set, status changes pass silently.
     */
    private void notifyStatus(String fromUri, CacheItem.CacheState status) {
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown uri yields CacheItem.emptyItem() rather than null, and no entry is added for
        // it.
        return item != null ? item : CacheItem.emptyItem();
    }

    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev508729.app464580/cache/audio").getAbsolutePath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String fromUri, int value) {
        // Progress alone never notifies the listener; setProgressStatus is the variant that also
        // does.
        obtainItem(fromUri).progress = value;
    }

    @Override
    public void setProgressStatus(String fromUri, int value, CacheItem.CacheState status) {
        CacheItem item = obtainItem(fromUri);
        item.progress = value;
        item.state = status;
        notifyStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, CacheItem.CacheState status) {
        obtainItem(fromUri).state = status;
        notifyStatus(fromUri, status);
    }

    @Override
    public void setFilePath(String fromUri, String filepath) {
        // null is stored as "" so getFilePath and isCached can call length() on the path without a
        // null check.
        obtainItem(fromUri).filePath = filepath != null ? filepath : "";
    }

    @Override
    public void setDownloaded(String fromUri, boolean downloaded) {
        obtainItem(fromUri).downloaded = downloaded;
    }

    @Override
    public boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        // Both conditions are needed: a downloaded entry with a "" path, or a path that is not yet
        // downloaded, counts as not cached.
        return item != null && item.downloaded && item.filePath.length() > 0;
    }

    @Override
    public CacheItem.CacheState getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    @Override
    public String getFilePath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.filePath : "";
    }

    @Override
    public String getTempPath(String fromUri) {
        // Example: with no stored path and a uri ending in song.mp3, the result is the cache
        // folder's song.mp3 plus ".tmp"; with a stored path p it is p + ".tmp".
        String path = getFilePath(fromUri);
        return (path.length() > 0 ? path : makeFilePath(fromUri)) + ".tmp";
    }

    @Override
    public String makeFilePath(String fromUri) {
        // Only the file name URLUtil guesses from the uri is kept, so two uris whose guessed names
        // match map to the same path.
        return new File(getCacheDirPath(), URLUtil.guessFileName(fromUri, null, null)).getAbsolutePath();
    }

    /**
     * The entries as the cache file holds them (AudioCacheSaver, AudioCacheLoader).
     */
    JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("uri", entry.getKey());
            object.put("downloaded", item.downloaded);
            // Stored by enum name so fromJson can read it back with valueOf.
            object.put("state", item.state.name());
            object.put("progress", item.progress);
            object.put("filePath", item.filePath);
            array.put(object);
        }
        return array;
    }

    static AudioCacheMap fromJson(JSONArray array) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = map.obtainItem(object.getString("uri"));
            item.downloaded = object.getBoolean("downloaded");
            // A state name that is not a CacheState constant throws IllegalArgumentException from
            // valueOf; a missing key throws JSONException.
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            item.progress = object.getInt("progress");
            item.filePath = object.getString("filePath");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The count goes first so createFromParcel knows how many five-field records to read; the
        // reads there must follow this write order exactly.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeString(item.state.name());
            out.writeInt(item.progress);
            out.writeString(item.filePath);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = map.obtainItem(in.readString());
                // The boolean travels as an int, 1 or 0.
                item.downloaded = in.readInt() != 0;
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.progress = in.readInt();
                item.filePath = in.readString();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
