package com.draderen.kygoalbumoffline;

/**
 * Download listener that passes a downloaded result for a track to the activity and keeps the error message on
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
    public final void onDownloadComplete(final AudioResult result)
    {
        audio.downloadComplete(item, result);
    }

    /**
     * Callback listener method executed after something went wrong.
     */
    @Override
    public final void onDownloadError(final String errorMessage, final int httpStatus)
    {
        // Only statuses -3 and -1 keep the error message.

        if (httpStatus != -3 && httpStatus != -1)
        {
            // Any other status, including real HTTP codes, drops the message and leaves
            // downloadError as it was.
            return;
        }
        // Only the message is stored here; showing it to the user is left to the activity.
        audio.downloadError = errorMessage;
    }
}
