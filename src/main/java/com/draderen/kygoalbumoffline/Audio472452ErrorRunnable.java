/*
 * Closes the reading dialog in Audio472452 and shows a long toast saying the track info could not
 * be read.
 */
package com.draderen.kygoalbumoffline;

import android.widget.Toast;

final class Audio472452ErrorRunnable implements Runnable {

    final Audio472452 outer;

    Audio472452ErrorRunnable(final Audio472452 activity){

        outer = activity;
    }

    @Override
    public void run(){

        outer.removeDialog(AlbumActivity.DIALOG_READING);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
