/*
 * Closes the reading dialog and shows a long toast saying the track info could not be read.
 */
package com.draderen.kygoalbumoffline;

import android.widget.Toast;

final class Audio472457ErrorRunnable implements Runnable {
   final Audio472457 outer;

   Audio472457ErrorRunnable(Audio472457 audio) {
      this.outer = audio;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(AlbumActivity.DIALOG_READING);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
