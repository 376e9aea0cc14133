/*
 * Gives album 472452 its own files, playlist manager and resource arrays on top of AlbumActivity.
 * The playlist hooks go through Audio472452_PlaylistManager's newLoadIntent and last-playlist
 * accessors, and the track info and download hooks wrap this screen in helpers. The edit fields,
 * editPending and failedUrl hold what dialog 2 and the failure toast show.
 */
package com.draderen.kygoalbumoffline;

import android.content.Intent;

/**
 * Album screen 472452.
 */
public class Audio472452 extends AlbumActivity {

    static final String PLAYLIST_FILE = "audio472452.playlist";
    static final String CACHE_FILE = "audio472452.cache";

    String editName;
    String editTitle;
    String editArtist;
    String editAlbum;
    String editGenre;
    String editPath;
    boolean editPending;
    String failedUrl;

    public Audio472452() {
        // For example, the loaded broadcast this screen listens for is the returned action prefix
        // followed by broadcast.PLAYLIST_LOADED. The extra prefix names the FILENAME and
        // resource-id extras of the expand intent.
        super("472452", PLAYLIST_FILE, CACHE_FILE, Audio472452_PlaylistManager.class,
                Audio472452_PlaylistManager.getActionPrefix(), "com.draderen.kygoalbumoffline.PlaylistManager.extra.",
                R.array.audio472452_files, R.array.audio472452_titles, R.array.audio472452_descriptions, R.array.audio472452_track_types);
    }

    @Override
    Intent createLoadIntent() {
        return Audio472452_PlaylistManager.newLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472452_PlaylistManager.getLastPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audio472452_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    DialogCallback trackInfoCallback(final AudioItem item) {
        return new Audio472452DialogCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(final AudioItem item) {
        return new Audio472452InfoRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio472452ErrorRunnable(this);
    }

    @Override
    DownloadCallbacks.DownloadListener downloadListener(final AudioItem item) {
        return new Audio472452DownloadListener(this, item);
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
        endLookup();
    }

    void applyEditFields() {
        trackInfoText = format(R.string.edit_info, editName, editTitle, editArtist, editAlbum, editGenre, editPath);
    }

    void prepareEditDialog() {
        // Drops the built dialog 2, so that showing it again rebuilds it with the newest
        // trackInfoText.
        prepareTrackInfoDialog();
    }

    void handleAudioResult(final AudioItem item, final AudioResult audioResult) {
        // The toast fills track_downloaded with the item's title and stays up for
        // Toast.LENGTH_LONG.
        showDownloaded(item);
    }
}
