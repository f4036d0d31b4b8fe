/*
 * Tests Playlist's storage and expander helpers, and supplies the static helpers
 * PlaylistManagerTest uses to build, compare and write playlists. playlist builds one with every
 * detail and alternating track types. assertPlaylist compares two playlists as lists of strings,
 * so equality is by content and the failure message shows the differing field. writeFile stores
 * raw text, so tests can plant malformed or specially timestamped files that PlaylistStorage then
 * reads.
 */
package com.nordeto.aviciialbumtop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A playlist with every detail set and the given number of tracks. */
    static Playlist playlist(String id, int tracks) {
        Playlist playlist = new Playlist(id, "Name " + id);
        playlist.artist = "Artist";
        playlist.album = "Album";
        playlist.description = "About";
        playlist.coverUrl = "http://localhost/cover.png";
        for (int i = 0; i < tracks; i++) {
            // Even indices are "file" tracks and odd ones TYPE_STREAM, e.g. three tracks give
            // file, stream, file.
            playlist.tracks.add(new AudioItem("http://localhost/" + i + ".mp3", "Title " + i,
                "Description " + i, i % 2 == 0 ? "file" : AudioItem.TYPE_STREAM));
        }
        return playlist;
    }

    static void assertPlaylist(Playlist expected, Playlist actual) {
        assertEquals(fields(expected), fields(actual));
    }

    private static List<String> fields(Playlist playlist) {
        // Six detail fields first, then one entry per track, so track order matters.
        List<String> fields = new ArrayList<>(Arrays.asList(playlist.id, playlist.name,
            playlist.artist, playlist.album, playlist.description, playlist.coverUrl));
        for (AudioItem item : playlist.tracks) {
            // Null fields print as "null", so a null title still compares equal to a null title.
            fields.add(item.path + "|" + item.title + "|" + item.description + "|" + item.type);
        }
        return fields;
    }

    static void writeFile(Context context, String filename, String text) throws IOException {
        // Creates or overwrites the app's private file of that name; try-with-resources closes it
        // even if the write fails.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void storageReadsBackEveryFieldAndTrackWithTheTimeWritten() throws IOException {
        Playlist written = playlist("p", 3);
        // A track with null title and description checks that nulls survive the round trip.
        written.tracks.add(new AudioItem("http://localhost/live", null, null, "stream"));
        long before = System.currentTimeMillis();
        new Playlist.PlaylistStorage(written).write(context, "f");
        long after = System.currentTimeMillis();

        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        storage.read(context, "f");
        assertPlaylist(written, storage.toPlaylist(context));
        // The stored timestamp is taken during write, so it falls between the two clock readings.
        assertTrue(before <= storage.timestamp && storage.timestamp <= after);
    }

    @Test
    public void storageReportsMissingAndMalformedFiles() throws IOException {
        // A file that doesn't exist surfaces as FileNotFoundException.
        assertThrows(FileNotFoundException.class,
            () -> new Playlist.PlaylistStorage().read(context, "missing"));

        // JSON cut off before its closing brace.
        writeFile(context, "bad", "{\"id\":\"p\"");
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        IOException exc = assertThrows(IOException.class, () -> storage.read(context, "bad"));
        // Malformed content must be told apart from a missing file.
        assertFalse(exc instanceof FileNotFoundException);
        assertTrue(storage.isFailed());
        // After a failed read the storage yields no playlist.
        assertNull(storage.toPlaylist(context));
    }

    @Test
    public void expanderAddsTracksInOrderUntilCancelled() {
        String[] files = {"a.mp3", "b.mp3", "live"};
        String[] titles = {"A", "B", "Live"};
        String[] descriptions = {"first", "second", "third"};
        String[] types = {"file", "file", "stream"};
        Playlist expected = playlist("p", 0);
        for (int i = 0; i < files.length; i++) {
            expected.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
        }
        Playlist.PlaylistExpander expander = expander();
        // A new expander reports preparing before expand is called.
        assertTrue(expander.isPreparing());
        assertPlaylist(expected, expander.expand(files, titles, descriptions, types).build());
        // After building, the expander is in none of the three states.
        assertFalse(expander.isPreparing() || expander.isExpanding() || expander.isCancelled());

        Playlist.PlaylistExpander cancelled = expander();
        // Cancelled before expanding: the built playlist gets no tracks and the expander stays
        // cancelled.
        cancelled.cancel();
        assertTrue(cancelled.expand(files, titles, descriptions, types).build().tracks.isEmpty());
        assertTrue(cancelled.isCancelled());
    }

    private static Playlist.PlaylistExpander expander() {
        Playlist details = playlist("p", 0);
        // Copies the details of playlist("p", 0) so the built playlist matches expected in every
        // detail field.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", details.name);
        expander.artist = details.artist;
        expander.album = details.album;
        expander.description = details.description;
        expander.coverUrl = details.coverUrl;
        return expander;
    }
}
