package com.draderen.kygoalbumoffline;

/**
 * Forwards download results for one item back to its owner.
 */
final class AudioItemDownloadListener implements DownloadCallbacks.DownloadListener {
    final Audio472461 owner;
    final AudioItem item;

    AudioItemDownloadListener(Audio472461 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult audio) {
        owner.onAudioDownloaded(item, audio);
    }

    @Override
    public final void onStateChanged(String url, int status) {
        // Only STATE_NOT_STARTED and STATE_ERROR record the URL; other values are ignored.
        if (status == DownloadCallbacks.STATE_NOT_STARTED ||
            status == DownloadCallbacks.STATE_ERROR) {
            // Remember the URL of the track that failed
            owner.failedUrl = url;
        }
    }
}
