/*
 * Runnable for a failed track-info fetch that dismisses the owner's reading dialog and shows a
 * long toast, using the owner as the toast's Context.
 */
package com.draderen.kygoalbumoffline;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable implements Runnable {
    final Audio472461 owner;

    AudioTrackInfoErrorRunnable(Audio472461 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Let the user know that an error occurred.
        owner.removeDialog(AlbumActivity.DIALOG_READING);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
