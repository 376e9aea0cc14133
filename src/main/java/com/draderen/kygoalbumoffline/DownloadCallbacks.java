/*
 * Routes download broadcasts from AudioCacheService to one listener per URL, held in the listeners
 * map. A caller puts a listener for a URL and registers the receiver. onReceive then reads the URL
 * from the broadcast's extras and calls that listener, removing it when the download reaches an
 * end. notStarted ends a registration directly when the service refuses a download. A broadcast
 * that arrives before put, or after the listener was removed, finds no listener and is dropped.
 */
package com.draderen.kygoalbumoffline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.draderen.kygoalbumoffline.CacheItem.CacheStatus;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns AudioCacheService's broadcasts into calls on the listener registered for a URL:
 * DOWNLOADED and ALREADY_IN_CACHE give the result, STATUS_CHANGE gives the state. A result or a
 * failed, cancelled or refused download ends the listener's registration.
 */
final class DownloadCallbacks extends BroadcastReceiver {

    /**
     * State codes below zero; other states are CacheStatus ordinals.
     */
    static final int STATE_ERROR = -1;
    static final int STATE_CANCELLED = -2;
    /**
     * Only notStarted reports this code; no broadcast maps to it.
     */
    static final int STATE_NOT_STARTED = -3;

    interface DownloadListener {
        void onResult(AudioResult audioResult);

        void onStateChanged(String url, int state);
    }

    private static final String PREFIX = "com.example.kygoalbumoffline.AudioCache.broadcast.";
    private static final String EXTRA_FROM_URI = "com.example.kygoalbumoffline.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.example.kygoalbumoffline.extra.TO_PATH";
    private static final String EXTRA_STATUS = "com.example.kygoalbumoffline.extra.STATUS";
    private static final String EXTRA_FILE = "com.example.kygoalbumoffline.extra.FILE";

    /**
     * Keyed by URL, so a second put for the same URL replaces the first listener.
     */
    private final Map<String, DownloadListener> listeners = new HashMap<String, DownloadListener>();

    void register(final Context context) {
        final IntentFilter filter = new IntentFilter(PREFIX + "DOWNLOADED");
        filter.addAction(PREFIX + "ALREADY_IN_CACHE");
        filter.addAction(PREFIX + "STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    void unregister(final Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    void put(final String url, final DownloadListener listener) {
        listeners.put(url, listener);
    }

    /**
     * The service refused to start the download of url.
     */
    void notStarted(final String url) {
        final DownloadListener listener = listeners.remove(url);
        if (listener != null) {
            listener.onStateChanged(url, STATE_NOT_STARTED);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ((PREFIX + "STATUS_CHANGE").equals(action)) {
            final String url = intent.getStringExtra(EXTRA_FILE);
            // valueOf throws on a missing or unknown status name.
            final CacheStatus status = CacheStatus.valueOf(intent.getStringExtra(EXTRA_STATUS));
            // For example, ERROR gives -1, CANCELLED gives -2, and DOWNLOADING keeps its ordinal,
            // 2, so a state below zero marks an end.
            final int state = (status == CacheStatus.ERROR) ? STATE_ERROR
                    : (status == CacheStatus.CANCELLED) ? STATE_CANCELLED : status.ordinal();
            // An end removes the listener, so later broadcasts for the URL are dropped; states
            // such as QUEUED or DOWNLOADING keep it registered for more updates.
            final DownloadListener listener = (state < 0) ? listeners.remove(url) : listeners.get(url);
            if (listener != null) {
                listener.onStateChanged(url, state);
            }
        } else {
            final String url = intent.getStringExtra(EXTRA_FROM_URI);
            // DOWNLOADED and ALREADY_IN_CACHE both end here: the listener is removed before it is
            // told, so it gets one result.
            final DownloadListener listener = listeners.remove(url);
            if (listener != null) {
                listener.onResult(new AudioResult(url, intent.getStringExtra(EXTRA_TO_PATH)));
            }
        }
    }
}
