/*
 * Runs playlist work on an IntentService worker thread, chosen by the intent action: LOAD reads a
 * playlist file, EXPAND builds a fuller playlist from string-array resources, and SAVE writes the
 * current playlist to a file. Outcomes are reported as local broadcasts. Progress is recorded as a
 * PlaylistStatus in a volatile field and in shared preferences, so other components can poll it
 * through readStatus and the isLoading/isExpanding/isSaving helpers. The static lastPlaylist
 * carries the playlist between requests: LOAD sets it, EXPAND reads and replaces it, and SAVE
 * writes it. A CANCEL action is handled on the main thread in onStartCommand, which flags the
 * shared loader and expander that the worker checks after its call returns.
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

public class Audio472452_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance while the process lives; it is written by
     * LOAD, EXPAND and setLastPlaylist and read by EXPAND, SAVE and getLastPlaylist.
     */
    private static Playlist lastPlaylist;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
     * nothing in this class resets it to false.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each EXPAND request and kept so onStartCommand and onDestroy can cancel it from
     * another thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Replaced by each load or save so CANCEL and onDestroy can reach the running loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * In-memory copy of the persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * read it for their STATUS extra.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;

    public Audio472452_PlaylistManager() {
        super("Audio472452_PlaylistManager");
        // UNKNOWN is only held in memory here; nothing is written to preferences until setStatus
        // runs.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist; an intent
     * without this extra gets the 24-hour default in onHandleIntent instead.
     */
    static Intent newLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent("com.draderen.kygoalbumoffline.Audio472452.PlaylistManager.action.LOAD", null, context, Audio472452_PlaylistManager.class);
        intent.putExtra("com.draderen.kygoalbumoffline.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.draderen.kygoalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Opens the file first to read its timestamp, rejects it as STALE if too old, and only then
     * loads the body and notifies AudioService. Null is returned on stale, failed, cancelled or
     * thrown cases, with status set to match except on cancel.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMs) {
        PlaylistStatus playliststatus;
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long startMs = System.currentTimeMillis();
                playlistLoader.open(this, playlistFilename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: with startMs 1,000,000 and a stored timestamp of 400,000, elapsedMs
                    // is 600,000, well under a one-day max of 86,400,000, so loading goes ahead; a
                    // timestamp later than now gives a negative value and counts as stale.
                    long elapsedMs = startMs - playlistLoader.timestamp;
                    // a max age of zero or less disables the staleness check
                    boolean tooOld;
                    if (maxAgeMs > 0L)
                    {
                        tooOld = elapsedMs < 0L || elapsedMs > maxAgeMs;
                    } else
                    {
                        tooOld = false;
                    }
                    if (tooOld)
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // FRESH is persisted before AudioService is handed the playlist.
                    playlist = playlistLoader.load(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled open falls through here with null and leaves status unchanged at
                // LOADING.
                return playlist;
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                playliststatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                playliststatus = PlaylistStatus.ERROR_LOADING;
            }
            // Only reached after an exception, so playlist is still null here.
            setStatus(playliststatus);
        }
        return playlist;
    }

    /**
     * Static so other components can check progress with any ContextWrapper. It returns UNKNOWN
     * when no status has been stored. valueOf throws IllegalArgumentException if the stored name
     * matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences name and the STATUS key must match those written in setStatus.
        SharedPreferences prefs = cw.getSharedPreferences("com.draderen.kygoalbumoffline.Audio472452.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.draderen.kygoalbumoffline.Audio472452.PlaylistManager.";
    }

    /**
     * Lets other code seed the playlist that a later EXPAND or SAVE request operates on.
     */
    static void setLastPlaylist(Playlist aPlaylist) {
        lastPlaylist = aPlaylist;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
     * broadcast. Otherwise the playlist is wrapped in a loader, saved, and announced with
     * PLAYLIST_SAVED carrying the filename.
     */
    private void savePlaylist(Playlist aPlaylist, String plfilename) {

        if (aPlaylist == null || plfilename == null || "".equals(plfilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(plfilename, null);
        } else {
            // SAVING also makes onDestroy leave this loader alone; a CANCEL intent still marks it
            // cancelled.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(aPlaylist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, plfilename);
                setStatus(PlaylistStatus.SAVED);
                Intent plsavedIntent = new Intent();
                plsavedIntent.setAction("com.draderen.kygoalbumoffline.Audio472452.PlaylistManager.broadcast.PLAYLIST_SAVED");
                plsavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                plsavedIntent.putExtra("com.draderen.kygoalbumoffline.PlaylistManager.extra.FILENAME", plfilename);
                broadcastManager.sendBroadcast(plsavedIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(plfilename, null);
            }
        }
    }

    /**
     * Updates the field first, then persists with commit(), which writes synchronously on the
     * calling worker thread, so the new value is readable through readStatus as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        SharedPreferences prefs = getSharedPreferences("com.draderen.kygoalbumoffline.Audio472452.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", aStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current status field, so callers set the failing status
     * before calling this; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String plfilename, String playlistid) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.draderen.kygoalbumoffline.Audio472452.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.draderen.kygoalbumoffline.PlaylistManager.extra.STATUS", status.name());
        if (plfilename != null) {
            errorIntent.putExtra("com.draderen.kygoalbumoffline.PlaylistManager.extra.FILENAME", plfilename);
        }
        if (playlistid != null) {
            errorIntent.putExtra("com.draderen.kygoalbumoffline.PlaylistManager.extra.PLAYLIST_ID", playlistid);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        // Matches EXPANDING only, while isLoading and isSaving also return true for EXPANDING.
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus currentStatus = readStatus(cw);
        return currentStatus == PlaylistStatus.LOADING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus currentStatus = readStatus(cw);
        return currentStatus == PlaylistStatus.SAVING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any onHandleIntent, so broadcastManager is set
        // before any broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Loader cancellation is skipped while SAVING so a save under way is not interrupted by
        // destruction; the expander is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null
                    && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null
                && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Returns without touching the status when no intent is delivered.
        if (intent == null) return;
        String action = intent.getAction();

        if ("com.draderen.kygoalbumoffline.Audio472452.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is persisted before the filename is checked, so pollers see activity even
            // when the request fails at once.
            setStatus(PlaylistStatus.LOADING);
            String plfilename = intent.getStringExtra("com.draderen.kygoalbumoffline.PlaylistManager.extra.FILENAME");
            // The default 24 * 60 * 60 * 1000 is 86,400,000 ms, which fits in an int before
            // widening to long; it applies only when the extra is absent.
            long maxAgeMs = intent.getLongExtra("com.draderen.kygoalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
            Playlist aplaylist = null;
            if (plfilename == null || "".equals(plfilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(plfilename, null);
            } else {
                aplaylist = loadPlaylist(plfilename, maxAgeMs);
                // Cancellation takes precedence over a result, so a playlist that finished loading
                // before CANCEL arrived is still reported as CANCELLED_LOADING and not stored.
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(plfilename, null);
                } else if (aplaylist != null) {
                    if (aplaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.draderen.kygoalbumoffline.Audio472452.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // lastPlaylist is updated before the broadcast so receivers calling
                        // getLastPlaylist see the new playlist.
                        lastPlaylist = aplaylist;
                        loadedIntent.putExtra("com.draderen.kygoalbumoffline.PlaylistManager.extra.FILENAME", plfilename);
                        loadedIntent.putExtra("com.draderen.kygoalbumoffline.PlaylistManager.extra.PLAYLIST_ID", aplaylist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // Reached for STALE, NOT_FOUND or ERROR_LOADING outcomes; the STATUS extra
                    // tells receivers which one occurred.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.draderen.kygoalbumoffline.Audio472452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.draderen.kygoalbumoffline.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.draderen.kygoalbumoffline.PlaylistManager.extra.FILENAME", plfilename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
        } else if ("com.draderen.kygoalbumoffline.Audio472452.PlaylistManager.action.EXPAND".equals(action)) {
            // Expands the playlist held in lastPlaylist using four string-array resource ids from
            // the intent, each defaulting to 0 when absent.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist aPlaylist = lastPlaylist;
            Playlist expandedPlaylist = null;
            if (aPlaylist != null) {
                String playlistid = aPlaylist.id;
                int filesResId = intent.getIntExtra("com.draderen.kygoalbumoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.draderen.kygoalbumoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.draderen.kygoalbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.draderen.kygoalbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String plfilename = intent.getStringExtra("com.draderen.kygoalbumoffline.PlaylistManager.extra.FILENAME");
                // Saving needs both the flag and a filename other than the empty string; a null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean doSave = !"".equals(plfilename) && intent.getBooleanExtra("com.draderen.kygoalbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // Checked before any resources are read, so a request cancelled before it starts
                // does no work.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, aPlaylist.id);
                    return;
                } else if (aPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistExpander(aPlaylist.id, aPlaylist.title);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Metadata is copied from the source playlist so the built playlist
                            // keeps its description, source, tags and extras.
                            playlistExpander.description = aPlaylist.description;
                            playlistExpander.source = aPlaylist.source;
                            playlistExpander.tags = aPlaylist.tags;
                            playlistExpander.extras = aPlaylist.extras;
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after expand returns, so a cancel during expansion discards any result.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistid);
                } else if (expandedPlaylist != null) {
                    // The order is: persist EXPANDED, notify AudioService, replace lastPlaylist,
                    // broadcast, then optionally save; the save moves the status on to SAVING and
                    // then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.draderen.kygoalbumoffline.Audio472452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        lastPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.draderen.kygoalbumoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (doSave) {
                        savePlaylist(expandedPlaylist, plfilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistid);
                }
            } else {
                // With no playlist to expand, the error broadcast carries neither filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.draderen.kygoalbumoffline.Audio472452.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist overrides this with ERROR_SAVING when lastPlaylist is null or the
            // filename is missing.
            setStatus(PlaylistStatus.SAVING);
            String plfilename = intent.getStringExtra("com.draderen.kygoalbumoffline.PlaylistManager.extra.FILENAME");
            savePlaylist(lastPlaylist, plfilename);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && "com.draderen.kygoalbumoffline.Audio472452.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                // The loader is marked cancelled by setting its state directly; loadPlaylist and
                // onHandleIntent see it through isCancelled.
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf() leads to onDestroy, which also cancels the pending or running loader and
            // expander; the CANCEL intent itself is still passed to super and matches no action in
            // onHandleIntent.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
