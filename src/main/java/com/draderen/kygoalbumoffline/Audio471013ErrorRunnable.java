/*
 * Closes the reading dialog in Audio471013 and shows a long toast saying the track info could not
 * be read.
 */
package com.draderen.kygoalbumoffline;

import android.widget.Toast;

final class Audio471013ErrorRunnable implements Runnable {

    final Audio471013 outer;

    Audio471013ErrorRunnable(final Audio471013 activity){

        outer = activity;
    }

    @Override
    public void run(){

        outer.removeDialog(AlbumActivity.DIALOG_READING);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
