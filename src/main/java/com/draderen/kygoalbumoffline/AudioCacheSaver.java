package com.draderen.kygoalbumoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService holds under FILENAME to the private file of that
 * name, and answers SAVED, CANCELLED (no map held for the name) or ERROR, each with FILENAME.
 * It is started with startForegroundService, so it runs in the foreground while it writes.
 */
public class AudioCacheSaver extends IntentService {

    static final String EXTRA_FILENAME = "com.example.kygoalbumoffline.extra.FILENAME";
    static final String BROADCAST_PREFIX = "com.example.kygoalbumoffline.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the saver and the updater show while they write a cache file.
     */
    static Notification notification(final Context context) {
        // On Android 8 and later the channel "audio_cache" must exist for the notification to
        // show.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    /**
     * Answers a request of the saver, loader or updater with a local broadcast that carries the
     * request's extras.
     */
    static void reply(final Context context, final String action, final Intent request) {
        final Intent reply = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT, since every category of an intent has to
        // appear in the filter.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets the receiver match the reply to its file.
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(reply);
    }

    /**
     * Writes the map to the private file of that name and returns the reply: SAVED, ERROR on a
     * write error, or CANCELLED when there is no map.
     */
    static String save(final Context context, final AudioCacheMap map, final String file) {
        if (map == null) {
            return "CANCELLED";
        }
        try {
            map.save(context, file);
            return "SAVED";
        } catch (final IOException e) {
            e.printStackTrace();
            return "ERROR";
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A service started with startForegroundService must call startForeground promptly, so
        // this comes first.
        startForeground(R.id.audio_cache_notification, notification(this));
        final String file = intent.getStringExtra(EXTRA_FILENAME);
        // The map is fetched when the intent is handled, so the state saved is the one held at
        // that moment.
        reply(this, BROADCAST_PREFIX + save(this, AudioCacheService.getCacheMap(file), file), intent);
        stopForeground(true);
    }
}
