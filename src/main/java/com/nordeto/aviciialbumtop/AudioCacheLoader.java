/*
 * Handles one intent at a time on the IntentService worker thread. The named app-private file is
 * parsed into a fresh map, which is registered only if onDestroy has not run in the meantime.
 * Every non-null intent ends with a local broadcast, even on failure.
 */
package com.nordeto.aviciialbumtop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an app-private cache file into a new AudioCacheMap, registers it with AudioCacheService
 * and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.nordeto.aviciialbumtop.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.nordeto.aviciialbumtop.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.nordeto.aviciialbumtop.extra.MERGE_AND_DELETE";

    /**
     * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            // A null intent sends no broadcast at all.
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The result stays ERROR for a null or empty file name, but the broadcast is still sent
        // and carries that name.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            final AudioCacheMap map = new AudioCacheMap(null);
            try (InputStream in = openFileInput(filename)) {
                map.read(in);
                // Checked after parsing, so a destroy during the read discards the map instead of
                // registering it.
                if (destroyed) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.putCache(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException exc) {
                result = "FILE_NOT_FOUND";
            } catch (IOException exc) {
                // Any other IOException, including a malformed file rejected by
                // AudioCacheMap.read, becomes CANCELLED after a destroy and ERROR otherwise.
                result = destroyed ? "CANCELLED" : "ERROR";
            }
        }
        // The action is PREFIX plus the result, for example ...broadcast.LOADED; the
        // merge-and-delete flag is copied from the request, defaulting to false.
        final Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
