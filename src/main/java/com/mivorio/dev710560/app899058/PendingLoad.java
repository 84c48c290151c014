package com.mivorio.dev710560.app899058;

/** What a bound client may change in the audio cache. */
public interface PendingLoad {

    void setItemSize(String url, int size);

    void setItemFlag(String url, boolean value);

    void setItemState(String url, CacheItem.CacheState state);

    void setItemSizeAndState(String url, int size, CacheItem.CacheState state);

    /**
     * Told of each change to an item's cache state, keyed by the item's url.
     */
    interface CacheStatusListener {
        void onStatusChanged(String url, CacheItem.CacheState state);
    }
}
