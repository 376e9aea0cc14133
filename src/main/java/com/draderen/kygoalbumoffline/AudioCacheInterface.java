package com.draderen.kygoalbumoffline;

import android.app.PendingIntent;

/**
 * The AudioCacheService methods that the album screens call through its binder.
 */
public interface AudioCacheInterface {

    void switchFile(String file);

    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    /**
     * Keys are track URLs, as in AudioCacheMap.
     */
    boolean contains(String key);

    String getFilePath(String key);
}
