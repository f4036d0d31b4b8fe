/*
 * Runs background work that loads a playlist from a file, expands the current playlist from
 * resource string arrays, and saves it, and reports each outcome as a local broadcast. Work
 * intents are handled one at a time on the worker thread in onHandleIntent. A cancel intent is
 * caught earlier, on the main thread in onStartCommand, so it can set the cancel flag and halt the
 * storage or expander already running. The loaded or expanded playlist lives in a static field
 * that other code reads and sets through the static accessors, and expanding works on whatever
 * that field holds. Each status change is written to private shared preferences, so the static
 * isLoading, isExpanding and isSaving checks can read it from any context.
 */
package com.nordeto.aviciialbumtop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472455_PlaylistManager extends IntentService {
    /**
     * Used both as the shared-preferences file name and as the base of every action and broadcast
     * name.
     */
    private static final String PREFIX = "com.nordeto.aviciialbumtop.Audio472455" + ".PlaylistManager";
    // Extras use a base name without the "Audio472455" part.
    private static final String EXTRA_PREFIX = "com.nordeto.aviciialbumtop" + ".PlaylistManager";
    private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
    /**
     * Package-visible so receivers can register for them. Each is sent through the
     * LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in this process get it.
     */
    static final String BROADCAST_PLAYLIST_LOADED =
        PREFIX + ".broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
        PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
        PREFIX + ".broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
        PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR =
        PREFIX + ".broadcast.ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    /**
     * Key under which the LoadStatus constant's name is stored.
     */
    private static final String PREF_STATUS = "STATUS";
    // 24 hours
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;
    /**
     * Static, so it outlives each service instance and is shared with the static accessors; an
     * expand request needs it set first.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and all of them touch these fields.
     */
    private volatile Playlist.PlaylistStorage loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every later send has a
     * manager.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio472455_PlaylistManager() {
        super("Audio472455_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept any stored timestamp.
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
            context, Audio472455_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed, and leaves
     * the matching status behind for the caller to report.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStorage();
        if (loader != null) {
            try {
                // The time is taken before the read, so time spent reading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                // On a cancelled or failed read no status is set here, so it stays LOADING from
                // onHandleIntent and null is returned.
                if (! (loader.isCancelled() || loader.isFailed())) {
                    long age = now - loader.timestamp;
                    // Example: with a max age of 86,400,000 ms, a file written 90,000,000 ms
                    // before now is STALE. A timestamp in the future gives a negative age and is
                    // also STALE. A max age of 0 or less skips the check.
                    if (maxAgeMillisecs > 0L &&
                        (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService is told about the playlist before the caller publishes it
                        // and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException exc) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (final IOException exc) {
                exc.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Otherwise it rebuilds the constant from
     * the name that setStatus wrote.
     */
    static LoadStatus readStatus(final ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences(PREFIX,
                                         Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
            status = LoadStatus.valueOf(
                prefs.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
        return status;
    }

    public static String getPrefix() {
        return PREFIX + ".";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and goes straight to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            // While the status is SAVING, onDestroy leaves the storage running, so a write in
            // progress is not cancelled.
            setStatus(LoadStatus.SAVING);
            loader = new Playlist.PlaylistStorage(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(LoadStatus.SAVED);
                Intent broadcast =
                    new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                // Returning here keeps a successful save from falling through to the error path
                // below.
                return;
            } catch (final IOException exc) {
                exc.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the field before writing, and broadcastError reads this field for its status extra, so
     * setStatus must run before every broadcastError. commit writes synchronously, so readStatus
     * sees the new value as soon as this returns.
     */
    private void setStatus(final LoadStatus status) {
        this.status = status;
        SharedPreferences prefs =
            getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == LoadStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(final ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return (status == LoadStatus.LOADING ||
            status == LoadStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return (status == LoadStatus.SAVING ||
            status == LoadStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The storage is cancelled only when it is reading or writing and the status is not
        // SAVING, so a save can complete. An expander is cancelled only while it is preparing or
        // expanding.
        if (status != LoadStatus.SAVING && loader != null &&
            (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPreparing() || expander.isExpanding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD: status goes to LOADING first, then the file is read with the intent's max age,
            // or 24 hours if the extra is absent.
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && ! "".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any cancellation (the flag, the storage or an expander) takes priority over
                    // a result, so a playlist loaded just before a cancel is dropped rather than
                    // published.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is replaced only on a successful, uncancelled load.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                               playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // when the read failed without throwing.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename never reaches the storage.
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND: the current playlist's metadata plus four string arrays, looked up by
                // the resource ids in the extras (default 0), make up the expanded playlist.
                setStatus(LoadStatus.EXPANDING);
                Playlist playlist = currentPlaylist, expandedPlaylist = null;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off. A null filename with the flag set
                    // still calls savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (! "".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The cancel flag is checked once before expanding. If it is set, this
                    // broadcasts CANCELLED_EXPANDING and returns without touching the expander.
                    if (!cancelled) {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles =
                                        resources.getStringArray(titlesResId);
                                    String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                    String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                    // The expander gets the artist, album, description and cover
                                    // URL from the current playlist. The resource arrays supply
                                    // files, titles, descriptions and track types.
                                    expander.artist = playlist.artist;
                                    expander.album = playlist.album;
                                    expander.description = playlist.description;
                                    expander.coverUrl = playlist.coverUrl;
                                    expandedPlaylist = expander.expand(files, titles,
                                        descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    }
                    // An expander cancelled during expand wins over any result it built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService is notified first. Then the expanded playlist replaces the
                        // current one and its broadcast goes out, all before any save, so
                        // listeners see it even if saving fails.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                               expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever playlist is current to the filename extra. savePlaylist
                // sets SAVING again itself.
                setStatus(LoadStatus.SAVING);
                savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel can reach work
        // already running on the worker thread. The cancel intent is still passed to super;
        // onHandleIntent matches no action for it and does nothing.
        if (intent != null &&
            ACTION_CANCEL.equals(intent.getAction())) {
            // Nothing resets this flag, so later loads and expands handled by this same instance
            // report as cancelled.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
