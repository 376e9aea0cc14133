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

        // Only states -3 and -1 record the url as failed. Other states leave failedUrl unchanged.
        if (processState == -3 || processState == -1)
            outer.failedUrl = url;
    }
}
