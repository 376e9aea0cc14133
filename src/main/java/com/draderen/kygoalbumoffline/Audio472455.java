/*
 * Album 472455's screen: AlbumActivity runs the list, track info and downloads, while this class
 * supplies the playlist manager calls, the helper objects and the fields behind dialog 2 and the
 * failure toast. Its finishing steps are static methods that take the screen as an argument and
 * run the matching base-class step on it.
 */
package com.draderen.kygoalbumoffline;

import android.content.Intent;

/**
 * Album screen 472455.
 */
public class Audio472455 extends AlbumActivity {

    static final String PLAYLIST_FILE = "audio472455.playlist";
    static final String CACHE_FILE = "audio472455.cache";

    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    /**
     * The ready flag is checked when dialog 2 is built; unless it is true at that moment, no info
     * dialog is made. Dismissing the dialog clears it.
     */
    boolean showingTrackInfo;
    String failedUrl;

    public Audio472455() {
        super("472455", PLAYLIST_FILE, CACHE_FILE, Audio472455_PlaylistManager.class,
                Audio472455_PlaylistManager.getPrefix(), "com.example.kygoalbumoffline.PlaylistManager.extra.",
                R.array.audio472455_files, R.array.audio472455_titles, R.array.audio472455_descriptions, R.array.audio472455_track_types);
    }

    @Override
    Intent createLoadIntent() {
        return Audio472455_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472455_PlaylistManager.getLastPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audio472455_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    DialogCallback trackInfoCallback(final AudioItem item) {
        return new Audio472455DialogCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(final AudioItem item) {
        return new Audio472455InfoRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio472455ErrorRunnable(this);
    }

    @Override
    DownloadCallbacks.DownloadListener downloadListener(final AudioItem item) {
        return new Audio472455DownloadListener(this, item);
    }

    @Override
    boolean isTrackInfoReady() {
        return showingTrackInfo;
    }

    @Override
    void clearTrackInfoReady() {
        showingTrackInfo = false;
    }

    @Override
    String downloadFailure() {
        return failedUrl;
    }

    static void finishTrackInfoLookup(final Audio472455 activity) {
        // Lets another track tap start a lookup; the base class resets this itself only after a
        // failed read.
        activity.endLookup();
    }

    static void fillTrackInfoText(final Audio472455 activity) {
        // Six fields fill the track_info_described string in order, title first and description
        // last, and each null one is shown as empty text. The text is copied into dialog 2 only
        // when that dialog is next built.
        activity.trackInfoText = activity.format(R.string.track_info_described, activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackGenre, activity.trackComment, activity.trackDescription);
    }

    static void prepareInfoDialog(final Audio472455 activity) {
        activity.prepareTrackInfoDialog();
    }

    static void handleAudioResult(final Audio472455 activity, final AudioItem item, final AudioResult audioResult) {
        activity.showDownloaded(item);
    }
}
