/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time, and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in shared preferences, so the static is* helpers can read progress from any
 * context. A loaded or expanded playlist is stored in the static currentPlaylist, which the expand
 * and save actions then read, and is also passed to AudioService. A cancel intent is handled in
 * onStartCommand on the calling thread, where it flags the service, marks the loader or expander
 * cancelled and stops the service.
 */
package com.draderen.kygoalbumoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * An IntentService that executes asynchronous tasks related to playlists. Asynchronous tasks are
 * loading, expanding and saving playlists.
 */
public class Audio471013_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name below begins with this prefix, which getActionPrefix
     * returns; the extra keys use a shorter prefix of their own.
     */
    static final String ACTION_PREFIX = "com.draderen.kygoalbumoffline.Audio471013.PlaylistManager.";
    static final String ACTION_LOAD = "com.draderen.kygoalbumoffline.Audio471013.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.draderen.kygoalbumoffline.Audio471013.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.draderen.kygoalbumoffline.Audio471013.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.draderen.kygoalbumoffline.Audio471013.PlaylistManager.action.CANCEL";
    static final String ACTION_PLAYLIST_LOADED = "com.draderen.kygoalbumoffline.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.draderen.kygoalbumoffline.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.draderen.kygoalbumoffline.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = "com.draderen.kygoalbumoffline.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = "com.draderen.kygoalbumoffline.Audio471013.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_KEY_FILENAME = "com.draderen.kygoalbumoffline.PlaylistManager.extra.FILENAME";
    static final String EXTRA_KEY_MAX_AGE_MILLISECS = "com.draderen.kygoalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_KEY_STATUS = "com.draderen.kygoalbumoffline.PlaylistManager.extra.STATUS";
    static final String EXTRA_KEY_PLAYLIST_ID = "com.draderen.kygoalbumoffline.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_KEY_FILES_RES_ID = "com.draderen.kygoalbumoffline.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_KEY_TITLES_RES_ID = "com.draderen.kygoalbumoffline.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = "com.draderen.kygoalbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_KEY_TRACK_TYPES_RES_ID = "com.draderen.kygoalbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = "com.draderen.kygoalbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String PLAYLIST_MANAGER_PREFS_KEY = "com.draderen.kygoalbumoffline.Audio471013.PlaylistManager";
    static final String PREFS_KEY_STATUS = "STATUS";
    /**
     * 24 hours in milliseconds, used only when a load intent carries no max-age extra;
     * createLoadIntent always puts 0, which turns the age check off.
     */
    static final long PLAYLIST_DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives each service instance and is visible to the static accessors; load
     * and expand replace it on success, and save reads it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and the cancel path writes what the worker reads.
     */
    private volatile PlaylistStatus			   status       = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader   loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and not cleared afterwards, so later load or expand work in the
     * same instance ends as cancelled.
     */
    private volatile boolean				   cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio471013_PlaylistManager(){

        // Call constructor of the super class.
        super("Audio471013_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String filename){

        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio471013_PlaylistManager.class);
        intent.putExtra(EXTRA_KEY_FILENAME, filename);
        intent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /*
     * Read given filename from storage.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis){

        Playlist playlist = null;

        // Kept in a field, not a local, so onStartCommand and onDestroy can mark it cancelled
        // while it runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {

                // The clock is read before open, so time spent opening the file does not count
                // toward its age.
                final long currentTimeMillis = System.currentTimeMillis();

                loader.open(this, filename);

                // A cancelled loader returns null without changing the status; onHandleIntent then
                // sees the cancellation and reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {

                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);

                    return null;

                }

                final long fileAgeMillis = currentTimeMillis - loader.timestamp;

                // A max age of 0 or less loads the file whatever its age. Otherwise the file must
                // be no older than the limit and not dated in the future: with now at 100,000,000
                // and a timestamp of 98,200,000 the age is 1,800,000 ms, well inside the default
                // 86,400,000.
                if (maxAgeMillis <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)) {

                    playlist = loader.load(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);

                } else {

                    // A stale file yields null, so onHandleIntent broadcasts PLAYLIST_NOT_LOADED
                    // with status STALE.
                    setStatus(PlaylistStatus.STALE);
                }

            } catch (final FileNotFoundException fne) {

                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to record NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (final IOException ioe) {

                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }

    /*
     * Read status and return its value.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper){

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_KEY, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFS_KEY_STATUS)) {

            final String statusName = preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistStatus constant.
            result = PlaylistStatus.valueOf(statusName);
        }

        return result;
    }

    /*
     * Return the prefix of this service's actions.
     */
    public static String getActionPrefix(){

        return ACTION_PREFIX;
    }

    /*
     * Set given playlist to be the current playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist){

        currentPlaylist = playlist;
    }

    /*
     * Save given playlist using given filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename){

        // A null or empty argument, or an IOException from save, ends at the ERROR_SAVING status
        // and error broadcast after this block; only a successful save returns early.
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Because status SAVING is set first, onDestroy leaves this loader running instead of
            // cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;

            try {

                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                final Intent intent = new Intent();

                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_KEY_FILENAME, filename);

                broadcastManager.sendBroadcast(intent);

                return;

            } catch (final IOException e) {

                e.printStackTrace();
            }

        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /*
     * Save current status.
     */
    private void setStatus(final PlaylistStatus status){

        this.status = status;

        // commit writes synchronously, so a readStatus call made after this returns sees the new
        // value.
        final SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS_KEY, MODE_PRIVATE);
        if (preferences != null) {

            final SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {

                preferencesEditor.putString(PREFS_KEY_STATUS, status.name());
                preferencesEditor.commit();
            }
        }

    }

    /*
     * Broadcast an error message. Add information about given filename and/or given playlist ID if
     * not null.
     */
    private void broadcastError(final String filename, final String playlistId){

        final Intent intent = new Intent();

        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries the status field, so callers set the error status before calling
        // this.
        intent.putExtra(EXTRA_KEY_STATUS, status.name());

        if (filename != null) intent.putExtra(EXTRA_KEY_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist(){

        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper){

        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /*
     * Return true if current status indicates loading or expanding. Return false otherwise.
     */
    static boolean isLoading(final ContextWrapper contextWrapper){

        final PlaylistStatus playlistStatus = readStatus(contextWrapper);

        // EXPANDING counts as loading here and also as saving in isSaving.
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /*
     * Return true if current status indicates saving or expanding. Return false otherwise.
     */
    static boolean isSaving(final ContextWrapper contextWrapper){

        final PlaylistStatus playlistStatus = readStatus(contextWrapper);

        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /*
     * @see android.app.IntentService#onCreate().
     */
    @Override
    public void onCreate(){

        super.onCreate();

        // Every broadcast in this class goes through this manager, so it must exist before
        // onHandleIntent runs; IntentService calls onCreate first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
     * Cancel loader or expander if running.
     *
     * @see IntentService#onDestroy()
     */
    @Override
    public void onDestroy(){

        // A loader that is saving is not cancelled, so destroying the service does not cut a save
        // short.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {

            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {

            expander.cancel();
        }

        super.onDestroy();
    }

    /*
     * Loader, expander or save worker. Broadcast result after finishing work.
     *
     * @see android.app.IntentService#onHandleIntent(android.content.Intent).
     */
    @Override
    protected void onHandleIntent(final Intent intent){

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                /*
                 * Load action.
                 */
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
                // The 24-hour default applies only when the extra is absent.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS, PLAYLIST_DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {

                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The cancel check comes after loadPlaylist, so a playlist loaded just before
                    // cancelling is dropped here, although loadPlaylist has already handed it to
                    // AudioService.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                        return;
                    }

                    if (playlist != null) {

                        if (playlist != null) {

                            final Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is set before sending, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                    } else {

                        final Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status set in loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, tells receivers why nothing was loaded.
                        broadcastIntent.putExtra(EXTRA_KEY_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                /*
                 * Expand action.
                 */
                boolean saveAfterExpanding = false;

                setStatus(PlaylistStatus.EXPANDING);

                Playlist origPlaylist = null;
                // Expansion starts from the current playlist; with none, the outer else reports
                // ERROR_EXPANDING with neither a filename nor an ID.
                if ((origPlaylist = currentPlaylist) != null) {

                    final String origPlaylistId = origPlaylist.id;

                    // Missing resource IDs default to 0, and getStringArray throws
                    // Resources.NotFoundException for an ID that does not exist.
                    final int         filesResId  = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
                    final int         titlesResId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
                    final int         descsResId  = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
                    final int         typesResId  = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
                    final String      filename    = intent.getStringExtra(EXTRA_KEY_FILENAME);
                    // Saving needs a non-empty filename and the extra set to true; a null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false);

                    final String[] files;
                    final String[] titles;
                    final String[] desc;
                    final String[] types;

                    Playlist playlist = null;

                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);

                        return;

                    } else if (origPlaylist == null) {

                        /*
                         * Do nothing.
                         */

                    } else {

                        final Resources resources = getResources();
                        if (resources != null) {

                            // Stored in the field so a cancel can reach it; the expander is built
                            // from the original's ID and title and is given its description,
                            // source, tags and extras.
                            expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);

                            if (expander != null) {

                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                desc = resources.getStringArray(descsResId);
                                types = resources.getStringArray(typesResId);

                                expander.description = origPlaylist.description;
                                expander.source = origPlaylist.source;
                                expander.tags = origPlaylist.tags;
                                expander.extras = origPlaylist.extras;
                                playlist = expander.expand(files, titles, desc, types).build();
                            }
                        }

                    }

                    // Cancellation during expand wins over any result: the playlist is discarded
                    // and CANCELLED_EXPANDING is reported.
                    if (expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);

                        return;
                    }

                    if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {

                            final Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs in the same worker call after the expanded broadcast, so
                        // the status moves from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {

                            savePlaylist(playlist, filename);

                        }

                    } else {

                        // Reached when expand produced no playlist or when no Resources object was
                        // available.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);

                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                }

            } else if (ACTION_SAVE.equals(action)) {

                /*
                 * Save action.
                 */
                setStatus(PlaylistStatus.SAVING);

                // savePlaylist sets SAVING again itself; a null currentPlaylist or a missing
                // filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_KEY_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {

                /*
                 * Do nothing.
                 */
            }

        }

    }

    /*
     * Cancel loader or expander if running.
     *
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int).
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId){

        if (intent != null) {

            final String action = intent.getAction();

			/*
			 * Cancel loader and expander if running, then stop the service.
			 */
            if (ACTION_CANCEL.equals(action)) {

                // This runs on the main thread as soon as the cancel intent arrives, before the
                // worker reaches any queued intent, so the flag and the cancel calls reach work
                // already in progress.
                cancelled = true;

                if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null) expander.cancel();

                // stopSelf ends the service, which calls onDestroy and its own cancel checks.
                stopSelf();

            }

        }

        // The cancel intent is still passed to super, which queues it for onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
