/*
 * Keeps one CacheItem per track uri, holding the download status, progress, file and temp paths
 * and a retained flag. The items sit in an access-ordered LinkedHashMap, so the first entry is
 * always the least recently touched. Setters create entries on demand through entry(). Status
 * changes notify statusListener and then run trim, which evicts entries past maxSize and deletes
 * their files, reporting each to deleteListener. writeTo and readFrom store the whole map as a
 * JSON array for the saver, loader and updater services.
 */
package com.mivorio.dev900778.app1067547;

import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache's index: an entry per track uri, the least recently used dropped, with its
 * file, past the size limit. Used from the main thread and from the services that save and load
 * it, so every access is synchronized; the listeners are called outside the lock.
 */
class AudioCacheMap {
    /**
     * Called once for each evicted entry that had a file path. fromUri is the evicted key, and
     * success is true when the file no longer exists afterward.
     */
    interface DeleteCallback {
        void onDeleteFinished(String fromUri, String path, boolean success);
    }

    /** The map of no cache; compared by reference. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Each use reads the field once into a local, so a listener cleared by another thread between
     * the null check and the call is never invoked as null.
     */
    volatile StatusCallback statusListener;
    volatile DeleteCallback deleteListener;

    /**
     * A value of zero or less turns eviction off, as for EMPTY.
     */
    private final int maxSize;
    /**
     * Access order is on, so get and put move an entry to the end; reads through getStatus,
     * getItem or getFilePath therefore count as use, but containsKey in hasEntry does not.
     */
    private final Map<String, CacheItem> entries = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int maxSize, DeleteCallback deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /** The folder that downloads go to. */
    String getDirectory() {
        return new File(MivorioApplication.getAppContext().getFilesDir(), "audio_cache").getPath();
    }

    /** A new file in the cache folder for the track at key, named after its uri. */
    synchronized String createTempPath(String key) {
        // Only the path is built and recorded as the entry's tempPath; no file is created here.
        // For example, a key whose hashCode is 0x1f and whose last segment is track.mp3 gives
        // audio_cache/1f_track.mp3.
        String path = new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_"
                + URLUtil.guessFileName(key, null, null)).getPath();
        entry(key).tempPath = path;
        return path;
    }

    synchronized boolean hasEntry(String key) {
        return entries.containsKey(key);
    }

    /** The track is in the cache: its downloaded file is kept. */
    synchronized boolean contains(String key) {
        // hasEntry is true for any entry, but this method also needs the retained flag, which only
        // setRetained or a loaded file sets.
        CacheItem item = entries.get(key);
        return item != null && item.retained;
    }

    synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = entries.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /** A copy of the entry; CacheItem.empty() for a track not in the map. */
    synchronized CacheItem getItem(String key) {
        CacheItem item = entries.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    synchronized String getFilePath(String key) {
        CacheItem item = entries.get(key);
        // An unknown key gives an empty string rather than null.
        return item != null ? item.filePath : "";
    }

    synchronized String getTempPath(String key) {
        CacheItem item = entries.get(key);
        return item != null ? item.tempPath : "";
    }

    synchronized void setPath(String key, String path) {
        entry(key).filePath = path;
    }

    synchronized void setRetained(String key, boolean retained) {
        entry(key).retained = retained;
    }

    synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /**
     * Only the status setters go on to run trim through notifyStatus; the plain setters above
     * never evict anything.
     */
    void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            entry(key).status = status;
        }
        notifyStatus(key, status);
    }

    void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = entry(key);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    /** Takes the other map's entries; where both have a track, the other's entry wins. */
    void merge(AudioCacheMap other) {
        // Copies are taken while holding only other's lock and added while holding only this lock.
        // The two monitors are never held together, so two maps merging into each other cannot
        // deadlock.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.entries.entrySet()) {
                copies.put(e.getKey(), e.getValue().copy());
            }
        }
        synchronized (this) {
            // With access order, putAll moves every incoming key to the recent end, so the other
            // map's entries are the last ones trim evicts.
            entries.putAll(copies);
        }
        trim();
    }

    private void notifyStatus(String key, CacheItem.CacheStatus status) {
        StatusCallback listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
        // Every status change is followed by a trim, so a new entry created by setStatus can push
        // the map past maxSize and evict the eldest entry at once.
        trim();
    }

    /**
     * Callers must hold this map's lock. The exception is readFrom, which uses it on a map no
     * other thread can see yet.
     */
    private CacheItem entry(String key) {
        CacheItem item = entries.get(key);
        if (item == null) {
            item = new CacheItem();
            entries.put(key, item);
        }
        return item;
    }

    /** Drops the least recently used entries past the size limit, deleting their files. */
    private void trim() {
        List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
        synchronized (this) {
            // Example: with maxSize 3 and 5 entries, the two eldest are removed. The list is
            // filled under the lock and the files are deleted after it, so disk work doesn't block
            // other callers.
            while (maxSize > 0 && entries.size() > maxSize) {
                Map.Entry<String, CacheItem> eldest = entries.entrySet().iterator().next();
                dropped.add(eldest);
                entries.remove(eldest.getKey());
            }
        }
        for (Map.Entry<String, CacheItem> e : dropped) {
            String path = e.getValue().filePath;
            // An entry with an empty file path has nothing to delete and produces no callback.
            if (path.length() > 0) {
                File file = new File(path);
                // A file that was already absent counts as success; only a file that still exists
                // after the delete is reported as false.
                boolean deleted = file.delete() || !file.exists();
                DeleteCallback listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteFinished(e.getKey(), path, deleted);
                }
            }
        }
    }

    void writeTo(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Only building the JSON holds the lock; the file is written after the lock is
            // released.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
                    CacheItem item = e.getValue();
                    array.put(new JSONObject().put("uri", e.getKey()).put("status", item.status.name())
                            .put("retained", item.retained).put("filePath", item.filePath)
                            .put("tempPath", item.tempPath).put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            // JSON failures surface as IOException, so callers handle a single failure type.
            throw new IOException(e);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    static AudioCacheMap readFrom(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        // maxSize comes from the current default, not from the file, and no delete listener is
        // set. entry() never trims, so a file with more entries than the limit loads whole.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // A uri repeated in the file reuses the same entry, so its last record wins.
                CacheItem item = map.entry(json.getString("uri"));
                // An unknown status name makes valueOf throw IllegalArgumentException. It is
                // caught below together with JSON errors, so a bad file always fails as an
                // IOException.
                item.status = CacheItem.CacheStatus.valueOf(json.getString("status"));
                item.retained = json.getBoolean("retained");
                item.filePath = json.getString("filePath");
                item.tempPath = json.getString("tempPath");
                item.progress = json.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
