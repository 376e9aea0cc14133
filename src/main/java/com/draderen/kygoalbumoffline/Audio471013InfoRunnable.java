/*
 * Opens the track info dialog in Audio471013 for one item without looked-up tags: the name and
 * path come from the item, while title, artist, album and genre are set to empty.
 */
package com.draderen.kygoalbumoffline;

final class Audio471013InfoRunnable implements Runnable {

    final Audio471013  outer;
    final AudioItem item;

    Audio471013InfoRunnable(final Audio471013 activity, final AudioItem audioItem){

        outer = activity;
        item = audioItem;
    }

    @Override
    public void run(){

        outer.removeDialog(AlbumActivity.DIALOG_READING);
        outer.finishTrackInfoLookup();

        // prepareEditDialog runs here before the edit fields are assigned and applied.
        outer.prepareEditDialog();

        outer.editName = item.name;
        outer.editTitle = "";
        outer.editArtist = "";
        outer.editAlbum = "";
        outer.editGenre = "";
        outer.editPath = item.path;

        outer.applyEditFields();
        outer.editPending = true;

        outer.showDialog(AlbumActivity.DIALOG_TRACK_INFO);
    }
}
