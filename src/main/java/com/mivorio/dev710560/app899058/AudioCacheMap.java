/*
 * Keeps a cache record for each URL in insertion order, bounded by a capacity fixed at
 * construction. Every setter goes through track, which adds a missing URL and then evicts from the
 * front, deleting the dropped entry's file through changeListener. Each setter except setPath then
 * reports the new state to statusListener. generatePath and getFilePath turn a URL into a unique
 * name inside the audio_cache directory and back into an absolute path. toJson and readJson save
 * and restore the records, and mergeFrom copies another map's records in.
 */
package com.mivorio.dev710560.app899058;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One cache index: the CacheItem of each URL, oldest first. Past its capacity the oldest entry
 * is dropped and its file deleted. Changes are reported to the status listener.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    private static final int VERSION = 1;

    public interface CacheChangeListener {
        void onDelete(String url, String path, boolean success);
    }

    public CacheChangeListener changeListener;
    public PendingLoad.CacheStatusListener statusListener;

    private final int capacity;
    /**
     * Insertion order is what eviction treats as age; updating an existing URL does not move it to
     * the back.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, CacheChangeListener changeListener) {
        this.capacity = capacity;
        this.changeListener = changeListener;
    }

    public synchronized boolean isTracked(String url) {
        return url != null && items.containsKey(url);
    }

    public synchronized boolean isCached(String url) {
        return isTracked(url) && items.get(url).pinned;
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = url == null ? null : items.get(url);
        // Unknown or null URLs get the empty item, so callers never see null; that one instance is
        // shared by every miss.
        return item == null ? CacheItem.empty() : item;
    }

    public synchronized CacheItem.CacheState getState(String url) {
        return getItem(url).state;
    }

    private CacheItem track(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
            // Eviction runs only when an entry is added, never on updates.
            evictPastCapacity();
        }
        return item;
    }

    private void evictPastCapacity() {
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() > capacity && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            File file = new File(getFilePath(entry.getValue().fileName));
            // A file is deleted only when the entry has a file name, the file exists and a change
            // listener is set; the listener is told whether the delete succeeded.
            if (!entry.getValue().fileName.isEmpty() && file.exists() && changeListener != null) {
                changeListener.onDelete(entry.getKey(), file.getPath(), file.delete());
            }
        }
    }

    private void changed(String url) {
        if (statusListener != null) {
            // Reads the state back from the map, so it must run after the setter has stored it.
            statusListener.onStatusChanged(url, items.get(url).state);
        }
    }

    public synchronized void setState(String url, CacheItem.CacheState state) {
        track(url).state = state;
        changed(url);
    }

    public synchronized void setFlag(String url, boolean pinned) {
        track(url).pinned = pinned;
        changed(url);
    }

    public synchronized void setSize(String url, int size) {
        track(url).size = size;
        changed(url);
    }

    public synchronized void setSizeAndState(String url, int size, CacheItem.CacheState state) {
        track(url).size = size;
        // setState tracks the URL again, finds the existing entry and sends the single change
        // report.
        setState(url, state);
    }

    /** A file name for the URL's download that no other entry uses: a hash of it, with its extension. */
    public synchronized String generatePath(String url) {
        String last = Uri.parse(url).getLastPathSegment();
        // The dot must come after the first character, so a name like ".mp3" gives no extension.
        String extension = last != null && last.lastIndexOf('.') > 0 ? last.substring(last.lastIndexOf('.')) : "";
        String base = String.format("%08x", url.hashCode());
        String name = base + extension;
        // If another URL already owns base + ".mp3", the loop tries base-1.mp3, then base-2.mp3,
        // until no other entry uses the name; the URL's own entry never counts as a clash.
        for (int n = 1; isFileNameTaken(url, name); n++) {
            name = base + "-" + n + extension;
        }
        return name;
    }

    private boolean isFileNameTaken(String url, String name) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(url) && name.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void setPath(String url, String fileName) {
        // Unlike the other setters, this reports no change to the status listener.
        track(url).fileName = fileName;
    }

    /**
     * The absolute path of a tracked URL's file, or of a file name in the cache directory; an
     * absolute path is kept, and an untracked URL or an empty key gives "".
     */
    public synchronized String getFilePath(String key) {
        if (isTracked(key)) {
            key = items.get(key).fileName;
        }
        // An untracked URL falls through as its own key, and the "://" test turns it into ""
        // rather than a path under the cache directory.
        if (key == null || key.isEmpty() || key.contains("://")) {
            return "";
        }
        return key.startsWith("/") ? key : new File(getDirectory(), key).getPath();
    }

    public String getDirectory() {
        return new File(MivorioApplication.get().getFilesDir(), "audio_cache").getPath();
    }

    /** The name of the URL's file, without its extension. */
    public String getFileTitle(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null) {
            return "";
        }
        // For example, "song.mp3" gives "song".
        return name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    /** Takes the entries of the other index that are new here or differ. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        // Copying under the other map's lock and releasing it before taking this one means the two
        // locks are never held at once.
        synchronized (other) {
            theirs = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                // Every entry of the other map is copied field by field; new URLs are added and
                // may evict old ones, and no listener is notified.
                CacheItem mine = track(entry.getKey());
                mine.state = entry.getValue().state;
                mine.pinned = entry.getValue().pinned;
                mine.fileName = entry.getValue().fileName;
                mine.size = entry.getValue().size;
            }
        }
    }

    private JSONArray entries() {
        JSONArray entries = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                entries.put(new JSONObject().put("url", entry.getKey()).put("fileName", item.fileName)
                        .put("pinned", item.pinned).put("state", item.state.name()).put("size", item.size));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return entries;
    }

    private void read(JSONObject entry) {
        CacheItem item = track(entry.optString("url"));
        item.fileName = entry.optString("fileName");
        item.pinned = entry.optBoolean("pinned");
        // A missing or unknown state name throws IllegalArgumentException here, which readJson
        // rethrows as JSONException.
        item.state = CacheItem.CacheState.valueOf(entry.optString("state"));
        item.size = entry.optInt("size");
    }

    /** The index as saved: a version, then each entry. */
    synchronized String toJson() throws JSONException {
        return new JSONObject().put("version", VERSION).put("entries", entries()).toString();
    }

    synchronized void readJson(String text) throws JSONException {
        // The version field is not checked, and entries are added to whatever the map already
        // holds.
        JSONArray entries = new JSONObject(text).getJSONArray("entries");
        for (int i = 0; i < entries.length(); i++) {
            try {
                read(entries.getJSONObject(i));
            } catch (IllegalArgumentException e) {
                throw new JSONException(e.toString());
            }
        }
    }
}
