package com.draderen.kygoalbumoffline;

/**
 * Routes the download result for one item back to the activity.
 */
final class Audio472455DownloadListener implements DownloadCallbacks.DownloadListener {

    final Audio472455 audio;
    final AudioItem item;

     Audio472455DownloadListener(Audio472455 audio, AudioItem ai) {
        this.audio = audio;
        this.item = ai;
    }

    @Override
    public final void onResult(AudioResult albuminfoitem) {
        Audio472455.handleAudioResult(audio, item, albuminfoitem);
    }

    @Override
    public final void onStateChanged(String error, int errcode) {
        // Only states -3 and -1 keep the failed URL; other states are ignored.
        if (errcode == -3 || errcode == -1)
            audio.errorMessage = error;
    }
}
