package com.draderen.kygoalbumoffline;

final class Audio471013DownloadListener implements DownloadCallbacks.DownloadListener {

    final Audio471013   outer;
    final       AudioItem item;

    Audio471013DownloadListener(final Audio471013 activity, final AudioItem audioItem){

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
