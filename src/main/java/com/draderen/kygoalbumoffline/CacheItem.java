package com.draderen.kygoalbumoffline;

/**
 * One entry of an audio cache map: where the track's file is, its download status and progress,
 * and whether the file was downloaded.
 */
public final class CacheItem {

    /**
     * Names are saved in cache files and ordinals serve as download states, so renaming or
     * reordering changes both.
     */
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    CacheStatus status = CacheStatus.READY;
    int progress;
    boolean downloaded;

    /**
     * A new entry with no file, ready to download.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
