/*
 * Runs AudioCacheService and FileDownloader against a local HTTP server on a free port, and
 * collects every broadcast from both into one list that the tests poll through got(). setUp clears
 * the service's per-file caches for every file name used here, so no test reuses a map left by an
 * earlier one. Most tests start from newService, which binds the service, points it at a file that
 * doesn't exist yet, and then clears the list. The tests cover downloading, cancelling, deleting,
 * saving and loading cache files, merging another file in, downloads that finish after the current
 * file changed, and the downloader's refusal of HTML and of HTTP errors.
 */
package com.nordeto.aviciialbumtop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * AudioCacheService and the workers it starts, run end to end with the audio served by a local
 * HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes for extra names and for the service's and the downloader's action and broadcast
     * names.
     */
    private static final String EXTRA = "com.nordeto.aviciialbumtop.extra.";
    private static final String CACHE = "com.nordeto.aviciialbumtop.AudioCache.";
    private static final String DOWNLOADER = "com.nordeto.aviciialbumtop.FileDownloader.";
    /**
     * Body length of every ordinary audio response, checked against the downloaded file's length.
     */
    private static final int SIZE = 5000;

    private final ServiceHost host = new ServiceHost();
    /**
     * Broadcasts are added while tests read the list; it is synchronized so that got() can lock it
     * while scanning.
     */
    private final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
    private HttpServer server;
    /**
     * Accept header of the latest request; volatile because the server's threads write it.
     */
    private volatile String lastAccept;

    @Before
    public void setUp() throws Exception {
        // The service's caches are reached through static methods and outlive a single test, so
        // every file name used below is cleared first.
        for (String name : new String[] {"c1", "c2", "c3", "c4", "c5", "other", "c6a", "c6b", "c7"}) {
            AudioCacheService.putCache(name, null);
        }
        IntentFilter filter = new IntentFilter();
        // Registers each action under both prefixes so that broadcasts from either component are
        // caught.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED",
            "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction(CACHE + "broadcast." + action);
            filter.addAction(DOWNLOADER + "broadcast." + action);
        }
        filter.addAction(DOWNLOADER + "broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Port 0 lets the system pick a free port, which url() reads back; a cached thread pool
        // lets a slow response run alongside other requests.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * /page.mp3 is HTML, /missing.mp3 a 404, /slow.mp3 sends 512 bytes every 100 ms (n times,
     * or until the client goes, for 15 s at most); the rest are SIZE bytes of audio.
     */
    private void serve(HttpExchange exchange) throws IOException {
        lastAccept = exchange.getRequestHeaders().getFirst("Accept");
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        boolean html = path.equals("/page.mp3");
        // The HTML page's type differs from text/html in case and carries a charset parameter.
        exchange.getResponseHeaders().set("Content-Type", html ? "Text/HTML; charset=utf-8" : "audio/mpeg");
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.equals("/slow.mp3")) {
                // A length of 0 sends the body chunked, with no length known in advance.
                exchange.sendResponseHeaders(200, 0);
                // The query n=8 gives 8 chunks, because substring(2) drops "n=". Without a query,
                // 150 chunks at 100 ms each last about 15 s.
                int n = query != null ? Integer.parseInt(query.substring(2)) : 150;
                for (int i = 0; i < n; i++) {
                    out.write(new byte[512]);
                    out.flush();
                    sleep(100);
                }
            } else {
                byte[] body = html ? "<html><body>Not audio</body></html>".getBytes() : new byte[SIZE];
                // missing.mp3 gets status 404 with the same audio body as the others.
                exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
                out.write(body);
            }
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * A null uri matches any intent of the action; otherwise the uri may be a download's FROM_URI
     * or, for save and load broadcasts, the cache FILENAME.
     */
    private boolean got(String action, String uri) {
        // Iterating a synchronized list needs the list's own lock, held here against the receiver
        // adding intents.
        synchronized (received) {
            for (Intent intent : received) {
                if (intent.getAction().equals(action) && (uri == null
                    || uri.equals(intent.getStringExtra(EXTRA + "FROM_URI"))
                    || uri.equals(intent.getStringExtra(EXTRA + "FILENAME")))) {
                    return true;
                }
            }
        }
        return false;
    }

    private Intent cacheIntent(String action, String uri) {
        return new Intent(CACHE + "action." + action).setClass(host.app, AudioCacheService.class)
            .putExtra(EXTRA + "FROM_URI", uri);
    }

    private CacheItem.CacheItemStatus status(AudioCacheService service, String uri) {
        return service.getItem(uri).status;
    }

    private String[] cacheDirectory() {
        String[] names = new File(new AudioCacheMap(null).getDirectory()).list();
        // list() returns null when the directory does not exist yet, as before any download.
        return names != null ? names : new String[0];
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exc) {
            throw new AssertionError(exc);
        }
    }

    /** Writes a cache file that holds one downloaded item, http://h/o.mp3. */
    private void storeCacheFile(String name) throws IOException {
        // Written with AudioCacheMap.write, the same format the service reads; the stored path
        // need not exist.
        AudioCacheMap stored = new AudioCacheMap(null);
        stored.setPath("http://h/o.mp3", "/somewhere/o.mp3");
        stored.setDownloaded("http://h/o.mp3", true);
        try (OutputStream out = host.app.openFileOutput(name, Context.MODE_PRIVATE)) {
            stored.write(out);
        }
    }

    /** Waits for the loader's answer about a new current file (here FILE_NOT_FOUND: ERROR). */
    private AudioCacheService newService(String cacheFile) {
        AudioCacheService service = host.bindCacheService();
        service.changeCurrentFile(cacheFile);
        // The ERROR broadcast for the absent file shows that the loader has finished before the
        // test goes on.
        host.runUntil(() -> got(CACHE + "broadcast.ERROR", null));
        // Clearing here keeps later got() checks from seeing the setup's broadcast.
        received.clear();
        return service;
    }

    @Test
    public void downloadsToCacheAnswersAlreadyInCacheAndRefusesHtml() {
        AudioCacheService service = newService("c1");
        String a = url("/a.mp3");
        String b = url("/b.mp3");
        // Both downloads are requested through intents, as other components ask, rather than by
        // calling a method.
        host.app.startService(cacheIntent("DOWNLOAD", a));
        host.app.startService(cacheIntent("DOWNLOAD", b));
        host.runUntil(() -> got(CACHE + "broadcast.DOWNLOADED", a) && got(CACHE + "broadcast.DOWNLOADED", b));
        assertEquals("audio/*", lastAccept);
        String directory = new AudioCacheMap(null).getDirectory();
        for (String uri : new String[] {a, b}) {
            assertTrue(service.isInCache(uri));
            assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, status(service, uri));
            File file = new File(service.getItemPath(uri));
            assertEquals(directory, file.getParent());
            assertTrue(file.getName().endsWith(".mp3"));
            assertEquals(SIZE, file.length());
        }
        // newPath gives each URL its own file even though both names end in .mp3.
        assertNotEquals(service.getItemPath(a), service.getItemPath(b));
        // Foreground ends once no download is running.
        assertTrue(shadowOf(service).isForegroundStopped());

        // download returns true for an item already cached and answers with ALREADY_IN_CACHE
        // instead of fetching it again.
        assertTrue(service.download(a));
        host.runUntil(() -> got(CACHE + "broadcast.ALREADY_IN_CACHE", a));

        String page = url("/page.mp3");
        // The download is accepted, then refused for its HTML type: its status becomes ERROR, it
        // gets no entry, and it leaves no file.
        assertTrue(service.download(page));
        host.runUntil(() -> status(service, page) == CacheItem.CacheItemStatus.ERROR);
        assertTrue(got(CACHE + "broadcast.ERROR", null));
        assertFalse(service.isInCache(page));
        assertFalse(new File(service.getItemPath(page)).exists());
        // Only the two audio files remain; the refused page left nothing.
        assertEquals(2, cacheDirectory().length);
        // The ALREADY_IN_CACHE answer holds no foreground: the last download leaves it.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsRunningDownload() {
        AudioCacheService service = newService("c2");
        String slow = url("/slow.mp3");
        assertTrue(service.download(slow));
        // A PROGRESS broadcast proves that bytes are flowing before the cancel.
        host.runUntil(() -> got(DOWNLOADER + "broadcast.PROGRESS", slow));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADING, status(service, slow));
        assertFalse(shadowOf(service).isForegroundStopped());
        service.cancelDownload(slow);
        host.runUntil(() -> status(service, slow) == CacheItem.CacheItemStatus.CANCELLED);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.isInCache(slow));
        // Cancelling removes the partial file as well.
        assertEquals(0, cacheDirectory().length);
    }

    @Test
    public void deleteRemovesDownloadedFile() {
        AudioCacheService service = newService("c3");
        String a = url("/a.mp3");
        service.download(a);
        host.runUntil(() -> got(CACHE + "broadcast.DOWNLOADED", a));
        File file = new File(service.getItemPath(a));
        assertTrue(file.exists());
        // A delete sent through an intent removes both the file and the entry, and the service
        // announces it with DELETED.
        host.app.startService(cacheIntent("DELETE", a));
        host.runUntil(() -> got(CACHE + "broadcast.DELETED", a));
        assertFalse(file.exists());
        assertFalse(service.isInCache(a));
    }

    @Test
    public void savedCacheIsLoadedByNewInstance() {
        AudioCacheService first = newService("c4");
        String a = url("/a.mp3");
        first.download(a);
        host.runUntil(() -> got(CACHE + "broadcast.DOWNLOADED", a));
        // The map's save has started. Downloading a again (ALREADY_IN_CACHE) sets it READY before
        // that save ends: the change still counts, so a save only if changed writes the map.
        sleep(5);
        assertTrue(first.download(a));
        host.runUntil(() -> got(CACHE + "broadcast.SAVED", "c4"));
        received.clear();
        // An explicit save only if changed must still write the file and answer SAVED for c4.
        host.app.startService(new Intent(CACHE + "action.SAVE_CACHE")
            .setClass(host.app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "c4")
            .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.runUntil(() -> got(CACHE + "broadcast.SAVED", "c4"));
        assertTrue(host.app.getFileStreamPath("c4").exists());
        String path = first.getItemPath(a);
        // The map kept for c4 is cleared after onDestroy, so the second instance has to read c4
        // from disk.
        first.onDestroy(); // ServiceHost cannot destroy the bound service.
        AudioCacheService.putCache("c4", null);

        AudioCacheService second = host.bindCacheService();
        // Before any file is current, the new instance knows nothing of a.
        assertFalse(second.hasItem(a));
        second.changeCurrentFile("c4");
        host.runUntil(() -> got(CACHE + "broadcast.LOADED", "c4"));
        assertTrue(second.isInCache(a));
        assertEquals(path, second.getItemPath(a));
        // Items loaded from a file come back READY, not DOWNLOADED.
        assertEquals(CacheItem.CacheItemStatus.READY, status(second, a));
    }

    @Test
    public void firstCacheFileKeepsWhatWasDownloadedBeforeIt() throws IOException {
        // Uses no newService, so the download happens while no cache file is current yet.
        storeCacheFile("c7");
        AudioCacheService service = host.bindCacheService();
        String a = url("/a.mp3");
        service.download(a);
        host.runUntil(() -> got(CACHE + "broadcast.DOWNLOADED", a));
        service.changeCurrentFile("c7");
        host.runUntil(() -> got(CACHE + "broadcast.LOADED", "c7"));
        // Loading the first current file keeps what was downloaded before it instead of replacing
        // it.
        assertTrue(service.isInCache(a));
        assertTrue(service.isInCache("http://h/o.mp3"));
    }

    @Test
    public void mergeAndDeleteFoldsOtherFileIn() throws IOException {
        storeCacheFile("other");
        AudioCacheService service = newService("c5");
        String a = url("/a.mp3");
        service.download(a);
        host.runUntil(() -> got(CACHE + "broadcast.DOWNLOADED", a));
        // mergeAndDelete loads other into c5's map and deletes the file; the LOADED broadcast
        // carries other as its FILENAME.
        service.mergeAndDelete("other");
        host.runUntil(() -> got(CACHE + "broadcast.LOADED", "other")
            && !host.app.getFileStreamPath("other").exists());
        assertTrue(service.isInCache("http://h/o.mp3"));
        assertEquals("/somewhere/o.mp3", service.getItemPath("http://h/o.mp3"));
        assertTrue(service.isInCache(a));
        // The map for other is dropped, and the map kept for c5 now holds o.mp3.
        assertNull(AudioCacheService.getCache("other"));
        assertTrue(AudioCacheService.getCache("c5").isInCache("http://h/o.mp3"));
    }

    @Test
    public void downloadForFileNoLongerCurrentIsRecordedThere() throws IOException {
        AudioCacheService service = newService("c6a");
        // Eight 512-byte chunks over about 800 ms, long enough to switch files in the middle of
        // the download.
        String slow = url("/slow.mp3?n=8");
        service.download(slow);
        host.runUntil(() -> status(service, slow) == CacheItem.CacheItemStatus.DOWNLOADING);
        // The path is recorded before the switch, because afterwards the service no longer has the
        // item.
        String path = service.getItemPath(slow);
        // The current file changes while the download runs, so its result must be recorded in c6a,
        // where it started.
        service.changeCurrentFile("c6b");
        host.runUntil(() -> got(CACHE + "broadcast.DOWNLOADED", slow));
        assertFalse(service.hasItem(slow));
        AudioCacheMap saved = new AudioCacheMap(null);
        // Reads c6a straight from the app's files to see what the service saved there.
        try (InputStream in = new FileInputStream(host.app.getFileStreamPath("c6a"))) {
            saved.read(in);
        }
        assertTrue(saved.isInCache(slow));
        assertEquals(path, saved.getPath(slow));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, saved.getStatus(slow));
        // 8 × 512 = 4096 bytes, the full slow body.
        assertEquals(8 * 512, new File(path).length());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloaderRefusesHtmlAndHttpErrorsCarryingRequestExtras() {
        // The autoplay extras have to come back unchanged in the error broadcast.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("play"),
            PendingIntent.FLAG_IMMUTABLE);
        File directory = new File(host.app.getCacheDir(), "dl");
        for (String path : new String[] {"/page.mp3", "/missing.mp3"}) {
            String uri = url(path);
            File target = new File(directory, path.substring(1));
            // FileDownloader is started directly, without the cache service, with every request
            // extra set.
            host.app.startService(new Intent(host.app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "TO_PATH", target.getPath())
                .putExtra(EXTRA + "ACCEPT_HEADER", "audio/*")
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "f")
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay)
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES",
                    new ArrayList<>(Arrays.asList("text/html"))));
            host.runUntil(() -> got(DOWNLOADER + "broadcast.ERROR", uri));
            Intent error = null;
            // received still holds the first pass's broadcasts, so the loop keeps the last ERROR,
            // which is the one for this path.
            for (Intent intent : received) {
                if (intent.getAction().endsWith("ERROR")) {
                    error = intent;
                }
            }
            // The message names the refused type for the page and the status code for the 404.
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE"),
                error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(path.equals("/page.mp3") ? "text/html" : "404"));
            assertEquals(target.getPath(), error.getStringExtra(EXTRA + "TO_PATH"));
            assertEquals("f", error.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
            assertTrue(error.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            assertEquals(autoplay, error.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
            // Neither failure leaves a file behind, and the dl directory is absent or empty.
            assertFalse(target.exists());
            String[] left = directory.list();
            assertTrue(left == null || left.length == 0);
            assertNotNull(lastAccept);
        }
        // Neither request ever reports a successful download.
        assertFalse(got(DOWNLOADER + "broadcast.DOWNLOADED", null));
    }
}
