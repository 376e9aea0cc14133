package com.draderen.kygoalbumoffline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;

/**
 * What the six album screens share: the screen lists its album's playlist, which its playlist
 * manager loads or, on the first start, expands from the album's resource arrays and saves. A tap
 * on a track shows its info (read from the cached file when there is one) in dialog 2, with
 * dialog 3 showing while it is read; a long press downloads the track for offline use through
 * AudioCacheService.
 */
abstract class AlbumActivity extends ListActivity {

    /**
     * Dialog ids used with showDialog and removeDialog. Dialog 3 is built on every request, but
     * dialog 2 only while the screen's ready flag is set.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_READING = 3;

    /**
     * This is null until the cache service connects and again after it disconnects, so every use
     * checks for null first.
     */
    AudioCacheInterface audioCache;
    /**
     * Passes download callbacks to the listener put under the track's path. It is registered in
     * onCreate and unregistered in onDestroy.
     */
    final DownloadCallbacks downloadCallbacks = new DownloadCallbacks();
    /**
     * The text of dialog 2, set by each screen's fill-text method.
     */
    String trackInfoText = "";
    /**
     * Set while a track info lookup runs, so further taps are ignored. Only the main thread reads
     * or writes it. The screen's endLookup or the read-error path clears it.
     */
    private boolean lookingUp;
    /**
     * Bound to the main looper, so the background read hands its result back to the thread that
     * may show dialogs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The album's id, its playlist and audio cache files, its playlist manager with the manager's
     * action prefix (actions end in "action.X", broadcasts in "broadcast.X") and extra prefix, and
     * the four resource arrays (files, titles, descriptions, track types).
     */
    private final String albumId;
    private final String playlistFile;
    private final String cacheFile;
    private final Class<?> managerClass;
    private final String actionPrefix;
    private final String extraPrefix;
    /**
     * Must hold at least four ids in the order files, titles, descriptions, track types. The
     * expand request reads indexes 0 to 3.
     */
    private final int[] albumArrays;

    AlbumActivity(final String albumId, final String playlistFile, final String cacheFile, final Class<?> managerClass,
                  final String actionPrefix, final String extraPrefix, final int... albumArrays) {
        this.albumId = albumId;
        this.playlistFile = playlistFile;
        this.cacheFile = cacheFile;
        this.managerClass = managerClass;
        this.actionPrefix = actionPrefix;
        this.extraPrefix = extraPrefix;
        this.albumArrays = albumArrays;
    }

    abstract Intent createLoadIntent();

    abstract Playlist currentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract DialogCallback trackInfoCallback(AudioItem item);

    abstract Runnable trackInfoFallback(AudioItem item);

    abstract Runnable trackInfoError();

    abstract DownloadCallbacks.DownloadListener downloadListener(AudioItem item);

    /**
     * The screen's ready flag, which its helpers set before dialog 2 is shown; closing dialog 2
     * clears it.
     */
    abstract boolean isTrackInfoReady();

    abstract void clearTrackInfoReady();

    /**
     * The screen's failure field: the URL of the last download that failed or did not start.
     */
    abstract String downloadFailure();

    /**
     * Handles the three broadcasts the filter in onCreate admits. Anything but
     * PLAYLIST_NOT_LOADED, meaning loaded or expanded, lists the manager's current playlist.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if ((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // First start: expand a new empty playlist from the album's arrays and save it.
                setCurrentPlaylist(new Playlist(albumId, getTitle().toString()));
                final Intent expand = new Intent(actionPrefix + "action.EXPAND", null, AlbumActivity.this, managerClass);
                expand.putExtra(extraPrefix + "FILENAME", playlistFile);
                expand.putExtra(extraPrefix + "FILES_RES_ID", albumArrays[0]);
                expand.putExtra(extraPrefix + "TITLES_RES_ID", albumArrays[1]);
                expand.putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", albumArrays[2]);
                expand.putExtra(extraPrefix + "TRACK_TYPES_RES_ID", albumArrays[3]);
                expand.putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else {
                // The current playlist may be null, and showPlaylist then leaves the list as it
                // is.
                showPlaylist(currentPlaylist());
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The cast requires the binder to be a ServiceBinder. Any other binder throws
            // ClassCastException here.
            audioCache = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Points the cache at this album's own file before this screen uses it for a lookup or
            // download.
            audioCache.switchFile(cacheFile);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            audioCache = null;
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final IntentFilter filter = new IntentFilter(actionPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request is sent at the end of onCreate. LocalBroadcastManager
        // does not keep broadcasts for receivers registered later.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        downloadCallbacks.register(this);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                download((AudioItem) parent.getItemAtPosition(position));
                // Returning true consumes the long press, so it does not also count as a tap.
                return true;
            }
        });
        // The service is created if needed. audioCache stays null until onServiceConnected, so a
        // tap before that takes the fallback path.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        startService(createLoadIntent());
    }

    @Override
    protected void onDestroy() {
        // Undoes each registration and binding made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        downloadCallbacks.unregister(this);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    private void showPlaylist(final Playlist playlist) {
        if (playlist != null) {
            // ArrayAdapter shows each AudioItem through its toString.
            setListAdapter(new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_1, playlist.tracks));
        }
    }

    @Override
    protected void onListItemClick(final ListView listView, final View view, final int position, final long id) {
        showTrackInfo((AudioItem) listView.getItemAtPosition(position));
    }

    /**
     * Shows dialog 3, then reads the track info off the main thread when the track is cached, or
     * runs the screen's fallback when it is not.
     */
    void showTrackInfo(final AudioItem item) {
        // Ignores taps while a lookup runs. The flag stays set until endLookup or the error path
        // clears it.
        if (lookingUp) {
            return;
        }
        lookingUp = true;
        showDialog(DIALOG_READING);
        // With no connected cache, or an uncached track, the screen's fallback runs instead. It is
        // posted, so it runs after this method returns and dialog 3 has been requested.
        if (audioCache == null || !audioCache.contains(item.path)) {
            handler.post(trackInfoFallback(item));
            return;
        }
        // The path and callbacks are taken on the main thread. The worker thread only reads the
        // file.
        final String path = audioCache.getFilePath(item.path);
        final DialogCallback callback = trackInfoCallback(item);
        final Runnable error = trackInfoError();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any IOException or RuntimeException from the read goes to the error runnable
                    // instead.
                    final TrackInfo info = TrackInfo.read(path);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // On success lookingUp stays set until the callback itself calls
                            // endLookup.
                            callback.onTrackInfo(info);
                        }
                    });
                } catch (final IOException | RuntimeException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The error runnable does not end the lookup, so the flag is cleared
                            // here first.
                            lookingUp = false;
                            error.run();
                        }
                    });
                }
            }
        }, "TrackInfo").start();
    }

    /**
     * Registers the screen's listener for the track and asks the bound cache service to download
     * it; a download the service does not start is reported as refused.
     */
    void download(final AudioItem item) {
        final DownloadCallbacks.DownloadListener listener = downloadListener(item);
        // Wraps the screen's listener so that the listener stores the failed URL before the toast
        // reads it through downloadFailure.
        downloadCallbacks.put(item.path, new DownloadCallbacks.DownloadListener() {
            @Override
            public void onResult(final AudioResult audioResult) {
                listener.onResult(audioResult);
            }

            @Override
            public void onStateChanged(final String url, final int state) {
                listener.onStateChanged(url, state);
                if (state == DownloadCallbacks.STATE_ERROR || state == DownloadCallbacks.STATE_NOT_STARTED) {
                    Toast.makeText(AlbumActivity.this, getString(R.string.download_failed, downloadFailure()),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        // A missing cache service is reported the same way as a download the service did not
        // start.
        if (audioCache == null || !audioCache.download(item.path, false, false, null)) {
            downloadCallbacks.notStarted(item.path);
        }
    }

    /**
     * The result handler's part: tells the user the track is available offline.
     */
    void showDownloaded(final AudioItem item) {
        Toast.makeText(this, getString(R.string.track_downloaded, item.title), Toast.LENGTH_LONG).show();
    }

    /**
     * The end-lookup part: another track's info may be looked up.
     */
    void endLookup() {
        lookingUp = false;
    }

    /**
     * The prepare-dialog part: dialog 2 is built again with the current text when next shown.
     */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Formats the dialog 2 text, showing a missing field as empty.
     */
    String format(final int resId, final String... fields) {
        // Example: fields ("a", null) become args ("a", ""). The text then shows an empty field
        // rather than "null".
        final Object[] args = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            args[i] = (fields[i] != null) ? fields[i] : "";
        }
        return getString(resId, args);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        if (id == DIALOG_READING) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        // Without the ready flag, dialog 2 is not built here.
        if (id == DIALOG_TRACK_INFO && isTrackInfoReady()) {
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // Dismissing clears the ready flag, so it must be set again before dialog 2 can be
            // rebuilt.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialogInterface) {
                    clearTrackInfoReady();
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }
}
