/*
 * Drives each album's playlist-manager service through load, expand, save and cancel intents, and
 * checks the local broadcasts it sends, its stored status and its current playlist. Every service
 * method is reached through call, which invokes a declared method of that name as a static method,
 * so each parameter row names the members that differ per album. setUp clears the current playlist
 * and AudioService.playlist and registers one receiver for the five broadcast actions. run starts
 * intents through ServiceHost and runs the main looper until the expected number of new broadcasts
 * has arrived. broadcasts then flattens them into "ACTION status filename playlistId" strings that
 * each test compares in arrival order.
 */
package com.nordeto.aviciialbumtop;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs each album's PlaylistManager through the intents that the screens send.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Key prefix for every intent extra; a key is this plus a name such as STATUS, FILENAME or
     * MAX_AGE_MILLISECS.
     */
    private static final String EXTRA = "com.nordeto.aviciialbumtop.PlaylistManager.extra.";
    /**
     * One hour in milliseconds (60 * 60 * 1000), so ages can be written relative to now, e.g. 25 *
     * HOUR = 90000000 ms.
     */
    private static final long HOUR = 3600000L;

    /** Service, album, prefix getter, playlist accessors, status reader, is* query suffix. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> services() {
        // Columns match the constructor's parameters; an empty query suffix selects isLoading and
        // isSaving, while "OrExpanding" selects isLoadingOrExpanding and isSavingOrExpanding.
        return asList(new Object[][] {
            {Audio471013_PlaylistManager.class, "471013", "getActionPrefix", "CurrentPlaylist", "readStatus", "OrExpanding"},
            {Audio472452_PlaylistManager.class, "472452", "getActionPrefix", "LoadedPlaylist", "getStatus", ""},
            {Audio472455_PlaylistManager.class, "472455", "getPrefix", "CurrentPlaylist", "readStatus", ""},
            {Audio472457_PlaylistManager.class, "472457", "getPrefix", "LoadedPlaylist", "readStatus", "OrExpanding"},
            {Audio472459_PlaylistManager.class, "472459", "getActionPrefix", "CurrentPlaylist", "getStatus", "OrExpanding"},
            {Audio472461_PlaylistManager.class, "472461", "getActionPrefix", "CurrentPlaylist", "readStatus", "OrExpanding"}});
    }

    private final Class<?> service;
    private final String album, prefix, playlistAccessors, statusReader, querySuffix;
    /**
     * A new host per test instance; its constructor resets LocalBroadcastManager, so receivers
     * from earlier tests never see these broadcasts.
     */
    private final ServiceHost host = new ServiceHost();
    /**
     * A second Context over the same application, passed to the static status and is* queries.
     */
    private final ContextWrapper other = new ContextWrapper(host.app);
    /**
     * Every broadcast the receiver gets, in arrival order; run counts it and broadcasts formats
     * it.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    public PlaylistManagerTest(Class<?> service, String album, String prefixGetter,
                               String playlistAccessors, String statusReader, String querySuffix)
        throws Exception {
        this.service = service;
        this.album = album;
        this.playlistAccessors = playlistAccessors;
        this.statusReader = statusReader;
        this.querySuffix = querySuffix;
        // Resolved in the constructor because setUp needs the prefix to build the broadcast action
        // names.
        prefix = (String) call(prefixGetter);
    }

    @Before
    public void setUp() throws Exception {
        // The cast passes one null argument; a bare null would become a null varargs array and
        // invoke would reject it.
        call("set" + playlistAccessors, (Object) null);
        // AudioService.playlist is static and outlives a test, so it is cleared before the
        // assertSame checks.
        AudioService.playlist = null;
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
            "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // Each action is, e.g., prefix + "broadcast.PLAYLIST_LOADED".
            filter.addAction(prefix + "broadcast." + broadcast);
        }
        // A filter matches an intent only if it lists every category the intent carries, so
        // broadcasts marked CATEGORY_DEFAULT still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
    }

    @Test
    public void loadPublishesStoredPlaylist() throws Exception {
        Playlist stored = PlaylistTest.playlist("p1", 3);
        new Playlist.PlaylistStorage(stored).write(host.app, "f");
        // One load intent gives exactly one broadcast, so the run waits for one.
        run(1, load("f"));
        assertEquals(asList("PLAYLIST_LOADED null f p1"), broadcasts());
        assertEquals(LoadStatus.FRESH, status());
        PlaylistTest.assertPlaylist(stored, current());
        assertSame(current(), AudioService.playlist);
    }

    @Test
    public void loadReportsWhyNothingWasLoaded() throws Exception {
        long now = System.currentTimeMillis();
        // Written 25 hours ago, one hour past the 24-hour default age.
        PlaylistTest.writeFile(host.app, "old",
            "{\"timestamp\":" + (now - 25 * HOUR) + ",\"id\":\"o\",\"tracks\":[]}");
        // Timestamped one hour ahead of now.
        PlaylistTest.writeFile(host.app, "future",
            "{\"timestamp\":" + (now + HOUR) + ",\"id\":\"u\",\"tracks\":[]}");
        // A lone brace, which cannot be parsed.
        PlaylistTest.writeFile(host.app, "bad", "{");
        Intent defaultAge = load("old"), futureDefaultAge = load("future");
        // Both intents come from createLoadIntent with a max age; removing it exercises the
        // default.
        defaultAge.removeExtra(EXTRA + "MAX_AGE_MILLISECS");
        futureDefaultAge.removeExtra(EXTRA + "MAX_AGE_MILLISECS");
        // No max age: 24 hours; 0 (createLoadIntent): any age; a future time is stale.
        run(7, defaultAge, load("old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 26 * HOUR),
            load("old"), futureDefaultAge, load("missing"), load("bad"), load(""));
        // One broadcast per intent in start order; the empty filename yields an ERROR whose
        // filename field is empty, hence the two spaces.
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE old null", "PLAYLIST_LOADED null old o",
            "PLAYLIST_LOADED null old o", "PLAYLIST_NOT_LOADED STALE future null",
            "PLAYLIST_NOT_LOADED NOT_FOUND missing null",
            "PLAYLIST_NOT_LOADED ERROR_LOADING bad null",
            "ERROR ERROR_LOADING  null"), broadcasts());
        // The stored status follows the last intent handled, here the empty-filename load.
        assertEquals(LoadStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandBuildsAlbumPlaylistAndSavesIt() throws Exception {
        // The current playlist must exist and carry the album id before an expand; it starts with
        // no tracks.
        setCurrent(PlaylistTest.playlist(album, 0));
        // Expanding and saving each broadcast once, so the run waits for two.
        run(2, expand("f").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(asList("PLAYLIST_EXPANDED null null " + album, "PLAYLIST_SAVED null f null"),
            broadcasts());
        assertEquals(LoadStatus.SAVED, status());
        Playlist expected = PlaylistTest.playlist(album, 0);
        // The expected tracks come from the album's four resource arrays, index by index.
        String[] files = array("files"), titles = array("titles");
        String[] descriptions = array("descriptions"), types = array("track_types");
        for (int i = 0; i < files.length; i++) {
            expected.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
        }
        PlaylistTest.assertPlaylist(expected, current());
        assertSame(current(), AudioService.playlist);
        // Reading the file back checks that the save wrote the expanded playlist.
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        storage.read(host.app, "f");
        PlaylistTest.assertPlaylist(expected, storage.toPlaylist(host.app));
    }

    @Test
    public void expandAndSaveNeedCurrentPlaylistAndSaveOnlyWhenAsked() throws Exception {
        // setUp left no current playlist, so expand and save both answer with an ERROR broadcast.
        run(2, expand("f"), intent("SAVE", "f"));
        setCurrent(PlaylistTest.playlist(album, 0));
        // With an empty filename the expand still happens but no save is broadcast; only the
        // explicit SAVE to "g" saves.
        run(3, expand("f"), expand("").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true),
            intent("SAVE", "g"));
        assertEquals(asList("ERROR ERROR_EXPANDING null null", "ERROR ERROR_SAVING f null",
            "PLAYLIST_EXPANDED null null " + album, "PLAYLIST_EXPANDED null null " + album,
            "PLAYLIST_SAVED null g null"), broadcasts());
        // Nothing was ever saved to "f": the save to it failed and the later expand of "f" was not
        // asked to save.
        assertFalse(host.app.getFileStreamPath("f").exists());
    }

    @Test
    public void saveWritesWhatLoadReadsBack() throws Exception {
        Playlist saved = PlaylistTest.playlist("p2", 2);
        setCurrent(saved);
        // Save then load the same file, in start order.
        run(2, intent("SAVE", "f"), load("f"));
        assertEquals(asList("PLAYLIST_SAVED null f null", "PLAYLIST_LOADED null f p2"),
            broadcasts());
        // The loaded playlist is a new object built from the file, equal in content only.
        assertNotSame(saved, current());
        PlaylistTest.assertPlaylist(saved, current());
    }

    @Test
    public void cancelStopsRunningLoadAndQueuedExpand() throws Exception {
        // 20000 tracks keep the load running long enough for CANCEL to arrive while it is still in
        // progress.
        new Playlist.PlaylistStorage(PlaylistTest.playlist("big", 20000)).write(host.app, "big");
        Playlist stub = PlaylistTest.playlist(album, 0);
        setCurrent(stub);
        // The expand is still queued behind the load when CANCEL comes, so both end in ERROR
        // cancellation broadcasts.
        run(2, load("big"), expand("f"), intent("CANCEL", null));
        assertEquals(asList("ERROR CANCELLED_LOADING big null",
            "ERROR CANCELLED_EXPANDING null " + album), broadcasts());
        assertEquals(LoadStatus.CANCELLED_EXPANDING, status());
        // A cancelled expand leaves the current playlist as it was.
        assertSame(stub, current());
    }

    @Test
    public void statusQueriesReportStoredStatus() throws Exception {
        assertEquals(LoadStatus.UNKNOWN, status());
        // Created directly, outside the host, so the status writer has an instance to run on.
        ServiceController<? extends Service> controller =
            Robolectric.buildService(service.asSubclass(Service.class)).create();
        Method writer = null;
        // The writer is a declared method whose only parameter is a LoadStatus; if there were
        // several, the last one listed would win.
        for (Method method : service.getDeclaredMethods()) {
            if (asList(method.getParameterTypes()).equals(asList(LoadStatus.class))) {
                writer = method;
            }
        }
        writer.setAccessible(true);
        for (LoadStatus stored : new LoadStatus[] {LoadStatus.LOADING, LoadStatus.EXPANDING,
            LoadStatus.SAVING, LoadStatus.SAVED}) {
            writer.invoke(controller.get(), stored);
            assertEquals(stored, status());
            boolean expanding = stored == LoadStatus.EXPANDING;
            // Expected: EXPANDING makes all three queries true, LOADING only the loading query,
            // SAVING only the saving query, SAVED none.
            assertEquals(asList(expanding, expanding || stored == LoadStatus.LOADING,
                    expanding || stored == LoadStatus.SAVING),
                asList(call("isExpanding", other), call("isLoading" + querySuffix, other),
                    call("isSaving" + querySuffix, other)));
        }
        controller.destroy();
    }

    /**
     * Invokes the first declared method named name, statically, with args; with overloads,
     * whichever getDeclaredMethods lists first is used.
     */
    private Object call(String name, Object... args) throws Exception {
        for (Method method : service.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private LoadStatus status() throws Exception {
        return (LoadStatus) call(statusReader, other);
    }

    private Playlist current() throws Exception {
        return (Playlist) call("get" + playlistAccessors);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        call("set" + playlistAccessors, playlist);
    }

    private Intent load(String filename) throws Exception {
        // The load intent as the service builds it, with a max age of 0 (any age).
        return (Intent) call("createLoadIntent", host.app, filename);
    }

    /** As the screens build it: a load intent given another action. */
    private Intent intent(String action, String filename) throws Exception {
        // The filename and other extras of the load intent stay; only the action changes, e.g.
        // prefix + "action.SAVE".
        return load(filename).setAction(prefix + "action." + action);
    }

    private Intent expand(String filename) throws Exception {
        Intent intent = intent("EXPAND", filename);
        for (String kind : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // E.g. FILES_RES_ID holds the id of the array album_<album>_files.
            intent.putExtra(EXTRA + kind + "_RES_ID", arrayId(kind.toLowerCase()));
        }
        return intent;
    }

    private int arrayId(String kind) {
        // E.g. album 472457 and kind "files" look up the array "album_472457_files"; getIdentifier
        // returns 0 when no such resource exists.
        return host.app.getResources().getIdentifier("album_" + album + "_" + kind, "array",
            host.app.getPackageName());
    }

    private String[] array(String kind) {
        return host.app.getResources().getStringArray(arrayId(kind));
    }

    /** Starts the intents and waits for the given number of broadcasts more. */
    private void run(int broadcasts, Intent... intents) {
        // The target counts from what has already arrived, e.g. 2 received and run(3) waits until
        // 5.
        int end = received.size() + broadcasts;
        for (Intent intent : intents) {
            host.app.startService(intent);
        }
        // runUntil also starts the services the intents asked for and fails the test after 20 s.
        host.runUntil(() -> received.size() >= end);
    }

    private List<String> broadcasts() {
        List<String> list = new ArrayList<>();
        for (Intent intent : received) {
            // The action loses its prefix and missing extras print as "null", e.g. "PLAYLIST_SAVED
            // null f null".
            list.add(intent.getAction().substring((prefix + "broadcast.").length()) + " "
                + intent.getStringExtra(EXTRA + "STATUS") + " "
                + intent.getStringExtra(EXTRA + "FILENAME") + " "
                + intent.getStringExtra(EXTRA + "PLAYLIST_ID"));
        }
        return list;
    }
}
