/*
 * Shows the track info dialog using only the item's title and description, with artist, album,
 * genre and comment left blank.
 */
package com.draderen.kygoalbumoffline;

final class Audio472455InfoRunnable implements Runnable {

    final Audio472455 audio;
    final AudioItem item;

     Audio472455InfoRunnable(Audio472455 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(AlbumActivity.DIALOG_READING);
        Audio472455.finishTrackInfoLookup(audio);
        // Unlike the dialog callback, this prepares the info dialog before the track fields are
        // set and the text is filled.
        Audio472455.prepareInfoDialog(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackDescription = item.description;
        Audio472455.fillTrackInfoText(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(AlbumActivity.DIALOG_TRACK_INFO);
    }
}
