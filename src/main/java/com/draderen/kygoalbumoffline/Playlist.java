package com.draderen.kygoalbumoffline;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An album's playlist: its id, title, the four fields an expansion copies over, and its tracks.
 * A playlist is saved as an XML file in the app's private files.
 */
final class Playlist {

    private static final String TAG_PLAYLIST = "playlist";
    private static final String TAG_TRACK = "track";

    final String id;
    final String title;
    String description;
    String source;
    String tags;
    String extras;
    /**
     * Parsing and PlaylistExpander.build() fill this list after construction, so it starts empty
     * and is never replaced.
     */
    final List<AudioItem> tracks = new ArrayList<AudioItem>();

    Playlist(final String id, final String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads and writes a playlist file. The state is volatile because a manager sets CANCELLED
     * from the main thread while the loader works on the service's worker thread.
     */
    static final class PlaylistLoader {

        enum LoadState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /**
         * Only begin() and finish() move a loader forward; a CANCELLED loader stays CANCELLED,
         * because begin() refuses it and finish() only leaves RUNNING.
         */
        volatile LoadState state = LoadState.PENDING;
        /**
         * When the opened file was saved, in milliseconds since the epoch.
         */
        long timestamp;

        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the named playlist file. A missing file throws FileNotFoundException and a read
         * error IOException; content that cannot be parsed leaves the state FAILED. A cancel seen
         * while reading stops it with no playlist.
         */
        void open(final Context context, final String filename) throws IOException {
            if (!begin()) {
                return;
            }
            // Cleared first, so a failed or cancelled read leaves load() returning null rather
            // than an earlier playlist.
            playlist = null;
            final InputStream in;
            try {
                in = context.openFileInput(filename);
            } catch (final IOException e) {
                // There is no stream yet, so nothing needs closing before the rethrow.
                state = LoadState.FAILED;
                throw e;
            }
            try {
                final Playlist read = parse(in);
                // parse() returns null only after seeing a cancel; the state then stays CANCELLED
                // and the playlist stays null.
                if (read != null) {
                    playlist = read;
                    // If a cancel arrives after parsing ends, finish() leaves CANCELLED in place
                    // even though a playlist was read.
                    finish();
                }
            } catch (final XmlPullParserException | RuntimeException e) {
                // Unparsable content is not rethrown. A missing or non-numeric timestamp lands
                // here as a NumberFormatException, and a caller learns of it only through
                // hasFailed().
                state = LoadState.FAILED;
            } catch (final IOException e) {
                state = LoadState.FAILED;
                throw e;
            } finally {
                in.close();
            }
        }

        /**
         * Returns the playlist that open read, or the one this loader was made with.
         */
        Playlist load(final Context context) {
            // The context is not read. This is null after an open that failed or was cancelled.
            return playlist;
        }

        /**
         * Writes the playlist to the named private file, stamped with the current time.
         */
        void save(final Context context, final String filename) throws IOException {
            if (!begin()) {
                return;
            }
            // The time is taken before writing, so the field and the file's timestamp attribute
            // hold the same value.
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any earlier content of the file.
            final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                final XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(out, "UTF-8");
                serializer.startDocument("UTF-8", true);
                serializer.startTag(null, TAG_PLAYLIST);
                attribute(serializer, "timestamp", Long.toString(timestamp));
                attribute(serializer, "id", playlist.id);
                attribute(serializer, "title", playlist.title);
                attribute(serializer, "description", playlist.description);
                attribute(serializer, "source", playlist.source);
                attribute(serializer, "tags", playlist.tags);
                attribute(serializer, "extras", playlist.extras);
                for (final AudioItem item : playlist.tracks) {
                    serializer.startTag(null, TAG_TRACK);
                    attribute(serializer, "name", item.name);
                    attribute(serializer, "path", item.path);
                    attribute(serializer, "title", item.title);
                    attribute(serializer, "description", item.description);
                    attribute(serializer, "linerNotesUrl", item.linerNotesUrl);
                    attribute(serializer, "trackType", item.trackType);
                    serializer.endTag(null, TAG_TRACK);
                }
                serializer.endTag(null, TAG_PLAYLIST);
                serializer.endDocument();
            } catch (final IOException e) {
                state = LoadState.FAILED;
                throw e;
            } finally {
                out.close();
            }
            // This runs after the stream is closed. A cancel set during the write keeps CANCELLED
            // even though the file is complete.
            finish();
        }

        boolean isPending() {
            return state == LoadState.PENDING;
        }

        boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        private boolean begin() {
            if (state == LoadState.CANCELLED) {
                return false;
            }
            state = LoadState.RUNNING;
            return true;
        }

        private void finish() {
            if (state == LoadState.RUNNING) {
                state = LoadState.FINISHED;
            }
        }

        /**
         * Returns null when a cancel was seen before the end of the file.
         */
        private Playlist parse(final InputStream in) throws XmlPullParserException, IOException {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            Playlist read = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // A cancel is seen within one parser event of being set.
                if (state == LoadState.CANCELLED) {
                    return null;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                // A second playlist element starts a new Playlist, and tracks read before it are
                // dropped. A track that comes before any playlist element is ignored.
                if (TAG_PLAYLIST.equals(parser.getName())) {
                    read = new Playlist(parser.getAttributeValue(null, "id"), parser.getAttributeValue(null, "title"));
                    // Long.parseLong throws NumberFormatException on a null or non-numeric
                    // attribute.
                    timestamp = Long.parseLong(parser.getAttributeValue(null, "timestamp"));
                    read.description = parser.getAttributeValue(null, "description");
                    read.source = parser.getAttributeValue(null, "source");
                    read.tags = parser.getAttributeValue(null, "tags");
                    read.extras = parser.getAttributeValue(null, "extras");
                } else if (TAG_TRACK.equals(parser.getName()) && read != null) {
                    final AudioItem item = new AudioItem();
                    item.name = parser.getAttributeValue(null, "name");
                    item.path = parser.getAttributeValue(null, "path");
                    item.title = parser.getAttributeValue(null, "title");
                    item.description = parser.getAttributeValue(null, "description");
                    item.linerNotesUrl = parser.getAttributeValue(null, "linerNotesUrl");
                    item.trackType = parser.getAttributeValue(null, "trackType");
                    read.tracks.add(item);
                }
            }
            // A file with no playlist element counts as unparsable, so open() marks it FAILED.
            if (read == null) {
                throw new XmlPullParserException("no playlist element");
            }
            return read;
        }

        private static void attribute(final XmlSerializer serializer, final String name, final String value)
                throws IOException {
            // A null field writes no attribute. getAttributeValue returns null for an absent
            // attribute, so null fields read back as null.
            if (value != null) {
                serializer.attribute(null, name, value);
            }
        }
    }

    /**
     * Builds a new playlist with a playlist's id and title and one track for each file of the
     * album's resource arrays. cancel() may come from another thread and stops the expansion.
     */
    static final class PlaylistExpander {

        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int FINISHED = 2;

        private final String id;
        private final String title;
        String description;
        String source;
        String tags;
        String extras;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile int state = PENDING;
        /**
         * This is separate from state, so a cancel from another thread is not overwritten when
         * expand() sets FINISHED.
         */
        private volatile boolean cancelled;

        PlaylistExpander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per file; a title, description or track type that the shorter arrays
         * lack stays null.
         */
        PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions,
                                final String[] trackTypes) {
            state = RUNNING;
            // The cancel is checked before each file. Tracks added so far are kept.
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            // This is set even after a cancel; isPending() and isRunning() test cancelled as well.
            state = FINISHED;
            return this;
        }

        Playlist build() {
            final Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.source = source;
            playlist.tags = tags;
            playlist.extras = extras;
            // The track objects are added to the new list, not copied. build() can be called more
            // than once.
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            return state == PENDING && !cancelled;
        }

        boolean isRunning() {
            return state == RUNNING && !cancelled;
        }

        private static String at(final String[] values, final int index) {
            // A null or shorter array gives null. For example, with 3 files and 2 titles, the
            // third track's title is null.
            return (values != null && index < values.length) ? values[index] : null;
        }
    }
}
