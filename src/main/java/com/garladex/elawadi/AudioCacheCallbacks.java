/*
 * Collects the queries, downloads and per-entry updates a client can make on the audio cache, plus
 * a listener for status changes, every method taking the entry's key.
 */
package com.garladex.elawadi;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers to its clients about the current cache. Keys are urls.
 */
public interface AudioCacheCallbacks {

    /**
     * AudioCacheMap.update calls this with the entry's url and new status when its status or saved
     * position really changed.
     */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.Status status);
    }

    boolean isLoaded(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    String getFileName(String key);

    CacheItem getItem(String key);

    boolean deleteCached(String key);

    boolean enqueueDownload(String key);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    String getCachePath();

    void setStatus(String key, CacheItem.Status status);

    void setStatusAt(String key, int pos, CacheItem.Status status);

    void setPinned(String key, boolean pinned);

    void setSize(String key, int size);
}
