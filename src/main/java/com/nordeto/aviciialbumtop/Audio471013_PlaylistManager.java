/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread, and intercepts cancel requests on the main thread. Every step records a LoadStatus both
 * in a field and in SharedPreferences, so other components can poll it through the static
 * readStatus helpers. Outcomes are announced through local broadcasts. The static currentPlaylist
 * carries the result of a load into later expand and save requests, so one of those actions must
 * have set it first.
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

public class Audio471013_PlaylistManager extends IntentService {
	
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * nothing resets it within the same instance.
	 */
	private volatile boolean cancelled;
	private volatile LoadStatus status;
	/**
	 * Shared by loading and saving; kept in a field so onStartCommand and onDestroy can mark it
	 * cancelled.
	 */
	private volatile Playlist.PlaylistStorage playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance within the process.
	 */
	private static Playlist currentPlaylist;
		
	private static final String ACTIONS_PREFIX = "com.nordeto.aviciialbumtop.Audio471013.PlaylistManager.";
	private static final String ACTION_BROADCAST_PREFIX = ACTIONS_PREFIX + "broadcast.";
	private static final String EXTRAS_PREFIX = "com.nordeto.aviciialbumtop.PlaylistManager.extra.";
	
	public static final String ACTION_LOAD = ACTIONS_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTIONS_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTIONS_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTIONS_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	public static final String EXTRA_STATUS = EXTRAS_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRAS_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRAS_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * Preferences file that holds the persisted status under PREFS_STATUS.
	 */
	private static final String PREFS = "com.nordeto.aviciialbumtop.Audio471013.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
		
	public Audio471013_PlaylistManager() {
		super("Audio471013_PlaylistManager");
		status = LoadStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, so broadcasts are only possible once onCreate has run.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			boolean saveAfterExpanding = false;
			if (ACTION_LOAD.equals(action)) {
				writeStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);				
				// The default maximum age is one day (86,400,000 ms); createLoadIntent passes 0,
				// which disables the staleness check.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Both the service flag and the worker objects' own flags count; the expander
					// can be left over from an earlier expand in this instance.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						writeStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);							
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				} else {

					writeStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				writeStatus(LoadStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					// Cancellation is checked before any resources are read, and this path returns
					// early.
					if (cancelled) {
						writeStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								// The four resource arrays are passed to expand as parallel lists.
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = playlist.description;
								playlistExpander.coverUrl = playlist.coverUrl;
								playlistExpander.artist = playlist.artist;
								playlistExpander.album = playlist.album;
								expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives while expanding is detected through the expander's own
					// flag.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						writeStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						writeStatus(LoadStatus.EXPANDED);
						// AudioService is told before the broadcast, and the expanded playlist
						// replaces the current one, so a later SAVE writes the expanded version.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expanded);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// The save runs in the same worker call, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					} else {
						writeStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Without a current playlist there is nothing to expand, so the error carries
					// neither filename nor id.
					writeStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				writeStatus(LoadStatus.SAVING);

				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Rejects a null playlist or an empty filename, writes through a PlaylistStorage, and
	 * broadcasts SAVED with the filename; an IOException is logged and reported as ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			writeStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
		} else {
			writeStatus(LoadStatus.SAVING);
			boolean saved = false;
			playlistLoader = new Playlist.PlaylistStorage(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.write(this, filename);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (saved) {
				writeStatus(LoadStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);				
			} else {
			    writeStatus(LoadStatus.ERROR_SAVING);
			    broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Returns a playlist only when the read completed without cancellation or failure and the data
	 * is fresh; otherwise it returns null and the written status gives the reason.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistStorage();
		if (playlistLoader != null) {
			try {
				// The time is taken before reading, so time spent on the read does not add to the
				// age.
				final long now = System.currentTimeMillis();
				playlistLoader.read(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// a positive maximum age marks older (or future-dated) playlists as stale
					final long playlistAge = now - playlistLoader.timestamp;
					// With maxAge 86,400,000 and a timestamp two days old, the age is 172,800,000,
					// which exceeds it, so the result is STALE; a maxAge of zero or less accepts
					// any age.
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
				    	writeStatus(LoadStatus.STALE);
					} else {
						playlist = playlistLoader.toPlaylist(this);
				    	writeStatus(LoadStatus.FRESH);
				    	AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				writeStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(LoadStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	private void writeStatus(final LoadStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_STATUS, status.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				prefsEditor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);				
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Reads the persisted status, so callers need no reference to the service; with no stored key
	 * it returns UNKNOWN, and a stored name with no matching constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static LoadStatus readStatus(ContextWrapper ctx) {
		LoadStatus status = LoadStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			final String statusName = prefs.getString(PREFS_STATUS, LoadStatus.UNKNOWN.name());
			status = LoadStatus.valueOf(statusName);
		}
		return status;
	}
		
	@Override
	public void onDestroy() {
		// A write in progress is left running during teardown, while an active expander is
		// cancelled either way.
		if (status != LoadStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
				playlistLoader.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPreparing() || playlistExpander.isExpanding())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	public static String getActionPrefix() {
		return ACTIONS_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio471013_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Max age 0 makes loadPlaylist accept any successfully read file regardless of its timestamp.
	 */
	static Intent createLoadIntent(final Context context, final String filePath) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio471013_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filePath);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
						
	static boolean isExpanding(final ContextWrapper ctx) {
		return readStatus(ctx) == LoadStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		LoadStatus status = readStatus(ctx);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		LoadStatus status = readStatus(ctx);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is still busy with an earlier request.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}			
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
