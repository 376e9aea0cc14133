/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: it loads a
 * playlist file, expands the last playlist from string-array resources, or saves it, and reports
 * each outcome as an in-process local broadcast. A volatile status field is mirrored into shared
 * preferences, so the static helpers can query progress without a service instance. The static
 * lastPlaylist links the steps: a successful load or expand stores it, and expand and save read
 * it, so an expand needs an earlier load. Cancel intents act in onStartCommand on the main thread
 * and flag the loader and expander that the worker checks.
 */
package com.draderen.kygoalbumoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.draderen.kygoalbumoffline.Playlist.PlaylistExpander;
import com.draderen.kygoalbumoffline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472455_PlaylistManager extends IntentService {
   /**
    * Action and broadcast names start with this prefix, but the extras use the separate
    * EXTRA_PREFIX string, so senders and receivers must use these constants rather than build
    * names themselves.
    */
   static final String PREFIX = "com.example.kygoalbumoffline.Audio472455.PlaylistManager.";

   // Actions.
   public static final String ACTION_LOAD   = PREFIX + "action.LOAD";
   public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
   public static final String ACTION_SAVE   = PREFIX + "action.SAVE";
   public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

   // Broadcasts
   public static final String BROADCAST_LOADED   = PREFIX + "broadcast.PLAYLIST_LOADED";
   public static final String BROADCAST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_SAVED    = PREFIX + "broadcast.PLAYLIST_SAVED";
   public static final String BROADCAST_ERROR    = PREFIX + "broadcast.ERROR";

   // Permanent state.
   static final String SHARED_PREFS = "com.example.kygoalbumoffline.Audio472455.PlaylistManager"; // Contains: STATUS
   private static final String SHARED_PREF_STATUS = "STATUS"; // Value: PlaylistStatus.name()

   // Use the broadcast manager to register objects to receive broadcasts in the same process.
   private LocalBroadcastManager broadcastManager;

   // Intent Extras.
   static final String EXTRA_PREFIX                 = "com.example.kygoalbumoffline.PlaylistManager.extra.";
   static final String EXTRA_FILENAME               = EXTRA_PREFIX + "FILENAME";
   static final String EXTRA_FILES_RES_ID           = EXTRA_PREFIX + "FILES_RES_ID";
   static final String EXTRA_TITLES_RES_ID          = EXTRA_PREFIX + "TITLES_RES_ID";
   static final String EXTRA_DESCRIPTIONS_RES_ID    = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   static final String EXTRA_TRACK_TYPES_RES_ID     = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   static final String EXTRA_PLAYLIST_ID            = EXTRA_PREFIX + "PLAYLIST_ID";
   static final String EXTRA_MAX_AGE_MILLISECS      = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   static final String EXTRA_STATUS                 = EXTRA_PREFIX + "STATUS";
   static final String EXTRA_SAVE_AFTER_EXPANDING   = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

   // Last loaded or expanded playlist, shared with other components.
   static private Playlist lastPlaylist = null;

   /**
    * A max age of 0 turns off the staleness check in loadPlaylist, which only runs when
    * maxAgeMillis > 0. A load intent built without this extra gets the 24-hour default in
    * onHandleIntent instead.
    */
   static Intent createLoadIntent(Context context, String filename) {
      final Intent loadIntent = new Intent(Audio472455_PlaylistManager.ACTION_LOAD, null, context, Audio472455_PlaylistManager.class);
      loadIntent.putExtra(EXTRA_FILENAME, filename);
      loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

      return loadIntent;
   }

   static void setLastPlaylist(Playlist playlist) {
      Audio472455_PlaylistManager.lastPlaylist = playlist;
   }

   static Playlist getLastPlaylist() {
      return Audio472455_PlaylistManager.lastPlaylist;
   }

   /**
    * Written on the worker thread and read by onDestroy on the main thread, hence volatile. It
    * starts as UNKNOWN in each new instance, while the preference copy keeps the last value
    * between instances.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Not technically permanent.

   /**
    * Returns UNKNOWN when no status was ever stored. The stored text is an enum name written by
    * setStatus and parsed with valueOf, which throws IllegalArgumentException for a name that
    * PlaylistStatus does not declare.
    */
   static PlaylistStatus readStatus(ContextWrapper appContext) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      final SharedPreferences prefs = appContext.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains(SHARED_PREF_STATUS)) {
         final String statusName = prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
         status = PlaylistStatus.valueOf(statusName);
      }

      return status;
   }

   private void setStatus(PlaylistStatus status) {
      this.status = status; // Also set on-the-fly.

      final SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
      if (prefs != null) {
         final SharedPreferences.Editor prefsEditor = prefs.edit();
         if (prefsEditor != null) {
            prefsEditor.putString(SHARED_PREF_STATUS, status.name());
            // commit writes synchronously, so a readStatus call made right after this sees the new
            // value.
            prefsEditor.commit();
         }
      }
   }

   /**
    * EXPANDING counts as loading here and also as saving in isSaving, because an expand can end in
    * a save.
    */
   static boolean isLoading(ContextWrapper appContext) {
      final PlaylistStatus status = readStatus(appContext);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper appContext) {
      return readStatus(appContext) == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper appContext) {
      final PlaylistStatus status = readStatus(appContext);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * A new loader or expander is created for each job on the worker thread and cancelled from the
    * main thread, so these fields are volatile.
    */
   private volatile PlaylistLoader loader;
   private volatile PlaylistExpander expander;
   private volatile boolean cancelled;

   public Audio472455_PlaylistManager() {
      super(Audio472455_PlaylistManager.class.getSimpleName());
   }

   public static String getPrefix(){
      return PREFIX;
   }

   @Override
   public void onCreate() {
      super.onCreate();

      // Use the broadcast manager to register objects to receive broadcasts in the same process.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // Stop unfinished work unless a save is in progress.
      if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
         this.loader.state = PlaylistLoader.LoadState.CANCELLED;
      }
      // Unlike the loader, the expander is cancelled even while a save is running.
      if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
         this.expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent workIntent) {
      // A null intent has no action, so there is no work to do.
      if (workIntent == null) return;

      final String action = workIntent.getAction();
      if (ACTION_LOAD.equals(action)) {
         this.setStatus(PlaylistStatus.LOADING);

         final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
         // When the extra is missing, the default of 86,400,000 ms is 24 hours.
         final long maxAgeMillis = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
         // The status is set before broadcastError because the broadcast reads this.status when it
         // is sent.
         if (filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
            return; // Nothing to do.
         }
         // Returns null on any failure, and every failure except cancellation has already recorded
         // a status.
         final Playlist newPlaylist = this.loadPlaylist(filename, maxAgeMillis);

         // Don't continue if we've been interrupted or there's a loader/expander in progress.
         if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null
            && this.expander.isCancelled())) {
            // Cancellation is checked before success, so a playlist that finishes loading just as
            // a cancel arrives is dropped and reported as CANCELLED_LOADING.
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(filename, null);
            return;
         } else if (newPlaylist != null) {
            // Broadcast success.
            if (newPlaylist != null) {
               final Intent broadcastIntent = new Intent();
               broadcastIntent.setAction(BROADCAST_LOADED);
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // This stores into the static field, so later expand and save intents work on this
               // playlist.
               this.lastPlaylist = newPlaylist;
               broadcastIntent.putExtra(EXTRA_FILENAME, filename);
               broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
               this.broadcastManager.sendBroadcast(broadcastIntent);
            }
         } else {
            // Something went wrong because we don't have a new playlist.
            final Intent broadcastIntent = new Intent();
            // Unlike BROADCAST_ERROR, this carries the status that loadPlaylist recorded, such as
            // STALE or NOT_FOUND, so receivers can tell why no playlist arrived.
            broadcastIntent.setAction(BROADCAST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(broadcastIntent);
         }

      } else if (ACTION_EXPAND.equals(action)) {
         this.setStatus(PlaylistStatus.EXPANDING);

         // Retrieve the playlist.
         Playlist playlist;
         // The id is captured before the null check so that every error broadcast below can
         // include it when it exists.
         Playlist lastPlaylist = this.getLastPlaylist();
         final String playlistId = lastPlaylist != null ? lastPlaylist.id : null;
         if (lastPlaylist == null) {
            // There is no playlist to expand.
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, playlistId);
            return;
         }

         // A missing resource-id extra defaults to 0.
         final int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
         final int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
         final int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
         final int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
         final String filename = workIntent.getStringExtra(EXTRA_FILENAME);

         // An empty filename turns off saving here. A null filename passes this check, but
         // savePlaylist then rejects it: with the flag true and a null filename, the status ends
         // as ERROR_SAVING.
         final boolean needToSavePlaylist = !"".equals(filename) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

         // Don't expand if we've been interrupted.
         if (this.cancelled) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, lastPlaylist.id);
            playlist = null;
            return;
         } else if (lastPlaylist != null) {
            final Resources resources = this.getResources();
            if (resources != null) {
               // Expand the playlist from the resource arrays.
               this.expander = new PlaylistExpander(lastPlaylist.id, lastPlaylist.title);
               if(this.expander!=null){
                  final String[] files = resources.getStringArray(filesResId);
                  final String[] titles = resources.getStringArray(titlesResId);
                  final String[] descriptions = resources.getStringArray(descriptionsResId);
                  final String[] trackTypes = resources.getStringArray(trackTypesResId);
                  this.expander.description = lastPlaylist.description;
                  this.expander.source = lastPlaylist.source;
                  this.expander.tags = lastPlaylist.tags;
                  this.expander.extras = lastPlaylist.extras;
                  playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
               }else{
                  playlist = null;
               }
            }else{
               playlist = null;
            }
         } else {
            playlist = null;
         }

         // Don't continue if the expander was cancelled.
         if (this.expander != null && this.expander.isCancelled()) {
            // This is checked after expanding because cancel() may be called from the main thread
            // while expand is running.
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlistId);
            return;
         }

         if (playlist != null) {
            // Send notification that it was expanded and maybe save it afterwards.
            this.setStatus(PlaylistStatus.EXPANDED);
            // The service receives the expanded playlist, which also becomes the last playlist below.
            AudioService.onPlaylistExpanded(playlist); // Send playlist to service.

            // Broadcast success.
            if (playlist != null) {
               final Intent broadcastIntent = new Intent();
               broadcastIntent.setAction(BROADCAST_EXPANDED);
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // The expanded playlist replaces the loaded one, so a later ACTION_SAVE writes the
               // expanded form.
               this.lastPlaylist = playlist;
               broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
               this.broadcastManager.sendBroadcast(broadcastIntent);
            }

            // Save the expanded playlist.
            if (needToSavePlaylist) {
               // savePlaylist moves the status on from EXPANDED to SAVING, then to SAVED or
               // ERROR_SAVING.
               this.savePlaylist(playlist, filename);
            }
         } else {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, playlistId);
         }
      } else if (ACTION_SAVE.equals(action)) {
         // savePlaylist sets SAVING again itself. When the playlist is null or the filename is
         // empty or null, the status becomes ERROR_SAVING straight away.
         this.setStatus(PlaylistStatus.SAVING);
         Playlist playlist = this.getLastPlaylist();
         final String filename = workIntent.getStringExtra(EXTRA_FILENAME);

         this.savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
         // Cancelling is handled in onStartCommand.
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // This runs on the main thread before the intent is queued, so cancelling reaches work that
      // is already running. The cancel intent is still passed to super and queued, and it ends up
      // in the empty branch of onHandleIntent.
      if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
         this.cancelled = true;
         if (this.loader != null) {
            this.loader.state = PlaylistLoader.LoadState.CANCELLED;
         }
         if (this.expander != null) {
            this.expander.cancel();
         }
         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Returns null on cancellation, failure, staleness or a missing file; every path except
    * cancellation records a status.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      // Always create a new loader.
      this.loader = new PlaylistLoader();
      Playlist newPlaylist = null;

      if (this.loader != null) {
         PlaylistStatus loadResult;
         try {
            // The time is taken before opening, so the time spent opening the file does not add to
            // the playlist's age.
            final long currentTime = System.currentTimeMillis();
            this.loader.open(this, filename);
            // On cancellation the status stays LOADING here, and onHandleIntent then sees
            // loader.isCancelled() and records CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
               if (loader.hasFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
               return newPlaylist;
            }

            final long playlistAge = currentTime - loader.timestamp;
            // For example, with maxAgeMillis 86,400,000, an age of 90,000,000 is stale. A
            // timestamp 1,000 ms in the future gives an age of -1000, which is also treated as
            // stale.
            if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
               this.setStatus(PlaylistStatus.STALE);

               return newPlaylist;
            }

            // Get the loaded playlist.
            newPlaylist = this.loader.load(this);

            this.setStatus(PlaylistStatus.FRESH);

            // AudioService receives the playlist before onHandleIntent sends BROADCAST_LOADED.
            AudioService.onPlaylistLoaded(newPlaylist); // Send playlist to service.

            return newPlaylist;
         } catch (FileNotFoundException e) {
            // This catch must come before the IOException catch, because FileNotFoundException is
            // a subclass of IOException.
            loadResult = PlaylistStatus.NOT_FOUND;
         } catch (IOException e) {
            e.printStackTrace();
            loadResult = PlaylistStatus.ERROR_LOADING;
         }

         // Record the failure.
         this.setStatus(loadResult);
      }

      return newPlaylist;
   }

   private void savePlaylist(Playlist playlist, String filename) {
      final boolean needToSavePlaylist = filename != null && !"".equals(filename);
      if (playlist != null && needToSavePlaylist) {
         // Set status right before saving the playlist so we know if there's a problem while saving.
         this.setStatus(PlaylistStatus.SAVING);
         // Replacing the loader makes it the target of cancellation, but onDestroy leaves it alone
         // while the status is SAVING.
         this.loader = new PlaylistLoader(playlist);

         try {
            if (this.loader == null) {
               return;
            }
            this.loader.save(this, filename);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);

            return;
         }

         // Set the status.
         this.setStatus(PlaylistStatus.SAVED);

         // Broadcast success.
         final Intent broadcastIntent = new Intent();
         broadcastIntent.setAction(BROADCAST_SAVED);
         broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
         this.broadcastManager.sendBroadcast(broadcastIntent);
      } else {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(filename, null);
      }
   }

   private static final String BROADCAST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

   /**
    * The status name is read at send time, and the filename and playlist id are added only when
    * they are non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
      if (filename != null) {
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      this.broadcastManager.sendBroadcast(broadcastIntent);
   }
}
