/*
 * Handles a finished track info lookup for one audio item in Audio472452. It closes the reading
 * dialog, ends the lookup and fills the activity's edit fields from the TrackInfo, or with empty
 * strings when that is null, then shows the track info dialog. The genre is always reset to empty,
 * and the name and path always come from the item.
 */
package com.draderen.kygoalbumoffline;

final class Audio472452DialogCallback implements DialogCallback {

    final Audio472452  outer;
    final AudioItem item;

    Audio472452DialogCallback(final Audio472452 activity, final AudioItem audioItem){

        outer = activity;
        item = audioItem;
    }

    @Override
    public void onTrackInfo(final TrackInfo trackInfo){

        outer.removeDialog(AlbumActivity.DIALOG_READING);
        outer.finishTrackInfoLookup();

        outer.editName = item.name;

        if (trackInfo != null) {

            outer.editTitle = trackInfo.title;
            outer.editArtist = trackInfo.artist;
            outer.editAlbum = trackInfo.album;

        } else {

            outer.editTitle = "";
            outer.editArtist = "";
            outer.editAlbum = "";
        }

        outer.editGenre = "";
        outer.editPath = item.path;

        outer.applyEditFields();
        outer.editPending = true;

        outer.prepareEditDialog();

        outer.showDialog(AlbumActivity.DIALOG_TRACK_INFO);
    }
}
