package com.draderen.kygoalbumoffline;

import android.content.Context;
import android.os.Environment;

import com.draderen.kygoalbumoffline.CacheItem.CacheStatus;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one audio cache file, keyed by track URL. The saver, loader and updater services
 * write and read it as a JSON object in the app's private file of that name.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * Shared, with no delete listener; entries set on it are seen by every holder.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    StatusListener statusListener;
    CacheDeleteListener deleteListener;

    /**
     * ConcurrentHashMap rejects null keys, so the readers check key for null first, while the
     * setters throw on a null key through item().
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(final CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Takes in the entries of another map. A downloaded entry of the other map supersedes this
     * map's entry; when that had another file, the old file is deleted and deleteListener told.
     * Entries the other map has not downloaded are only added when this map lacks the key.
     */
    public void copyFrom(final AudioCacheMap other) {
        for (final Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            final CacheItem theirs = entry.getValue();
            final CacheItem mine = items.get(key);
            if (mine == null) {
                // Entries are copied, so the two maps never share a CacheItem.
                items.put(key, copy(theirs));
            } else if (theirs.downloaded) {
                final String oldPath = mine.path;
                items.put(key, copy(theirs));
                // The old file goes only when its path is non-empty, differs from the new one and
                // still exists.
                if (oldPath.length() > 0 && !oldPath.equals(theirs.path) && new File(oldPath).exists()) {
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean isDeleted) {
                            // deleteListener is read when the delete finishes, so the listener set
                            // at that time is the one told.
                            if (deleteListener != null) {
                                deleteListener.onDeleted(key, oldPath, isDeleted);
                            }
                        }
                    }).execute(oldPath);
                }
            }
        }
    }

    /**
     * True when the map has an entry for the key.
     */
    public boolean isLoaded(final String key) {
        // True also for entries not yet downloaded; contains asks for a finished download.
        return key != null && items.containsKey(key);
    }

    /**
     * True when the key's file was downloaded.
     */
    public boolean contains(final String key) {
        final CacheItem item = (key != null) ? items.get(key) : null;
        return item != null && item.downloaded;
    }

    public CacheStatus getStatus(final String key) {
        // A null or unknown key gives READY from a fresh empty entry.
        return getItem(key).status;
    }

    public void setStatus(final String key, final CacheStatus status) {
        // Creates the entry when missing; the listener is called on the caller's thread.
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public void setProgress(final String key, final int progress) {
        item(key).progress = progress;
    }

    public void setDownloaded(final String key, final boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    /**
     * The key's file path, or "" when it has none.
     */
    public String getFilePath(final String key) {
        return getItem(key).path;
    }

    public void setPath(final String key, final String path) {
        item(key).path = path;
    }

    /**
     * The key's entry, or an empty one when the map has none.
     */
    public CacheItem getItem(final String key) {
        final CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * The app's audio folder on external storage.
     */
    public String getCacheDir() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getAbsolutePath();
    }

    /**
     * A file in the cache folder named after the URL's last part, prefixed with the URL's hash so
     * that tracks of the same name from other albums do not meet.
     */
    public String createFilePath(final String url) {
        // For a URL ending in /a/song.mp3 the file is hex-song.mp3, hex being the hash in
        // lower-case hex; a hash of -1 gives ffffffff. A URL ending in / gives just hex-.
        final String name = url.substring(url.lastIndexOf('/') + 1);
        return new File(getCacheDir(), Integer.toHexString(url.hashCode()) + "-" + name).getAbsolutePath();
    }

    /**
     * Writes the map to the app's private file of the given name.
     */
    void save(final Context context, final String file) throws IOException {
        // The whole JSON is built before the file is opened, so a JSON error leaves the old file
        // as it was.
        final JSONObject json = new JSONObject();
        try {
            for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                // Status is stored by enum name, so renaming a CacheStatus constant makes open
                // reject older files.
                json.put(entry.getKey(), new JSONObject()
                        .put("path", item.path)
                        .put("status", item.status.name())
                        .put("progress", item.progress)
                        .put("downloaded", item.downloaded));
            }
        } catch (final JSONException e) {
            throw new IOException(e);
        }
        final OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map from the app's private file of the given name; a missing file throws
     * FileNotFoundException, and content that is not a saved map IOException.
     */
    static AudioCacheMap open(final Context context, final String file) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException before the try, so the loader can tell a
        // missing file from a bad one.
        final InputStream in = context.openFileInput(file);
        try {
            final byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        final AudioCacheMap map = new AudioCacheMap(null);
        try {
            final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (final Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                // Any entry that is not an object or lacks a field fails the whole file.
                final JSONObject value = json.getJSONObject(key);
                final CacheItem item = new CacheItem();
                item.path = value.getString("path");
                item.status = CacheStatus.valueOf(value.getString("status"));
                item.progress = value.getInt("progress");
                item.downloaded = value.getBoolean("downloaded");
                map.items.put(key, item);
            }
        } catch (final JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    private CacheItem item(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private static CacheItem copy(final CacheItem from) {
        final CacheItem to = new CacheItem();
        to.path = from.path;
        to.status = from.status;
        to.progress = from.progress;
        to.downloaded = from.downloaded;
        return to;
    }
}
