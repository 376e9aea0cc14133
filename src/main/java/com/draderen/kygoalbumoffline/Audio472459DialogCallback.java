/*
 * Fills the activity's track-info fields once a lookup for one track finishes, using the found
 * artist, album and genre or blanks, then saves them, marks the info ready and shows the
 * track-info dialog.
 */
package com.draderen.kygoalbumoffline;

final class Audio472459DialogCallback implements DialogCallback
{

    final Audio472459 audio;

    final AudioItem item;

    Audio472459DialogCallback(final Audio472459 activity, final AudioItem item)
    {
        this.audio = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        audio.removeDialog(AlbumActivity.DIALOG_READING);
        audio.setupAlbumControls();

        // Copy track information for display, blank if none was found
        audio.infoTitle = item.title;

        // A null trackInfo means nothing was found, so artist, album and genre become empty
        // strings and no values from a previously shown track are kept.
        if (trackInfo != null)
        {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoGenre = trackInfo.genre;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoNotes = "";
        audio.infoDescription = item.description;

        // The fields are saved and infoReady is set before the visibility update and the dialog,
        // so both act on this track's values.
        audio.saveTrackInfo();
        audio.infoReady = true;
        audio.setTrackInfoVisibility();
        audio.showDialog(AlbumActivity.DIALOG_TRACK_INFO);
    }
}
