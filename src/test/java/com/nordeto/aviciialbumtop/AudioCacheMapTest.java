/*
 * Exercises AudioCacheMap without the service: merging another map into it, making new file paths,
 * and reporting status changes. Each test builds its maps directly. Only the merge test touches
 * real files, which it creates in the app's cache directory, and it waits on the main looper for
 * the map's deletion report.
 */
package com.nordeto.aviciialbumtop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The map's rules: merge, newPath and status events.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final List<String> events = new ArrayList<>();

    /**
     * A map entry counts as cached only with both a path and the downloaded flag, so the helper
     * sets both.
     */
    private static void put(AudioCacheMap map, String key, String path) {
        map.setPath(key, path);
        map.setDownloaded(key, true);
    }

    @Test
    public void mergeKeepsOtherItemAndDeletesReplacedFile() throws IOException {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File mine = new File(dir, "mine.mp3");
        File same = new File(dir, "same.mp3");
        File kept = new File(dir, "kept.mp3");
        for (File file : new File[] {mine, same, kept}) {
            assertTrue(file.createNewFile());
        }
        // Collects each deletion report as "key path result".
        AudioCacheMap map = new AudioCacheMap((key, path, result) ->
            events.add(key + " " + path + " " + result));
        put(map, "k", mine.getPath());
        put(map, "s", same.getPath());
        put(map, "only", kept.getPath());
        // other has no listener, so only map's own listener sees the replaced file.
        AudioCacheMap other = new AudioCacheMap(null);
        put(other, "k", "/other/k.mp3");
        put(other, "s", same.getPath());
        put(other, "new", "/other/new.mp3");

        // Expected outcome: k takes other's path and its old file mine is deleted; s has the same
        // path on both sides, so its file stays; only is absent from other and keeps its entry;
        // new is added.
        map.merge(other);
        assertEquals("/other/k.mp3", map.getPath("k"));
        assertEquals("/other/new.mp3", map.getPath("new"));
        assertEquals(kept.getPath(), map.getPath("only"));
        // The deletion report arrives through the main looper, so the test idles it until an event
        // appears or 10 seconds pass.
        long end = System.currentTimeMillis() + 10000;
        while (events.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[k " + mine.getPath() + " true]", events.toString());
        assertFalse(mine.exists());
        assertTrue(same.exists());
        assertTrue(kept.exists());
    }

    @Test
    public void newPathIsDistinctUnderDirectoryWithExtension() {
        AudioCacheMap map = new AudioCacheMap(null);
        // The extension is taken from the URL's path; the query and the fragment are ignored.
        String uri = "http://host/music/song.mp3?x=1#t";
        String first = map.newPath(uri);
        String second = map.newPath(uri);
        assertNotEquals(first, second);
        for (String path : new String[] {first, second}) {
            assertEquals(map.getDirectory(), new File(path).getParent());
            assertTrue(path, path.endsWith(".mp3"));
        }
        // A URL with no path gives a name with no extension, and an extension keeps its case as
        // written.
        String bare = new File(map.newPath("http://example.com")).getName();
        assertFalse(bare, bare.contains("."));
        assertTrue(new File(map.newPath("http://h/a/track.OGG")).getName().endsWith(".OGG"));
    }

    @Test
    public void statusChangesReachStatusListener() {
        AudioCacheMap map = new AudioCacheMap(null);
        map.statusListener = (key, status) -> events.add(key + " " + status);
        // Each setStatus reaches the listener; setDownloaded neither reports a change nor alters
        // the status.
        map.setStatus("k", CacheItem.CacheItemStatus.QUEUED);
        map.setStatus("k", CacheItem.CacheItemStatus.DOWNLOADING);
        map.setDownloaded("k", true);
        assertEquals("[k QUEUED, k DOWNLOADING]", events.toString());
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADING, map.getStatus("k"));
        // An entry marked downloaded but without a path is not in the cache; setting the path
        // completes it.
        assertFalse(map.isInCache("k"));
        map.setPath("k", "/p.mp3");
        assertTrue(map.isInCache("k"));
    }
}
