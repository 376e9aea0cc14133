/*
 * Checks how DownloadCallbacks turns cache broadcasts into listener calls, and when Audio472457
 * takes the fallback instead of reading a track file. The first test registers DownloadCallbacks
 * with the application and gives each URL a recording listener. It then delivers STATUS_CHANGE and
 * result intents synchronously, so the expected list shows which broadcasts reach a listener and
 * with what state code. The other two tests start the screen either with the cache service
 * unbindable, or through ServiceHost after seeding a static cache map and saving a playlist file.
 * stop() resets the static playlist and cache map so each test starts from the same state.
 */
package com.draderen.kygoalbumoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the screens' jobs rest on: how DownloadCallbacks maps AudioCacheService's broadcasts
 * to listener calls and state codes, and when AlbumActivity reads a track file or takes the
 * fallback.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumScreensRulesTest {

    /**
     * The prefixes that the broadcast actions and extras are built from; the expected calls in the
     * first test show that DownloadCallbacks answers intents named this way.
     */
    private static final String CACHE = "com.example.kygoalbumoffline.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.kygoalbumoffline.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each listener call is appended in order, as "key: state url code" or "key: result url path".
     */
    private final List<String> calls = new ArrayList<>();
    private ActivityController<Audio472457> controller;
    private ServiceHost host;

    @After
    public void stop() {
        // Only the last two tests create a controller, and only the third creates a host, so both
        // are null-checked.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (host != null) {
            host.service(AudioCacheService.class).onDestroy();
        }
        // The current playlist and the cache map are static and outlive a test in the same
        // sandbox, so both are set back to null here.
        Audio472457_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCacheMap(Audio472457.CACHE_FILE, null);
    }

    @Test
    public void downloadCallbacksCallTheListenerOfTheUrlUntilItsDownloadEnds() {
        final DownloadCallbacks callbacks = new DownloadCallbacks();
        callbacks.register(app);
        // "late" is registered with the others but only gets a broadcast after unregister, so it
        // must record nothing.
        for (final String url : new String[] {"u", "e", "c", "a", "n", "late"}) {
            callbacks.put(url, recorder(url));
        }
        // Trace of the expected list: QUEUED and DOWNLOADING give 1 and 2, and DOWNLOADED gives a
        // result and ends "u", so its later ERROR is dropped. ERROR (-1) ends "e" and CANCELLED
        // (-2) ends "c", each before the broadcast that follows. ALREADY_IN_CACHE gives "a" a
        // result and ends it, so READY is dropped.
        status("u", "QUEUED");
        status("u", "DOWNLOADING");
        result("DOWNLOADED", "u", "/cache/u");
        status("u", "ERROR");
        status("e", "ERROR");
        result("DOWNLOADED", "e", "/cache/e");
        status("c", "CANCELLED");
        status("c", "ERROR");
        result("ALREADY_IN_CACHE", "a", "/cache/a");
        status("a", "READY");
        // notStarted gives -3, and the second call adds nothing because the first one ended the
        // download of "n".
        callbacks.notStarted("n");
        callbacks.notStarted("n");
        // A URL with no listener gets broadcasts that must reach no one and must not throw.
        status("other", "ERROR");
        result("DOWNLOADED", "other", "/cache/other");
        // After unregister the receiver no longer hears broadcasts, so the ERROR for "late" is
        // lost.
        callbacks.unregister(app);
        status("late", "ERROR");
        assertEquals(Arrays.asList("u: state u 1", "u: state u 2", "u: result u /cache/u", "e: state e -1",
                "c: state c -2", "a: result a /cache/a", "n: state n -3"), calls);
    }

    /**
     * Before the cache service is connected a tap takes the fallback and a long press is refused.
     */
    @Test
    public void withNoCacheServiceATapTakesTheFallbackAndADownloadIsNotStarted() {
        // Binding to the cache service now fails, so the screen never gets a service connection.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        controller = Robolectric.buildActivity(Audio472457.class).setup();
        final Audio472457 screen = controller.get();
        final AudioItem item = AlbumScreensTest.track("https://media.example.com/n/1.mp3", "Unbound");
        screen.showTrackInfo(item);
        // Idling the main looper runs the work that showTrackInfo posted, before the shown text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // With no service the fallback shows the item's own fields, so every tag field is empty.
        assertTrue(ServiceHost.shows(screen).endsWith("dialog: " + AlbumScreensTest.PATH.text(item, AlbumScreensTest.NO_TAGS) + "\n"));
        screen.download(item);
        shadowOf(Looper.getMainLooper()).idle();
        // downloadFailure holds the path of the track whose download could not start.
        assertEquals(item.path, screen.downloadFailure());
        assertEquals("Unable to download " + item.path, ShadowToast.getTextOfLatestToast());
    }

    /**
     * A cache entry whose file was not downloaded is not read, even when its file has tags.
     */
    @Test
    public void aTrackTheCacheHasNotDownloadedTakesTheFallback() {
        // The map is built by hand and marked QUEUED but never downloaded, so the entry exists
        // while its file was not fetched.
        final String url = "https://media.example.com/q/1.mp3";
        final AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(url, map.createFilePath(url));
        map.setStatus(url, CacheItem.CacheStatus.QUEUED);
        AudioCacheService.putCacheMap(Audio472457.CACHE_FILE, map);
        // The file is tagged so that a read would show tags; the empty fields expected below prove
        // no read happened.
        AlbumScreensTest.tag(map.getFilePath(url), AlbumScreensTest.TAGS);
        final Playlist playlist = new Playlist("472457", "Saved");
        playlist.tracks.add(AlbumScreensTest.track(url, "Queued"));
        // Saving the playlist makes the screen list this one track instead of its album arrays.
        try {
            new Playlist.PlaylistLoader(playlist).save(app, Audio472457.PLAYLIST_FILE);
        } catch (final java.io.IOException e) {
            throw new AssertionError(e);
        }
        host = new ServiceHost();
        controller = host.launch(Audio472457.class);
        final Audio472457 screen = controller.get();
        // isLoaded is true because the entry is in the map, even though it is not downloaded.
        assertTrue(host.service(AudioCacheService.class).isLoaded(url));
        screen.getListView().performItemClick(null, 0, 0);
        host.runUntil(screen::isTrackInfoReady, 10000);
        // The expected text uses NO_TAGS, although TAGS were added for the file.
        assertTrue(ServiceHost.shows(screen).endsWith(
                "dialog: " + AlbumScreensTest.PATH.text(AlbumScreensTest.item(screen, 0), AlbumScreensTest.NO_TAGS) + "\n"));
    }

    /**
     * Returns a listener that prefixes each recorded call with key, so a call that reaches the
     * wrong listener shows up in the list.
     */
    private DownloadCallbacks.DownloadListener recorder(final String key) {
        return new DownloadCallbacks.DownloadListener() {
            @Override
            public void onResult(final AudioResult audioResult) {
                calls.add(key + ": result " + audioResult.url + " " + audioResult.path);
            }

            @Override
            public void onStateChanged(final String url, final int state) {
                calls.add(key + ": state " + url + " " + state);
            }
        };
    }

    /**
     * A status change names the URL in the FILE extra and the state name in STATUS.
     */
    private void status(final String url, final String status) {
        send(new Intent(CACHE + "STATUS_CHANGE").putExtra(EXTRA + "FILE", url).putExtra(EXTRA + "STATUS", status));
    }

    /**
     * Result broadcasts carry the URL in FROM_URI and the cached path in TO_PATH; action picks
     * DOWNLOADED or ALREADY_IN_CACHE.
     */
    private void result(final String action, final String url, final String path) {
        send(new Intent(CACHE + action).putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "TO_PATH", path));
    }

    private void send(final Intent intent) {
        // An IntentFilter matches only if it lists every category of the intent, so a receiver
        // must list CATEGORY_DEFAULT to hear these.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // sendBroadcastSync delivers before it returns, so calls is complete when the assertion
        // runs.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(intent);
    }
}
