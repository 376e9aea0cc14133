/*
 * Finishes a track info lookup by closing the reading dialog, copying the item's title and
 * description and the looked-up artist, album and genre into the activity, and then showing the
 * track info dialog.
 */
package com.draderen.kygoalbumoffline;

final class  Audio472455DialogCallback implements DialogCallback {

    final Audio472455 audio;
    final AudioItem item;

     Audio472455DialogCallback(Audio472455 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(AlbumActivity.DIALOG_READING);
        Audio472455.finishTrackInfoLookup(audio);
        audio.trackTitle = item.title;
        // A null result blanks the three fields instead of keeping values from an earlier track.
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackGenre = trackInfo.genre;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        audio.trackComment = "";
        audio.trackDescription = item.description;
        Audio472455.fillTrackInfoText(audio);
        audio.showingTrackInfo = true;
        // The info dialog is prepared only after fillTrackInfoText, once every field has been set.
        Audio472455.prepareInfoDialog(audio);
        audio.showDialog(AlbumActivity.DIALOG_TRACK_INFO);
    }
}
