package com.ralvizo.jordandev;

/**
 * The record of one cached URL in an {@link AudioCacheMap}.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String fileName = "";
    public int size;
    public Status status = Status.READY;
    public boolean cached;

    /**
     * @return the item of a URL that is not in the cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
