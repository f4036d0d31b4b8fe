/*
 * Runs playlist loading, expansion and saving as queued background jobs, and reports each outcome
 * to the rest of the app through local broadcasts. Jobs are handled one at a time in
 * onHandleIntent, while a cancel request is acted on at once in onStartCommand by flagging the
 * shared cancelled field and cancelling the active storage or expander. The last playlist loaded
 * or expanded is kept in a static field, so later expand and save jobs and other components can
 * use it. Every status change is also written to shared preferences, so the static is... helpers
 * can read the current state without a running instance.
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

public class Audio472457_PlaylistManager extends IntentService {
	private static final String EXTRA_PREFIX = "com.nordeto.aviciialbumtop.PlaylistManager.extra.";
	private static final String PREFS_NAME = "com.nordeto.aviciialbumtop.Audio472457.PlaylistManager";
	/**
	 * One day in milliseconds, used when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_DATA_AGE_MILLIS = 86400000L;
	/**
	 * Action strings come from getPrefix(); a method call avoids depending on field order during
	 * static initialisation.
	 */
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = getPrefix() +
		"broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() +
		"broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = getPrefix() +
		"broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast." +
		"PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = getPrefix() + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
		"TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	// playlist currently loading or loaded in memory.
	private static Playlist loadedPlaylist = null;
	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * worker thread, and both touch these fields.
	 */
	private volatile Playlist.PlaylistStorage playlistStorage = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	// loading status, saved across instantiations in shared preferences.
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcaster = null;
	// Used to broadcast intents locally.

	public Audio472457_PlaylistManager() {
		super("Audio472457_PlaylistManager");
	}

	/**
	 * Read playlist manager status from shared preferences.
	 *
	 * @param context Context from which to get handle to shared preferences file.
	 */
	static LoadStatus readStatus(ContextWrapper context) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = LoadStatus.valueOf(preferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return "com.nordeto.aviciialbumtop.Audio472457.PlaylistManager.";
	}

	/**
	 * Generate intent to load saved playlist data into the playlist manager asynchronously.
	 *
	 * @param context Context used to build the intent.
	 * @param filename Name of the file to load.
	 * @return Intent to load a playlist asynchronously.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio472457_PlaylistManager.ACTION_LOAD, null, context,
			Audio472457_PlaylistManager.class);
		intent.putExtra(Audio472457_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Set the in-memory playlist.
	 *
	 * @param playlist Playlist to maintain in memory.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return Audio472457_PlaylistManager.readStatus(context) == LoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		LoadStatus status = Audio472457_PlaylistManager.readStatus(context);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		LoadStatus status = Audio472457_PlaylistManager.readStatus(context);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	/**
	 * Returns the playlist only when the read neither failed nor was cancelled and the data is
	 * fresh enough; otherwise returns null and leaves the reason in status (STALE, NOT_FOUND or
	 * ERROR_LOADING).
	 */
	private Playlist loadPlaylist(String filename, final long maxDataAgeMillis) {
		Playlist retval = null;
		playlistStorage = new Playlist.PlaylistStorage();
		if (playlistStorage != null) {
			try {
				// The time is captured before the read, so a slow read does not add to the
				// measured age.
				long currentTime = System.currentTimeMillis();
				playlistStorage.read(this, filename);
				if (!playlistStorage.isCancelled() && !playlistStorage.isFailed()) {
					long dataAge = currentTime - playlistStorage.timestamp;
					// Example: with a max age of 86400000 and a timestamp 90000000 ms old, the
					// data is STALE and null is returned. A negative age, meaning the timestamp is
					// in the future, also counts as stale; a max age of 0 or less skips the check.
					if (maxDataAgeMillis > 0L && (dataAge < 0L || dataAge > maxDataAgeMillis)) {
						setStatus(LoadStatus.STALE);
					} else {
						retval = playlistStorage.toPlaylist(this);
						setStatus(LoadStatus.FRESH);
						// The audio service is told before the PLAYLIST_LOADED broadcast goes out
						// from onHandleIntent.
						AudioService.onPlaylistLoaded(retval);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return retval;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
		// storage.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(LoadStatus.SAVING);
			// Replacing playlistStorage lets onDestroy and a cancel request see the active write.
			playlistStorage = new Playlist.PlaylistStorage(playlist);
			if (playlistStorage != null) {
				try {
					playlistStorage.write(this, filename);
					setStatus(LoadStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(LoadStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Keeps the in-memory status and the persisted one in step; commit writes synchronously, so
	 * readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
			MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status, so callers must set the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any intent is handled, because every result broadcast goes through
		// it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An active read, or a write while not in SAVING, is cancelled; a save in progress is left
		// to finish.
		if (status != LoadStatus.SAVING && playlistStorage != null &&
			(playlistStorage.isReading() || playlistStorage.isWriting())) {
			playlistStorage.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPreparing() || playlistExpander.isExpanding())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStorage != null) {
					playlistStorage.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent ignores it when it comes up.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
				// job.
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxDataAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_DATA_AGE_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxDataAgeMillis);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was built.
					if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting, so receivers can fetch it with
							// getLoadedPlaylist.
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						// The status extra tells receivers why nothing loaded, for example STALE
						// or NOT_FOUND.
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				Playlist playlist = null;
				// Takes a local copy of the shared playlist so the whole job works on the same
				// original.
				Playlist original = loadedPlaylist;
				if (original != null) {
					final String originalId = original.id;
					// Missing resource extras default to 0.
					int filesResId = intent.getIntExtra(Audio472457_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Audio472457_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Audio472457_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Audio472457_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving; a null filename leaves the choice to the
					// extra, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					playlist = null;
					// A cancel that arrived before this point stops the job before any resources
					// are read.
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else if (original != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new expander is published to the field so a cancel request or
							// onDestroy can reach it while it runs.
							playlistExpander =
								new Playlist.PlaylistExpander(original.id, original.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Metadata is copied from the original, so the expanded playlist
								// keeps its artist, description, album and cover.
								playlistExpander.artist = original.artist;
								playlistExpander.description = original.description;
								playlistExpander.album = original.album;
								playlistExpander.coverUrl = original.coverUrl;
								playlist = playlistExpander.expand(
									files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion discards any built playlist and reports
					// CANCELLED_EXPANDING against the original id.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalId);
					} else {
						if (playlist != null) {
							setStatus(LoadStatus.EXPANDED);
							// The audio service is told before listeners receive
							// PLAYLIST_EXPANDED.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}
							// Saving runs after the EXPANDED broadcast, so the status moves on
							// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(LoadStatus.ERROR_EXPANDING);
							broadcastError(null, originalId);
						}
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is in memory at the moment this job runs.
				setStatus(LoadStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing; handled in onStartCommand(Intent, int, int).
			}
		}
	}
}
