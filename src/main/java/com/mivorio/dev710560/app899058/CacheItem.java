package com.mivorio.dev710560.app899058;

/** The cache's record of one URL: its download state, whether its file is kept, and where. */
public class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * One instance is shared by every untracked URL, so its fields must never be changed.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /** The downloaded file is kept. */
    public boolean pinned;
    /** The file's name in the cache directory. */
    public String fileName = "";
    public int size;

    /** The item of a URL the cache does not track. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
