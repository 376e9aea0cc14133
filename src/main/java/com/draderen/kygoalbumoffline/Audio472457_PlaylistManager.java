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

/**
 * The PlaylistManager class responds to Intents which ask it to load, expand or save a playlist, and carries out the
 * requested task in the background.
 */
public class Audio472457_PlaylistManager extends IntentService
{

    /**
     * Namespace for actions, broadcasts and shared preferences.
     */
    private static final String BC_NS = "com.draderen.kygoalbumoffline.Audio472457.PlaylistManager";

    /**
     * Namespace for intent extras.
     */
    private static final String EXTRA_NS = "com.draderen.kygoalbumoffline.PlaylistManager";

    /**
     * Suffix appended to the namespace by getPrefsName().
     */
    private static final String PREFS_EXT = ".";

    /**
     * Extension to namespace for broadcasts.
     */
    private static final String BC_EXT = ".broadcast.";

    /**
     * Action for loading a playlist.
     */
    private static final String ACTION_LOAD = BC_NS + ".action.LOAD";

    /**
     * Action for expanding a playlist.
     */
    private static final String ACTION_EXPAND = BC_NS + ".action.EXPAND";

    /**
     * Action for saving a playlist.
     */
    private static final String ACTION_SAVE = BC_NS + ".action.SAVE";

    /**
     * Action for cancelling loading or expanding.
     */
    private static final String ACTION_CANCEL = BC_NS + ".action.CANCEL";

    /**
     * Extra data for file name string.
     */
    private static final String EXTRA_FILENAME = EXTRA_NS + ".extra.FILENAME";

    /**
     * Extra data for maximum cache age in milliseconds.
     */
    private static final String EXTRA_CACHE_AGE_MILLISECS = EXTRA_NS + ".extra.MAX_AGE_MILLISECS";

    /**
     * Extra data for a status string.
     */
    private static final String EXTRA_STATUS = EXTRA_NS + ".extra.STATUS";

    /**
     * Extra data for a playlist ID string.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_NS + ".extra.PLAYLIST_ID";

    /**
     * Extra data for title array resource ID.
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_NS + ".extra.TITLES_RES_ID";

    /**
     * Extra data for filename array resource ID.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_NS + ".extra.FILES_RES_ID";

    /**
     * Extra data for description array resource ID.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_NS + ".extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra data for track type array resource ID.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_NS + ".extra.TRACK_TYPES_RES_ID";

    /**
     * Extra data flag indicating that a playlist will be saved once expanded.
     */
    private static final String EXTRA_SAVE = EXTRA_NS + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast action for playlist loaded.
     */
    private static final String BCACT_PLAYLIST_LOADED = BC_NS + BC_EXT + "PLAYLIST_LOADED";

    /**
     * Broadcast action for playlist not loaded.
     */
    private static final String BCACT_PLAYLIST_NOT_LOADED = BC_NS + BC_EXT + "PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action for playlist not loading/expanding error.
     */
    private static final String BCACT_PLAYLIST_ERROR = BC_NS + BC_EXT + "ERROR";

    /**
     * Broadcast action for playlist expanded.
     */
    private static final String BCACT_PLAYLIST_EXPANDED = BC_NS + BC_EXT + "PLAYLIST_EXPANDED";

    /**
     * Broadcast action for playlist saved.
     */
    private static final String BCACT_PLAYLIST_SAVED = BC_NS + BC_EXT + "PLAYLIST_SAVED";

    /**
     * Broadcast manager for sending local broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Currently loaded playlist, if any.
     */
    private static Playlist currentPlaylist;

    /**
     * Current status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Object that loads or saves Playlist
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Object that expands Playlist
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Indicates whether loading or expanding process has been cancelled
     */
    private volatile boolean cancelled;

    /**
     * Constructs a new PlaylistManager object
     */
    public Audio472457_PlaylistManager()
    {
        // IntentService runs every queued intent one at a time on a single worker thread named
        // after this class, so load, expand and save never overlap within one instance.
        super(Audio472457_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent for loading a playlist
     *
     * @param context Context for intent
     * @param filename Name of saved playlist file
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        // The explicit component keeps the intent inside this app; the action string selects the
        // branch in onHandleIntent.
        Intent i = new Intent(ACTION_LOAD, null, context, Audio472457_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of zero turns the staleness check off, so a playlist started this way is
        // always accepted whatever its timestamp. Leaving the extra out would fall back to one day
        // in onHandleIntent.
        i.putExtra(EXTRA_CACHE_AGE_MILLISECS,
                0L);
        return i;
    }

    /**
     * Loads playlist data from specified file.
     *
     * @param filename Filename for saved playlist XML file
     * @param maxAge Maximum age of playlist data in milliseconds
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        // Returns null on stale, missing, unreadable or cancelled data; the status written to
        // preferences tells the caller which case it was.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // The clock is read before the file is read, so the age does not include the
                    // time spent reading.
                    final long age = now - loader.timestamp;
                    // A negative age means the saved timestamp is in the future and is treated as
                    // stale too. Example: maxAge 86400000 with data saved 90000000 ms ago gives
                    // STALE.
                    if (maxAge > 0L && (age < 0L || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.load(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Notifies the audio service before the LOADED broadcast goes out in
                    // onHandleIntent.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Common function for retrieving previously stored status from shared preferences.
     *
     * @param cw Context wrapper for shared preferences
     *
     * @return Retrieved status (or UNKNOWN if not found)
     */
    static PlaylistStatus readStatus(final ContextWrapper cw)
    {
        PlaylistStatus retrievedStatus = PlaylistStatus.UNKNOWN;

        // Status lives in shared preferences so other components can query it through the static
        // helpers without binding to the service.
        SharedPreferences sp = cw.getSharedPreferences(BC_NS, Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
        {
            // valueOf throws if the stored name is not a constant of PlaylistStatus, so a renamed
            // constant breaks reading of older stored values.
            retrievedStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return retrievedStatus;
    }

    /**
     * Returns namespace string as shared preferences identifier.
     */
    public static String getPrefsName()
    {
        // This name differs from the one readStatus and setStatus use, because of the trailing
        // suffix, so it points at a separate preferences file.
        return BC_NS + PREFS_EXT;
    }

    /**
     * Sets current playlist.
     * @param playlist Playlist
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes specified Playlist to specified file if possible, specifies error status if not.
     * @param playlist Playlist
     * @param filename Filename for saved playlist XML file
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // A null playlist, a null filename or an empty filename skips writing and falls through to
        // ERROR_SAVING plus an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Send success broadcast

                Intent intent = new Intent();
                intent.setAction(BCACT_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // The return skips the error path below; an IOException instead falls through to
                // it.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * Saves specified status in shared preferences.
     *
     * @param newStatus New status
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
        // The in-memory copy is what onDestroy and the broadcasts read; the preferences copy is
        // for other components.
        status = newStatus;
        SharedPreferences sp = getSharedPreferences(BC_NS, Context.MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null)
            {
                ed.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a status read straight after this call on
                // another thread sees the new value.
                ed.commit();
            }
        }
    }

    /**
     * Sends an error broadcast with specified extra data.
     *
     * @param filename Filename for saved playlist XML file (optional)
     * @param playlistId Playlist ID (optional)
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BCACT_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the status at the moment of sending, so setStatus must come before each
        // call.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Retrieves current playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Retrieves status information from shared preferences.
     *
     * @param cw Context wrapper for shared preferences
     *
     * @return true if expanding.
     */
    static boolean isExpanding(final ContextWrapper cw)
    {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Retrieves status information from shared preferences.
     *
     * @param cw Context wrapper for shared preferences
     *
     * @return true if loading or expanding
     */
    static boolean isLoadingOrExpanding(final ContextWrapper cw)
    {
        final PlaylistStatus retrievedStatus = readStatus(cw);
        return retrievedStatus == PlaylistStatus.LOADING || retrievedStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Retrieves status information from shared preferences.
     *
     * @param cw Context wrapper for shared preferences
     *
     * @return true if saving or expanding
     */
    static boolean isSavingOrExpanding(final ContextWrapper cw)
    {
        final PlaylistStatus retrievedStatus = readStatus(cw);
        return retrievedStatus == PlaylistStatus.SAVING || retrievedStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Called when the service is first instantiated.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the service is about to be destroyed, if running.
     */
    @Override
    public void onDestroy()
    {
        // Terminate any loading or expanding task, except saving.

        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles work to be carried out in the background.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                // Load playlist from specified file if it exists

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, cached data older than one day (86400000 ms) is reported as
                // stale.
                final long maxAge = intent.getLongExtra(EXTRA_CACHE_AGE_MILLISECS,
                        86400000L);
                if (filename != null && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Report success, failure or cancellation.

                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent bcIntent = new Intent();
                            bcIntent.setAction(BCACT_PLAYLIST_LOADED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            bcIntent.putExtra(EXTRA_FILENAME, filename);
                            bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bcIntent);
                        }
                    }
                    else
                    {
                        Intent bcIntent = new Intent();
                        bcIntent.setAction(BCACT_PLAYLIST_NOT_LOADED);
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING as left by
                        // loadPlaylist.
                        bcIntent.putExtra(EXTRA_STATUS, status.name());
                        bcIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bcIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                // Expansion builds on the playlist left by an earlier load; with none there is
                // nothing to expand.
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                Resources res = null;
                String[] titles = null, descriptions = null, trackTypes = null, filenames = null;

                // A missing resource ID defaults to 0, and getStringArray throws on an ID that
                // does not exist.
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean save;
                // A null filename still reads the save flag; savePlaylist then rejects it and
                // reports ERROR_SAVING.
                if ("".equals(filename))
                {
                    save = false;
                }
                else
                {
                    save = intent.getBooleanExtra(EXTRA_SAVE, false);
                }

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null && (res = getResources()) != null
                        && (expander = new Playlist.PlaylistExpander(playlist.id, playlist.title)) != null)
                {
                    filenames = res.getStringArray(filesResId);
                    titles = res.getStringArray(titlesResId);
                    descriptions = res.getStringArray(descriptionsResId);
                    trackTypes = res.getStringArray(trackTypesResId);

                    expander.description = playlist.description;
                    expander.source = playlist.source;
                    expander.tags = playlist.tags;
                    expander.extras = playlist.extras;

                    expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                }

                // Report cancellation, success or failure.

                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                }
                else if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // The audio service gets the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null)
                    {
                        Intent bcIntent = new Intent();
                        bcIntent.setAction(BCACT_PLAYLIST_EXPANDED);
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Current playlist is replaced only after a successful build, so a failed
                        // expansion keeps the old one.
                        currentPlaylist = expandedPlaylist;
                        bcIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(bcIntent);
                    }
                    if (save)
                    {
                        // The save runs in the same pass, so status moves EXPANDED, then SAVING,
                        // then SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist != null ? playlist.id : null);
                }

            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again when its inputs are valid; with invalid inputs
                // the status goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Do nothing - cancel flag  will be set in onStartCommand()
            }
        }
    }

    /**
     * Processes a call to start this service.
     *
     * Requests to cancel loading or expanding are handled here at once, before the request is queued.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // onStartCommand runs on the main thread while the worker may be busy, so a cancel takes
        // effect at once instead of waiting in the queue behind the work it cancels.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // The flag is never reset in this class, so it affects later requests handled by the
            // same instance.
            cancelled = true;

            // Terminate any loading or expanding task.

            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which does not cancel a save in progress.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
