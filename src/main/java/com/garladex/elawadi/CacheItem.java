package com.garladex.elawadi;

/**
 * One entry of an AudioCacheMap, keyed by its url. available tells that the file named by
 * fileName was downloaded into the cache directory; position is the saved play position (ms).
 */
public class CacheItem {

    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem("");

    public String url;
    public String fileName = "";
    public boolean available;
    public Status status = Status.NONE;
    public int size;
    public int position;

    CacheItem(String url) {
        this.url = url;
    }

    /** The shared entry given for a url that the cache does not hold; never changed. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
