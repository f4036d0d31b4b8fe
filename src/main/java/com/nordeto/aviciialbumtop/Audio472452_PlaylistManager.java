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
 * A service that loads/expands/saves an audio playlist on a background thread.
 */
public class Audio472452_PlaylistManager extends IntentService {
    /**
     * ACTION_PREFIX also begins BROADCAST_PREFIX. Changing it renames every action and broadcast,
     * so senders and receivers must change together.
     */
    static final String ACTION_PREFIX = "com.nordeto.aviciialbumtop.Audio472452.PlaylistManager.";
    static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String PREFS_NAME = "com.nordeto.aviciialbumtop.Audio472452.PlaylistManager";
    /**
     * Every extra key is built from this prefix, which both the intent builders and onHandleIntent
     * read.
     */
    private static final String EXTRA_PREFIX = "com.nordeto.aviciialbumtop.PlaylistManager.extra.";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // Maximum age of a stored playlist when the load intent gives none (one day)
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * This is set in onCreate. Every broadcast goes through it, so nothing may broadcast before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent runs on the IntentService worker thread.
     */
    private volatile Playlist.PlaylistStorage playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;

    /**
     * This field is static, so the playlist outlives each service instance. EXPAND and SAVE both
     * read it from here, so a LOAD must succeed first, or setLoadedPlaylist must be called.
     */
    private static Playlist loadedPlaylist;
    /**
     * The status is kept in memory for broadcasts and also persisted by setStatus, so the static
     * getters can read it without an instance.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    public Audio472452_PlaylistManager() {
        super("Audio472452_PlaylistManager");
    }

    /**
     * Creates an Intent to load/restore a stored playlist in the background.
     *
     * @param context  - Java context for this intent
     * @param filename - The name of the file to load playlist data
     * @return The Intent instance
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio472452_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 loads the stored playlist however old it is
        loadIntent.putExtra(EXTRA_MAX_AGE, 0L);
        return loadIntent;
    }

    /**
     * Gets the playlist status
     *
     * @param context - A ContextWrapper instance for getting preferences
     */
    static LoadStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet.
        LoadStatus playlistStatus = LoadStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String statusName = preferences.getString("STATUS", LoadStatus.UNKNOWN.name());
                // The stored name must match a LoadStatus constant, or valueOf throws
                // IllegalArgumentException. Renaming a constant therefore affects values persisted
                // earlier.
                playlistStatus = LoadStatus.valueOf(statusName);
                return playlistStatus;
            }
        }
        return playlistStatus;
    }

    /**
     * Gets the action prefix for actions handled by this service
     *
     * @return The action prefix value
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the current loaded playlist
     *
     * @param playlist - The playlist to mark as loaded
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so handling
            // CANCEL here takes effect even while onHandleIntent is busy with an earlier intent.
            if (ACTION_CANCEL.equals(action)) {
                // Mark the intent as being cancelled
                // (this may have no effect if a loader method is disposing of the playlist)
                cancelled = true;

                // If a loader is loading or saving, cancel it
                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
                }

                // If a playlist expander is expanding, cancel it
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Let the service stop itself
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is passed on and queued for onHandleIntent, which ignores
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // If the loader is restoring a playlist, stop it
        if (status != LoadStatus.SAVING && playlistStorage != null) {
            if (playlistStorage.isReading() || playlistStorage.isWriting()) {
                playlistStorage.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
            }
        }

        // If the playlist expander is expanding, stop it
        if (playlistExpander != null) {
            if (playlistExpander.isPreparing() || playlistExpander.isExpanding()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Loads a stored playlist with the playlist loader.
     *
     * @param recordFilename - The filename used to store the playlist
     * @param maxAgeMilli    - Represents the oldest stored playlist file to return
     * @return The loaded playlist, or null if none was loaded
     */
    private Playlist loadPlaylist(String recordFilename, long maxAgeMilli) {
        // Create a new PlaylistStorage instance
        playlistStorage = new Playlist.PlaylistStorage();

        Playlist createdPlaylist = null;
        // If the playlist loader is valid, read its configuration data
        if (playlistStorage != null) {
            try {
                long timeNow = System.currentTimeMillis();

                // Open the stored playlist file
                playlistStorage.read(this, recordFilename);

                // If the loader was cancelled or has failed, bail out
                if (playlistStorage.isCancelled() || playlistStorage.isFailed()) {
                    // This returns null without setting a status, so the status stays LOADING from
                    // onHandleIntent.
                    return createdPlaylist;
                }

                // If the age of the playlist file is too old to load, set the status and bail out
                long timeLastModified = playlistStorage.timestamp;
                // A maximum age of 0 or less skips this check. For example, with maxAgeMilli
                // 86400000 (one day) and a file written 90000000 ms ago, the status is STALE. A
                // negative difference means the timestamp is in the future, which is also STALE.
                long timeDiff = timeNow - timeLastModified;
                if (maxAgeMilli > 0 && (timeDiff < 0 || timeDiff > maxAgeMilli)) {
                    setStatus(LoadStatus.STALE);
                    return createdPlaylist;
                }

                // Create the new playlist instance from the stored data
                createdPlaylist = playlistStorage.toPlaylist(this);

                // Files were restored successfully
                setStatus(LoadStatus.FRESH);
                // Let the audio service know about the loaded playlist
                AudioService.onPlaylistLoaded(createdPlaylist);
            } catch (FileNotFoundException f) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // or NOT_FOUND would never be set.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return createdPlaylist;
    }

    /**
     * Prepare the playlist loader to save a playlist.
     *
     * @param playlist       - The playlist object that will be saved to disk
     * @param recordFilename - The file used to store the playlist
     */
    private void savePlaylist(Playlist playlist, String recordFilename) {
        // A null or empty filename reports ERROR_SAVING. The error broadcast omits the filename
        // when it is null.
        if (playlist == null || recordFilename == null || "".equals(recordFilename)) {
            // Fire an intent indicating that playlist storage failed
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(recordFilename, null);
            return;
        }

        // SAVING is set before the loader exists so that onDestroy leaves this save running.
        setStatus(LoadStatus.SAVING);

        // Prepare the playlist loader for storing the given playlist
        playlistStorage = new Playlist.PlaylistStorage(playlist);
        if (playlistStorage == null) {
            return;
        }

        // Store the playlist
        try {
            playlistStorage.write(this, recordFilename);
            setStatus(LoadStatus.SAVED);

            // Fire an intent indicating that saving has completed
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, recordFilename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(recordFilename, null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An IntentService may be handed a null intent, and there is nothing to do without one.
        if (intent == null) {
            return;
        }

        // Get the intent action
        final String action = intent.getAction();

        // If this intent is prepared to load stored playlist data...
        if (ACTION_LOAD.equals(action)) {

            // Get the parameters from the intent's extras
            setStatus(LoadStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent. createLoadIntent always
            // puts 0.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);

            // Load the playlist file
            if (filename == null || "".equals(filename)) {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                // This local variable shadows the static field, which is assigned explicitly below
                // through the class name.
                Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

                // A cancel from any source reports CANCELLED_LOADING even if the load finished.
                // The static playlist is then left unchanged, although loadPlaylist has already
                // told AudioService.
                if (cancelled || ((playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // The NOT_LOADED broadcast carries the status set by loadPlaylist: STALE,
                    // NOT_FOUND or ERROR_LOADING. It carries LOADING when the loader failed
                    // without setting one.
                    if (loadedPlaylist == null) {
                        // Fire an intent indicating that playlist file could not be loaded
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_STATUS, status.name());
                        errorIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        if (loadedPlaylist != null) {
                            // Fire an intent indicating that loading has completed
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast, so receivers calling
                            // getLoadedPlaylist get the new playlist.
                            Audio472452_PlaylistManager.loadedPlaylist = loadedPlaylist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
            }

        }
        // Else if this intent is prepared to expand the transient/ephemeral list of audio list...
        else if (ACTION_EXPAND.equals(action)) {
            // While EXPANDING, isExpanding, isLoading and isSaving all report true.
            setStatus(LoadStatus.EXPANDING);

            // Use the currently loaded playlist, if there is one
            Playlist playlist = getLoadedPlaylist();
            if (playlist == null) {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist playlistExpanded = null;
            String playlistId = playlist.id;

            // Get the parameters to be used to expand the playlist from the intent's extras
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename disables saving. A null filename with the flag set still saves,
            // and savePlaylist then reports ERROR_SAVING.
            boolean shouldSave = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // cancelled is never reset on this instance, so later intents handled by the same
            // instance also take this branch.
            if (cancelled) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else {
                if (playlist != null) {
                    // Get the resources
                    Resources res = this.getResources();
                    if (res != null) {
                        // Create an expander for the currently loaded playlist
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            // Retrieve the values stored by string resources into arrays
                            String[] filenames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] types = res.getStringArray(trackTypesResId);

                            // Reset expander properties to those of the currently loaded playlist
                            playlistExpander.artist = playlist.artist;
                            playlistExpander.album = playlist.album;
                            playlistExpander.description = playlist.description;
                            playlistExpander.coverUrl = playlist.coverUrl;

                            // Expand the array of audio items into a composite list
                            playlistExpanded = playlistExpander.expand(filenames, titles, descriptions, types).build();
                        }
                    }
                }
            }

            // Has the expanding been cancelled?
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                if (playlistExpanded != null) {

                    // The playlist has been expanded
                    setStatus(LoadStatus.EXPANDED);

                    // Let the audio service know about the playlist that was expanded
                    AudioService.onPlaylistExpanded(playlistExpanded);

                    if (playlistExpanded != null) {
                        // Fire an intent indicating that expanding has completed
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced, so a later SAVE writes the expanded
                        // playlist.
                        Audio472452_PlaylistManager.loadedPlaylist = playlistExpanded;
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }

                    // Should this list of audio items be saved after expanding?
                    if (shouldSave) {
                        // Saving runs after the EXPANDED broadcast, so the status ends as SAVED or
                        // ERROR_SAVING rather than EXPANDED.
                        savePlaylist(playlistExpanded, playlistFilename);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        }
        // Else if this intent is prepared to store a playlist...
        else if (ACTION_SAVE.equals(action)) {
            setStatus(LoadStatus.SAVING);

            // Get the playlist and the filename
            Playlist playlist = getLoadedPlaylist();
            // This saves whatever static playlist is current. A null playlist yields ERROR_SAVING.
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Save the playlist
            savePlaylist(playlist, filename);
        }
        // Else if this intent is prepared to cancel an operation in-progress
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * The status is updated in memory first and then persisted. commit() writes synchronously on
     * this worker thread, so getStatus in another context sees the value once it returns.
     */
    private void setStatus(LoadStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Indicates whether the playlist manager is expanding a playlist.
     *
     * @param context A ContextWrapper instance used to get the saved playlist status.
     */
    static boolean isExpanding(ContextWrapper context) {
        LoadStatus playlistStatus = Audio472452_PlaylistManager.getStatus(context);
        return (playlistStatus == LoadStatus.EXPANDING);
    }

    /**
     * Generates a local broadcast error message
     *
     * @param name The name of the playlist file
     * @param id   The ID of the playlist
     */
    private void broadcastError(String name, String id) {
        // EXTRA_STATUS is always present. Filename and id are added only when non-null.
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (name != null) {
            errorIntent.putExtra(EXTRA_FILENAME, name);
        }
        if (id != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Gets the currently loaded playlist object
     *
     * @return The Playlist instance that is loaded
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Indicates whether the playlist manager is loading or expanding a playlist.
     *
     * @param context A ContextWrapper instance used to get the saved playlist status.
     */
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING also counts as loading, so this and isSaving can both be true at once.
        LoadStatus playlistStatus = Audio472452_PlaylistManager.getStatus(context);
        return (playlistStatus == LoadStatus.LOADING || playlistStatus == LoadStatus.EXPANDING);
    }

    /**
     * Indicates whether the playlist manager is saving or expanding a playlist.
     *
     * @param context A ContextWrapper instance used to get the saved playlist status.
     */
    static boolean isSaving(ContextWrapper context) {
        // EXPANDING also counts as saving, since an expand may end with a save.
        LoadStatus playlistStatus = Audio472452_PlaylistManager.getStatus(context);
        return (playlistStatus == LoadStatus.SAVING || playlistStatus == LoadStatus.EXPANDING);
    }
}
