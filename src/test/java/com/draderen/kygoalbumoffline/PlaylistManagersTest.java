/*
 * Runs the six playlist manager services and the Playlist loader and expander through Robolectric,
 * and checks what each one reports. Record M gathers one manager's static entry points so that the
 * parameterized Jobs tests can drive every manager with the same steps. Each test reads results in
 * two ways: the local broadcasts, which the receiver stores as "ACTION STATUS" strings, and the
 * status readers. Gate replaces a live service's base context so that a test can pause the worker
 * thread at chosen context calls and read the status at that moment. Rules calls
 * Playlist.PlaylistLoader and Playlist.PlaylistExpander directly, with no service involved.
 */
package com.draderen.kygoalbumoffline;

import static com.draderen.kygoalbumoffline.PlaylistStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.*;

/**
 * The six playlist managers' jobs, each run through the manager's own names as its screen sends
 * them, and the Playlist loader and expander rules those jobs rest on.
 */
@RunWith(Enclosed.class)
public class PlaylistManagersTest {

    /**
     * Extra-key prefixes; each manager reads its intent extras under one of these three prefixes,
     * which M.ext carries, while its action prefix comes from the manager's own getter.
     */
    static final String DRADEREN = "com.draderen.kygoalbumoffline.PlaylistManager.extra.";
    static final String EXAMPLE = "com.example.kygoalbumoffline.PlaylistManager.extra.";
    static final String SAMPLEDEV = "com.sampledev.kygoalbumoffline.PlaylistManager.extra.";

    /** One manager's names: action prefix, extra prefix, load intent, playlist, status readers, arrays. */
    record M(String id, Class<? extends Service> type, String act, String ext, BiFunction<Context, String, Intent> load,
             Supplier<Playlist> get, Consumer<Playlist> set, Function<ContextWrapper, PlaylistStatus> status,
             Predicate<ContextWrapper> loading, Predicate<ContextWrapper> saving, Predicate<ContextWrapper> expanding,
             int... arrays) {

        /**
         * Maps an id to that manager's own method names, which differ between managers (for
         * example newLoadIntent, getLastPlaylist, getStatus); any other id throws
         * IllegalArgumentException. The resource arrays are always given in the order files,
         * titles, descriptions, track types, and expand() and the expand test index them by that
         * order.
         */
        static M of(final String id) {
            return switch (id) {
                case "471013" -> new M(id, Audio471013_PlaylistManager.class, Audio471013_PlaylistManager.getActionPrefix(), DRADEREN,
                        Audio471013_PlaylistManager::createLoadIntent, Audio471013_PlaylistManager::getCurrentPlaylist,
                        Audio471013_PlaylistManager::setCurrentPlaylist, Audio471013_PlaylistManager::readStatus,
                        Audio471013_PlaylistManager::isLoading, Audio471013_PlaylistManager::isSaving, Audio471013_PlaylistManager::isExpanding,
                        R.array.audio471013_files, R.array.audio471013_titles, R.array.audio471013_descriptions, R.array.audio471013_track_types);
                case "472452" -> new M(id, Audio472452_PlaylistManager.class, Audio472452_PlaylistManager.getActionPrefix(), DRADEREN,
                        Audio472452_PlaylistManager::newLoadIntent, Audio472452_PlaylistManager::getLastPlaylist,
                        Audio472452_PlaylistManager::setLastPlaylist, Audio472452_PlaylistManager::readStatus,
                        Audio472452_PlaylistManager::isLoading, Audio472452_PlaylistManager::isSaving, Audio472452_PlaylistManager::isExpanding,
                        R.array.audio472452_files, R.array.audio472452_titles, R.array.audio472452_descriptions, R.array.audio472452_track_types);
                case "472455" -> new M(id, Audio472455_PlaylistManager.class, Audio472455_PlaylistManager.getPrefix(), EXAMPLE,
                        Audio472455_PlaylistManager::createLoadIntent, Audio472455_PlaylistManager::getLastPlaylist,
                        Audio472455_PlaylistManager::setLastPlaylist, Audio472455_PlaylistManager::readStatus,
                        Audio472455_PlaylistManager::isLoading, Audio472455_PlaylistManager::isSaving, Audio472455_PlaylistManager::isExpanding,
                        R.array.audio472455_files, R.array.audio472455_titles, R.array.audio472455_descriptions, R.array.audio472455_track_types);
                // For this manager and the two after it, the loading and saving slots are filled
                // by the combined OrExpanding readers; the gated test expects all three readers
                // true at EXPANDING for every manager, whichever method fills the slot.
                case "472457" -> new M(id, Audio472457_PlaylistManager.class, Audio472457_PlaylistManager.getPrefsName(), DRADEREN,
                        Audio472457_PlaylistManager::createLoadIntent, Audio472457_PlaylistManager::getCurrentPlaylist,
                        Audio472457_PlaylistManager::setCurrentPlaylist, Audio472457_PlaylistManager::readStatus,
                        Audio472457_PlaylistManager::isLoadingOrExpanding, Audio472457_PlaylistManager::isSavingOrExpanding,
                        Audio472457_PlaylistManager::isExpanding,
                        R.array.audio472457_files, R.array.audio472457_titles, R.array.audio472457_descriptions, R.array.audio472457_track_types);
                case "472459" -> new M(id, Audio472459_PlaylistManager.class, Audio472459_PlaylistManager.getPackagePrefix(), SAMPLEDEV,
                        Audio472459_PlaylistManager::createLoadIntent, Audio472459_PlaylistManager::getCurrentPlaylist,
                        Audio472459_PlaylistManager::setCurrentPlaylist, Audio472459_PlaylistManager::readStatus,
                        Audio472459_PlaylistManager::isLoadingOrExpanding, Audio472459_PlaylistManager::isSavingOrExpanding,
                        Audio472459_PlaylistManager::isExpanding,
                        R.array.audio472459_files, R.array.audio472459_titles, R.array.audio472459_descriptions, R.array.audio472459_track_types);
                case "472461" -> new M(id, Audio472461_PlaylistManager.class, Audio472461_PlaylistManager.getActionPrefix(), EXAMPLE,
                        Audio472461_PlaylistManager::createLoadIntent, Audio472461_PlaylistManager::getCurrentPlaylist,
                        Audio472461_PlaylistManager::setCurrentPlaylist, Audio472461_PlaylistManager::getStatus,
                        Audio472461_PlaylistManager::isLoadingOrExpanding, Audio472461_PlaylistManager::isSavingOrExpanding,
                        Audio472461_PlaylistManager::isExpanding,
                        R.array.audio472461_files, R.array.audio472461_titles, R.array.audio472461_descriptions, R.array.audio472461_track_types);
                default -> throw new IllegalArgumentException(id);
            };
        }
    }

    /** The playlist and its tracks, every field, as one text. */
    static String text(final Playlist p) {
        // StringJoiner writes a null element as "null", so an unset field shows up as the literal
        // text "null" and a null is told apart from an empty string.
        final StringBuilder s = new StringBuilder(String.join("|", p.id, p.title, p.description, p.source, p.tags, p.extras));
        for (final AudioItem t : p.tracks) {
            // Each track takes one line, in list order, so both track order and track count are
            // part of the comparison.
            s.append('\n').append(String.join("|", t.name, t.path, t.title, t.description, t.linerNotesUrl, t.trackType));
        }
        return s.toString();
    }

    /**
     * Each test runs once for every id that managers() returns, and the run is named after that
     * id.
     */
    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class Jobs {

        /**
         * EXPAND saves under this name and the later loads read it back, so a load sees what the
         * expand wrote.
         */
        private static final String FILE = "album.playlist";

        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        public static List<Object[]> managers() {
            return Arrays.asList(new Object[][] {{"471013"}, {"472452"}, {"472455"}, {"472457"}, {"472459"}, {"472461"}});
        }

        private final M m;
        private final ContextWrapper app = RuntimeEnvironment.getApplication();
        private final ServiceHost host = new ServiceHost();
        /**
         * Broadcast summaries in the order they arrive; tests compare the whole list, so an extra
         * or reordered broadcast fails.
         */
        private final List<String> got = new ArrayList<>();
        private final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Strips the action prefix and "broadcast." and adds the STATUS extra; if the
                // extra is absent, concatenation gives "null", as in "PLAYLIST_EXPANDED null".
                got.add(intent.getAction().replace(m.act() + "broadcast.", "") + " " + intent.getStringExtra(m.ext() + "STATUS"));
            }
        };

        public Jobs(final String id) {
            m = M.of(id);
        }

        @Before
        public void listen() {
            // The getter and setter are static method references, so the current playlist is
            // cleared here to stop one test's playlist from affecting the next test.
            m.set().accept(null);
            final IntentFilter filter = new IntentFilter();
            for (final String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(m.act() + "broadcast." + name);
            }
            // A filter matches only when it holds every category the intent carries, so this keeps
            // broadcasts sent with CATEGORY_DEFAULT from being dropped.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        }

        @After
        public void stopListening() {
            // Unregisters so that this instance's list stops collecting broadcasts that later
            // tests send.
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }

        @Test
        public void loadOfMissingFileIsNotFoundAndOfUnparseableFileIsErrorLoading() throws IOException {
            // A missing file gives NOT_FOUND, and once the job ends all three busy readers are
            // back to false.
            host.start(m.load().apply(app, "missing.playlist"));
            assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), got);
            readers(NOT_FOUND, false, false, false);

            got.clear();
            try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
                // Well-formed XML with the wrong root element, so the file opens but parsing fails
                // with ERROR_LOADING rather than NOT_FOUND.
                out.write("<other/>".getBytes(StandardCharsets.UTF_8));
            }
            host.start(m.load().apply(app, FILE));
            assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), got);
            readers(ERROR_LOADING, false, false, false);
        }

        @Test
        public void expandedPlaylistIsSavedAndLoadsBackUnlessStale() {
            // Sets every field to a distinct letter so the text comparison shows that each field
            // survives both the expand and the save.
            final Playlist empty = new Playlist("album-" + m.id(), "Album " + m.id());
            empty.description = "d";
            empty.source = "s";
            empty.tags = "t";
            empty.extras = "x";
            m.set().accept(empty);
            host.start(expand());
            // The expand and the save each broadcast once, in that order, and neither carries a
            // STATUS extra.
            assertEquals(List.of("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), got);
            // The audio side is handed the expanded playlist.
            assertSame(m.get().get(), AudioService.playlist);
            readers(SAVED, false, false, false);
            final String[][] a = new String[4][];
            for (int k = 0; k < 4; k++) {
                a[k] = app.getResources().getStringArray(m.arrays()[k]);
            }
            final StringBuilder want = new StringBuilder(text(empty));
            // Builds the expected track for each file: the name is the text after the last '/', so
            // ".../a/1.mp3" gives "1.mp3", and linerNotesUrl stays null.
            for (int i = 0; i < a[0].length; i++) {
                final String name = a[0][i].substring(a[0][i].lastIndexOf('/') + 1);
                want.append('\n').append(String.join("|", name, a[0][i], a[1][i], a[2][i], null, a[3][i]));
            }
            assertEquals(want.toString(), text(m.get().get()));

            got.clear();
            // Clears the playlist so that only the file written above can supply what the load
            // returns.
            m.set().accept(null);
            host.start(m.load().apply(app, FILE));
            assertEquals(List.of("PLAYLIST_LOADED null"), got);
            assertEquals(want.toString(), text(m.get().get()));
            assertSame(m.get().get(), AudioService.playlist);
            readers(FRESH, false, false, false);

            got.clear();
            // The file is expected to be older than 1 ms, which gives STALE, but younger than
            // 86400000 ms (one day), so the second load succeeds.
            host.start(m.load().apply(app, FILE).putExtra(m.ext() + "MAX_AGE_MILLISECS", 1L));
            host.start(m.load().apply(app, FILE).putExtra(m.ext() + "MAX_AGE_MILLISECS", 86400000L));
            assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED null"), got);
        }

        @Test
        public void saveWithoutFilenameIsErrorSaving() {
            m.set().accept(new Playlist("p", "P"));
            // SAVE sent with no FILENAME extra should end in an ERROR broadcast carrying
            // ERROR_SAVING.
            host.start(new Intent(m.act() + "action.SAVE", null, app, m.type()));
            assertEquals(List.of("ERROR ERROR_SAVING"), got);
            readers(ERROR_SAVING, false, false, false);
        }

        @Test
        public void expandWithoutCurrentPlaylistIsErrorExpanding() {
            // listen() has cleared the playlist, so there is nothing to expand.
            host.start(expand());
            assertEquals(List.of("ERROR ERROR_EXPANDING"), got);
            readers(ERROR_EXPANDING, false, false, false);
        }

        @Test
        public void cancelWithALoadEndsItAsCancelledLoading() throws IOException {
            // Writes a readable file so that the load would succeed if it were not cancelled.
            new Playlist.PlaylistLoader(new Playlist("saved", "Saved")).save(app, FILE);
            // Both intents are queued with startService before settle, so CANCEL reaches the
            // manager while the load is still pending; the only broadcast expected is the
            // cancellation, and no playlist is set.
            app.startService(m.load().apply(app, FILE));
            app.startService(new Intent(m.act() + "action.CANCEL", null, app, m.type()));
            host.settle();
            assertEquals(List.of("ERROR CANCELLED_LOADING"), got);
            assertNull(m.get().get());
            readers(CANCELLED_LOADING, false, false, false);
        }

        @Test
        public void cancelBeforeAnExpandEndsItOnceAsCancelledExpanding() {
            final Playlist empty = new Playlist("p", "P");
            m.set().accept(empty);
            app.startService(expand());
            app.startService(new Intent(m.act() + "action.CANCEL", null, app, m.type()));
            host.settle();
            assertEquals(List.of("ERROR CANCELLED_EXPANDING"), got);
            // A cancelled expand leaves the same playlist instance in place and sends no
            // PLAYLIST_SAVED.
            assertSame(empty, m.get().get());
            readers(CANCELLED_EXPANDING, false, false, false);
        }

        @Test
        public void statusReadersSeeEachStatusTheWorkerWrote() throws ReflectiveOperationException {
            // The stops follow the worker's path: openFileInput during the load, getResources
            // during the expand, then openFileOutput during the save. The gate goes in before the
            // intents are sent so that the first stop is caught.
            final Gate gate = gate("openFileInput", "getResources", "openFileOutput");
            m.set().accept(new Playlist("p", "P"));
            app.startService(m.load().apply(app, "missing.playlist"));
            app.startService(expand());
            // The load of the missing file is still LOADING at its openFileInput, and the queued
            // expand runs after it.
            step(gate, LOADING, true, false, false);
            step(gate, EXPANDING, true, true, true);
            step(gate, SAVING, false, true, false);
            host.settle();
            // After the last stop is released, the job ends at SAVED with every busy reader false.
            readers(SAVED, false, false, false);
        }

        /** EXPAND as the screen sends it on its first start. */
        private Intent expand() {
            final String[] keys = {"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"};
            // Uses the explicit-component constructor, so the intent reaches m.type() directly.
            final Intent intent = new Intent(m.act() + "action.EXPAND", null, app, m.type())
                    .putExtra(m.ext() + "FILENAME", FILE).putExtra(m.ext() + "SAVE_AFTER_EXPANDING", true);
            for (int i = 0; i < keys.length; i++) {
                intent.putExtra(m.ext() + keys[i], m.arrays()[i]);
            }
            return intent;
        }

        /**
         * Compares all four readers as one list, so a failure shows every value at once.
         */
        private void readers(final PlaylistStatus status, final boolean loading, final boolean saving, final boolean expanding) {
            assertEquals(List.of(status, loading, saving, expanding),
                    List.of(m.status().apply(app), m.loading().test(app), m.saving().test(app), m.expanding().test(app)));
        }

        /** Waits until the worker is held at its next stop, checks the readers, and lets it go on. */
        private void step(final Gate gate, final PlaylistStatus status, final boolean loading, final boolean saving,
                          final boolean expanding) {
            // The message names the stop that was never reached; the wait is bounded by the 10000
            // passed to runUntil.
            assertTrue(status.name(), host.runUntil(gate.reached::tryAcquire, 10000));
            readers(status, loading, saving, expanding);
            // Lets the held worker go on to its next stop, or to the end.
            gate.go.release();
        }

        /** Puts a Gate between the manager's live instance and its base context. */
        private Gate gate(final String... stops) throws ReflectiveOperationException {
            final Service service = host.service(m.type());
            // Service is a ContextWrapper whose context calls go through mBase; swapping in Gate
            // sends the live service's getResources, openFileInput and openFileOutput through
            // hold.
            final Field base = ContextWrapper.class.getDeclaredField("mBase");
            base.setAccessible(true);
            final Gate gate = new Gate((Context) base.get(service), stops);
            base.set(service, gate);
            return gate;
        }
    }

    /**
     * Holds a service's worker thread at each named context call in turn, so a test can read the
     * status the worker wrote just before it.
     */
    static final class Gate extends ContextWrapper {
        /**
         * Signals between threads: reached is released by the worker when it stops, and go is
         * released by the test to let it continue.
         */
        final Semaphore reached = new Semaphore(0);
        final Semaphore go = new Semaphore(0);
        /**
         * The stops still ahead, in the order they must happen.
         */
        private final Deque<String> stops;

        Gate(final Context base, final String... stops) {
            super(base);
            this.stops = new ArrayDeque<>(Arrays.asList(stops));
        }

        private void hold(final String call) {
            // Only calls off the main looper, meaning the worker thread, are held, and only when
            // the call matches the next stop. A call that does not match passes straight through,
            // and once the deque is empty peek gives null, so nothing is held after that.
            if (Looper.myLooper() != Looper.getMainLooper() && call.equals(stops.peek())) {
                stops.poll();
                reached.release();
                try {
                    // The wait is capped at 20 seconds, so a test that never releases go cannot
                    // block the worker forever.
                    go.tryAcquire(20, TimeUnit.SECONDS);
                } catch (final InterruptedException e) {
                    // Puts the interrupt flag back so that the worker can still see it.
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Override
        public Resources getResources() {
            hold("getResources");
            return super.getResources();
        }

        @Override
        public FileInputStream openFileInput(final String name) throws FileNotFoundException {
            hold("openFileInput");
            return super.openFileInput(name);
        }

        @Override
        public FileOutputStream openFileOutput(final String name, final int mode) throws FileNotFoundException {
            hold("openFileOutput");
            return super.openFileOutput(name, mode);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Rules {

        private final Context app = RuntimeEnvironment.getApplication();

        @Test
        public void saveThenOpenKeepsEveryFieldAndTheTimestamp() throws IOException {
            // The title, description, source and extras hold characters that XML must escape or
            // that need a non-ASCII encoding: &, <, >, a newline, quotes and é✓.
            final Playlist saved = new Playlist("id-1", "Title & <more>");
            saved.description = "line one\nline two";
            saved.source = "src \"quoted\"";
            saved.tags = "a,b";
            saved.extras = "\u00e9\u2713";
            final AudioItem full = new AudioItem("https://h.example/x/01.mp3", "One", "First", "audio/mpeg");
            full.linerNotesUrl = "https://h.example/notes?a=1&b=2";
            saved.tracks.add(full);
            // A track with a null description and null track type; the text comparison requires
            // both to come back as null, not as empty strings.
            saved.tracks.add(new AudioItem("https://h.example/x/02.mp3", "Two", null, null));
            // Marks the start time so the saved timestamp can be checked to fall between before
            // and the moment just after the save.
            final long before = System.currentTimeMillis();
            final Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(saved);
            saver.save(app, "p.xml");
            assertTrue(saver.timestamp >= before && saver.timestamp <= System.currentTimeMillis());

            final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.open(app, "p.xml");
            // open alone reads the file and timestamp; load(app) then returns the playlist.
            assertEquals(Playlist.PlaylistLoader.LoadState.FINISHED, loader.state);
            assertEquals(saver.timestamp, loader.timestamp);
            assertEquals(text(saved), text(loader.load(app)));
        }

        @Test
        public void contentThatCannotBeParsedLeavesTheLoaderFailed() throws IOException {
            // Three failure cases: a truncated document, the wrong root element, and a timestamp
            // that is not a number. Each one must leave the loader failed, and load must return
            // null.
            for (final String content : new String[] {"<playlist id='x' timestamp='1'><track path='a'", "<other/>",
                    "<playlist id='x' timestamp='soon'/>"}) {
                // MODE_PRIVATE truncates the file, so each case replaces the one before.
                try (FileOutputStream out = app.openFileOutput("bad.xml", Context.MODE_PRIVATE)) {
                    out.write(content.getBytes(StandardCharsets.UTF_8));
                }
                final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
                loader.open(app, "bad.xml");
                assertTrue(content, loader.hasFailed());
                assertNull(content, loader.load(app));
            }
        }

        @Test
        public void loaderCancelledWhileReadingStopsWithNoPlaylist() throws IOException {
            new Playlist.PlaylistLoader(new Playlist("id", "T")).save(app, "p.xml");
            final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            final Context cancelsOnRead = new ContextWrapper(app) {
                @Override
                public FileInputStream openFileInput(final String name) throws FileNotFoundException {
                    // Every read through this overload flags the loader CANCELLED and then still
                    // returns real bytes, so open has to notice the flag itself and stop.
                    return new FileInputStream(getFileStreamPath(name)) {
                        @Override
                        public int read(final byte[] b, final int off, final int len) throws IOException {
                            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                            return super.read(b, off, len);
                        }
                    };
                }
            };
            loader.open(cancelsOnRead, "p.xml");
            assertTrue(loader.isCancelled());
            assertNull(loader.load(app));
        }

        @Test
        public void expanderMakesOneTrackPerFileAndStopsOnCancel() {
            final String[] files = {"https://h.example/a/1.mp3", "https://h.example/a/2.mp3"};
            final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "T");
            // One title, null descriptions and an empty track-type array for two files. Any index
            // a shorter or null array does not cover gives a null field, so the second track has
            // every field null except its name and path.
            assertEquals("id|T|null|null|null|null\n1.mp3|" + files[0] + "|One|null|null|null\n2.mp3|" + files[1]
                    + "|null|null|null|null", text(expander.expand(files, new String[] {"One"}, null, new String[0]).build()));

            final Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "T");
            // Cancelling before expand gives a playlist with no tracks, while the expander still
            // reports itself cancelled.
            cancelled.cancel();
            assertEquals(0, cancelled.expand(files, files, files, files).build().tracks.size());
            assertTrue(cancelled.isCancelled());
        }
    }
}
