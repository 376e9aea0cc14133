/*
 * Closes the reading dialog and shows a long toast saying track info could not be retrieved.
 */
package com.draderen.kygoalbumoffline;

import android.widget.Toast;

final class  Audio472455ErrorRunnable implements Runnable {

    final Audio472455 audio;

     Audio472455ErrorRunnable(Audio472455 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(AlbumActivity.DIALOG_READING);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
