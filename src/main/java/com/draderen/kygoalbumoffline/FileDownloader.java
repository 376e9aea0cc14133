/*
 * Downloads one URL per queued intent on the IntentService worker thread and reports each stage as
 * an in-app broadcast that carries the request's own extras. onHandleIntent reads the request,
 * download picks the target file, holds a Wi-Fi lock and hands the transfer to HttpDownloader, and
 * DownloadProgressListener turns its progress callbacks into PROGRESS broadcasts. Cancel requests
 * are checked in onStartCommand on the main thread, before IntentService queues them, and set
 * cancel flags that the worker reads. onDestroy sets the same flags. fromUri and timestamp record
 * the current request so that a cancel can be matched against it.
 */
package com.draderen.kygoalbumoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A simple service for downloading a file to a given filesystem path. It sends status messages through
 * an in-app broadcast.
 */
public class FileDownloader extends IntentService {
    // Intent actions
    public static final String ACTION_CANCEL = "com.example.kygoalbumoffline.FileDownloader.action.CANCEL";

    // Intent parameters
    public static final String EXTRA_FROM_URI = "com.example.kygoalbumoffline.extra.FROM_URI";
    public static final String EXTRA_TIMESTAMP = "com.example.kygoalbumoffline.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.example.kygoalbumoffline.extra.TO_PATH";
    public static final String EXTRA_PROGRESS_BYTES = "com.example.kygoalbumoffline.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.example.kygoalbumoffline.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.example.kygoalbumoffline.extra.ERROR_MESSAGE";
    public static final String EXTRA_ACCEPT_HEADER = "com.example.kygoalbumoffline.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.kygoalbumoffline.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.example.kygoalbumoffline.extra.OVERWRITE";

    // Broadcasts
    public static final String BROADCAST_DOWNLOADING = "com.example.kygoalbumoffline.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.example.kygoalbumoffline.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.example.kygoalbumoffline.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.example.kygoalbumoffline.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.example.kygoalbumoffline.FileDownloader.broadcast.ERROR";

    /**
     * Set in onCreate; every broadcast method goes through it, so none may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand or onDestroy and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the request the worker last started, compared by onStartCommand on the
     * main thread.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * Listener of the transfer in progress, kept so that a cancel can flag it while HttpDownloader
     * is still running.
     */
    DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file when it was downloaded or left in place, and null for a missing URI
     * or path or after an IOException. A directory whose file name can't be guessed throws
     * IllegalArgumentException.
     */
    private File download(final String uri, final String path, final String acceptHeader,
                          final Collection<String> unacceptableMimeTypes, final boolean overwrite, Intent intent) {
        if (uri == null || path == null) {
            return null;
        }
        File f = new File(path);

        // A directory path gets a file name from the URL, e.g. a URL whose path ends in track.mp3
        // saves to track.mp3 inside that directory.
        if (f.isDirectory()) {
            // generate filename based on the download URL
            final String fileName = URLUtil.guessFileName(uri, null, null);

            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            f = new File(f, fileName);
        }

        // With overwrite off, an existing file is returned without any network use, and
        // onHandleIntent still reports it as DOWNLOADED.
        if (!overwrite && f.exists()) {
            // file exists, and we are asked to skip existing files
            return f;
        } else {

            final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            // wifi lock keeps the wifi radio awake while downloading
            final WifiManager.WifiLock wl = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            try {
		// A lock that is not reference counted is freed by a single release however often it was
		// acquired. If acquire is unsupported, the error is logged and the download goes ahead
		// without the lock.
		if (wl != null) {
		    wl.setReferenceCounted(false);
		    try {
			wl.acquire();
		    } catch (UnsupportedOperationException e) {
			e.printStackTrace();
		    }
		}

                String fp = f.getAbsolutePath();

                // broadcast download started
                broadcastDownloadStarted(uri, fp, intent);

                // The listener gets its own copy of the intent so its extras go into every
                // PROGRESS broadcast. It is stored in the field so onStartCommand can flag it.
                progressListener = new DownloadProgressListener(uri, new Intent(intent));
                HttpDownloader.downloadFile(uri, f, acceptHeader, unacceptableMimeTypes, progressListener);

            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(uri, e.getMessage(), intent);
                return null;
            } finally {
		// Released only if held, because acquire may have failed or the lock may not exist.
		if (wl != null && wl.isHeld()) wl.release();
            }
            return f;
        }
    }

    /**
     * Copies all extras of the request with putExtras(Intent), then sets FROM_URI so that the URI
     * given here wins over the request's value.
     */
    private void broadcastCancelled(String fromUri, Intent srcIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (srcIntent != null) {
            intent.putExtras(srcIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The request's extras are copied first so that FROM_URI and TO_PATH, put afterwards, override
     * any same-named extras the caller sent.
     */
    private void broadcastDownloaded(String fromUri, String toPath, Intent srcIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (srcIntent != null) {
            intent.putExtras(srcIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloadStarted(String fromUri, String toPath, Intent srcIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (srcIntent != null) {
            intent.putExtras(srcIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The message comes from the exception and can be null.
     */
    private void broadcastError(String fromUri, String error, Intent srcIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (srcIntent != null) {
            intent.putExtras(srcIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Listens for download progress so we can send a broadcast with progress details.
     */
    private final class DownloadProgressListener implements HttpDownloader.ProgressListener {
        /**
         * A separate flag from the service's own; onStartCommand and onDestroy set both.
         */
        boolean cancelled = false;
        private String fromUri;
        /**
         * Zero until setTotalBytes is called, which makes getBufferSize fall back to its minimum.
         */
        private long totalBytes;
        private Intent intent;

        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, but at least 2 MB. For example, 100 MB gives 5 MB, while
            // 10 MB gives 0.5 MB, which is raised to 2 MB.
            int result = (int) (totalBytes * .05);
            // do not allow buffer size smaller than 2 MB
            result = Math.max(result, 2097152);
            return result;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts go out, and true is handed back to
            // HttpDownloader on every call.
            if (!cancelled) {
                // not cancelled, so broadcast update
                broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent srcIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (srcIntent != null) {
            intent.putExtras(srcIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before onStartCommand, so the manager exists before any
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a running download as cancelled when the service is torn down, including after
        // stopSelf in onStartCommand.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * @param intent Generally this will have a parameter named EXTRA_FROM_URI which is a string url for the file to download, EXTRA_TO_PATH which is a string path of
     *               where to save it, EXTRA_TIMESTAMP which is a long integer sent by the caller to use for detecting outdated cancel messages, EXTRA_ACCEPT_HEADER which is
     *               an optional string passed on to the downloader, and the intent as a whole may have extras which are copied into the broadcasts to
     *               help match them up with requests made by the caller.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // 0 means no timestamp and turns off the outdated-cancel check in onStartCommand.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the caller sends no flag.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Without a URI or target path no download is tried; only an ERROR broadcast is sent.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // The cancel flag is checked first, so a stopped transfer reports CANCELLED rather than
        // DOWNLOADED. A null file without a cancel means an error was already broadcast.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (file != null) {
            broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
        }
    }

    /**
     * Runs on the main thread for every start request, while the worker may still be inside
     * download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    // cancel this task's download if appropriate
                    String fromUrl = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                    // check if this download is the one cancelled or the cancel message outdated
                    boolean outdatedCancelMessage = timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp;
                    // A cancel without a URL stops the current download whatever it is. An empty
                    // URL matches nothing, and any other URL must equal the current fromUri.
                    if (fromUrl == null || (fromUrl.length() > 0 && fromUrl.equals(fromUri) && !outdatedCancelMessage)) {
                        // cancel this download
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        broadcastCancelled(fromUri, intent);
                        // Asks the service to stop, which leads to onDestroy setting the cancel
                        // flags again.
                        stopSelf();
                    }
                }
            }
        }
        // Every intent, cancel ones included, is handed on to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
