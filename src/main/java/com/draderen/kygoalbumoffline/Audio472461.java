/*
 * Album 472461's screen: it gives AlbumActivity its files, playlist manager, prefixes and arrays,
 * and it returns AudioItem-named helpers for track info, errors and downloads. Its fields hold a
 * title and five URLs for the dialog 2 text, the flag that lets dialog 2 be built and the URL
 * reported when a download fails or does not start.
 */
package com.draderen.kygoalbumoffline;

import android.content.Intent;

/**
 * Album screen 472461.
 */
public class Audio472461 extends AlbumActivity {

    static final String PLAYLIST_FILE = "audio472461.playlist";
    static final String CACHE_FILE = "audio472461.cache";

    String trackTitle;
    String privacyUrl;
    String termsUrl;
    String eulaUrl;
    String lyricsUrl;
    String linerNotesUrl;
    boolean trackInfoReady;
    /**
     * The base class reads this only when STATE_ERROR or STATE_NOT_STARTED arrives, as the
     * argument of the download_failed string.
     */
    String failedUrl;

    public Audio472461() {
        super("472461", PLAYLIST_FILE, CACHE_FILE, Audio472461_PlaylistManager.class,
                Audio472461_PlaylistManager.getActionPrefix(), "com.example.kygoalbumoffline.PlaylistManager.extra.",
                R.array.audio472461_files, R.array.audio472461_titles, R.array.audio472461_descriptions, R.array.audio472461_track_types);
    }

    @Override
    Intent createLoadIntent() {
        return Audio472461_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472461_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    DialogCallback trackInfoCallback(final AudioItem item) {
        return new AudioItemDialogCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(final AudioItem item) {
        return new AudioItemRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new AudioTrackInfoErrorRunnable(this);
    }

    @Override
    DownloadCallbacks.DownloadListener downloadListener(final AudioItem item) {
        return new AudioItemDownloadListener(this, item);
    }

    @Override
    boolean isTrackInfoReady() {
        return trackInfoReady;
    }

    @Override
    void clearTrackInfoReady() {
        trackInfoReady = false;
    }

    @Override
    String downloadFailure() {
        return failedUrl;
    }

    void clearProgress() {
        endLookup();
    }

    void refreshTrackInfo() {
        // Formats track_info_links with the title, then the five URL fields in declaration order;
        // any null one appears as an empty string.
        trackInfoText = format(R.string.track_info_links, trackTitle, privacyUrl, termsUrl, eulaUrl, lyricsUrl, linerNotesUrl);
    }

    void prepareTrackDialog() {
        prepareTrackInfoDialog();
    }

    void onAudioDownloaded(final AudioItem item, final AudioResult audioResult) {
        // Shows the track_downloaded toast with the item's title for Toast.LENGTH_LONG.
        showDownloaded(item);
    }
}
