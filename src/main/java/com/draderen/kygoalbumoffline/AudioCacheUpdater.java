package com.draderen.kygoalbumoffline;

import android.app.IntentService;
import android.content.Intent;

import com.draderen.kygoalbumoffline.CacheItem.CacheStatus;

/**
 * Records a download that finished for a cache file other than the current one: marks KEY
 * downloaded at PATH in the map held for AUDIO_CACHE_FILENAME and saves that file. It answers
 * SAVED with the extras it was given (KEY, PATH and the AUTOPLAY ones), CANCELLED when no map is
 * held for the file, or ERROR on a write error. It is started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.example.kygoalbumoffline.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.kygoalbumoffline.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.example.kygoalbumoffline.extra.KEY";
    static final String EXTRA_PATH = "com.example.kygoalbumoffline.extra.PATH";
    static final String BROADCAST_PREFIX = "com.example.kygoalbumoffline.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // startForeground runs for every action, since each start came through
        // startForegroundService.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        // Other actions get no reply.
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            final String file = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            final String key = intent.getStringExtra(EXTRA_KEY);
            final AudioCacheMap map = AudioCacheService.getCacheMap(file);
            if (map != null) {
                // Path and downloaded are set before the status, so a statusListener already sees
                // both.
                map.setPath(key, intent.getStringExtra(EXTRA_PATH));
                map.setDownloaded(key, true);
                map.setStatus(key, CacheStatus.DOWNLOADED);
            }
            // A null map makes save answer CANCELLED without writing.
            AudioCacheSaver.reply(this, BROADCAST_PREFIX + AudioCacheSaver.save(this, map, file), intent);
        }
        stopForeground(true);
    }
}
