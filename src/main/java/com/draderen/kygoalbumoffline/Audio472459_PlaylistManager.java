/*
 * Background worker that loads a playlist from a file, expands the current playlist from
 * string-array resources, and saves it back, handling one queued intent at a time on the
 * IntentService worker thread. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static query methods can read progress from any Context without a
 * service instance. Results go out as local broadcasts whose actions are getPackagePrefix plus a
 * suffix. Loaded or expanded playlists are also passed to AudioService and stored in the static
 * currentPlaylist, which expand and save then operate on. A CANCEL intent is handled in
 * onStartCommand on the main thread, which flags the worker and cancels the live loader or
 * expander.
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

public class Audio472459_PlaylistManager extends IntentService {
    /**
     * In-memory copy of the last status written by writeStatus; broadcastError and onDestroy read
     * this rather than the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel whatever
     * loader or expander the worker thread last assigned; savePlaylist also reuses this field for
     * its save-side loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    // Playlist this PlaylistManager is currently working with (loading/expanding/saving)
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared, so every later check in
     * this instance sees the cancellation.
     */
    private volatile boolean cancelled;

    public Audio472459_PlaylistManager() {
        super("Audio472459_PlaylistManager");
    }

    /**
     * A MAX_AGE_MILLISECS of 0 makes loadPlaylist accept a file of any age; an intent lacking that
     * extra would instead get the one-day default of 86,400,000 ms read in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                Audio472459_PlaylistManager.getPackagePrefix() + "action.LOAD",
                null, context, Audio472459_PlaylistManager.class);
        intent.putExtra("com.sampledev.kygoalbumoffline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.sampledev.kygoalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Called from onHandleIntent to load a new Playlist.
     */
    private Playlist loadPlaylist(final String filename,
            final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                // A missing file throws FileNotFoundException, which is caught below ahead of the
                // broader IOException and reported as NOT_FOUND.
                loader.open(this, filename);
                // Skip the age check and the playlist if the loader was
                // cancelled or failed.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A loader that was cancelled but did not fail writes no status here;
                    // onHandleIntent then sees isCancelled and writes CANCELLED_LOADING.
                    if (loader.hasFailed()) {
                        writeStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: now 1,000,000 and timestamp 900,000 give an age of 100,000 ms,
                    // stale only if maxAgeMillis is positive and below that.
                    long age = now - loader.timestamp;
                    // If maxAgeMillis == 0, use any age.
                    if (maxAgeMillis > 0
                            && (age < 0 || age > maxAgeMillis)) {
                        // A negative age, meaning a timestamp later than now, also counts as stale
                        // whenever a limit is set.
                        writeStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        // Extract the playlist from the loaded data
                        playlist = loader.load(this);
                        writeStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent checks for
                        // cancellation and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                writeStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    /**
     * Reads the status that writeStatus persisted under the STATUS key and returns UNKNOWN when
     * nothing is stored; a stored name that matches no PlaylistStatus constant makes Enum.valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.sampledev.kygoalbumoffline.Audio472459.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                s = Enum.valueOf(PlaylistStatus.class, name);
            }
        }
        return s;
    }

    /**
     * Action strings are this prefix plus a suffix, for example prefix + "action.LOAD" for
     * requests and prefix + "broadcast.PLAYLIST_SAVED" for results.
     */
    public static String getPackagePrefix() {
        return "com.sampledev.kygoalbumoffline.Audio472459.PlaylistManager.";
    }

    /**
     * Replaces the shared static playlist that EXPAND and SAVE intents operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // -------------- PRIVATE METHODS --------------
    private void savePlaylist(Playlist pl, String filename) {
        // A null playlist or a null or empty filename skips straight to the error path at the end,
        // which writes ERROR_SAVING and broadcasts ERROR with the filename.
        if (pl != null && filename != null && !"".equals(filename)) {
            writeStatus(PlaylistStatus.SAVING);
            // The loader wraps the existing playlist and is stored in the shared field; onDestroy
            // leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(pl);
            Intent intent = null;
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                writeStatus(PlaylistStatus.SAVED);
                // broadcast PLAYLIST_SAVED
                intent = new Intent();
                intent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.sampledev.kygoalbumoffline.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(intent);
                // Returning here keeps a successful save off the error path below.
                return;
            } catch (IOException e) {
                // An IOException from save falls through to ERROR_SAVING and an ERROR broadcast.
                e.printStackTrace();
            }
        }
        // Error
        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first, then persists the name with commit, which blocks until written;
     * this runs on the worker thread because every caller is reached from onHandleIntent.
     */
    private void writeStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.sampledev.kygoalbumoffline.Audio472459.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the in-memory status, so callers write the specific error status before
     * calling; the filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getPackagePrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.kygoalbumoffline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.sampledev.kygoalbumoffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.sampledev.kygoalbumoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    // -------------- METHODS TO PROVIDE STATE-SPECIFIC INFORMATION --------------

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they reflect the last status written by any
     * instance and need only a Context, not a running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    // -------------- OVERRIDE ANDROID LIFE-CYCLE METHODS --------------
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // Cancel loader/expander
        // Note:  don't cancel if saving, let it finish
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // The expander check does not depend on the status, unlike the loader check above.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // LOAD writes LOADING and rejects a null or empty filename with ERROR_LOADING;
            // otherwise it loads and reports exactly one of cancelled, loaded or not loaded.
            if ((Audio472459_PlaylistManager.getPackagePrefix() + "action.LOAD").equals(action)) {
                writeStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.sampledev.kygoalbumoffline.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra(
                        "com.sampledev.kygoalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loading finishes, so a cancel arriving
                    // mid-load reports CANCELLED_LOADING even if loadPlaylist already wrote FRESH
                    // and handed the playlist to AudioService; the expander test also catches an
                    // expander cancelled earlier in this instance.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // broadcast PLAYLIST_LOADED
                            Intent i = new Intent();
                            i.setAction(getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so a
                            // receiver calling getCurrentPlaylist sees the new playlist.
                            setCurrentPlaylist(playlist);
                            i.putExtra("com.sampledev.kygoalbumoffline.PlaylistManager.extra.FILENAME", filename);
                            i.putExtra("com.sampledev.kygoalbumoffline.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcaster.sendBroadcast(i);
                        }
                    } else {
                        // broadcast PLAYLIST_NOT_LOADED
                        Intent i = new Intent();
                        i.setAction(getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is whatever loadPlaylist last wrote: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        i.putExtra("com.sampledev.kygoalbumoffline.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.sampledev.kygoalbumoffline.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(i);
                    }
                }
            } else if ((Audio472459_PlaylistManager.getPackagePrefix() + "action.EXPAND").equals(action)) {
                // EXPAND builds a new playlist from the current one plus four string arrays named
                // by resource ids in the intent, keeping the old id, title, description, source,
                // tags and extras.
                writeStatus(PlaylistStatus.EXPANDING);
                // The static is read once into a local, so a later setCurrentPlaylist call cannot
                // change which playlist this expansion works from.
                final Playlist oldPl = currentPlaylist;
                if (oldPl != null) {
                    Playlist newPl = null;
                    String oldPlId = oldPl.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra(
                            "com.sampledev.kygoalbumoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.sampledev.kygoalbumoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descResId = intent.getIntExtra(
                            "com.sampledev.kygoalbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra(
                            "com.sampledev.kygoalbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(
                            "com.sampledev.kygoalbumoffline.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving whatever SAVE_AFTER_EXPANDING says; a null
                    // filename leaves the flag as given, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean save = ("".equals(filename)) ? false : intent
                            .getBooleanExtra("com.sampledev.kygoalbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);
                    // A cancel received before expansion starts ends the intent here with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPl.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(oldPl.id,
                                    oldPl.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descResId);
                                String[] types = resources.getStringArray(typesResId);
                                expander.description = oldPl.description;
                                expander.source = oldPl.source;
                                expander.tags = oldPl.tags;
                                expander.extras = oldPl.extras;
                                newPl = expander.expand(files, titles,
                                        descriptions, types).build();
                            }
                        }
                    }

                    // A cancellation during expand takes precedence over any playlist that was
                    // built.
                    if (expander != null && expander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlId);
                    } else if (newPl != null) {
                        writeStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(newPl);
                        if (newPl != null) {
                            // broadcast PLAYLIST_EXPANDED
                            Intent i = new Intent();
                            i.setAction(getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, currentPlaylist is updated before PLAYLIST_EXPANDED
                            // goes out.
                            setCurrentPlaylist(newPl);
                            i.putExtra("com.sampledev.kygoalbumoffline.PlaylistManager.extra.PLAYLIST_ID",
                                    newPl.id);
                            broadcaster.sendBroadcast(i);
                        }
                        // Saving runs after the EXPANDED status and broadcast, moving the status
                        // on to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            // Save the new Playlist to file,
                            // broadcasting PLAYLIST_SAVED when done.
                            savePlaylist(newPl, filename);
                        }
                    } else {
                        // Reached when no playlist was built, such as when getResources returned
                        // null.
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the ERROR
                    // broadcast carries neither a filename nor an id.
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ((Audio472459_PlaylistManager.getPackagePrefix() + "action.SAVE").equals(action)) {
                // SAVE writes the current static playlist to the given filename; savePlaylist
                // writes SAVING again and handles null arguments.
                writeStatus(PlaylistStatus.SAVING);
                Playlist pl = currentPlaylist;
                String filename = intent.getStringExtra(
                        "com.sampledev.kygoalbumoffline.PlaylistManager.extra.FILENAME");
                savePlaylist(pl, filename);

            } else if ((Audio472459_PlaylistManager.getPackagePrefix() + "action.CANCEL").equals(action)) {
                // Nothing to do here; cancelling is handled in onStartCommand.
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while an earlier intent is still being handled; the intent still goes to super
        // and later reaches onHandleIntent, where it does nothing.
        if (intent != null
                && (Audio472459_PlaylistManager.getPackagePrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
