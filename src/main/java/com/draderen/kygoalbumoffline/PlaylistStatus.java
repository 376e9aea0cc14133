package com.draderen.kygoalbumoffline;

/**
 * Status of a playlist manager's last task, as stored in its preferences and sent with its
 * broadcasts.
 */
enum PlaylistStatus {
    /**
     * Loading, expanding and saving each have their own running, done and error statuses.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
