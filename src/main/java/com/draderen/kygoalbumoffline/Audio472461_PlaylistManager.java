/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load opens a file through
 * Playlist.PlaylistLoader, rejects it when it is older than a maximum age, and then stores the
 * result as the static current playlist. An expand builds a new playlist from four string-array
 * resources on top of the current one, and can then save it; a save writes the current playlist to
 * a named file. Each step records a PlaylistStatus in a volatile field and in private shared
 * preferences, which the static getters read. A cancel request is handled on the main thread in
 * onStartCommand, which flags the running loader or expander before the queued work checks them.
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

public class Audio472461_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.example.kygoalbumoffline.Audio472461.PlaylistManager.";
	public  static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public  static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public  static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public  static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String EXTRA_FILENAME = 
    		"com.example.kygoalbumoffline.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
    		"com.example.kygoalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = 
    		"com.example.kygoalbumoffline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
    		"com.example.kygoalbumoffline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
    		"com.example.kygoalbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
    		"com.example.kygoalbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = 
    		"com.example.kygoalbumoffline.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = 
    		"com.example.kygoalbumoffline.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
    		"com.example.kygoalbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public  static final String BROADCAST_PLAYLIST_LOADED = 
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public  static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public  static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public  static final String BROADCAST_PLAYLIST_EXPANDED = 
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public  static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	private static final String SETTINGS_FILE_NAME = "com.example.kygoalbumoffline.Audio472461.PlaylistManager";
	public  static final String SETTING_STATUS = "STATUS";

	/**
	 * Shared by every instance of the service. Successful load and expand broadcasts set it, and
	 * so does setCurrentPlaylist; expand and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread by onStartCommand and read by the worker thread. Once set, it
	 * stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the value last passed to setStatus; error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * A new loader replaces this for every load and every save, so onDestroy and a cancel act on
	 * whichever ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public Audio472461_PlaylistManager() {
		super("Audio472461_PlaylistManager");
	}
	
	/**
	 * A maximum age of 0 turns off the age check in loadPlaylist, so a file with any timestamp is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audio472461_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// This must be set before onHandleIntent runs, because every broadcast helper sends
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader created by savePlaylist is left alone while status is SAVING, so a save in
		// progress is not marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && 
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 86,400,000 ms default applies only when the extra is absent;
				// createLoadIntent always puts 0L.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
    					24 * 60 * 60 * 1000); // 24 hours

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Cancellation is checked after the load returns. A playlist that loaded
				// successfully is still reported as CANCELLED_LOADING and is never stored.
				if (cancelled || 
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, and that status
				// is sent with the not-loaded broadcast.
				if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}

				broadcastPlaylistLoaded(filename, playlist);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// The local copy shadows the static field, so a setCurrentPlaylist call during
				// expansion does not change the playlist being expanded.
				Playlist currentPlaylist = Audio472461_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
	
					// An id that was left out arrives as 0. Callers are expected to supply all
					// four array ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename with the flag set passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
					Resources resources;
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
					Playlist expandedPlaylist;

					// This returns before the expander is created, so a cancel that arrived
					// earlier never touches resources.
					if (cancelled) {
						// reported here once; the checks below are skipped
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						expandedPlaylist = null;
						return;
					} else if (currentPlaylist != null && (resources = getResources()) != null && 
							(expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title)) != null) {
						files = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						descriptions = resources.getStringArray(descriptionsResId);
						trackTypes = resources.getStringArray(trackTypesResId);
						
						// The new playlist keeps the description, source, tags and extras of the
						// old one.
						expander.description = currentPlaylist.description;
						expander.source = currentPlaylist.source;
						expander.tags = currentPlaylist.tags;
						expander.extras = currentPlaylist.extras;
						
						expandedPlaylist = expander
								.expand(files, titles, descriptions, trackTypes)
								.build();
					} else {
						expandedPlaylist = null;
					}
					
					// A cancel during expansion takes precedence over a null result, so receivers
					// see CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
	
					if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is told first. broadcastPlaylistExpanded then replaces
					// currentPlaylist, so a later ACTION_SAVE writes the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					broadcastPlaylistExpanded(expandedPlaylist);
					
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// This saves the static current playlist. A null playlist or a null or empty
				// filename results in ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is still busy. The cancel intent is still queued afterwards and
		// does nothing in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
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

	/**
	 * Returns null when the load is cancelled, fails, is stale or is not found. In the cancelled
	 * case the status stays LOADING, and onHandleIntent then reports the cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}

		try {
			// The clock is read before open, so the time spent opening the file does not count
			// toward the playlist's age.
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			
			// Example: a timestamp 3 hours old gives an age of 10,800,000 ms, which is within
			// 86,400,000 ms, so the playlist loads. A timestamp in the future gives a negative age
			// and is treated as stale.
			long playlistAge = now - loader.timestamp;
			if (maxAgeMillisecs > 0) {
				if (playlistAge < 0 || playlistAge > maxAgeMillisecs) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}

			playlist = loader.load(this);
			
			setStatus(PlaylistStatus.FRESH);

			// AudioService receives the playlist before onHandleIntent broadcasts it and updates
			// currentPlaylist.
			AudioService.onPlaylistLoaded(playlist);
			
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		// Saving reuses the loader field, which is why onDestroy checks for SAVING before
		// cancelling the loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so once this returns, getStatus called from another component
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		final SharedPreferences settings = 
				getSharedPreferences(SETTINGS_FILE_NAME, MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(SETTING_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status name lets receivers tell the cause of the error apart. The filename and playlist
	 * id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is replaced only here and in broadcastPlaylistExpanded, and
			// only for a non-null playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the persisted value rather than the field, so it works without a reference to the
	 * running service. It returns UNKNOWN when nothing has been stored. valueOf throws
	 * IllegalArgumentException if the stored string matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = 
				context.getSharedPreferences(SETTINGS_FILE_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(SETTING_STATUS)) {
			status = PlaylistStatus.valueOf( 
					settings.getString(SETTING_STATUS, PlaylistStatus.UNKNOWN.name()) );
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True only while the last recorded step is LOADING or EXPANDING. A terminal state such as
	 * FRESH or ERROR_LOADING returns false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return  status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Lets other components replace the playlist that a later expand or save will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
