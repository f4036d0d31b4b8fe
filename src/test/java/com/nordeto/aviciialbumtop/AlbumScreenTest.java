/*
 * Runs the same two scenarios against each of six album screen classes, each one Audio472457 or a
 * subclass of it, through a ScreenDriver made fresh for each test and closed after it. The first
 * scenario checks that a first start builds the track list from the album's string-array resource
 * and writes the playlist file, and that a later start receives the list along with a
 * PLAYLIST_LOADED broadcast. The second stores a three-track playlist and checks the track-info
 * dialog for a cached file, for a stream and for a lookup that fails.
 */
package com.nordeto.aviciialbumtop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Each album screen, run through its own PlaylistManager and track-info helpers.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreenTest {
    /**
     * Names each run after its screen class, so a failure shows which screen broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio471013.class}, {Audio472452.class},
            {Audio472455.class}, {Audio472457.class}, {Audio472459.class}, {Audio472461.class}});
    }

    private final Class<? extends Audio472457> screenClass;
    private ScreenDriver driver;

    public AlbumScreenTest(Class<? extends Audio472457> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() throws IOException {
        driver = new ScreenDriver(screenClass);
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void listsTheExpandedAlbumThenTheSavedPlaylistOnTheNextStart() {
        Audio472457 screen = driver.start();
        String[] titles = screen.getResources().getStringArray(screen.getResources()
            .getIdentifier("album_" + screen.albumId() + "_titles", "array", screen.getPackageName()));
        // Waits for both the full list and the saved file, so the second start can find a stored
        // playlist.
        driver.host.runUntil(() -> driver.tracks().getCount() == titles.length
            && screen.getFileStreamPath("playlist_" + screen.albumId()).exists());
        assertEquals(titles[0], ((Map<?, ?>) driver.tracks().getItemAtPosition(0)).get("title"));
        driver.controller.destroy();

        // With the screen's current playlist set to null, the second start's list is expected to
        // arrive along with the PLAYLIST_LOADED broadcast; the receiver is registered before that
        // start so the broadcast can't be missed.
        screen.setCurrentPlaylist(null);
        boolean[] loaded = new boolean[1];
        IntentFilter filter = new IntentFilter(screen.playlistPrefix() + "broadcast.PLAYLIST_LOADED");
        // An intent filter matches only when it lists every category the intent carries, so the
        // default category is added to match a broadcast that carries it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaded[0] = true;
            }
        }, filter);
        driver.start();
        driver.host.runUntil(() -> loaded[0] && driver.tracks().getCount() == titles.length);
    }

    @Test
    public void showsTagsOfADownloadedFileOnlyTitleAndPathOfAStreamAndFailsForAMissingTrack()
        throws IOException {
        // As the checks below show, the stored tracks are, in order, a downloadable a.mp3, the
        // stream live, and a track titled Missing whose lookup fails.
        driver.storePlaylist();
        Audio472457 screen = driver.start();
        driver.host.runUntil(() -> driver.tracks().getCount() == 3);
        String url = driver.base + "a.mp3";
        // Menu item 1 downloads the track; the tags can be attached only once the cached file's
        // path is known.
        driver.choose(0, 1);
        driver.host.runUntil(() -> driver.cache.isInCache(url));
        String file = driver.cache.getItemPath(url);
        // Robolectric's retriever returns only metadata registered for that exact path, so these
        // tags belong to the cached file, not to the URL.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");

        // Menu item 0 shows the track info; for a cached track the tags come from the file, while
        // the path field still shows the URL.
        driver.choose(0, 0);
        driver.host.runUntil(() -> screen.trackInfoShown);
        assertShown(screen, "File", "Artist", "Album", "Genre", url);
        shadowOf(screen).getDialogById(2).dismiss();
        // Idling lets the dismissal reach the screen so that trackInfoShown is cleared.
        ScreenDriver.idle();
        assertFalse(screen.trackInfoShown);

        driver.choose(1, 0);
        driver.host.runUntil(() -> screen.trackInfoShown);
        // A track not in the cache shows its title and URL with empty tags.
        assertShown(screen, "Live", "", "", "", driver.base + "live");
        shadowOf(screen).getDialogById(2).dismiss();
        ScreenDriver.idle();

        driver.choose(2, 0);
        // A failed lookup shows a toast and records the track's title instead of opening a dialog.
        driver.host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals("Missing", screen.failedLookupTitle);
        assertNull(shadowOf(screen).getDialogById(3));
        assertFalse(screen.trackInfoShown);
    }

    /**
     * Checks that dialog 3 was never created, that dialog 2 is showing, the five fields in the
     * order of views, the empty lyrics and the hidden progress view.
     */
    private static void assertShown(Audio472457 screen, String... fields) {
        assertNull(shadowOf(screen).getDialogById(3));
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        int[] views = {R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_genre, R.id.info_path};
        for (int i = 0; i < views.length; i++) {
            assertEquals(fields[i], ((TextView) info.findViewById(views[i])).getText().toString());
        }
        assertEquals("", ((TextView) info.findViewById(R.id.info_lyrics)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.info_progress).getVisibility());
    }
}
