package com.mivorio.dev786971.haithamzam.app916758;

/**
 * The cache entry of one URL.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * True when the file is downloaded.
     */
    public boolean flagged;
    public CacheStatus status = CacheStatus.NONE;
    /**
     * Full path of the cached file; empty when none.
     */
    public String fileName = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
