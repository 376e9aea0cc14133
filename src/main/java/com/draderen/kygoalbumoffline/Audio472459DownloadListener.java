package com.draderen.kygoalbumoffline;

/**
 * Download listener that passes a downloaded result for a track to the activity and keeps the failed URL on
 * certain failures.
 */
final class Audio472459DownloadListener implements DownloadCallbacks.DownloadListener
{

    /**
     * Activity receiving the result
     */
    final Audio472459 audio;

    /**
     * Track being downloaded
     */
    final AudioItem item;

    /**
     * Constructor
     *
     * @param activity Activity receiving the result
     * @param item Information about track being downloaded
     */
    Audio472459DownloadListener(final Audio472459 activity, final AudioItem item)
    {
        this.audio = activity;
        this.item = item;
    }

    /**
     * Callback listener method executed if something went right.
     */
    @Override
    public final void onResult(final AudioResult result)
    {
        audio.downloadComplete(item, result);
    }

    /**
     * Callback listener method executed when the download state changes; STATE_NOT_STARTED and
     * STATE_ERROR mean it failed.
     */
    @Override
    public final void onStateChanged(final String url, final int state)
    {
        // Only STATE_NOT_STARTED and STATE_ERROR keep the URL.

        if (state != DownloadCallbacks.STATE_NOT_STARTED && state != DownloadCallbacks.STATE_ERROR)
        {
            // Any other state leaves failedUrl as it was.
            return;
        }
        // Only the URL is stored here; showing it to the user is left to the activity.
        audio.failedUrl = url;
    }
}
