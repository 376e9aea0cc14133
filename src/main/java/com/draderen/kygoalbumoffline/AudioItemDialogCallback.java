/*
 * Callback for arriving track info: it dismisses the owner's reading dialog, copies the item title
 * and the info's URLs into the owner, refreshes, marks the info ready and shows the track-info
 * dialog.
 */
package com.draderen.kygoalbumoffline;

final class AudioItemDialogCallback implements DialogCallback {
    final Audio472461 owner;
    final AudioItem item;

    AudioItemDialogCallback(Audio472461 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(AlbumActivity.DIALOG_READING);
        owner.clearProgress();

        owner.trackTitle = item.title;
        if (trackInfo != null) {
            owner.privacyUrl = trackInfo.privacyUrl;
            owner.termsUrl = trackInfo.termsUrl;
            owner.eulaUrl = trackInfo.eulaUrl;
        } else {
            owner.privacyUrl = "";
            owner.termsUrl = "";
            owner.eulaUrl = "";
        }

        owner.lyricsUrl = "";
        owner.linerNotesUrl = item.linerNotesUrl;
        owner.refreshTrackInfo();

        owner.trackInfoReady = true;
        owner.prepareTrackDialog();
        owner.showDialog(AlbumActivity.DIALOG_TRACK_INFO);
    }
}
