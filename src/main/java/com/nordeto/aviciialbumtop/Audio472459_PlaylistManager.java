/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, and reports
 * each step both as a LoadStatus kept in SharedPreferences and as local broadcasts. onHandleIntent
 * picks a branch by action. Load reads a file through PlaylistStorage, rejects stale files and
 * stores the result in the static currentPlaylist. Expand fills that stored stub with tracks from
 * string-array resources through PlaylistExpander and can save afterwards. Save writes
 * currentPlaylist to a file. Cancel is handled in onStartCommand, which marks the running loader
 * and expander as cancelled and stops the service.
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

public class Audio472459_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance; expand and save both need it to be set
	 * first, by a load, an earlier expand or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistStorage loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	
	public Audio472459_PlaylistManager() {
		super("Audio472459_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, which only applies a positive limit;
	 * an intent with no such extra gets the 24-hour default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472459_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, and also when the read was
	 * cancelled or failed; in those last two cases no status is set here, so it stays LOADING from
	 * the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Storing the new storage object in the field lets a cancel from onStartCommand reach this
		// read.
		loader = new Playlist.PlaylistStorage();
		if (loader != null) {
			try {
				// The time is taken before the read, so the playlist's age is measured from when
				// loading began.
				long currentTime = System.currentTimeMillis();
				
				loader.read(this, filename);

				if (!loader.isCancelled() && !loader.isFailed()) {
					// A positive max age rejects playlists that are too old or dated in the future
					long playlistAgeMillisecs = currentTime - loader.timestamp;
					// For example, with a max age of 86,400,000 ms, a playlist saved 25 h earlier
					// is 90,000,000 ms old and is rejected. A negative age, with timestamp after the
					// current time, is rejected too.
					if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
						setStatus(LoadStatus.STALE);
						return null;
					}
					playlist = loader.toPlaylist(this);
					setStatus(LoadStatus.FRESH);
					// AudioService hears of the playlist before the caller sends its own
					// broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(LoadStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so code without the service instance can poll it; UNKNOWN if
	 * nothing was stored, and valueOf throws if the stored text is not a constant name.
	 */
	static LoadStatus getStatus(ContextWrapper context) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
			status = LoadStatus.valueOf(settings.getString("STATUS", LoadStatus.UNKNOWN.name()));
		return status;
	}



	public static String getActionPrefix() { return ACTION_PREFIX; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
	 * error broadcast; success returns early after PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(LoadStatus.SAVING);

			// Kept in the field so that onDestroy can see it, but onDestroy leaves it alone while
			// the status is SAVING.
			loader = new Playlist.PlaylistStorage(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);

				setStatus(LoadStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the static status checks see the new value as soon as this
	 * returns.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;

		SharedPreferences settings = getSharedPreferences(Audio472459_PlaylistManager.ACTION_PREFIX, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
	        if (editor != null) {
	        	editor.putString("STATUS", status.name());
	        	editor.commit();
	        }
		}
	}
	
	/**
	 * The current status name goes into every error broadcast so receivers can tell which failure
	 * it was; the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}	

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * These checks read the stored status, not the status field of a running instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		LoadStatus status = getStatus(context);
		return status == LoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		LoadStatus status = getStatus(context);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		LoadStatus status = getStatus(context);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	/**
	 * ACTION_PREFIX also names the SharedPreferences file that holds the status, and it begins
	 * every broadcast action.
	 */
	private static final String ACTION_PREFIX = "com.nordeto.aviciialbumtop.Audio472459.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String EXTRA_PREFIX = "com.nordeto.aviciialbumtop.PlaylistManager.extra.";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; 
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * 86,400,000 ms, used when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set up before any intent is handled, since every branch may broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A write in progress is not marked cancelled; reads and writes are cancelled only when
		// the status is not SAVING.
		if (status != LoadStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPreparing() || expander.isExpanding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over the result. cancelled is never cleared in this class,
					// so later intents handled by the same instance also report it.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Reached for stale, missing or unreadable files, and for failed reads;
						// the status extra tells which, for example STALE or NOT_FOUND.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// A null or empty filename is reported as a load error without touching
					// storage.
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				// Expansion needs a stub already in currentPlaylist; without one it ends in
				// ERROR_EXPANDING with no id.
				Playlist playlistStub = currentPlaylist;
				if (playlistStub != null) {
					String playlistStubId = playlistStub.id;
					// Each resource id defaults to 0 when missing, and getStringArray does not
					// accept 0, so all four must be supplied.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename with the flag set still asks
					// for a save, which savePlaylist then rejects as ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist playlist = null;
					// Checked before building anything, so a cancel that arrived earlier skips the
					// resource reads.
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistStub.id);
						return;
					}
					else if (playlistStub != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlistStub.id, playlistStub.name);
							if (expander != null) {
								String[] trackUrls = resources.getStringArray(filesResId);
								String[] trackTitles = resources.getStringArray(titlesResId);
								String[] trackDescriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.artist = playlistStub.artist;
								expander.album = playlistStub.album;
								expander.description = playlistStub.description;
								expander.coverUrl = playlistStub.coverUrl;

								// The expander copies the stub's metadata set just above, adds the
								// four parallel arrays and builds the full playlist.
								playlist = expander.expand(trackUrls, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistStubId);
					}
					else if (playlist != null) {
						setStatus(LoadStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the stub, so a later save writes the
							// full track list.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the expanded broadcast, so the status goes from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistStubId);
					}
				}
				else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				// Saves whatever is current; if nothing has been loaded or set, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
				if (expander != null)
						expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
