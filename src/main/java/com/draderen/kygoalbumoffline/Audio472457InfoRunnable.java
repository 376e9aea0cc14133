/*
 * Closes the reading dialog and opens the track-info dialog using only the item's title and path.
 * It blanks the artist, album, genre and comment fields, which clears any values left from an
 * earlier lookup.
 */
package com.draderen.kygoalbumoffline;

final class Audio472457InfoRunnable implements Runnable {
   final Audio472457 outer;
   final AudioItem item;

   Audio472457InfoRunnable(Audio472457 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(AlbumActivity.DIALOG_READING);
      Audio472457.finishTrackInfoLookup(this.outer);
      // Runs before the fields are set, which is the reverse of the order in the dialog callback.
      Audio472457.prepareInfoDialog(this.outer);
      this.outer.infoTitle = this.item.title;
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
      this.outer.infoComment = "";
      this.outer.infoPath = this.item.path;
      Audio472457.fillTrackInfoText(this.outer);
      this.outer.infoDialogShown = true;
      this.outer.showDialog(AlbumActivity.DIALOG_TRACK_INFO);
   }
}
