/*
 * Shows the track-info dialog for one item using only its own title and description, with artist,
 * album, genre and notes cleared, and saves these values first.
 */
package com.draderen.kygoalbumoffline;

final class Audio472459InfoRunnable implements Runnable
{

    final Audio472459 audio;

    final AudioItem item;

    Audio472459InfoRunnable(final Audio472459 activity, final AudioItem item)
    {
        this.audio = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(AlbumActivity.DIALOG_READING);
        audio.setupAlbumControls();
        // Visibility is updated here before the fields are filled, unlike
        // Audio472459DialogCallback, which updates it afterwards.
        audio.setTrackInfoVisibility();

        // Show only the information held by the track item
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoNotes = "";
        audio.infoDescription = item.description;

        audio.saveTrackInfo();
        audio.infoReady = true;
        audio.showDialog(AlbumActivity.DIALOG_TRACK_INFO);
    }
}
