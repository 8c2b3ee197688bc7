package com.ralvizo.jordandev;

/**
 * What a bound client can ask of the audio cache about the item cached for a URL.
 *
 * @see AudioCacheService
 */
public interface CacheApi {
    /**
     * Told each time an item's status changes.
     */
    interface StatusListener {
        void onStatusChanged(String urlString, CacheItem.Status newStatus);
    }

    CacheItem getItem(String urlString);

    void setItemSize(String urlString, int fullSize);

    void setItemStatusAndSize(String urlString, int fullSize, CacheItem.Status downloadStatus);

    void setItemStatus(String urlString, CacheItem.Status downloadStatus);

    void setItemFlag(String urlString, boolean flag);

    boolean hasItem(String urlString);

    boolean isItemCached(String urlString);

    String getItemPath(String urlString);

    String getItemFileName(String urlString);

    boolean download(String urlString);

    boolean delete(String urlString);
}
