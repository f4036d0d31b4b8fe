package com.nordeto.aviciialbumtop;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under a file name to that app-private file,
 * and reports SAVED, CANCELLED or ERROR. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.nordeto.aviciialbumtop.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.nordeto.aviciialbumtop.extra.FILENAME";
    private static final int NOTIFICATION_ID = 0x5a7e;

    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Runs on the main thread for every start, so startForeground follows each
     * startForegroundService promptly.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The notification that AudioCacheSaver and AudioCacheUpdater show while they write.
     */
    static android.app.Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .setOngoing(true)
            .build();
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
        final AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (map != null) {
            if (destroyed) {
                result = "CANCELLED";
            } else {
                try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                    map.write(out);
                    result = destroyed ? "CANCELLED" : "SAVED";
                } catch (IOException exc) {
                    result = "ERROR";
                }
            }
        }
        final Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
