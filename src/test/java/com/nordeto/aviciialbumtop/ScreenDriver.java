/*
 * Fixture for album-screen tests: it builds the screen class once without starting it, to learn
 * its album id and clear its current playlist. It serves tracks from a local HTTP server on a free
 * port, answering every path with 4096 zero bytes as audio/mpeg, or 404 when the path contains
 * "missing". storePlaylist writes a playlist pointing at that server, start sets up the activity,
 * and choose drives a track's long-press menu. close stops the server and clears the album's cache
 * entry.
 */
package com.nordeto.aviciialbumtop;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Starts an album screen as the launcher would, with ServiceHost running the services it starts
 * and its tracks served on 127.0.0.1: a file, a live stream and a track that isn't there.
 */
final class ScreenDriver {
    final ServiceHost host = new ServiceHost();
    /**
     * Initialised after host, in field order, so the cache service exists and is bindable before
     * any screen starts.
     */
    final AudioCacheService cache = host.bindCacheService();
    final HttpServer server;
    final String base;
    ActivityController<? extends Audio472457> controller;
    Audio472457 screen;
    private final Class<? extends Audio472457> screenClass;
    private final String albumId;

    ScreenDriver(Class<? extends Audio472457> screenClass) throws IOException {
        this.screenClass = screenClass;
        // Built but not set up, so its lifecycle never runs; it is only asked for the album id.
        Audio472457 unstarted = Robolectric.buildActivity(screenClass).get();
        albumId = unstarted.albumId();
        unstarted.setCurrentPlaylist(null);
        // Port 0 asks for any free port; the real one is read back for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = new byte[4096];
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(
                exchange.getRequestURI().getPath().contains("missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    void close() {
        server.stop(0);
        // Clears the album's entry under the key "audio_cache_" + albumId, so the next test
        // doesn't find it.
        AudioCacheService.putCache("audio_cache_" + albumId, null);
    }

    Audio472457 start() {
        // setup runs the activity through create, start and resume.
        controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        return screen;
    }

    /**
     * Stores the album's playlist with the served tracks, so the screen loads it.
     */
    void storePlaylist() throws IOException {
        Playlist playlist = new Playlist(albumId, "Album");
        playlist.tracks.add(new AudioItem(base + "a.mp3", "File", "A file", "file"));
        playlist.tracks.add(new AudioItem(base + "live", "Live", "A stream", "stream"));
        playlist.tracks.add(new AudioItem(base + "missing.mp3", "Missing", "Not there", "file"));
        // Saved under "playlist_" + albumId, the file name the screen loads for this album.
        new Playlist.PlaylistStorage(playlist).write(host.app, "playlist_" + albumId);
    }

    ListView tracks() {
        return (ListView) screen.findViewById(R.id.album_tracks);
    }

    /**
     * A long press on the track, then the menu item: 0 track info, 1 download, 2 delete.
     */
    void choose(int position, int menuItem) {
        ListView list = tracks();
        // Selecting the row scrolls it into view; getChildAt below counts from the first visible
        // row.
        list.setSelection(position);
        idle();
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        idle();
        // The long press is expected to have opened an AlertDialog list as the newest dialog.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(menu.getAdapter().getView(menuItem, null, menu), menuItem, 0);
        idle();
    }

    static void idle() {
        // Runs every task queued on the main looper, so posted UI work and broadcasts are handled
        // before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
