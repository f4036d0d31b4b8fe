/*
 * Holds an album's details and tracks, plus two helpers that produce a Playlist on a worker thread
 * while another thread may cancel them. PlaylistStorage turns a playlist into one JSON object,
 * with a timestamp and a tracks array, in a private app file, and rebuilds a playlist from that
 * file. PlaylistExpander collects tracks from parallel arrays and builds a new Playlist that
 * copies its details and tracks. Both helpers check for a cancel once per track and keep CANCELLED
 * as their final state once cancelled.
 */
package com.nordeto.aviciialbumtop;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An album's track list, with the album details that the screens show.
 */
final class Playlist {
    /**
     * id and name are fixed at construction; the other details stay null until a reader or an
     * expander sets them.
     */
    final String id;
    final String name;
    String artist;
    String album;
    String description;
    String coverUrl;
    /**
     * The reader and build() add tracks to this list in place; the final field means the list
     * itself is never replaced.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Stores a playlist, with the time it was written, in the app's private file of a given name,
     * and reads it back. The playlist services set state to CANCELLED from the main thread to stop
     * a read or write in progress.
     */
    static final class PlaylistStorage {
        enum LoadState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Written by the worker running read or write and by whoever cancels; volatile so the
         * worker's isCancelled() checks see a cancel made on another thread.
         */
        volatile LoadState state = LoadState.IDLE;
        /** When the playlist that was read had been written, in milliseconds since the epoch. */
        long timestamp;
        /**
         * Null for a storage made with the no-argument constructor until a read completes; write
         * needs it set.
         */
        private Playlist playlist;

        PlaylistStorage() {
        }

        PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file and IOException when it can't be
         * read. A cancelled read returns with isCancelled() true and no playlist.
         */
        void read(Context context, String filename) throws IOException {
            state = LoadState.READING;
            // openFileInput throws FileNotFoundException, an IOException, when the file is absent;
            // the catch below marks FAILED before rethrowing it.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                // getString throws JSONException when id is missing, which fails the whole read;
                // optString with a null fallback lets name and the other details be absent and
                // come back null.
                Playlist read = new Playlist(json.getString("id"), json.optString("name", null));
                read.artist = json.optString("artist", null);
                read.album = json.optString("album", null);
                read.description = json.optString("description", null);
                read.coverUrl = json.optString("coverUrl", null);
                JSONArray tracks = json.getJSONArray("tracks");
                // Checks for a cancel before each track; when one arrives the loop stops and the
                // partial list in read is dropped.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new AudioItem(track.getString("path"),
                        track.optString("title", null), track.optString("description", null),
                        track.optString("type", null)));
                }
                // Only a read that was not cancelled publishes its result, so a cancelled read
                // leaves timestamp and playlist as they were and state at CANCELLED. The timestamp
                // is read last, so a file without one fails only after all tracks were parsed.
                if (!isCancelled()) {
                    timestamp = json.getLong("timestamp");
                    playlist = read;
                    state = LoadState.DONE;
                }
            } catch (JSONException exc) {
                state = LoadState.FAILED;
                // Parse errors surface as IOException so callers handle one exception type; the
                // cause keeps the JSON detail.
                throw new IOException("Malformed playlist file " + filename, exc);
            } catch (IOException exc) {
                state = LoadState.FAILED;
                throw exc;
            }
        }

        Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist and every track with the current time. A cancelled write leaves
         * the file as it was and throws InterruptedIOException.
         */
        void write(Context context, String filename) throws IOException {
            state = LoadState.WRITING;
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                // JSONObject.put with a null value removes the key instead of storing null, so an
                // absent detail is left out of the file and reads back as null through optString.
                json.put("artist", playlist.artist);
                json.put("album", playlist.album);
                json.put("description", playlist.description);
                json.put("coverUrl", playlist.coverUrl);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    // The cancel check runs before each track and before the file is opened, so a
                    // cancel here throws before openFileOutput truncates the file; a cancel after
                    // the loop no longer stops the write.
                    if (isCancelled()) {
                        throw new InterruptedIOException("Cancelled writing " + filename);
                    }
                    tracks.put(new JSONObject().put("path", item.path).put("title", item.title)
                        .put("description", item.description).put("type", item.type));
                }
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier content of the file.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoadState.DONE;
            } catch (JSONException exc) {
                state = LoadState.FAILED;
                throw new IOException(exc);
            } catch (InterruptedIOException exc) {
                throw exc;
            } catch (IOException exc) {
                state = LoadState.FAILED;
                throw exc;
            }
        }

        boolean isReading() {
            return state == LoadState.READING;
        }

        boolean isWriting() {
            return state == LoadState.WRITING;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoadState.FAILED;
        }
    }

    /**
     * Builds a playlist from four parallel string arrays: one track per entry, in order.
     */
    static final class PlaylistExpander {
        private enum State { PREPARING, EXPANDING, DONE, CANCELLED }

        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Moves only forward, from PREPARING to EXPANDING to DONE, except that cancel() may set
         * CANCELLED from any state; every access is synchronized.
         */
        private State state = State.PREPARING;
        String artist;
        String album;
        String description;
        String coverUrl;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Stops adding tracks as soon as the expander is cancelled.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                String[] trackTypes) {
            // expand runs at most once. A second call, or a call after cancel(), finds a state
            // other than PREPARING and returns without adding tracks.
            if (!moveTo(State.PREPARING, State.EXPANDING)) {
                return this;
            }
            // Every array must be at least as long as files; entry i of each array becomes track
            // i.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // This fails when a cancel came during the loop, leaving CANCELLED rather than DONE.
            moveTo(State.EXPANDING, State.DONE);
            return this;
        }

        /**
         * Copies the current details and whatever tracks were collected, even after a cancel, into
         * a new Playlist; tracks the expander adds later don't reach it.
         */
        Playlist build() {
            Playlist playlist = new Playlist(id, name);
            playlist.artist = artist;
            playlist.album = album;
            playlist.description = description;
            playlist.coverUrl = coverUrl;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        /**
         * Compare-and-set: it changes state only when the state equals from and reports whether it
         * did, so a cancel that lands between checks is not overwritten.
         */
        private synchronized boolean moveTo(State from, State to) {
            boolean moved = state == from;
            if (moved) {
                state = to;
            }
            return moved;
        }

        synchronized void cancel() {
            state = State.CANCELLED;
        }

        synchronized boolean isCancelled() {
            return state == State.CANCELLED;
        }

        synchronized boolean isPreparing() {
            return state == State.PREPARING;
        }

        synchronized boolean isExpanding() {
            return state == State.EXPANDING;
        }
    }
}
