/*
 * Runs every test once for each of the six album screens, and checks listing, track info and
 * downloads through ServiceHost. screens() gives the names, and screen() maps each to a Screen
 * record: its class, its manager's playlist setter, its resource arrays and the formatter for
 * dialog 2. A test launches the screen either fresh, so the album comes from its arrays, or after
 * saving a playlist file. It then taps or long-presses rows and compares ServiceHost.shows,
 * dialogs by id, and toasts. The static playlist and cache map are cleared before and after each
 * test. Downloads use a local HttpServer that serve() starts on demand.
 */
package com.draderen.kygoalbumoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The jobs of each of the six album screens: listing the album, track info and
 * downloads, each through ServiceHost.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreensTest {

    /**
     * What dialog 2 shows for a track, given the tags {title, artist, album, genre} ("" for none).
     */
    interface Shown {
        /**
         * tags is read by index: 0 title, 1 artist, 2 album, 3 genre.
         */
        String text(AudioItem item, String... tags);
    }

    /**
     * EDIT prints the item's name and path with the title, artist and album tags, and always
     * leaves Genre empty, so t[3] is never read.
     */
    static final Shown EDIT = (it, t) -> "Name: " + it.name + "\nTitle: " + t[0] + "\nArtist: " + t[1]
            + "\nAlbum: " + t[2] + "\nGenre: \nPath: " + it.path;
    /**
     * DESCRIBED and PATH take the title from the item rather than t[0]; they differ only in the
     * last line, description or path.
     */
    static final Shown DESCRIBED = (it, t) -> "Title: " + it.title + "\nArtist: " + t[1] + "\nAlbum: " + t[2]
            + "\nGenre: " + t[3] + "\nComment: \nDescription: " + it.description;
    static final Shown PATH = (it, t) -> "Title: " + it.title + "\nArtist: " + t[1] + "\nAlbum: " + t[2]
            + "\nGenre: " + t[3] + "\nComment: \nPath: " + it.path;
    /**
     * LINKS reads no tag, so a cached track and a plain one show the same text; liner notes print
     * empty when null.
     */
    static final Shown LINKS = (it, t) -> "Title: " + it.title
            + "\nPrivacy: \nTerms: \nEULA: \nLyrics: \nLiner notes: " + (it.linerNotesUrl == null ? "" : it.linerNotesUrl);

    /**
     * Each empty entry in NO_TAGS means a field where nothing was read; tag() also skips empty
     * entries.
     */
    static final String[] TAGS = {"Tag Title", "Tag Artist", "Tag Album", "Tag Genre"};
    static final String[] NO_TAGS = {"", "", "", ""};

    /**
     * One screen: its class, its manager's playlist setter, its files and titles arrays, its dialog 2.
     */
    static final class Screen {
        final Class<? extends AlbumActivity> type;
        final String id;
        final Consumer<Playlist> setPlaylist;
        final int files;
        final int titles;
        final Shown shown;

        Screen(final Class<? extends AlbumActivity> type, final Consumer<Playlist> setPlaylist, final int files,
               final int titles, final Shown shown) {
            this.type = type;
            // Example: Audio472457 gives id "audio472457". The screen's files are then
            // "audio472457.playlist" and "audio472457.cache", and substring(5) gives "472457" for
            // the title "Album 472457".
            this.id = type.getSimpleName().toLowerCase();
            this.setPlaylist = setPlaylist;
            this.files = files;
            this.titles = titles;
            this.shown = shown;
        }
    }

    static Screen screen(final String name) {
        switch (name) {
            case "Audio471013": return new Screen(Audio471013.class, Audio471013_PlaylistManager::setCurrentPlaylist,
                    R.array.audio471013_files, R.array.audio471013_titles, EDIT);
            case "Audio472452": return new Screen(Audio472452.class, Audio472452_PlaylistManager::setLastPlaylist,
                    R.array.audio472452_files, R.array.audio472452_titles, EDIT);
            case "Audio472455": return new Screen(Audio472455.class, Audio472455_PlaylistManager::setLastPlaylist,
                    R.array.audio472455_files, R.array.audio472455_titles, DESCRIBED);
            case "Audio472457": return new Screen(Audio472457.class, Audio472457_PlaylistManager::setCurrentPlaylist,
                    R.array.audio472457_files, R.array.audio472457_titles, PATH);
            case "Audio472459": return new Screen(Audio472459.class, Audio472459_PlaylistManager::setCurrentPlaylist,
                    R.array.audio472459_files, R.array.audio472459_titles, DESCRIBED);
            // The default branch covers Audio472461, and any name not listed above.
            default: return new Screen(Audio472461.class, Audio472461_PlaylistManager::setCurrentPlaylist,
                    R.array.audio472461_files, R.array.audio472461_titles, LINKS);
        }
    }

    /**
     * name = "{0}" labels each run with its screen name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio471013"}, {"Audio472452"}, {"Audio472455"}, {"Audio472457"},
                {"Audio472459"}, {"Audio472461"}});
    }

    private final Screen s;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private ActivityController<? extends AlbumActivity> controller;
    private HttpServer server;

    public AlbumScreensTest(final String name) {
        s = screen(name);
    }

    @Before
    public void resetStatics() {
        s.setPlaylist.accept(null);
        AudioCacheService.putCacheMap(s.id + ".cache", null);
    }

    @After
    public void stop() {
        if (controller != null) {
            // The service is stopped only when a screen was launched, because host.service needs a
            // started service.
            controller.pause().stop().destroy();
            host.service(AudioCacheService.class).onDestroy();
        }
        if (server != null) {
            server.stop(0);
        }
        s.setPlaylist.accept(null);
        AudioCacheService.putCacheMap(s.id + ".cache", null);
    }

    /**
     * With no playlist file, row i must show titles[i] and hold files[i]. Reopening the saved
     * playlist must give the same paths in the same order.
     */
    @Test
    public void firstStartListsTheAlbumFromItsArraysAndSavesIt() throws Exception {
        final AlbumActivity screen = launch();
        final String[] titles = app.getResources().getStringArray(s.titles);
        final String[] files = app.getResources().getStringArray(s.files);
        // The loop and the later tests that use row 1 rely on the arrays not being empty.
        assertTrue(titles.length > 0);
        // Example: for Audio472457 this starts "title: Album 472457\n", then one "row i: title"
        // line per track.
        final StringBuilder rows = new StringBuilder("title: Album " + s.id.substring(5) + "\n");
        for (int i = 0; i < titles.length; i++) {
            rows.append("row ").append(i).append(": ").append(titles[i]).append('\n');
            assertEquals(files[i], item(screen, i).path);
        }
        assertEquals(rows.toString(), ServiceHost.shows(screen));
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, s.id + ".playlist");
        assertArrayEquals(files, loader.load(app).tracks.stream().map(t -> t.path).toArray());
    }

    @Test
    public void laterStartListsTheSavedPlaylist() {
        // A saved playlist takes the place of the album arrays.
        final AlbumActivity screen = launchWith(track("https://media.example.com/s/1.mp3", "Saved One"),
                track("https://media.example.com/s/2.mp3", "Saved Two"));
        assertEquals("title: Album " + s.id.substring(5) + "\nrow 0: Saved One\nrow 1: Saved Two\n",
                ServiceHost.shows(screen));
    }

    @Test
    public void tapOnACachedTrackShowsDialog3ThenItsTagsInDialog2() {
        final String path = cache("https://media.example.com/c/1.mp3");
        tag(path, TAGS);
        final AlbumActivity screen = launchWith(track("https://media.example.com/c/1.mp3", "Cached"));
        tapShowsReading(screen, 0);
        until(screen::isTrackInfoReady);
        // Dialog 3 counts as closed once the screen no longer holds it, as tapShowsReading's
        // comment explains.
        assertNull(shadowOf(screen).getDialogById(3));
        assertTrue(ServiceHost.shows(screen), ServiceHost.shows(screen)
                .endsWith("dialog: " + s.shown.text(item(screen, 0), TAGS) + "\n"));
    }

    @Test
    public void tapOnATrackNotCachedShowsTheItemsOwnFields() {
        // launch() lists the album from its arrays, and the cache map was cleared before the test,
        // so row 1 is not cached and its text uses NO_TAGS.
        final AlbumActivity screen = launch();
        tapShowsReading(screen, 1);
        until(screen::isTrackInfoReady);
        assertNull(shadowOf(screen).getDialogById(3));
        assertTrue(ServiceHost.shows(screen).endsWith("dialog: " + s.shown.text(item(screen, 1), NO_TAGS) + "\n"));
    }

    @Test
    public void unreadableTrackFileClosesDialog3AndToasts() {
        final String path = cache("https://media.example.com/c/bad.mp3");
        // The retriever throws for this file's data source, which sets up the unreadable-file
        // case.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        final AlbumActivity screen = launchWith(track("https://media.example.com/c/bad.mp3", "Broken"));
        tapShowsReading(screen, 0);
        // The wait is on the toast, because the ready flag stays false when the read fails.
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertNull(shadowOf(screen).getDialogById(3));
        assertFalse(screen.isTrackInfoReady());
        // A failed read must not show dialog 2.
        assertNull(shadowOf(screen).getDialogById(2));
        assertTrue(ServiceHost.shows(screen).endsWith("toast: Unable to get track info\n"));
    }

    /**
     * Every end of a lookup (error, fallback, read) lets the next tap show its own track, and
     * closing dialog 2 clears the ready flag.
     */
    @Test
    public void eachLookupEndsSoTheNextTapShowsItsOwnTrack() {
        // Three rows follow: row 0 fails to read, row 1 is not cached and takes the fallback, and
        // row 2 is cached with tags.
        final String bad = cache("https://media.example.com/c/bad.mp3");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad), new IllegalArgumentException());
        final String good = cache("https://media.example.com/c/good.mp3");
        tag(good, TAGS);
        final AlbumActivity screen = launchWith(track("https://media.example.com/c/bad.mp3", "Broken"),
                track("https://media.example.com/c/plain.mp3", "Plain"), track("https://media.example.com/c/good.mp3", "Good"));
        tap(screen, 0);
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        tap(screen, 1);
        until(screen::isTrackInfoReady);
        // The toast from row 0 is still in the shown text, after row 1's dialog line.
        assertTrue(ServiceHost.shows(screen).endsWith("dialog: " + s.shown.text(item(screen, 1), NO_TAGS) + "\ntoast: Unable to get track info\n"));
        // Dismissing dialog 2 and settling must clear the ready flag. Otherwise the wait for row 2
        // would return at once with row 1's dialog.
        ShadowDialog.getLatestDialog().dismiss();
        host.settle();
        assertFalse(screen.isTrackInfoReady());
        tap(screen, 2);
        until(screen::isTrackInfoReady);
        // contains is used because the earlier dialog and toast lines may still follow it.
        assertTrue(ServiceHost.shows(screen).contains("dialog: " + s.shown.text(item(screen, 2), TAGS) + "\n"));
    }

    @Test
    public void longPressDownloadsTheTrackTellsTheUserAndTrackInfoReadsTheFile() throws Exception {
        // serve() answers /d/01.mp3 with "audio bytes".
        final String url = serve() + "/d/01.mp3";
        final AlbumActivity screen = launchWith(track(url, "Fetched"));
        longPress(screen, 0);
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast can come before the rest of the download work, so settle lets that finish
        // before the checks.
        host.settle();
        assertEquals("Fetched is available offline", ShadowToast.getTextOfLatestToast());
        assertNull(screen.downloadFailure());
        assertTrue(screen.audioCache.contains(url));
        final String path = screen.audioCache.getFilePath(url);
        assertEquals("audio bytes", new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));

        // Only artist and album are tagged; tag() leaves the empty title and genre unset, and the
        // expected text shows them empty.
        final String[] tags = {"", TAGS[1], TAGS[2], ""};
        tag(path, tags);
        tap(screen, 0);
        until(screen::isTrackInfoReady);
        assertTrue(ServiceHost.shows(screen).contains("dialog: " + s.shown.text(item(screen, 0), tags) + "\n"));
    }

    @Test
    public void aDownloadThatFailsShowsTheFailedUrl() throws Exception {
        // serve() answers any path other than /d/01.mp3 with 404.
        final String url = serve() + "/d/missing.mp3";
        final AlbumActivity screen = launchWith(track(url, "Missing"));
        longPress(screen, 0);
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        host.settle();
        // A failed download leaves its URL in downloadFailure, and no entry in the cache.
        assertEquals(url, screen.downloadFailure());
        assertEquals("Unable to download " + url, ShadowToast.getTextOfLatestToast());
        assertFalse(screen.audioCache.contains(url));
    }

    @Test
    public void aDownloadTheServiceRefusesIsReportedAsNotStarted() {
        // An empty path is refused before any download starts. downloadFailure is then "", and the
        // toast text ends right after "download ".
        final AlbumActivity screen = launchWith(track("", "Nowhere"));
        longPress(screen, 0);
        host.settle();
        assertEquals("", screen.downloadFailure());
        assertEquals("Unable to download ", ShadowToast.getTextOfLatestToast());
    }

    // helpers

    private AlbumActivity launch() {
        controller = host.launch(s.type);
        return controller.get();
    }

    /**
     * Saves a playlist of these tracks as the screen's playlist file, then starts the screen.
     */
    private AlbumActivity launchWith(final AudioItem... tracks) {
        // Example: id "audio472457" gives playlist id "472457", and the file
        // "audio472457.playlist" that the screen reads at start.
        final Playlist playlist = new Playlist(s.id.substring(5), "Saved");
        playlist.tracks.addAll(Arrays.asList(tracks));
        try {
            new Playlist.PlaylistLoader(playlist).save(app, s.id + ".playlist");
        } catch (final java.io.IOException e) {
            throw new AssertionError(e);
        }
        return launch();
    }

    static AudioItem track(final String path, final String title) {
        // The item is built from path and title; "About <title>" and "audio/mpeg" are its other
        // two arguments.
        return new AudioItem(path, title, "About " + title, "audio/mpeg");
    }

    static AudioItem item(final AlbumActivity screen, final int row) {
        // The adapter row gives the item that the screen built, so the expected text uses its
        // fields.
        return (AudioItem) screen.getListAdapter().getItem(row);
    }

    /**
     * Marks the URL downloaded in the map the screen's cache file will use; returns its file path.
     */
    private String cache(final String url) {
        // An existing map is reused, so several URLs in one test share the map that the screen's
        // cache file will use.
        AudioCacheMap map = AudioCacheService.getCacheMap(s.id + ".cache");
        if (map == null) {
            map = new AudioCacheMap(null);
            AudioCacheService.putCacheMap(s.id + ".cache", map);
        }
        // createFilePath picks the file's place; setDownloaded(true) is what makes the screen read
        // the file on a tap.
        map.setPath(url, map.createFilePath(url));
        map.setDownloaded(url, true);
        return map.getFilePath(url);
    }

    /**
     * Gives the file at path the tags {title, artist, album, genre}; an empty one is left out.
     */
    static void tag(final String path, final String... tags) {
        // keys runs in the same order as tags, so tags[i] is stored under keys[i].
        final int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_GENRE};
        for (int i = 0; i < keys.length; i++) {
            if (!tags[i].isEmpty()) {
                ShadowMediaMetadataRetriever.addMetadata(path, keys[i], tags[i]);
            }
        }
    }

    private void tap(final AlbumActivity screen, final int row) {
        // The view is null; row is passed as both position and id.
        screen.getListView().performItemClick(null, row, row);
    }

    /**
     * Taps the row and checks that dialog 3 shows. Robolectric's removeDialog leaves a dialog
     * showing, so dialog 3 counts as closed once the screen no longer holds it.
     */
    private void tapShowsReading(final AlbumActivity screen, final int row) {
        tap(screen, row);
        final Dialog reading = shadowOf(screen).getDialogById(3);
        assertTrue(reading instanceof ProgressDialog && reading.isShowing());
        // The message is compared as a string, and must end with the single ellipsis character.
        assertEquals("Reading track info…", String.valueOf(shadowOf((AlertDialog) reading).getMessage()));
    }

    private void longPress(final AlbumActivity screen, final int row) {
        final ListView list = screen.getListView();
        // The long-click listener is called directly with a null view, with row as position and
        // id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
    }

    private void until(final BooleanSupplier condition) {
        // runUntil is given 10000 as its limit for each wait.
        host.runUntil(condition, 10000);
    }

    /**
     * A local HTTP server: /d/01.mp3 is audio, anything else is not found. Returns its base URL.
     */
    private String serve() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/d/01.mp3")) {
                final byte[] body = "audio bytes".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The length is sent up front, so the client can get the full 11 bytes.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                // -1 sends a 404 with no response body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        // getAddress().getPort() gives the port that was bound, so the URL matches whatever port
        // was picked.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
