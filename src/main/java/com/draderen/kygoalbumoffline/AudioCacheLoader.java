package com.draderen.kygoalbumoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file FILENAME into a new map, hands it to AudioCacheService with
 * putCacheMap and answers LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE as
 * it was sent.
 */
public class AudioCacheLoader extends IntentService {

    static final String EXTRA_FILENAME = "com.example.kygoalbumoffline.extra.FILENAME";
    static final String BROADCAST_PREFIX = "com.example.kygoalbumoffline.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String file = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // putCacheMap runs only when the whole file parsed; on either exception no map is
            // handed over.
            AudioCacheService.putCacheMap(file, AudioCacheMap.open(this, file));
            result = "LOADED";
        } catch (final FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (final IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheSaver.reply(this, BROADCAST_PREFIX + result, intent);
    }
}
