package com.mivorio.dev786971.haithamzam.app916758;

/**
 * Callback interfaces for audio cache.
 */
public interface CacheCallbacks {

    /**
     * Communicate the result of an operation on cache.
     */
    interface CacheCallback {
        /**
         * Reports the status for the url the cache operation was performed on.
         */
        void onCacheResult(final String url, final CacheItem.CacheStatus status);
    }
}
