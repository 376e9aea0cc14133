/*
 * Receives the result of a track-info lookup. It closes the reading dialog, copies the title, path
 * and any artist, album and genre into the activity, builds the info text, and shows the
 * track-info dialog.
 */
package com.draderen.kygoalbumoffline;

final class Audio472457DialogCallback implements DialogCallback {
   final Audio472457 outer;
   final AudioItem item;

   Audio472457DialogCallback(Audio472457 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.outer.removeDialog(AlbumActivity.DIALOG_READING);
      Audio472457.finishTrackInfoLookup(this.outer);
      this.outer.infoTitle = this.item.title;
      if (info != null) {
         this.outer.infoArtist = info.artist;
         this.outer.infoAlbum = info.album;
         this.outer.infoGenre = info.genre;
      } else {
         // With no TrackInfo, the dialog still opens, showing only the title and path.
         this.outer.infoArtist = "";
         this.outer.infoAlbum = "";
         this.outer.infoGenre = "";
      }

      this.outer.infoComment = "";
      this.outer.infoPath = this.item.path;
      Audio472457.fillTrackInfoText(this.outer);
      // The flag is set before showDialog, which may read it while building the dialog.
      this.outer.infoDialogShown = true;
      Audio472457.prepareInfoDialog(this.outer);
      this.outer.showDialog(AlbumActivity.DIALOG_TRACK_INFO);
   }
}
