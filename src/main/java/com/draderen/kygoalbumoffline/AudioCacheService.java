/*
 * Tracks audio downloads for one selected cache file at a time and keeps that file's AudioCacheMap
 * in cacheMap. It starts FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater
 * with intents, and four receivers registered in onCreate take their local broadcasts back into
 * the map. Status changes in the map become STATUS_CHANGE broadcasts and stamp lastChangeMillis; a
 * save runs when that stamp is newer than the last completed save. Maps travel to and from the
 * saver and loader through the static cacheMaps registry keyed by file name. Each download handed
 * out raises activeDownloads; when finished, cancelled or failed replies bring it back to zero,
 * the map is saved if changed and the foreground notification is removed.
 */
package com.draderen.kygoalbumoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.draderen.kygoalbumoffline.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients that bind get this instance through ServiceBinder and call the public methods directly;
 * onStartCommand offers the same operations by intent action. Lifecycle callbacks, onStartCommand
 * and receivers registered with LocalBroadcastManager run on the main thread.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {

    /**
     * Name of the cache file that cacheMap belongs to. An empty value means nothing is selected
     * yet, which switchFile treats as the first selection and does not save.
     */
    private String currentFile = "";
    /**
     * A file whose load waits for the running save to end; each saver reply starts it, and
     * startLoader clears it when it loads that same file.
     */
    private String queuedFile = "";

    /**
     * Downloads handed to FileDownloader and not yet reported finished, cancelled or failed; every
     * decrement clamps it at zero before the save and stopForeground step.
     */
    private int activeDownloads;

    /**
     * Time at which the last successful save started; compared with lastChangeMillis in
     * hasChangedSinceSave.
     */
    private long lastSaveMillis;
    /**
     * Stamped by statusListener and by loads and merges, so any of these marks the map as needing
     * a save.
     */
    private long lastChangeMillis;
    /**
     * Recorded in startSaver and copied into lastSaveMillis only when that save reports SAVED.
     */
    private long saveStartMillis;

    /**
     * File whose save is running, or empty when idle; startSaver refuses a second save of the same
     * name until a saver reply clears it.
     */
    private String savingFile;
    /**
     * File whose plain load is running, or empty; startLoader refuses to start the same name twice
     * while it is set.
     */
    private String loadingFile;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URLs handed to FileDownloader or reported as downloading and not yet done. The set is
     * created lazily and set back to null whenever it empties, so every reader goes through
     * isPending or checks for null first.
     */
    private Set<String> pendingUrls;

    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Set in onCreate before any receiver is registered; every broadcast this service sends or
     * receives goes through it and stays inside the app's process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Given to each map this service makes current. A true result becomes a DELETED broadcast with
     * the key and path; a false one becomes an ERROR broadcast carrying a formatted message naming
     * the path.
     */
    private AudioCacheMap.CacheDeleteListener cacheMapListener = new AudioCacheMap.CacheDeleteListener(){
        @Override
        public void onDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built when the instance is constructed; onCreate replaces it when it is null or the EMPTY
     * sentinel and then attaches statusListener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);

    /**
     * Optional extra listener, called after the STATUS_CHANGE broadcast whenever it is non-null.
     */
    private StatusListener statusCallback;
    /**
     * Attached to each map that becomes cacheMap. It stamps lastChangeMillis first, so every
     * status change counts as an unsaved change, then broadcasts the status by its enum name
     * together with the key.
     */
    private StatusListener statusListener = new StatusListener(){
        @Override
        public void onStatusChanged(String key, CacheStatus status) {
            lastChangeMillis = System.currentTimeMillis();
            Intent cacheIntent =
                    new Intent("com.example.kygoalbumoffline.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
            cacheIntent.putExtra("com.example.kygoalbumoffline.extra.STATUS", status.name());
            cacheIntent.putExtra("com.example.kygoalbumoffline.extra.FILE", key);
            localBroadcastManager.sendBroadcast(cacheIntent);

            if (statusCallback != null) {
                statusCallback.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Process-wide registry from cache file name to map, created on first put. It is static, so it
     * outlives a single service instance; ConcurrentHashMap rejects null keys and values, which is
     * why puts and gets check the name and a null map becomes a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Ignores a null or empty name. A non-null map replaces any entry for the name; a null map
     * deletes the entry.
     */
    public static void putCacheMap(String file, AudioCacheMap map) {
        if ((file != null) && (file.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(file, map);
                } else {
                    cacheMaps.remove(file);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when no map is
     * registered under the name; selectFile treats null as a cue to start the loader.
     */
    public static AudioCacheMap getCacheMap(String file) {
        AudioCacheMap result = null;

        if ((file != null) && (file.length() > 0)) {
            if (cacheMaps != null) {
                result = cacheMaps.get(file);
            }
        }

        return result;
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * after all of them unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this same instance, so every client talks to
        // one shared cache state.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Order matters here: the broadcast manager must exist before the receivers are registered
     * with it, and on API 26 and later the channel must exist before any notification built on the
     * "audio_cache" channel id is shown.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager =
                LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);

        // Low importance, hidden on the lock screen, with no badge, light or vibration; the id
        // must match the one used in createNotificationBuilder. Running this again on a later
        // onCreate keeps the existing channel with that id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // cacheMap is null after onDestroy set it so, and EMPTY is a sentinel that must not
        // receive listeners, so either case gets a fresh map before statusListener is attached.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(cacheMapListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is created and registered only while its field is null; onDestroy
        // unregisters and nulls every one, so one create and destroy cycle registers each receiver
        // once.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.example.kygoalbumoffline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.kygoalbumoffline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.kygoalbumoffline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.kygoalbumoffline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.kygoalbumoffline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.example.kygoalbumoffline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.kygoalbumoffline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.kygoalbumoffline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starting with an empty savingFile keeps a stale name from blocking startSaver.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.example.kygoalbumoffline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.kygoalbumoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.kygoalbumoffline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.kygoalbumoffline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.example.kygoalbumoffline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.kygoalbumoffline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.kygoalbumoffline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first so that no reply changes state during teardown. savingFile
     * is cleared before saveIfChanged, so the final save is not refused as a duplicate. The
     * listeners are then detached, because the map may stay in the static cacheMaps and must not
     * call back into a destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Saves cacheMap under currentFile only when a change is newer than the last completed save;
     * the empty-name and duplicate checks in startSaver still apply.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Writes a "notfound_" flag for the file to the private "AudioCacheService" preferences;
     * mergeAndDelete reads the same key and skips flagged files. apply writes asynchronously, so
     * the call does not wait for disk.
     */
    private static void markNotFound(Context context, String file) {
        if ((file != null) && (file.length() > 0)) {
            SharedPreferences preferences =
                    context.getSharedPreferences(
                            "AudioCacheService",
                            Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor =
                        preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Ignored for an empty or null name, a null map, or a name already being saved. The intent
     * carries only the file name, so the map is published in cacheMaps under that name before the
     * service starts, and saveStartMillis is taken before the start so the SAVED reply can date
     * the save.
     */
    private void startSaver(String file, AudioCacheMap map) {
        if ((file != null) && (file.length() > 0) &&
                (map != null) && (!file.equals(savingFile))) {

            Intent cacheIntent =
                    new Intent(this, AudioCacheSaver.class);
            putCacheMap(file, map);
            cacheIntent.putExtra("com.example.kygoalbumoffline.extra.FILENAME", file);
            savingFile = file;
            saveStartMillis = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, cacheIntent);
        }
    }

    /**
     * With no map registered for the file, a new empty map becomes current, is registered under
     * the file, and the loader is started; the loaded result is applied later in
     * AudioCacheLoaderReceiver. With a registered map, its listeners are reattached and it becomes
     * current; when isCached is true and it differs from the current map, copyFrom is called on it
     * with the current map. For example, switching to "b" with no entry for "b" leaves an empty
     * map current and a load of "b" running.
     */
    private void selectFile(String file, boolean isCached) {
        AudioCacheMap newMap = getCacheMap(file);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(cacheMapListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(file, cacheMap);
            startLoader(file);
        } else {
            newMap.deleteListener = cacheMapListener;
            newMap.statusListener = statusListener;
            if (isCached && (cacheMap != null) && (newMap != cacheMap)) {
                newMap.copyFrom(cacheMap);
            }
            cacheMap = newMap;
        }

        currentFile = file;
    }

    /**
     * For example, a change at 1000, a save starting at 1200 that reports SAVED and a change at
     * 1300 give 1300 > 1200, so the map still counts as changed.
     */
    private boolean hasChangedSinceSave() {
        return (lastChangeMillis > lastSaveMillis);
    }

    /**
     * Each request is handled by its action string. For SAVE_CACHE and LOAD_CACHE a missing or
     * empty FILENAME falls back to currentFile. START_NOT_STICKY means the system does not
     * recreate the service after killing it unless more start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.example.kygoalbumoffline.AudioCache.action.START")) {
            // starting only keeps the service alive
        } else if (action.equals("com.example.kygoalbumoffline.AudioCache.action.SAVE_CACHE")) {
            String file =
                    intent.getStringExtra("com.example.kygoalbumoffline.extra.FILENAME");
            if (((file == null) || (file.length() == 0)) &&
                    (currentFile != null) && (currentFile.length() > 0)) {
                file = currentFile;
            }
            // ONLY_IF_CHANGED defaults to false, which saves unconditionally; with true and no
            // change since the last save, nothing is started.
            boolean onlyChanged =
                    intent.getBooleanExtra("com.example.kygoalbumoffline.extra.ONLY_IF_CHANGED", false);
            if ((!onlyChanged) || (hasChangedSinceSave())) {
                saveCache(file);
            }
        } else if (action.equals("com.example.kygoalbumoffline.AudioCache.action.LOAD_CACHE")) {
            String file =
                    intent.getStringExtra("com.example.kygoalbumoffline.extra.FILENAME");
            if (((file == null) || (file.length() == 0)) &&
                    (currentFile != null) && (currentFile.length() > 0)) {
                file = currentFile;
            }
            // startLoader ignores an empty name and a name already loading, so repeated LOAD_CACHE
            // intents do not start parallel loads.
            startLoader(file);
        } else if (action.equals("com.example.kygoalbumoffline.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.example.kygoalbumoffline.AudioCache.action.DOWNLOAD")) {
            String fromUri =
                    intent.getStringExtra("com.example.kygoalbumoffline.extra.FROM_URI");
            boolean overwriteExisting =
                    intent.getBooleanExtra("com.example.kygoalbumoffline.extra.OVERWRITE", false);
            boolean autoplayWhenComplete =
                    intent.getBooleanExtra("com.example.kygoalbumoffline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.example.kygoalbumoffline.extra.AUTOPLAY_INTENT");
            // The boolean result of download is not reported back to the sender; the outcome
            // reaches listeners only through the broadcasts that download and the receivers send.
            download(fromUri, overwriteExisting, autoplayWhenComplete, autoplayIntent);
        } else if (action.equals("com.example.kygoalbumoffline.AudioCache.action.DELETE")) {
            String fromUri =
                    intent.getStringExtra("com.example.kygoalbumoffline.extra.FROM_URI");
            deleteCached(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * One builder is created and reused. PROGRESS updates change its text and progress on this
     * same object, so every later build carries whatever was set last unless it is set again;
     * download resets only the text.
     */
    private NotificationCompat.Builder createNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                            "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);

        }

        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name, which may differ from currentFile, as switchFile
     * does when it saves under the old name.
     */
    private void saveCache(String file) {
        startSaver(file, cacheMap);
    }

    /**
     * ArraySet keeps one copy of each value, so a URL added both by download and by a DOWNLOADING
     * reply is stored once.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(url);
    }

    /**
     * These helpers add CATEGORY_DEFAULT to every broadcast; an IntentFilter without that category
     * does not match an intent that has one, so listeners must add it, as the filters in onCreate
     * do.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent cacheIntent =
                new Intent("com.example.kygoalbumoffline.AudioCache.broadcast.DOWNLOADED");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra("com.example.kygoalbumoffline.extra.FROM_URI", fromUri);
        cacheIntent.putExtra("com.example.kygoalbumoffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(cacheIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent cacheIntent =
                new Intent("com.example.kygoalbumoffline.AudioCache.broadcast.DELETED");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra("com.example.kygoalbumoffline.extra.FROM_URI", fromUri);
        cacheIntent.putExtra("com.example.kygoalbumoffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(cacheIntent);
    }

    final void broadcastLoaded(String fromFile) {
        Intent cacheIntent =
                new Intent("com.example.kygoalbumoffline.AudioCache.broadcast.LOADED");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra(
                "com.example.kygoalbumoffline.extra.FILENAME", fromFile);
        localBroadcastManager.sendBroadcast(cacheIntent);
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE, so listeners cannot tell which item
     * failed.
     */
    final void broadcastError() {
        Intent cacheIntent =
                new Intent("com.example.kygoalbumoffline.AudioCache.broadcast.ERROR");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra("com.example.kygoalbumoffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(cacheIntent);
    }

    /**
     * Sends ERROR with both the message and the key, the same extras used by the downloader error
     * path.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent cacheIntent =
                new Intent("com.example.kygoalbumoffline.AudioCache.broadcast.ERROR");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra("com.example.kygoalbumoffline.extra.ERROR_MESSAGE", message);
        cacheIntent.putExtra("com.example.kygoalbumoffline.extra.FILE", key);
        localBroadcastManager.sendBroadcast(cacheIntent);
    }

    /**
     * CANCELLED carries the name under FILENAME, not FILE as the error broadcasts do.
     */
    final void broadcastCancelled(String file) {
        Intent cacheIntent =
                new Intent("com.example.kygoalbumoffline.AudioCache.broadcast.CANCELLED");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra("com.example.kygoalbumoffline.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(cacheIntent);
    }

    /**
     * An empty name is ignored and the current name returns at once. On the first selection the
     * file is selected with isCached true and nothing is saved. Otherwise the current map is
     * registered and saved under the old name before selectFile changes currentFile; for example,
     * moving from "a" to "b" registers and saves "a", then selects "b". With no current map the
     * save is skipped.
     */
    public final void switchFile(String file) {
        if (file.length() > 0) {
            if (cacheMap != null) {
                if (file.equals(currentFile)) {
                    return;
                }

                if ((currentFile == null) || (currentFile.length() <= 0)) {
                    selectFile(file, true);
                    return;
                }

                putCacheMap(currentFile, cacheMap);
                saveCache(currentFile);
            }

            selectFile(file, false);
        }
    }

    /**
     * loadingFile is set before the service starts and is cleared by the loader receiver; a
     * queuedFile equal to this name is dropped because this load serves it.
     */
    final void startLoader(String file) {
        if ((file != null) && (file.length() > 0) && (!file.equals(loadingFile))) {
            Intent cacheIntent =
                    new Intent(this, AudioCacheLoader.class);
            cacheIntent.putExtra("com.example.kygoalbumoffline.extra.FILENAME", file);
            loadingFile = file;
            startService(cacheIntent);
            if (file.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * Skips files flagged by markNotFound and the current file. The load is started with
     * MERGE_AND_DELETE so that its LOADED reply takes the merge branch in
     * AudioCacheLoaderReceiver; loadingFile is not set, so this load neither blocks nor is blocked
     * by a plain load.
     */
    public final void mergeAndDelete(String file) {
        if (file.length() > 0) {
            boolean notFound = false;
            if (file.length() > 0) {
                SharedPreferences preferences =
                        getSharedPreferences(
                                "AudioCacheService",
                                Context.MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + file, false);
                }
            }
            if ((!notFound) && (!file.equals(currentFile))) {
                Intent cacheIntent =
                        new Intent(this, AudioCacheLoader.class);
                cacheIntent.putExtra("com.example.kygoalbumoffline.extra.FILENAME", file);
                cacheIntent.putExtra("com.example.kygoalbumoffline.extra.MERGE_AND_DELETE", true);
                startService(cacheIntent);
            }
        }
    }

    /**
     * These three setters pass straight to the current map and do nothing while there is none.
     */
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setDownloaded(String key, boolean isDownloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, isDownloaded);
        }
    }

    /**
     * Queues a download without overwrite or autoplay.
     */
    public final boolean queueDownload(String url) {
        return download(url, false, false, null);
    }

    /**
     * Safe with a null set or a null URL, both of which give false.
     */
    final boolean isPending(String url) {
        return (pendingUrls != null) && (url != null) &&
                (pendingUrls.contains(url));
    }

    /**
     * Returns true when the URL is already pending, already cached with its file present, or
     * handed to FileDownloader. It returns false with no map, an empty URL or no network. The
     * notification goes to the foreground and the counter goes up only when a request is handed
     * to FileDownloader.
     */
    public final boolean download(String url, boolean overwrite,
                            boolean autoplay, PendingIntent autoplayIntent) {
        // A URL already pending returns true before any state changes, so a repeated request
        // neither starts a second download nor raises activeDownloads twice.
        if (isPending(url)) {
            return true;
        }

        if ((cacheMap != null) && (url != null) && (url.length() > 0)) {
            // Without overwrite, a key whose file still exists is marked READY and announced as
            // ALREADY_IN_CACHE. A key whose file is gone falls through and is downloaded again.
            if ((!overwrite) && cacheMap.contains(url)) {
                String filePath =
                        cacheMap.getFilePath(url);
                File existing = new File(filePath);
                if (existing.exists()) {
                    cacheMap.setStatus(url, CacheStatus.READY);
                    Intent cacheIntent =
                            new Intent("com.example.kygoalbumoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cacheIntent.putExtra("com.example.kygoalbumoffline.extra.FROM_URI", url);
                    cacheIntent.putExtra("com.example.kygoalbumoffline.extra.TO_PATH", filePath);
                    localBroadcastManager.sendBroadcast(cacheIntent);
                    return true;
                }
            }

            // Without a network nothing is changed and the method falls through to return false.
            if (NetworkUtils.isNetworkAvailable()) {
                cacheMap.setStatus(url, CacheStatus.QUEUED);

                File cacheFolder = new File(cacheMap.getCacheDir());
                // The result of mkdirs is not checked; an existing folder needs no creating.
                cacheFolder.mkdirs();

                // The new path is stored in the map first, so TO_PATH below reads back the same
                // value the map holds.
                String filePath = cacheMap.createFilePath(url);
                cacheMap.setPath(url, filePath);

                Intent intent =
                    new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.kygoalbumoffline.extra.FROM_URI", url);
                intent.putExtra("com.example.kygoalbumoffline.extra.TO_PATH", cacheMap.getFilePath(url));
                intent.putExtra("com.example.kygoalbumoffline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.kygoalbumoffline.extra.AUTOPLAY", autoplay);
                // Tags the request with the cache file current at this moment, so replies can be
                // matched to it through isCurrent even after the user switches files.
                intent.putExtra("com.example.kygoalbumoffline.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.example.kygoalbumoffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.example.kygoalbumoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.example.kygoalbumoffline.extra.OVERWRITE", false);
                ArrayList<String> unacceptableContentTypes =
                        new ArrayList<String>();
                // The downloader receives text/html in its list of content types not to accept.
                unacceptableContentTypes.add("text/html");
                intent.putStringArrayListExtra(
                        "com.example.kygoalbumoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableContentTypes);
                Notification notification = createNotificationBuilder().setContentText("").build();
                // The count rises before startForeground; the receivers remove this foreground
                // notification when the count returns to zero.
                activeDownloads += 1;
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);

                // Added after the start so that a second call for the same URL returns at the
                // pending check.
                addPendingUrl(url);
                return true;
            }
        }

        return false;
    }

    /**
     * A cancel is sent only for a key that is QUEUED or DOWNLOADING in the current map. The status
     * is not changed here; FileDownloaderReceiver sets CANCELLED when the downloader replies.
     */
    public final void cancelDownload(String url) {
        if (cacheMap != null) {
            if ((url != null) && (url.length() > 0)) {
                CacheStatus status = cacheMap.getStatus(url);
                if ((status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING)) {
                    Intent intent =
                            new Intent("com.example.kygoalbumoffline.FileDownloader.action.CANCEL", null,
                                    getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.example.kygoalbumoffline.extra.FROM_URI", url);
                    intent.putExtra("com.example.kygoalbumoffline.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.example.kygoalbumoffline.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns false unless there is a map, a non-empty key, an available network and an entry for
     * the key. Every key past that check returns true. An existing file is deleted through
     * FileDeleter and the map is updated in its callback. A missing file resets the flags at once,
     * and an empty path returns true with nothing changed.
     */
    public final boolean deleteCached(final String key) {
        if ((cacheMap != null) && (key != null) && (key.length() > 0) &&
                (NetworkUtils.isNetworkAvailable()) && (cacheMap.contains(key))) {
            final String path = cacheMap.getFilePath(key);
            if ((path != null) && (path.length() > 0)) {
                File file = new File(path);
                if (file.exists()) {
                    // The callback updates the map only after the delete reports its result; a
                    // failure leaves the entry as it was and broadcasts an error naming the path.
                    FileDeleter task =
                            new FileDeleter(
                                    new FileDeleter.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean isDeleted) {
                                    if (isDeleted) {
                                        cacheMap.setDownloaded(key, false);
                                        cacheMap.setStatus(key, CacheStatus.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });

                    task.execute(path);
                    return true;
                }
                cacheMap.setDownloaded(key, false);
                cacheMap.setStatus(key, CacheStatus.READY);
            }
            return true;
        }

        return false;
    }

    /**
     * These accessors work without a map, returning an empty item, false or an empty path instead.
     */
    public final CacheItem getCacheItem(String url) {
        return ((cacheMap != null)? cacheMap.getItem(url): CacheItem.empty());
    }

    public final boolean isLoaded(String key) {
        return ((cacheMap != null)? cacheMap.isLoaded(key): false);
    }

    public final boolean contains(String key) {
        return ((cacheMap != null)? cacheMap.contains(key): false);
    }

    public final String getFilePath(String key) {
        return ((cacheMap != null)? cacheMap.getFilePath(key): "");
    }

    /**
     * A reply counts as current when its AUDIO_CACHE_FILENAME equals currentFile, or is handled
     * anyway when the key is loaded in the current map. The actions are tested one after another
     * with separate ifs, and each intent carries one action, so one block runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String file = intent.getStringExtra("com.example.kygoalbumoffline.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent =
                    ((file != null) && (file.equals(currentFile)));

            if ("com.example.kygoalbumoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.example.kygoalbumoffline.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    // Replies for another cache file whose key is not loaded here are ignored, so
                    // the map and pending set are left alone.
                    if (isCurrent || (cacheMap.isLoaded(key))) {
                        String path = intent.getStringExtra("com.example.kygoalbumoffline.extra.TO_PATH");

                        cacheMap.setStatus(key, CacheStatus.DOWNLOADING);
                        // Re-adding the key lets the later DOWNLOADED, CANCELLED or ERROR reply
                        // find it pending and lower the count.
                        addPendingUrl(key);
                        Intent cacheIntent =
                                new Intent("com.example.kygoalbumoffline.AudioCache.broadcast.DOWNLOADING");
                        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        cacheIntent.putExtra("com.example.kygoalbumoffline.extra.FROM_URI", key);
                        cacheIntent.putExtra("com.example.kygoalbumoffline.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(cacheIntent);
                    }
                }
            }

            // Marks the key downloaded, sends autoplay if asked, clears it from the pending set
            // and broadcasts DOWNLOADED; a download tagged for another file is also forwarded to
            // AudioCacheUpdater below.
            if ("com.example.kygoalbumoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.example.kygoalbumoffline.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrent || (cacheMap.isLoaded(key))) {
                        String path = intent.getStringExtra("com.example.kygoalbumoffline.extra.TO_PATH");

                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.example.kygoalbumoffline.extra.AUTOPLAY", false);
                        // A PendingIntent that was cancelled is skipped without any report.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.kygoalbumoffline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Whether to lower the count must be decided before the key leaves the
                        // pending set, because isPending would be false afterwards.
                        boolean decrement = (isCurrent || isPending(key));
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        if (decrement) {
                            activeDownloads -= 1;
                            // Clamping at zero keeps stray replies from driving the count
                            // negative; at zero the map is saved if changed and the foreground
                            // notification is removed along with the service's foreground state.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // a download for another cache file is recorded in that file
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.example.kygoalbumoffline.extra.TO_PATH");
                        if ((file != null) && (!file.isEmpty()) &&
                                (key != null) && (!key.isEmpty()) &&
                                (path != null) && (!path.isEmpty())) {

                            // All of the downloader's extras are copied, then the file, key and
                            // path are set explicitly. AudioCacheUpdater answers through
                            // AudioCacheUpdaterReceiver. A key loaded here but tagged for another
                            // file passes through both blocks; its pending entry is already gone,
                            // so the updater's reply does not lower the count a second time.
                            Intent cacheIntent =
                                    new Intent("com.example.kygoalbumoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                            getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                cacheIntent.putExtras(intent.getExtras());
                            }
                            cacheIntent.putExtra("com.example.kygoalbumoffline.extra.AUDIO_CACHE_FILENAME", file);
                            cacheIntent.putExtra("com.example.kygoalbumoffline.extra.KEY", key);
                            cacheIntent.putExtra("com.example.kygoalbumoffline.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, cacheIntent);
                        }
                    }
                }
            }

            // Updates the shared notification only; the map is not touched by progress.
            if ("com.example.kygoalbumoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.example.kygoalbumoffline.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrent || (cacheMap.isLoaded(key))) {
                        long bytesRead =
                                intent.getLongExtra("com.example.kygoalbumoffline.extra.PROGRESS_BYTES", 0);
                        long bytesTotal =
                                intent.getLongExtra("com.example.kygoalbumoffline.extra.TOTAL_BYTES", 0);
                        String filePath =
                                intent.getStringExtra("com.example.kygoalbumoffline.extra.TO_PATH");
                        // The name is taken after the last '/' or, failing that, the last '\\'.
                        // For example "/cache/abc.mp3" gives "abc.mp3", and a path with neither
                        // separator is shown whole.
                        String fileName = "";
                        if (filePath != null) {
                            fileName = filePath;
                            int nameStart =
                                    fileName.lastIndexOf('/');
                            if (nameStart < 0) {
                                nameStart = fileName.lastIndexOf('\\');
                            }
                            if (nameStart >= 0) {
                                fileName = fileName.substring(nameStart + 1);
                            }
                        }
                        // Byte counts are passed to setProgress as int maximum and current values,
                        // with a determinate bar.
                        Notification notification =
                            createNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) bytesTotal,
                                        (int) bytesRead, false).build();

                        // Uses the same id as the foreground notification from download, so the
                        // update replaces that notification in place.
                        notificationManager.notify(
                                R.id.audio_download_notification, notification);
                    }
                }
            }

            // Marks the key CANCELLED, then does the same pending and count bookkeeping as
            // DOWNLOADED, including the save and stopForeground at zero.
            if ("com.example.kygoalbumoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.kygoalbumoffline.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrent || (cacheMap.isLoaded(key))) {
                        cacheMap.setStatus(key, CacheStatus.CANCELLED);

                        if (isCurrent || (isPending(key))) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // Marks the key ERROR and sends the downloader's message when one is present, or a
            // bare ERROR otherwise, before the usual pending and count bookkeeping.
            if ("com.example.kygoalbumoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.kygoalbumoffline.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrent || (cacheMap.isLoaded(key))) {
                        cacheMap.setStatus(key, CacheStatus.ERROR);

                        String error =
                                intent.getStringExtra("com.example.kygoalbumoffline.extra.ERROR_MESSAGE");
                        if ((error != null) && (error.length() > 0)) {
                            Intent cacheIntent =
                                    new Intent("com.example.kygoalbumoffline.AudioCache.broadcast.ERROR");
                            cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The same extras as broadcastErrorMessage: the message and the key.
                            cacheIntent.putExtra("com.example.kygoalbumoffline.extra.ERROR_MESSAGE", error);
                            cacheIntent.putExtra("com.example.kygoalbumoffline.extra.FILE", key);
                            localBroadcastManager.sendBroadcast(cacheIntent);
                        } else {
                            broadcastError();
                        }

                        if (isCurrent || (isPending(key))) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only replies for savingFile are accepted, so a late reply for an earlier save is dropped.
     * Each outcome clears savingFile, which allows the next save, and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.kygoalbumoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.example.kygoalbumoffline.extra.FILENAME");
                if ((file != null) && (file.equals(savingFile))) {
                    // Only a SAVED reply moves lastSaveMillis, to when that save started, so a
                    // change made while it ran is still saved later. A cancelled or failed save
                    // leaves the map counted as changed.
                    lastSaveMillis = saveStartMillis;
                    Intent cacheIntent =
                            new Intent("com.example.kygoalbumoffline.AudioCache.broadcast.SAVED");
                    cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cacheIntent.putExtra(
                            "com.example.kygoalbumoffline.extra.FILENAME", file);
                    localBroadcastManager.sendBroadcast(cacheIntent);
                    savingFile = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        // startLoader may skip the load if that name is already loading; the reset
                        // on the next line clears queuedFile in that case too.
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.example.kygoalbumoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.example.kygoalbumoffline.extra.FILENAME");
                if ((file != null) && (file.equals(savingFile))) {
                    // Listeners are told of the cancel under FILENAME; the map stays counted as
                    // changed.
                    broadcastCancelled(file);
                    savingFile = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.example.kygoalbumoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.example.kygoalbumoffline.extra.FILENAME");
                if ((file != null) && (file.equals(savingFile))) {
                    // Sent without a file name or message, as broadcastError always is.
                    broadcastError();
                    savingFile = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * A LOADED reply is handled either as a merge, when MERGE_AND_DELETE is set, or as a plain
     * load of the selected file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.kygoalbumoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.example.kygoalbumoffline.extra.FILENAME");
                if ((file != null) && (file.length() > 0)) {
                    boolean deleteIfMoved =
                            intent.getBooleanExtra("com.example.kygoalbumoffline.extra.MERGE_AND_DELETE", false);
                    if (deleteIfMoved) {
                        if ((file != null) && (file.length() > 0)) {
                            // The merge acts only for a file other than the current one and only
                            // when cacheMaps holds a map under that file name; otherwise the reply
                            // does nothing.
                            if (!file.equals(currentFile)) {
                                AudioCacheMap map = getCacheMap(file);
                                if (map != null) {
                                    if (map != null) {
                                        map.deleteListener = cacheMapListener;
                                        map.statusListener = statusListener;
                                        // copyFrom is called on the loaded map with the current
                                        // map, then the loaded map becomes current and is
                                        // registered under currentFile, so the current name now
                                        // points at the merged map.
                                        if ((map != cacheMap) && (cacheMap != null)) {
                                            map.copyFrom(cacheMap);
                                        }
                                        cacheMap = map;
                                        putCacheMap(currentFile, cacheMap);
                                    }

                                    // the merged cache file is no longer needed
                                    File target = getFileStreamPath(file);
                                    final String onFile = target.getAbsolutePath();
                                    if (target.exists()) {
                                        FileDeleter task =
                                                new FileDeleter(
                                                        new FileDeleter.DeleteCallback() {
                                                            @Override
                                                            public void onDeleted(boolean isDeleted) {
                                                            }
                                                        });
                                        task.execute(onFile);
                                    }

                                    // The flag keeps mergeAndDelete from requesting this file
                                    // again, the registry entry for the old name is dropped, and
                                    // the change stamp makes the next saveIfChanged write the
                                    // merged map under currentFile.
                                    markNotFound(AudioCacheService.this, file);
                                    if ((file != null) && (file.length() > 0) && (cacheMaps != null)) {
                                        cacheMaps.remove(file);
                                    }
                                    lastChangeMillis = System.currentTimeMillis();
                                    broadcastLoaded(file);
                                }
                            }
                        }
                    } else {
                        // A plain load is applied only if the user is still on that file. A late
                        // result for a file switched away from is ignored, but loadingFile is
                        // cleared for it so that the file can be loaded again.
                        if (file.equals(currentFile)) {
                            // loadingFile is still this name during selectFile, so if no map is
                            // registered, the load it would start is refused; clearing loadingFile
                            // afterwards frees the name for later loads.
                            selectFile(file, true);
                            if (file.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            // Stamps a change so the loaded map counts as unsaved and the next
                            // saveIfChanged writes it.
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(file);
                            loadingFile = "";
                        } else if (file.equals(loadingFile)) {
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.example.kygoalbumoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.example.kygoalbumoffline.extra.FILENAME");
                // Only the running plain load can be cancelled; a cancel for another name is
                // ignored.
                if ((file != null) && (file.equals(loadingFile))) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            } else if ("com.example.kygoalbumoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.example.kygoalbumoffline.extra.FILENAME");
                boolean isDelete =
                        intent.getBooleanExtra("com.example.kygoalbumoffline.extra.MERGE_AND_DELETE", false);
                // A merge request whose file is missing only records the flag; a plain load of
                // loadingFile reports a bare error and frees the name.
                if (isDelete) {
                    markNotFound(AudioCacheService.this, file);
                } else if ((file != null) && (file.equals(loadingFile))) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.example.kygoalbumoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.example.kygoalbumoffline.extra.FILENAME");
                boolean isDelete =
                        intent.getBooleanExtra("com.example.kygoalbumoffline.extra.MERGE_AND_DELETE", false);
                // Errors from merge requests are ignored and set no flag, so a later
                // mergeAndDelete asks for that file again.
                if ((!isDelete) && (file != null) && (file.equals(loadingFile))) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles replies to the SET_DOWNLOADED requests forwarded for other cache files. SAVED sends
     * autoplay if asked and broadcasts DOWNLOADED; a key still pending also finishes its count
     * here. CANCELLED and ERROR only do the pending and count bookkeeping, and only for a pending
     * key, without any broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.kygoalbumoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.kygoalbumoffline.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.example.kygoalbumoffline.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.example.kygoalbumoffline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.kygoalbumoffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // A pending key is still counted in activeDownloads, so it is removed and the
                    // count lowered here, with the save and stopForeground step at zero.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key that is no longer pending was already counted down, so only the
                        // DOWNLOADED broadcast is sent.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.example.kygoalbumoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.kygoalbumoffline.extra.KEY");
                // Only a pending key changes anything; the count drops and, at zero, the map is
                // saved if changed and the foreground notification is removed.
                if ((key != null) && (key.length() > 0) && (isPending(key))) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.kygoalbumoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.kygoalbumoffline.extra.KEY");
                // Same bookkeeping as the cancel case; no error broadcast is sent for a failed
                // update.
                if ((key != null) && (key.length() > 0) && (isPending(key))) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
