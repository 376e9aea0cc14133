/*
 * Album 472457's screen: the constructor configures AlbumActivity with this album's files,
 * Audio472457_PlaylistManager and its four resource arrays. The hooks return the manager's
 * playlist and helpers built around this screen. The info fields, infoDialogShown and lastUrl hold
 * the dialog 2 text parts, its ready flag and the URL the failure toast names; the static methods
 * take the screen and call the base-class steps on it.
 */
package com.draderen.kygoalbumoffline;

import android.content.Intent;

/**
 * Album screen 472457.
 */
public class Audio472457 extends AlbumActivity {

    static final String PLAYLIST_FILE = "audio472457.playlist";
    static final String CACHE_FILE = "audio472457.cache";

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean infoDialogShown;
    String lastUrl;

    public Audio472457() {
        super("472457", PLAYLIST_FILE, CACHE_FILE, Audio472457_PlaylistManager.class,
                Audio472457_PlaylistManager.getPrefsName(), "com.draderen.kygoalbumoffline.PlaylistManager.extra.",
                R.array.audio472457_files, R.array.audio472457_titles, R.array.audio472457_descriptions, R.array.audio472457_track_types);
    }

    @Override
    Intent createLoadIntent() {
        return Audio472457_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472457_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    DialogCallback trackInfoCallback(final AudioItem item) {
        return new Audio472457DialogCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(final AudioItem item) {
        return new Audio472457InfoRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio472457ErrorRunnable(this);
    }

    @Override
    DownloadCallbacks.DownloadListener downloadListener(final AudioItem item) {
        return new Audio472457DownloadListener(this, item);
    }

    @Override
    boolean isTrackInfoReady() {
        return infoDialogShown;
    }

    @Override
    void clearTrackInfoReady() {
        infoDialogShown = false;
    }

    @Override
    String downloadFailure() {
        return lastUrl;
    }

    static void finishTrackInfoLookup(final Audio472457 activity) {
        activity.endLookup();
    }

    static void fillTrackInfoText(final Audio472457 activity) {
        // infoPath is the last of six fields in track_info_path, and any null field is formatted
        // as an empty string.
        activity.trackInfoText = activity.format(R.string.track_info_path, activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoGenre, activity.infoComment, activity.infoPath);
    }

    static void prepareInfoDialog(final Audio472457 activity) {
        // Without this, an already built dialog 2 would keep showing the text of an earlier track.
        activity.prepareTrackInfoDialog();
    }

    static void handleAudioResult(final Audio472457 activity, final AudioItem item, final AudioResult audioResult) {
        activity.showDownloaded(item);
    }
}
