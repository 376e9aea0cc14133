/*
 * Album 472459's screen on top of AlbumActivity. It names the album's playlist and cache files,
 * its playlist manager with the prefixes and the resource arrays expanded on first start, and it
 * builds this album's track info and download helpers. Its last four methods pass on to the base
 * class's end-lookup, dialog text, dialog reset and downloaded-toast steps.
 */
package com.draderen.kygoalbumoffline;

import android.content.Intent;

/**
 * Album screen 472459.
 */
public class Audio472459 extends AlbumActivity {

    static final String PLAYLIST_FILE = "audio472459.playlist";
    static final String CACHE_FILE = "audio472459.cache";

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoNotes;
    String infoDescription;
    /**
     * Must be true when dialog 2 is created for the info dialog to be built; closing the dialog
     * sets it false.
     */
    boolean infoReady;
    String failedUrl;

    public Audio472459() {
        super("472459", PLAYLIST_FILE, CACHE_FILE, Audio472459_PlaylistManager.class,
                Audio472459_PlaylistManager.getPackagePrefix(), "com.sampledev.kygoalbumoffline.PlaylistManager.extra.",
                R.array.audio472459_files, R.array.audio472459_titles, R.array.audio472459_descriptions, R.array.audio472459_track_types);
    }

    @Override
    Intent createLoadIntent() {
        return Audio472459_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472459_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    DialogCallback trackInfoCallback(final AudioItem item) {
        return new Audio472459DialogCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(final AudioItem item) {
        return new Audio472459InfoRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio472459ErrorRunnable(this);
    }

    @Override
    DownloadCallbacks.DownloadListener downloadListener(final AudioItem item) {
        return new Audio472459DownloadListener(this, item);
    }

    @Override
    boolean isTrackInfoReady() {
        return infoReady;
    }

    @Override
    void clearTrackInfoReady() {
        infoReady = false;
    }

    @Override
    String downloadFailure() {
        return failedUrl;
    }

    void setupAlbumControls() {
        // Calls endLookup, so a later tap on a track can start a new lookup; a successful read
        // leaves lookups blocked until then.
        endLookup();
    }

    void saveTrackInfo() {
        trackInfoText = format(R.string.track_info_described, infoTitle, infoArtist, infoAlbum, infoGenre, infoNotes, infoDescription);
    }

    void setTrackInfoVisibility() {
        // Removes dialog 2, so the next showDialog builds it again and picks up the text
        // saveTrackInfo stored.
        prepareTrackInfoDialog();
    }

    void downloadComplete(final AudioItem item, final AudioResult audioResult) {
        showDownloaded(item);
    }
}
