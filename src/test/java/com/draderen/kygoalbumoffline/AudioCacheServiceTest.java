/*
 * Runs AudioCacheService and FileDownloader against real HTTP from a local server. serve() picks
 * each reply by path, and one receiver from setUp records every broadcast in heard. setUp clears
 * two statics by reflection, starts the server on a four-thread pool, and binds the service
 * through ServiceHost. It then switches the service to album.cache and clears heard, so each test
 * sees only its own broadcasts. slow.mp3 sends 1000 bytes and then blocks on release, which lets a
 * test watch or cancel a download midway. tearDown opens release so no server thread stays
 * blocked.
 */
package com.draderen.kygoalbumoffline;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.draderen.kygoalbumoffline.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The cache jobs through AudioCacheService's intents and binder, downloading from a local HTTP
 * server on 127.0.0.1, with the other services run by ServiceHost.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every action and extra name used here.
     */
    static final String P = "com.example.kygoalbumoffline.";
    static final String FROM_URI = P + "extra.FROM_URI", TO_PATH = P + "extra.TO_PATH", FILENAME = P + "extra.FILENAME";
    static final String CACHE = "album.cache";
    /**
     * FIRST is the number of bytes slow.mp3 and cut.mp3 send before pausing or failing, so it is
     * also the progress expected at the pause.
     */
    static final int FIRST = 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> heard = new ArrayList<>();
    /**
     * serve() adds to requests on pool threads while the test reads it, so a CopyOnWriteArrayList
     * is used.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * slow.mp3 waits on this latch for up to 10 seconds before sending the rest.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * body is 5000 bytes and slowBody 3000, from bytes() with different seeds, so their contents
     * differ.
     */
    private final byte[] body = bytes(5000, 7);
    private final byte[] slowBody = bytes(3000, 11);
    private HttpServer server;
    private ExecutorService pool;
    private ServiceHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Both are static and outlive a test in the same sandbox: a new process has neither.
        setStatic(LocalBroadcastManager.class, "mInstance");
        setStatic(AudioCacheService.class, "cacheMaps");
        // Four threads let other requests be served while a slow reply is blocked.
        pool = Executors.newFixedThreadPool(4);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setExecutor(pool);
        server.createContext("/", this::serve);
        server.start();
        final IntentFilter filter = new IntentFilter();
        // The filter lists every cache and downloader broadcast the tests check, plus
        // CATEGORY_DEFAULT to match intents that carry that category.
        for (String action : asList("STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR",
                "DELETED", "SAVED", "LOADED", "CANCELLED")) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        for (String action : asList("DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR")) {
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        filter.addAction(P + "AudioCacheUpdater.broadcast.SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        host = new ServiceHost();
        service = bind();
        service.switchFile(CACHE);
        // Settling and then clearing heard drops the broadcasts of the bind and switch.
        host.settle();
        heard.clear();
    }

    @After
    public void tearDown() {
        // Opens the latch first, so a handler still waiting returns before the server stops;
        // shutdownNow then interrupts any thread left.
        release.countDown();
        server.stop(0);
        pool.shutdownNow();
    }

    @Test
    public void downloadStoresServedBytesSavesTheMapAndIsThenAnsweredFromCache() throws Exception {
        final String url = url("slow.mp3");
        assertTrue(service.download(url, false, false, null));
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's progress reaching 1000 shows slow.mp3 is paused after its first part.
        // The max of 3000 shows the total came from the reply's length.
        await(() -> {
            Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) == FIRST;
        });
        final Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        assertEquals(slowBody.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(String.valueOf(progress.extras.getCharSequence(Notification.EXTRA_TEXT)).endsWith("slow.mp3"));
        release.countDown();
        host.settle();

        // One download gives three status changes, in the order QUEUED, DOWNLOADING, DOWNLOADED.
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        final Intent done = only("AudioCache.broadcast.DOWNLOADED");
        assertEquals(url, done.getStringExtra(FROM_URI));
        final File file = new File(done.getStringExtra(TO_PATH));
        assertEquals(new File(service.cacheMap.getCacheDir()), file.getParentFile());
        assertArrayEquals(slowBody, Files.readAllBytes(file.toPath()));
        assertTrue(service.contains(url));
        assertEquals(file.getPath(), service.getFilePath(url));
        assertEquals(CacheStatus.DOWNLOADED, service.getCacheItem(url).status);
        assertEquals(asList("/slow.mp3 audio/*"), requests);
        // the last download ended: the map is saved under the current file, after DOWNLOADED
        assertEquals(CACHE, only("AudioCache.broadcast.SAVED").getStringExtra(FILENAME));
        assertTrue(heard.indexOf(done) < heard.indexOf(only("AudioCache.broadcast.SAVED")));
        assertTrue(AudioCacheMap.open(app, CACHE).contains(url));

        heard.clear();
        // A second download of the same URL is answered from the cache. It sends no DOWNLOADING
        // and no request, and returns the same path.
        host.start(download(url));
        final Intent cached = only("AudioCache.broadcast.ALREADY_IN_CACHE");
        assertEquals(url, cached.getStringExtra(FROM_URI));
        assertEquals(file.getPath(), cached.getStringExtra(TO_PATH));
        assertEquals(0, heard("AudioCache.broadcast.DOWNLOADING").size());
        assertEquals(1, requests.size());
        // an answer from the cache puts no download notification up
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedOrCutRepliesEndInErrorAndLeaveNoFile() {
        // Expected text in each error message: page.mp3 is HTML, so its lowercased type;
        // missing.mp3 returns 404; cut.mp3 sends 1000 of its declared 3000 bytes.
        final Map<String, String> told = Map.of("page.mp3", "text/html", "missing.mp3", "404", "cut.mp3", "1000 of 3000");
        for (String name : told.keySet()) {
            final String url = url(name);
            heard.clear();
            host.start(download(url));
            assertEquals(name, asList("QUEUED", "DOWNLOADING", "ERROR"), statuses(url));
            final Intent error = only("AudioCache.broadcast.ERROR");
            assertEquals(url, error.getStringExtra(P + "extra.FILE"));
            final String message = error.getStringExtra(P + "extra.ERROR_MESSAGE");
            assertTrue(message, message.contains(told.get(name)));
            assertEquals(0, heard("AudioCache.broadcast.DOWNLOADED").size());
            assertFalse(service.contains(url));
            // getFilePath still answers a path after the error, and no file may exist there.
            assertFalse(new File(service.getFilePath(url)).exists());
        }
    }

    @Test
    public void cancelDuringDownloadEndsCancelledWithoutDownloaded() {
        final String url = url("slow.mp3");
        assertTrue(service.download(url, false, false, null));
        // Cancels while slow.mp3 is paused, so the cancel falls mid-download.
        await(() -> statuses(url).contains("DOWNLOADING"));
        service.cancelDownload(url);
        await(() -> statuses(url).contains("CANCELLED"));
        release.countDown();
        host.settle();
        // Only the first three statuses are compared, since more may follow once the paused reply
        // is released.
        assertEquals(asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(url).subList(0, 3));
        assertEquals(0, heard("AudioCache.broadcast.DOWNLOADED").size());
        assertEquals(0, heard("FileDownloader.broadcast.DOWNLOADED").size());
        assertFalse(service.contains(url));
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        final String url = url("track.mp3");
        host.start(download(url));
        final String path = service.getFilePath(url);
        assertTrue(new File(path).exists());
        heard.clear();
        // DELETE names the URL in FROM_URI; the DELETED broadcast gives back that URL and its
        // path.
        host.start(cacheAction("DELETE").putExtra(FROM_URI, url));
        await(() -> heard("AudioCache.broadcast.DELETED").size() > 0);
        final Intent deleted = only("AudioCache.broadcast.DELETED");
        assertEquals(url, deleted.getStringExtra(FROM_URI));
        assertEquals(path, deleted.getStringExtra(TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.contains(url));
    }

    @Test
    public void savedCacheLoadsInANewServiceAndAMissingOneIsAnError() throws Exception {
        final String url = url("track.mp3");
        host.start(download(url));
        final String path = service.getFilePath(url);
        heard.clear();
        // SAVE_CACHE writes the map under the given name, not the current file.
        host.start(cacheAction("SAVE_CACHE").putExtra(FILENAME, "copy.cache"));
        assertEquals("copy.cache", only("AudioCache.broadcast.SAVED").getStringExtra(FILENAME));

        service.stopSelf();
        host.settle();
        // Clearing cacheMaps makes the new service start without the maps the old one left.
        setStatic(AudioCacheService.class, "cacheMaps");
        final AudioCacheService fresh = bind();
        assertNotSame(service, fresh);
        fresh.switchFile("copy.cache");
        host.settle();
        heard.clear();
        // LOAD_CACHE must restore the entry with its path and DOWNLOADED status.
        host.start(cacheAction("LOAD_CACHE").putExtra(FILENAME, "copy.cache"));
        assertEquals("copy.cache", only("AudioCache.broadcast.LOADED").getStringExtra(FILENAME));
        assertTrue(fresh.contains(url));
        assertEquals(path, fresh.getFilePath(url));
        assertEquals(CacheStatus.DOWNLOADED, fresh.getCacheItem(url).status);

        heard.clear();
        // A file that does not exist gives one ERROR and no LOADED.
        host.start(cacheAction("LOAD_CACHE").putExtra(FILENAME, "none.cache"));
        assertEquals(1, heard("AudioCache.broadcast.ERROR").size());
        assertEquals(0, heard("AudioCache.broadcast.LOADED").size());
    }

    @Test
    public void downloadFinishingAfterSwitchFileIsRecordedInItsOwnFile() throws Exception {
        final String url = url("slow.mp3");
        assertTrue(service.download(url, false, false, null));
        await(() -> statuses(url).contains("DOWNLOADING"));
        // Switching files mid-download saves album.cache at once, and that file does not yet have
        // the URL.
        service.switchFile("other.cache");
        await(() -> heard("AudioCache.broadcast.SAVED").size() > 0);
        assertEquals(CACHE, only("AudioCache.broadcast.SAVED").getStringExtra(FILENAME));
        assertFalse(AudioCacheMap.open(app, CACHE).contains(url));
        release.countDown();
        host.settle();

        // Once released, the download is recorded in album.cache, the file that was current when
        // it began. AudioCacheUpdater's SAVED names the key and that file, and the current map
        // does not get the entry.
        final Intent updated = only("AudioCacheUpdater.broadcast.SAVED");
        assertEquals(url, updated.getStringExtra(P + "extra.KEY"));
        assertEquals(CACHE, updated.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME"));
        final Intent done = only("AudioCache.broadcast.DOWNLOADED");
        assertEquals(url, done.getStringExtra(FROM_URI));
        assertArrayEquals(slowBody, Files.readAllBytes(new File(done.getStringExtra(TO_PATH)).toPath()));
        final AudioCacheMap own = AudioCacheMap.open(app, CACHE);
        assertTrue(own.contains(url));
        assertEquals(done.getStringExtra(TO_PATH), own.getFilePath(url));
        assertFalse(service.contains(url));
    }

    @Test
    public void mergeAndDeleteTakesInAnOlderFileOnce() throws Exception {
        final String url = url("track.mp3");
        host.start(download(url));
        final String path = service.getFilePath(url);
        // The stale and own files exist so the merge has a file it can delete and one it must
        // keep.
        final File stale = write(new File(service.cacheMap.getCacheDir(), "stale.mp3"));
        final File own = write(new File(service.cacheMap.getCacheDir(), "own.mp3"));
        final String ownUrl = url("own.mp3");
        final AudioCacheMap older = new AudioCacheMap(null);
        for (String[] entry : new String[][] {{url, stale.getPath()}, {ownUrl, own.getPath()}}) {
            older.setPath(entry[0], entry[1]);
            older.setDownloaded(entry[0], true);
            older.setStatus(entry[0], CacheStatus.DOWNLOADED);
        }
        older.save(app, "older.cache");
        heard.clear();

        // The merge must delete older.cache and the stale file, and tell DELETED, before the
        // checks run.
        service.mergeAndDelete("older.cache");
        await(() -> !app.getFileStreamPath("older.cache").exists() && !stale.exists()
                && heard("AudioCache.broadcast.DELETED").size() > 0);
        assertEquals("older.cache", only("AudioCache.broadcast.LOADED").getStringExtra(FILENAME));
        assertTrue(service.contains(ownUrl));
        assertEquals(own.getPath(), service.getFilePath(ownUrl));
        // the current entry wins; the older file's copy of that track is deleted and told
        assertEquals(path, service.getFilePath(url));
        assertTrue(new File(path).exists());
        final Intent deleted = only("AudioCache.broadcast.DELETED");
        assertEquals(url, deleted.getStringExtra(FROM_URI));
        assertEquals(stale.getPath(), deleted.getStringExtra(TO_PATH));

        // Merging the same file name again sends no LOADED and leaves older.cache in place.
        older.save(app, "older.cache");
        heard.clear();
        service.mergeAndDelete("older.cache");
        host.settle();
        assertEquals(0, heard("AudioCache.broadcast.LOADED").size());
        assertTrue(app.getFileStreamPath("older.cache").exists());
    }

    @Test
    public void fileDownloaderReportsTotalsCancelsOnlyItsUrlAndNeedsParameters() {
        final File to = new File(app.getFilesDir(), "track.mp3");
        host.start(fileDownload(url("track.mp3"), to));
        // Every PROGRESS carries the 5000-byte total, and the last one reports all 5000 bytes.
        final List<Intent> progress = heard("FileDownloader.broadcast.PROGRESS");
        assertFalse(progress.isEmpty());
        for (Intent p : progress) {
            assertEquals(body.length, p.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        }
        assertEquals(body.length, progress.get(progress.size() - 1).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(to.getAbsolutePath(), only("FileDownloader.broadcast.DOWNLOADED").getStringExtra(TO_PATH));

        // a folder as the target takes the file name from the URL
        heard.clear();
        final File folder = new File(app.getFilesDir(), "downloads");
        folder.mkdirs();
        host.start(fileDownload(url("track.mp3"), folder));
        assertEquals(new File(folder, "track.mp3").getAbsolutePath(),
                only("FileDownloader.broadcast.DOWNLOADED").getStringExtra(TO_PATH));

        heard.clear();
        final String url = url("slow.mp3");
        final File partial = new File(app.getFilesDir(), "slow.mp3");
        // Started with app.startService and then waited on, since the slow reply stops after 1000
        // bytes until release opens.
        app.startService(fileDownload(url, partial));
        await(() -> heard("FileDownloader.broadcast.PROGRESS").size() > 0);
        assertTrue(partial.exists());
        // A cancel for another URL is taken up, with no next started service left, but sends no
        // CANCELLED.
        app.startService(cancel(url("track.mp3")));
        await(() -> shadowOf(app).peekNextStartedService() == null);
        assertEquals(0, heard("FileDownloader.broadcast.CANCELLED").size());
        app.startService(cancel(url));
        await(() -> heard("FileDownloader.broadcast.CANCELLED").size() > 0);
        release.countDown();
        host.settle();
        assertEquals(0, heard("FileDownloader.broadcast.DOWNLOADED").size());
        // A cancelled download must leave no partial file, even after the rest of the reply
        // arrives.
        assertFalse(partial.exists());

        heard.clear();
        // With no FROM_URI extra, the downloader answers with an ERROR carrying
        // error_invalid_parameters.
        host.start(new Intent(app, FileDownloader.class).putExtra(TO_PATH, to.getPath()));
        assertEquals(app.getString(R.string.error_invalid_parameters),
                only("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));

        // a cancel with no extras at all stops whatever runs
        heard.clear();
        host.start(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class));
        assertEquals(1, heard("FileDownloader.broadcast.CANCELLED").size());
    }

    private void serve(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        // Each request is recorded as "path Accept-header", for the Accept check in the first
        // test.
        requests.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.equals("/missing.mp3")) {
                // -1 sends a 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else if (path.equals("/page.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "Text/HTML; charset=UTF-8");
                // 13 is the length of "<html></html>"; the mixed-case type with a charset is what
                // the error message must give in lowercase.
                exchange.sendResponseHeaders(200, 13);
                out.write("<html></html>".getBytes("UTF-8"));
            } else if (path.equals("/slow.mp3") || path.equals("/cut.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The full 3000 bytes are declared, but only 1000 are written and flushed, so the
                // client sees a partial body.
                exchange.sendResponseHeaders(200, slowBody.length);
                out.write(slowBody, 0, FIRST);
                out.flush();
                if (path.equals("/cut.mp3")) {
                    // This exception is not caught below, so finally closes the exchange with 2000
                    // declared bytes unsent.
                    throw new IllegalStateException("the server drops the connection");
                }
                // Waits until a test or tearDown opens release; after 10 seconds it sends the rest
                // anyway.
                release.await(10, TimeUnit.SECONDS);
                out.write(slowBody, FIRST, slowBody.length - FIRST);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, body.length);
                out.write(body);
            }
        } catch (InterruptedException | IOException e) {
            // the client stopped reading, or the test ended
        } finally {
            exchange.close();
        }
    }

    /** Binds AudioCacheService as a screen does and takes the service from its binder. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        // bindable lets ServiceHost answer this bind. settle runs the connection callback, and
        // exactly one connection must give the same instance ServiceHost holds.
        host.bindable(AudioCacheService.class);
        final List<AudioCacheService> bound = new ArrayList<>();
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound.add(((ServiceBinder<AudioCacheService>) binder).getService());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        host.settle();
        assertSame(host.service(AudioCacheService.class), only(bound));
        return bound.get(0);
    }

    private String url(final String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent cacheAction(final String action) {
        // The intent names both an action and the service class, so it goes straight to
        // AudioCacheService.
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    private Intent download(final String url) {
        return cacheAction("DOWNLOAD").putExtra(FROM_URI, url);
    }

    private Intent fileDownload(final String url, final File to) {
        return new Intent(app, FileDownloader.class).putExtra(FROM_URI, url).putExtra(TO_PATH, to.getPath());
    }

    private Intent cancel(final String url) {
        return new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class).putExtra(FROM_URI, url);
    }

    private List<Intent> heard(final String action) {
        final List<Intent> found = new ArrayList<>();
        for (Intent intent : heard) {
            // Compares the full action name, so "DOWNLOADED" from the cache and the downloader
            // stay apart.
            if ((P + action).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private Intent only(final String action) {
        return only(heard(action));
    }

    private static <T> T only(final List<T> found) {
        // On failure, the message lists everything found.
        assertEquals(found.toString(), 1, found.size());
        return found.get(0);
    }

    /**
     * Collects, in order, the STATUS values of status changes for this URL, giving lists like
     * QUEUED, DOWNLOADING, DOWNLOADED.
     */
    private List<String> statuses(final String key) {
        final List<String> found = new ArrayList<>();
        for (Intent intent : heard("AudioCache.broadcast.STATUS_CHANGE")) {
            if (key.equals(intent.getStringExtra(P + "extra.FILE"))) {
                found.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return found;
    }

    private void await(final BooleanSupplier condition) {
        // Fails with "timed out" when runUntil returns false within its 10000 limit.
        assertTrue("timed out", host.runUntil(condition, 10000));
    }

    private static File write(final File file) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes(10, 3));
        return file;
    }

    private static byte[] bytes(final int length, final int seed) {
        final byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // The cast keeps the low eight bits: for seed 7, i = 37 gives 259, stored as 3.
            bytes[i] = (byte) (i * seed);
        }
        return bytes;
    }

    private static void setStatic(final Class<?> type, final String name) throws ReflectiveOperationException {
        final Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Sets the static field to null, as a new process would have it.
        field.set(null, null);
    }
}
