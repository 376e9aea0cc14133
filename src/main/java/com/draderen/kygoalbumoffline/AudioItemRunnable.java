/*
 * Runnable that opens the owner's track-info dialog for one item, keeping only the item's title
 * and liner-notes URL.
 */
package com.draderen.kygoalbumoffline;

final class AudioItemRunnable implements Runnable {
    final Audio472461 owner;
    final AudioItem item;

    AudioItemRunnable(Audio472461 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    // Shows the track dialog without track info
    @Override
    public final void run() {
        owner.removeDialog(AlbumActivity.DIALOG_READING);
        owner.clearProgress();
        // Unlike AudioItemDialogCallback, prepareTrackDialog runs here before the title and URLs
        // are assigned.
        owner.prepareTrackDialog();

        owner.trackTitle = item.title;

        owner.privacyUrl = "";
        owner.termsUrl = "";
        owner.eulaUrl = "";

        owner.lyricsUrl = "";
        owner.linerNotesUrl = item.linerNotesUrl;
        owner.refreshTrackInfo();

        owner.trackInfoReady = true;
        owner.showDialog(AlbumActivity.DIALOG_TRACK_INFO);
    }
}
