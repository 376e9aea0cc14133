package com.draderen.kygoalbumoffline;

/**
 * The audio side of the app. The playlist managers hand it each fresh playlist they load and each
 * playlist they expand; it keeps the last one it was handed. It plays nothing.
 */
final class AudioService {

    /**
     * Volatile so a playlist stored on one thread is seen on others; the last store wins.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }
}
