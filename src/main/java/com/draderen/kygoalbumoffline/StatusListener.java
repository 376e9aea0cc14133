package com.draderen.kygoalbumoffline;

import com.draderen.kygoalbumoffline.CacheItem.CacheStatus;

/**
 * Told when the status of a cache entry changes.
 */
public interface StatusListener {

    /**
     * Called with the entry's key and the status it has just taken.
     */
    void onStatusChanged(String key, CacheStatus status);
}
