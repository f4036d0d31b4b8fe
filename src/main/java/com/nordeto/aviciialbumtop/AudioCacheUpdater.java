/*
 * Handles each SET_DOWNLOADED intent on the worker thread. If a map is registered for the file, it
 * is changed directly, so its in-memory items see the new state too. Otherwise the file is read
 * into a throwaway map, and a missing file gives an empty one. Path, downloaded flag and
 * DOWNLOADED status are then set for the key, and the whole map is written over the file. The
 * broadcast copies key, path and the autoplay extras so the receiver can continue with that
 * download.
 */
package com.nordeto.aviciialbumtop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not current: takes the map registered for
 * that file, else reads the file, marks the key downloaded and writes the map back. Reports SAVED,
 * CANCELLED or ERROR. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.nordeto.aviciialbumtop.AudioCacheUpdater.broadcast.";
    private static final String ACTION_SET_DOWNLOADED =
        "com.nordeto.aviciialbumtop.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA = "com.nordeto.aviciialbumtop.extra.";
    private static final int NOTIFICATION_ID = 0x5a7f;

    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread at every start, before the intent is queued, and uses the
        // notification that AudioCacheSaver builds.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or one with another action sends no broadcast, but stopForeground below
        // still runs.
        if (intent != null && ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
            final String key = intent.getStringExtra(EXTRA + "KEY");
            final String path = intent.getStringExtra(EXTRA + "PATH");
            String result = "ERROR";
            // A missing file name, key or path leaves the result as ERROR; the broadcast still
            // goes out with whatever key and path arrived.
            if (filename != null && filename.length() > 0 && key != null && path != null) {
                try {
                    AudioCacheMap map = AudioCacheService.getCache(filename);
                    if (map == null) {
                        map = new AudioCacheMap(null);
                        try (InputStream in = openFileInput(filename)) {
                            map.read(in);
                        } catch (FileNotFoundException exc) {
                            // A missing file starts a new, empty map.
                        }
                    }
                    map.setPath(key, path);
                    map.setDownloaded(key, true);
                    // setStatus also notifies the map's statusListener; a map built here has none,
                    // because the constructor leaves it null.
                    map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                    // The map has already been changed in memory, so when cancelled a registered
                    // map keeps the change even though the file is not rewritten.
                    if (destroyed) {
                        result = "CANCELLED";
                    } else {
                        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                            map.write(out);
                        }
                        // Checked again after writing: a destroy during the write reports
                        // CANCELLED even though the file was written.
                        result = destroyed ? "CANCELLED" : "SAVED";
                    }
                } catch (IOException exc) {
                    // Covers failures in reading, opening and writing, including a malformed file
                    // that AudioCacheMap.read rejects.
                    result = "ERROR";
                }
            }
            final Intent broadcast = new Intent(PREFIX + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA + "KEY", key);
            broadcast.putExtra(EXTRA + "PATH", path);
            broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            // The autoplay intent is copied only when the request carried that extra.
            if (intent.hasExtra(EXTRA + "AUTOPLAY_INTENT")) {
                broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT",
                    intent.<android.os.Parcelable>getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        // Runs for every intent, to match the startForeground call made in onStartCommand.
        stopForeground(true);
    }
}
