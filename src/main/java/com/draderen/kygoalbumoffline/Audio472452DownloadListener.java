/*
 * Connects a download for one audio item to Audio472452: each result goes, with that item, to
 * handleAudioResult, and some state changes record the url in the activity's failedUrl field.
 */
package com.draderen.kygoalbumoffline;

final class Audio472452DownloadListener implements DownloadCallbacks.DownloadListener {

    final Audio472452   outer;
    final       AudioItem item;

    Audio472452DownloadListener(final Audio472452 activity, final AudioItem audioItem){

        outer = activity;
        item = audioItem;
    }

    @Override
    public void onResult(final AudioResult audioResult){

        outer.handleAudioResult(item, audioResult);
    }

    @Override
    public void onStateChanged(final String url, final int processState){

        // Only STATE_NOT_STARTED and STATE_ERROR record the url as failed. Other states leave
        // failedUrl unchanged.
        if (processState == DownloadCallbacks.STATE_NOT_STARTED || processState == DownloadCallbacks.STATE_ERROR)
            outer.failedUrl = url;
    }
}
