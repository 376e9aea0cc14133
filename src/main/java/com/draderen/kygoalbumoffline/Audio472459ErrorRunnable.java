/*
 * Closes the activity's reading dialog and shows a long toast saying the track info could not be
 * got.
 */
package com.draderen.kygoalbumoffline;

import android.widget.Toast;

final class Audio472459ErrorRunnable implements Runnable
{

    final Audio472459 audio;

    Audio472459ErrorRunnable(final Audio472459 activity)
    {
        this.audio = activity;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(AlbumActivity.DIALOG_READING);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
