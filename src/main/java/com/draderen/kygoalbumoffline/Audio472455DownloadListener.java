package com.draderen.kygoalbumoffline;

/**
 * Routes the download result for one item back to the activity.
 */
final class Audio472455DownloadListener implements DownloadCallbacks.DownloadListener {

    final Audio472455 audio;
    final AudioItem item;

     Audio472455DownloadListener(Audio472455 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult audioResult) {
        // Passes the result to the screen, which shows the downloaded toast.
        Audio472455.handleAudioResult(audio, item, audioResult);
    }

    @Override
    public final void onStateChanged(String url, int state) {
        // Only STATE_NOT_STARTED and STATE_ERROR keep the failed URL; other states are ignored.
        if (state == DownloadCallbacks.STATE_NOT_STARTED || state == DownloadCallbacks.STATE_ERROR)
            audio.failedUrl = url;
    }
}
