/*
 * Ties album 471013 to the shared album screen. The constructor passes AlbumActivity its file
 * names, playlist manager, prefixes and four resource arrays, and each hook forwards to
 * Audio471013_PlaylistManager or wraps this screen in a helper. The edit fields become the dialog
 * 2 text, editPending gates that dialog, and failedUrl fills the download-failed toast.
 */
package com.draderen.kygoalbumoffline;

import android.content.Intent;

/**
 * Album screen 471013.
 */
public class Audio471013 extends AlbumActivity {

    static final String PLAYLIST_FILE = "audio471013.playlist";
    static final String CACHE_FILE = "audio471013.cache";

    String editName;
    String editTitle;
    String editArtist;
    String editAlbum;
    String editGenre;
    String editPath;
    /**
     * While this is false, onCreateDialog leaves dialog 2 to the base Activity; dismissing the
     * dialog sets it false again.
     */
    boolean editPending;
    String failedUrl;

    public Audio471013() {
        super("471013", PLAYLIST_FILE, CACHE_FILE, Audio471013_PlaylistManager.class,
                Audio471013_PlaylistManager.getActionPrefix(), "com.draderen.kygoalbumoffline.PlaylistManager.extra.",
                R.array.audio471013_files, R.array.audio471013_titles, R.array.audio471013_descriptions, R.array.audio471013_track_types);
    }

    @Override
    Intent createLoadIntent() {
        return Audio471013_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio471013_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    DialogCallback trackInfoCallback(final AudioItem item) {
        return new Audio471013DialogCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(final AudioItem item) {
        return new Audio471013InfoRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio471013ErrorRunnable(this);
    }

    @Override
    DownloadCallbacks.DownloadListener downloadListener(final AudioItem item) {
        return new Audio471013DownloadListener(this, item);
    }

    @Override
    boolean isTrackInfoReady() {
        return editPending;
    }

    @Override
    void clearTrackInfoReady() {
        editPending = false;
    }

    @Override
    String downloadFailure() {
        return failedUrl;
    }

    void finishTrackInfoLookup() {
        // The base class clears its lookup flag itself only when a read fails, so after any other
        // outcome, track taps are ignored until this runs.
        endLookup();
    }

    void applyEditFields() {
        // A null field shows as empty text. Call this before dialog 2 is built, since the dialog
        // reads trackInfoText at that point.
        trackInfoText = format(R.string.edit_info, editName, editTitle, editArtist, editAlbum, editGenre, editPath);
    }

    void prepareEditDialog() {
        prepareTrackInfoDialog();
    }

    void handleAudioResult(final AudioItem item, final AudioResult audioResult) {
        showDownloaded(item);
    }
}
