/*
 * Runs playlist loading, expanding and saving one request at a time on an IntentService worker
 * thread, picking the job from the intent action. Each job records its progress as a LoadStatus,
 * both in a volatile field and in SharedPreferences, so the static is* helpers can read it from
 * any Context. Results go out as local broadcasts, and a load or expand also notifies
 * AudioService. The static currentPlaylist is shared across jobs: LOAD and EXPAND replace it,
 * while EXPAND and SAVE read it. A CANCEL intent is acted on in onStartCommand on the main thread,
 * which flags the running storage or expander object.
 */
package com.nordeto.aviciialbumtop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands, and saves Playlists on its worker thread.
 *
 */
public class Audio472461_PlaylistManager extends IntentService {

    //    Actions
    private static final String ACTION_LOAD = "com.nordeto.aviciialbumtop.Audio472461.PlaylistManager.action.LOAD";
    /**
     * Action strings compared in onHandleIntent; ACTION_CANCEL is also checked in onStartCommand
     * before the intent is queued.
     */
    private static final String ACTION_EXPAND = "com.nordeto.aviciialbumtop.Audio472461.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.nordeto.aviciialbumtop.Audio472461.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.nordeto.aviciialbumtop.Audio472461.PlaylistManager.action.CANCEL";

    //    Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = "com.nordeto.aviciialbumtop.Audio472461.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * PLAYLIST_NOT_LOADED and ERROR both carry EXTRA_STATUS, so a receiver can tell a STALE or
     * NOT_FOUND result from a failure or a cancellation.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.nordeto.aviciialbumtop.Audio472461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.nordeto.aviciialbumtop.Audio472461.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.nordeto.aviciialbumtop.Audio472461.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.nordeto.aviciialbumtop.Audio472461.PlaylistManager.broadcast.ERROR";

    //    Extras
    private static final String EXTRA_FILENAME = "com.nordeto.aviciialbumtop.PlaylistManager.extra.FILENAME";
    /**
     * These extra keys lack the "Audio472461" segment, so they do not start with
     * getActionPrefix().
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.aviciialbumtop.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.nordeto.aviciialbumtop.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.nordeto.aviciialbumtop.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.nordeto.aviciialbumtop.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.nordeto.aviciialbumtop.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.aviciialbumtop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.aviciialbumtop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.aviciialbumtop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    //    Preferences
    private static final String PREFS_NAME = "com.nordeto.aviciialbumtop.Audio472461.PlaylistManager";
    /**
     * Holds LoadStatus.name(), which readStatus turns back into the enum with valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Used only when a LOAD intent has no max-age extra; a stored playlist older than this many
     * milliseconds is reported STALE.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    //    Status
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelled;

    //    Playlist helper objects
    private volatile Playlist.PlaylistStorage storage;
    /**
     * Volatile for the same reason: onStartCommand and onDestroy cancel these objects from the
     * main thread while the worker is using them.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so a playlist loaded by one service instance is still there for a later EXPAND or
     * SAVE, and for callers of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    //    BroadcastManager
    private LocalBroadcastManager broadcastManager;

    /**
     * The string passed to super names the IntentService worker thread.
     */
    public Audio472461_PlaylistManager() {
        super("Audio472461_PlaylistManager");
    }

    /**
     * Puts 0L as the max age, which turns off the age check in loadPlaylist, so a stored playlist
     * of any age loads.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472461_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the file into a fresh storage object and converts it only if it is new enough.
     * Example: with a max age of 86400000 and a stored timestamp 90000000 ms in the past,
     * creationAge 90000000 exceeds the limit, so it returns null with status STALE. A timestamp in
     * the future also counts as stale.
     */
    private Playlist loadPlaylist(String filename, long expiryDurationMillisecs) {
        storage = new Playlist.PlaylistStorage();
        if (storage == null) return null;
        Playlist playlist = null;
        try {
            // Taken before the read, so the time spent reading does not add to the computed age.
            final long now = System.currentTimeMillis();
            storage.read(this, filename);
            // Returns null without calling setStatus, so the status stays at what the caller last
            // set (LOADING for ACTION_LOAD).
            if (storage.isCancelled() || storage.isFailed()) return playlist;
            final long creationAge = now - storage.timestamp;
            if (expiryDurationMillisecs > 0L && (creationAge < 0L || creationAge > expiryDurationMillisecs)) {
                setStatus(LoadStatus.STALE);
                return null;
            }
            playlist = storage.toPlaylist(this);
            setStatus(LoadStatus.FRESH);
            // AudioService is told before onHandleIntent stores the playlist in currentPlaylist
            // and sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException notFound) {
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been saved yet; valueOf throws IllegalArgumentException
     * if the stored string names no LoadStatus constant.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs == null || !prefs.contains(PREF_STATUS)) return status;
        status = LoadStatus.valueOf(prefs.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string, since those all begin with
     * PREFS_NAME followed by a dot.
     */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio472461_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio472461_PlaylistManager.currentPlaylist;
    }

    /**
     * Like the two helpers below, it reads the saved status rather than the instance field, so it
     * works without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == LoadStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final LoadStatus status = readStatus(context);
        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final LoadStatus status = readStatus(context);
        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast, and
     * nothing is written. On success, the status becomes SAVED and PLAYLIST_SAVED carries the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Needed on the EXPAND-then-save path, where the status is still EXPANDED; ACTION_SAVE has
        // already set SAVING.
        setStatus(LoadStatus.SAVING);

        // Assigned to the field so onDestroy can see a write in progress and leave it running.
        storage = new Playlist.PlaylistStorage(playlist);
        if (storage == null) return;
        try {
            storage.write(this, filename);
            setStatus(LoadStatus.SAVED);
            Intent completed = new Intent();
            completed.setAction(BROADCAST_PLAYLIST_SAVED);
            completed.addCategory(Intent.CATEGORY_DEFAULT);
            completed.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(completed);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so the saved status is current before any broadcast that
     * follows, and readStatus in a receiver sees the new value.
     */
    private void setStatus(LoadStatus loadStatus) {
        this.status = loadStatus;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs == null) return;
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(PREF_STATUS, loadStatus.name());
        editor.commit();
    }

    /**
     * Sends the current status field, so callers must call setStatus first; null filename or id
     * extras are left out rather than put as null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) error.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(error);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must be set before any intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading still in progress (unless saving the playlist)
        if (status != LoadStatus.SAVING && storage != null && (storage.isReading() || storage.isWriting())) {
            storage.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPreparing() || expander.isExpanding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Executes tasks to load, expand or save the current Playlist
     *
     * @param intent
     *              <p>Contains action needed: LOAD, EXPAND or SAVE</p>
     *              <p>LOAD also requires EXTRA_FILENAME and may set EXTRA_MAX_AGE_MILLISECS.  EXPAND also requires EXTRA_*_RES_ID</p>
     *              <p>EXPAND may set EXTRA_FILENAME and EXTRA_SAVE_AFTER_EXPANDING; SAVE requires EXTRA_FILENAME</p>
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(LoadStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra gives the default age; createLoadIntent sends 0, which turns the age
            // check off.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            final Playlist playlist;
            if (filename == null || "".equals(filename)) {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is checked before the null result, so a cancelled load reports
            // CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
            if (cancelled ||
                    (storage != null && storage.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(LoadStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Reached with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
            // storage failed without an exception.
            if (playlist == null) {
                Intent completed = new Intent();
                completed.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                completed.addCategory(Intent.CATEGORY_DEFAULT);
                completed.putExtra(EXTRA_STATUS, status.name());
                completed.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(completed);
                return;
            }

            // Notify listeners that the playlist was loaded
            if (playlist != null) {
                Intent completed = new Intent();
                completed.setAction(BROADCAST_PLAYLIST_LOADED);
                completed.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the broadcast, so a receiver that calls getCurrentPlaylist gets the
                // new playlist.
                currentPlaylist = playlist;
                completed.putExtra(EXTRA_FILENAME, filename);
                completed.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(completed);
            }
            return;

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(LoadStatus.EXPANDING);
            // Expands whatever is current, so a LOAD or setCurrentPlaylist must come first; with
            // none, the job ends with ERROR_EXPANDING.
            final Playlist playlistToExpand = currentPlaylist;
            final Playlist playlistExpanded;
            final String playlistId;
            final String filename;
            final boolean saveAfterExpanding;
            if (playlistToExpand != null) {
                playlistId = playlistToExpand.id;
            } else {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Missing ids default to 0, so an EXPAND intent must carry all four array resource
            // ids.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A missing (null) filename does not, and then
            // savePlaylist reports ERROR_SAVING.
            saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                    false);

            // A cancel that arrived before the expander exists is caught here, before any
            // resources are read.
            if (cancelled) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                playlistExpanded = null;
                return;
            } else if (playlistToExpand != null) {
                final Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                    if (expander != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        // The current playlist's details are handed to the expander before expand
                        // is called with the resource arrays.
                        expander.artist = playlistToExpand.artist;
                        expander.album = playlistToExpand.album;
                        expander.description = playlistToExpand.description;
                        expander.coverUrl = playlistToExpand.coverUrl;
                        playlistExpanded = expander.expand(files, titles, descriptions,
                                trackTypes).build();
                    } else {
                        playlistExpanded = null;
                    }
                } else {
                    playlistExpanded = null;
                }
            } else {
                playlistExpanded = null;
            }

            // Error handling
            if (expander != null && expander.isCancelled()) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlistExpanded != null) {
                setStatus(LoadStatus.EXPANDED);
                // AudioService gets the expanded playlist before it replaces currentPlaylist and
                // before listeners are notified.
                AudioService.onPlaylistExpanded(playlistExpanded);
            } else {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // Notify listeners of the expanded playlist
            if (playlistExpanded != null) {
                Intent completed = new Intent();
                completed.setAction(BROADCAST_PLAYLIST_EXPANDED);
                completed.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlistExpanded;
                completed.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
                broadcastManager.sendBroadcast(completed);
            }

            // Save the playlist, if requested
            if (saveAfterExpanding) {
                // Runs after the EXPANDED broadcast on the same worker thread, moving the status
                // on to SAVING and then SAVED or ERROR_SAVING.
                savePlaylist(playlistExpanded, filename);
            }
            return;

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(LoadStatus.SAVING);
            // Saves currentPlaylist; if none has been loaded, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;

        } else if (ACTION_CANCEL.equals(action)) {
            // Nothing to do here; cancelling is handled in onStartCommand
        }
    }

    /**
     * Sets cancelled to true, cancels any loading or expanding in progress
     * and stops the service.
     *
     * @param intent  Should contain action ACTION_CANCEL
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here because onStartCommand runs on the main thread at once, while
        // onHandleIntent would get CANCEL only after the running job ends. The intent is still
        // passed to super, so it is queued and later reaches onHandleIntent, where it does
        // nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
};
