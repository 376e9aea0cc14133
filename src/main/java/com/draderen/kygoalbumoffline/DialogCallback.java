package com.draderen.kygoalbumoffline;

/**
 * Told the track info read from a cached track file.
 */
interface DialogCallback {

    /**
     * May be null, which Audio472457DialogCallback handles by clearing the fields.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
