/*
 * Holds one track's cache entry as mutable fields; empty() hands out a single shared instance, and
 * copy() gives a separate one that can be changed.
 */
package com.mivorio.dev900778.app1067547;

/**
 * One entry of the download cache: the state of a track's download and of its downloaded file.
 */
class CacheItem {
    enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * Every caller of empty() shares this object, so changing its fields would change the entry of
     * every uncached track; copy it first.
     */
    private static final CacheItem EMPTY = new CacheItem();

    CacheStatus status = CacheStatus.NONE;
    /** The downloaded file is kept at filePath. */
    boolean retained;
    String filePath = "";
    String tempPath = "";
    /** The saved playback position in ms. */
    int progress;

    /** The entry of a track that is not in the cache. */
    static CacheItem empty() {
        return EMPTY;
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.retained = retained;
        item.filePath = filePath;
        item.tempPath = tempPath;
        item.progress = progress;
        return item;
    }
}
