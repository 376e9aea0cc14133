/*
 * Checks AudioCacheMap on its own: how copyFrom merges another map, the saved file format, and
 * where a track's file is placed. The map under test, mine, has a listener that records each "key
 * path deleted" call in told. The merge test polls the main looper until that call arrives. The
 * saved-form test writes a map, reopens it, and expects different exceptions for a missing file
 * and a bad one.
 */
package com.draderen.kygoalbumoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.draderen.kygoalbumoffline.CacheItem.CacheStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The map rules the cache jobs rest on: how a merge takes in another map, the saved form, and
 * where a track's file goes.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> told = new ArrayList<>();
    /**
     * The listener gets key, file path and a deleted flag; each call is recorded as one string.
     */
    private final AudioCacheMap mine = new AudioCacheMap((key, path, deleted) -> told.add(key + " " + path + " " + deleted));

    /**
     * Entry by entry: "a" keeps mine because other did not download it. "b" takes other's
     * downloaded path, and its old file is deleted and told. "c" takes READY, and its file is kept
     * because both maps name the same path. "d" exists only in other and is added.
     */
    @Test
    public void copyFromKeepsOwnEntriesUnlessTheOtherDownloadedThemAndDeletesSupersededFiles() throws Exception {
        final File dir = new File(app.getFilesDir(), "audio");
        final File superseded = write(new File(dir, "b-old.mp3"));
        final File shared = write(new File(dir, "c.mp3"));
        entry(mine, "a", "a-mine.mp3", CacheStatus.ERROR, false);
        entry(mine, "b", superseded.getPath(), CacheStatus.DOWNLOADED, true);
        entry(mine, "c", shared.getPath(), CacheStatus.DOWNLOADED, true);
        final AudioCacheMap other = new AudioCacheMap(null);
        entry(other, "a", "a-other.mp3", CacheStatus.QUEUED, false);
        entry(other, "b", "b-new.mp3", CacheStatus.DOWNLOADED, true);
        entry(other, "c", shared.getPath(), CacheStatus.READY, true);
        entry(other, "d", "d.mp3", CacheStatus.DOWNLOADED, true);

        mine.copyFrom(other);
        // The deletion is told after copyFrom returns. The loop polls for up to 5000 ms, idling
        // the main looper every 10 ms.
        final long deadline = System.currentTimeMillis() + 5000;
        while (told.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A further wait and idle lets any extra call arrive, so told having exactly one entry is
        // meaningful.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("a-mine.mp3", mine.getFilePath("a"));
        assertEquals(CacheStatus.ERROR, mine.getStatus("a"));
        assertEquals("b-new.mp3", mine.getFilePath("b"));
        assertFalse(superseded.exists());
        assertEquals(CacheStatus.READY, mine.getStatus("c"));
        assertTrue(shared.exists());
        assertEquals(List.of("b " + superseded.getPath() + " true"), told);
        assertTrue(mine.contains("d"));
        // entries are copied, not shared: the other map changing later leaves this one alone
        other.setStatus("d", CacheStatus.ERROR);
        other.setPath("b", "moved.mp3");
        assertEquals(CacheStatus.DOWNLOADED, mine.getStatus("d"));
        assertEquals("b-new.mp3", mine.getFilePath("b"));
    }

    @Test
    public void savedMapOpensWithEveryFieldAndBadFilesAreTold() throws Exception {
        entry(mine, "http://h/x.mp3", "/x.mp3", CacheStatus.DOWNLOADED, true);
        // An empty path, CANCELLED, not downloaded and a progress of 42 check that every field
        // survives the save.
        entry(mine, "http://h/y.mp3", "", CacheStatus.CANCELLED, false);
        mine.setProgress("http://h/y.mp3", 42);
        mine.save(app, "round.cache");

        final AudioCacheMap read = AudioCacheMap.open(app, "round.cache");
        assertTrue(read.contains("http://h/x.mp3"));
        assertEquals("/x.mp3", read.getFilePath("http://h/x.mp3"));
        assertEquals(CacheStatus.DOWNLOADED, read.getStatus("http://h/x.mp3"));
        final CacheItem y = read.getItem("http://h/y.mp3");
        // isLoaded is true for any entry in the map, even one that is not downloaded, and false
        // for an absent key.
        assertTrue(read.isLoaded("http://h/y.mp3"));
        assertFalse(y.downloaded);
        assertEquals(CacheStatus.CANCELLED, y.status);
        assertEquals(42, y.progress);
        assertFalse(read.isLoaded("http://h/z.mp3"));

        try {
            AudioCacheMap.open(app, "absent.cache");
            fail("a missing file opened");
        } catch (FileNotFoundException expected) {
            // the loader answers FILE_NOT_FOUND
        }
        // Writes a small JSON map that open must reject with an IOException other than
        // FileNotFoundException.
        Files.write(app.getFileStreamPath("bad.cache").toPath(), "{\"k\":{\"path\":\"/k\",\"status\":\"GONE\",\"progress\":0,\"downloaded\":true}}".getBytes("UTF-8"));
        try {
            AudioCacheMap.open(app, "bad.cache");
            fail("a file that is not a saved map opened");
        } catch (FileNotFoundException e) {
            fail("a bad file was told as missing");
        } catch (IOException expected) {
            // the loader answers ERROR
        }
    }

    @Test
    public void sameNamedTracksOfOtherAlbumsGetTheirOwnFiles() {
        // The two URLs share a file name but differ in folder; their paths must differ, yet both
        // sit directly in the cache dir and end "track01.mp3".
        final String one = mine.createFilePath("http://h/one/track01.mp3");
        final String two = mine.createFilePath("http://h/two/track01.mp3");
        assertNotEquals(one, two);
        for (String path : List.of(one, two)) {
            assertEquals(new File(mine.getCacheDir()), new File(path).getParentFile());
            assertTrue(path, path.endsWith("track01.mp3"));
        }
    }

    /**
     * Sets path, status and downloaded flag, the three fields the merge compares.
     */
    private static void entry(final AudioCacheMap map, final String key, final String path,
                              final CacheStatus status, final boolean downloaded) {
        map.setPath(key, path);
        map.setStatus(key, status);
        map.setDownloaded(key, downloaded);
    }

    private static File write(final File file) throws IOException {
        // Creates the audio folder first; the three bytes only make the file exist.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file;
    }
}
