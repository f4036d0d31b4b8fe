/*
 * Runs an album screen whose album-specific parts come from the hook methods that subclasses
 * override. onCreate registers playlistReceiver for the playlist service's broadcasts, starts
 * loading playlist_<id> and binds AudioCacheService. A loaded or expanded playlist is copied into
 * tracks and rows by showTracks, while any other broadcast triggers expandAlbum once. A
 * context-menu choice on a row either downloads or deletes the track in the cache, or calls
 * lookUpTrack, whose background thread ends in onItemLookup, which posts one of the hook helpers
 * to the UI thread. The track fields, infoView and dialogs 2 and 3 are shared by those helpers,
 * the lifecycle methods and onCreateDialog.
 */
package com.nordeto.aviciialbumtop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An album screen: its cover, its name and its tracks, which its own PlaylistManager loads or
 * expands. A long press on a track offers track info and the track's download through
 * AudioCacheService. This is the fourth album; each other album's screen extends it and overrides
 * only what differs, the methods between the two "Album" comments below.
 */
public class Audio472457 extends Activity {
    /**
     * Keys of the expand request's extras are this prefix plus a name, e.g. the prefix followed by
     * FILES_RES_ID.
     */
    private static final String EXTRA_PREFIX = "com.nordeto.aviciialbumtop.PlaylistManager.extra.";
    private static final String STATE_TRACK_FIELDS = "com.nordeto.aviciialbumtop.state.TRACK_FIELDS";
    private static final String STATE_TRACK_INFO_SHOWN =
        "com.nordeto.aviciialbumtop.state.TRACK_INFO_SHOWN";

    /**
     * The track-info fields that the lookup helpers fill and dialog 2 shows.
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackLyrics = "";
    String trackPath = "";
    /**
     * True while dialog 2 is open. It is saved and restored so the view is refilled after
     * recreation, and cleared when the dialog is dismissed.
     */
    boolean trackInfoShown;
    /**
     * Title of the last track whose lookup failed; written on the lookup thread.
     */
    volatile String failedLookupTitle;

    /**
     * The current lookup thread. onItemLookup compares it with its own thread to drop stale
     * results, and it is volatile because the UI thread writes it while the lookup thread reads
     * it.
     */
    private volatile Thread lookup;
    private View infoView;
    /**
     * Null until the cache service connects and again after it disconnects; each use checks for
     * null first.
     */
    private AudioCacheApi audioCache;
    /**
     * Set by expandAlbum and never cleared here, so expandAlbum runs at most once per activity
     * instance.
     */
    private boolean expandRequested;
    /**
     * tracks and rows are rebuilt together in the same order, so a list position indexes both.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final List<Map<String, String>> rows = new ArrayList<>();
    private SimpleAdapter adapter;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter only admits actions that start with the prefix, so stripping it leaves a
            // name such as broadcast.PLAYLIST_LOADED.
            String broadcast = intent.getAction().substring(playlistPrefix().length());
            if ("broadcast.PLAYLIST_LOADED".equals(broadcast)
                || "broadcast.PLAYLIST_EXPANDED".equals(broadcast)) {
                showTracks();
            } else if (!expandRequested) {
                expandAlbum();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCache = (AudioCacheApi) ((ServiceBinder<?>) binder).getService();
            // Points the cache at this album's own file, e.g. audio_cache_472457 for this album.
            audioCache.changeCurrentFile("audio_cache_" + albumId());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    // Album: what each other album's screen overrides.

    String albumId() {
        // This id is used to build the resource names, the playlist file name and the cache file
        // name.
        return "472457";
    }

    Intent playlistLoadIntent(String filename) {
        return Audio472457_PlaylistManager.createLoadIntent(this, filename);
    }

    String playlistPrefix() {
        return Audio472457_PlaylistManager.getPrefix();
    }

    Playlist currentPlaylist() {
        return Audio472457_PlaylistManager.getLoadedPlaylist();
    }

    void setCurrentPlaylist(Playlist playlist) {
        Audio472457_PlaylistManager.setLoadedPlaylist(playlist);
    }

    ResultListener lookupListener(AudioItem item) {
        return new ItemLookupListener(this, item);
    }

    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new TrackInfoReceiver(this, item);
    }

    Runnable trackInfoFallback(AudioItem item) {
        return new TrackInfoFallback(this, item);
    }

    Runnable unableToGetInfo() {
        return new UnableToGetInfoToast(this);
    }

    // Album end.

    /**
     * This album's resource of a kind: album_ID (name), album_ID_files..., cover_ID.
     */
    private int albumResource(String prefix, String suffix, String type) {
        // E.g. prefix album_, suffix _files and type array look up album_472457_files.
        // getIdentifier returns 0 when there is no such resource.
        return getResources().getIdentifier(prefix + albumId() + suffix, type, getPackageName());
    }

    private String playlistFilename() {
        return "playlist_" + albumId();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        ((ImageView) findViewById(R.id.album_cover))
            .setImageResource(albumResource("cover_", "", "drawable"));
        ((TextView) findViewById(R.id.album_name)).setText(albumResource("album_", "", "string"));
        ListView list = (ListView) findViewById(R.id.album_tracks);
        adapter = new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
            new String[] {"title", "description"}, new int[] {android.R.id.text1, android.R.id.text2});
        list.setAdapter(adapter);
        registerForContextMenu(list);
        // The fields are read by index in the same order that onSaveInstanceState writes them.
        if (savedInstanceState != null) {
            String[] fields = savedInstanceState.getStringArray(STATE_TRACK_FIELDS);
            if (fields != null) {
                trackTitle = fields[0];
                trackArtist = fields[1];
                trackAlbum = fields[2];
                trackGenre = fields[3];
                trackLyrics = fields[4];
                trackPath = fields[5];
            }
            trackInfoShown = savedInstanceState.getBoolean(STATE_TRACK_INFO_SHOWN);
            // The activity restores managed dialog 2 itself, so its view is filled and its
            // progress bar hidden here first.
            if (trackInfoShown) {
                updateInfoViews();
                resetInfoViews();
            }
        }
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
            "PLAYLIST_EXPANDED", "ERROR"}) {
            // Adds one action per name, e.g. the prefix plus broadcast.PLAYLIST_LOADED. onReceive
            // strips the prefix again.
            filter.addAction(playlistPrefix() + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so that the load's broadcast finds the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(playlistLoadIntent(playlistFilename()));
        // Binding completes later. Until it does, the cache menu items fall through and lookups
        // use the track's own path.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray(STATE_TRACK_FIELDS, new String[] {trackTitle, trackArtist,
            trackAlbum, trackGenre, trackLyrics, trackPath});
        outState.putBoolean(STATE_TRACK_INFO_SHOWN, trackInfoShown);
    }

    @Override
    protected void onDestroy() {
        // Clearing lookup first makes onItemLookup drop any result that the thread still delivers.
        stopLookup();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * With no stored playlist, makes the album's own playlist current and has it expanded from
     * the album's arrays and saved.
     */
    private void expandAlbum() {
        // Set first so that a further non-load broadcast does not send a second expand.
        expandRequested = true;
        setCurrentPlaylist(new Playlist(albumId(), getString(albumResource("album_", "", "string"))));
        // Each array is passed by resource id, e.g. album_472457_titles. The request targets the
        // same file as the initial load, playlist_472457.
        Intent expand = playlistLoadIntent(playlistFilename())
            .setAction(playlistPrefix() + "action.EXPAND")
            .putExtra(EXTRA_PREFIX + "FILES_RES_ID", albumResource("album_", "_files", "array"))
            .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", albumResource("album_", "_titles", "array"))
            .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
                albumResource("album_", "_descriptions", "array"))
            .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
                albumResource("album_", "_track_types", "array"))
            .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    private void showTracks() {
        Playlist playlist = currentPlaylist();
        // Both lists are cleared even when there is no current playlist, which leaves the list
        // empty.
        tracks.clear();
        rows.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        for (AudioItem item : tracks) {
            Map<String, String> row = new HashMap<>();
            row.put("title", item.title);
            row.put("description", item.description);
            rows.add(row);
        }
        // The adapter reads rows directly, so it only needs to be told that they changed.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        getMenuInflater().inflate(R.menu.track, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The position indexes tracks because showTracks builds rows in track order.
        AudioItem item =
            tracks.get(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
        int id = menuItem.getItemId();
        if (id == R.id.menu_track_info) {
            lookUpTrack(item);
        } else if (id == R.id.menu_download && audioCache != null) {
            audioCache.download(item.path);
        } else if (id == R.id.menu_delete_download && audioCache != null) {
            audioCache.deleteItem(item.path);
        } else {
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Shows dialog 3 and looks the track up off the main thread, from its cached file when the
     * cache holds it, else from its URL.
     */
    private void lookUpTrack(final AudioItem item) {
        // Only one lookup runs at a time; the previous one is stopped and its result dropped.
        stopLookup();
        // The progress bar stays visible until a helper calls resetInfoViews.
        infoView().findViewById(R.id.info_progress).setVisibility(View.VISIBLE);
        showDialog(3);
        final ResultListener listener = lookupListener(item);
        // A cached track is looked up in its local file, otherwise at item.path.
        final String source = audioCache != null && audioCache.isInCache(item.path)
            ? audioCache.getItemPath(item.path) : item.path;
        lookup = new Thread(new Runnable() {
            @Override
            public void run() {
                LookupResult result = null;
                try {
                    // A source starting with / is treated as a local file; anything else is opened
                    // as a URL.
                    if (source.startsWith("/")) {
                        if (new File(source).canRead()) {
                            result = new LookupResult(source);
                        } else {
                            listener.onError(item.title, -1);
                        }
                    } else {
                        HttpURLConnection connection =
                            (HttpURLConnection) new URL(source).openConnection();
                        // Connect and read each give up after 10 seconds. The timeout surfaces as
                        // an IOException, which is reported with code -3.
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(10000);
                        try {
                            // Statuses below 400 count as found. E.g. a 404 reports code -1 and
                            // leaves result null.
                            if (connection.getResponseCode() < 400) {
                                result = new LookupResult(source);
                            } else {
                                listener.onError(item.title, -1);
                            }
                        } finally {
                            connection.disconnect();
                        }
                    }
                } catch (IOException exc) {
                    listener.onError(item.title, -3);
                }
                // Called after onError too. A null result makes onItemLookup post the
                // unable-to-get-info toast.
                listener.onResult(result);
            }
        }, "track lookup");
        lookup.start();
    }

    /**
     * Runs on the lookup thread. A lookup that was stopped meanwhile is dropped.
     */
    void onItemLookup(AudioItem item, LookupResult result) {
        // stopLookup nulls lookup and a newer lookup replaces it, so in either case a stale
        // thread's result is dropped here.
        if (Thread.currentThread() != lookup) {
            return;
        }
        if (result == null) {
            runOnUiThread(unableToGetInfo());
        } else if (AudioItem.TYPE_STREAM.equals(item.type)) {
            runOnUiThread(trackInfoFallback(item));
        } else {
            // Tags are read here on the lookup thread, and only the finished TrackInfo is handed
            // to the UI thread.
            final TrackInfo info = readTags(result.source);
            final TrackInfoCallback callback = trackInfoCallback(item);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onTrackInfo(info);
                }
            });
        }
    }

    /**
     * Artist, album and genre of the file or URL, or null when it has none of them.
     */
    private static TrackInfo readTags(String source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A local path uses the one-argument form; a URL uses the form that takes request
            // headers, here an empty map.
            if (source.startsWith("/")) {
                retriever.setDataSource(source);
            } else {
                retriever.setDataSource(source, new HashMap<String, String>());
            }
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // E.g. an artist tag alone still yields a TrackInfo, with null album and genre.
            return artist == null && album == null && genre == null
                ? null : new TrackInfo(artist, album, genre);
        } catch (RuntimeException exc) {
            // A source the retriever cannot open ends here as null, which the receiver shows as
            // blank fields.
            return null;
        } finally {
            try {
                // Runs on every path, including both null returns.
                retriever.release();
            } catch (IOException exc) {
                exc.printStackTrace();
            }
        }
    }

    void stopLookup() {
        // Copied to a local before nulling, so the interrupted thread can no longer match
        // onItemLookup's check.
        Thread running = lookup;
        lookup = null;
        if (running != null) {
            running.interrupt();
        }
    }

    private View infoView() {
        if (infoView == null) {
            // Inflated once and reused: lookUpTrack shows its progress bar, and dialog 2 displays
            // it.
            infoView = getLayoutInflater().inflate(R.layout.track_info, null);
        }
        return infoView;
    }

    void updateInfoViews() {
        View view = infoView();
        ((TextView) view.findViewById(R.id.info_title)).setText(trackTitle);
        ((TextView) view.findViewById(R.id.info_artist)).setText(trackArtist);
        ((TextView) view.findViewById(R.id.info_album)).setText(trackAlbum);
        ((TextView) view.findViewById(R.id.info_genre)).setText(trackGenre);
        ((TextView) view.findViewById(R.id.info_lyrics)).setText(trackLyrics);
        ((TextView) view.findViewById(R.id.info_path)).setText(trackPath);
    }

    /**
     * Hides the info view's progress bar; the fields stay as they are.
     */
    void resetInfoViews() {
        infoView().findViewById(R.id.info_progress).setVisibility(View.GONE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.looking_up_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog stops the lookup, so its result is dropped instead of
            // opening dialog 2.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    stopLookup();
                }
            });
            return progress;
        }
        if (id == 2) {
            View view = infoView();
            // A view may have only one parent, so it is detached from the previous dialog before
            // being set on the new one.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            AlertDialog info = new AlertDialog.Builder(this).setTitle(R.string.track_info)
                .setView(view).setPositiveButton(android.R.string.ok, null).create();
            info.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Cleared on dismiss, so a later recreation does not refill the views for a
                    // closed dialog.
                    trackInfoShown = false;
                }
            });
            return info;
        }
        return super.onCreateDialog(id);
    }
}
