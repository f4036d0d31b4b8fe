/*
 * Keeps a map of cached audio files keyed by source URI, stores that map under a named cache file,
 * and drives separate loader, saver, downloader and updater services through intents and local
 * broadcasts. Callers first choose a file with changeCurrentFile, then use download,
 * cancelDownload, deleteItem and the item accessors, which all act on the map in the cache field.
 * The worker services reply through four inner receivers registered in onCreate; these update item
 * status, count active downloads, and re-broadcast results under the AudioCache action names. A
 * static registry maps file names to maps, and changeTime against saveTime decides whether the map
 * is written when the last download ends or the service is destroyed.
 */
package com.nordeto.aviciialbumtop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Used both as a started service, through the actions handled in onStartCommand, and as a bound
 * service whose binder wraps this instance, so bound clients call the public methods directly on
 * it.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the cache file whose map is held in cache; empty until the first changeCurrentFile.
     * Downloads are tagged with it so their replies can be matched against it later.
     */
    private String currentFilename = "";
    /**
     * Only read after a save ends, to start a load for the named file, and cleared whenever a load
     * for that file starts or arrives; an empty value means no load is waiting.
     */
    private String pendingFilename = "";

    /**
     * hasChanged compares these two timestamps. changeTime moves on every status change or load,
     * and saveTime moves only when the saver confirms SAVED, to savingTime, when that save started.
     * Example: change at 1000, save started at 1500 means no change; a later change at 1600 means
     * changed again, even while that save is still being written.
     */
    private long saveTime;
    private long changeTime;
    private long savingTime;

    /**
     * Counts downloads handed to the downloader by download(). Each matching finish broadcast
     * lowers it, and at zero the map is saved if changed and the service leaves the foreground.
     * Example: two downloads started gives 2; the first DOWNLOADED gives 1 and the notification
     * stays; the second gives 0, then save and stopForeground.
     */
    private int activeDownloads;

    /**
     * File the saver is writing: null before onCreate, empty when idle. While set, startSaving
     * ignores a second request for the same name, and saver replies naming any other file are
     * dropped.
     */
    private String savingFilename = null;

    /**
     * File the plain loader is reading, empty when idle; CANCELLED, FILE_NOT_FOUND and ERROR
     * replies are acted on only when they name this file.
     */
    private String loadingFilename = null;

    /**
     * URIs handed to the downloader or reported as DOWNLOADING. It is kept null while empty and
     * set back to null when its last entry is removed, so isPending must handle null.
     */
    private Set<String> pendingDownloads = null;

    /**
     * Set in onCreate; every broadcast this service sends or receives goes through it, so none of
     * them leave the process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Each receiver field is null until onCreate registers it and is set back to null in
     * onDestroy, so the null checks prevent a second registration.
     */
    private AudioCacheSaverReceiver saverReceiver = null;

    private AudioCacheLoaderReceiver loaderReceiver = null;

    private FileDownloaderReceiver downloaderReceiver = null;

    private AudioCacheUpdaterReceiver updaterReceiver = null;

    private NotificationManager notificationManager = null;

    /**
     * Built once and reused, so every progress update rewrites the same notification instead of
     * building a new one.
     */
    private NotificationCompat.Builder notificationBuilder = null;

    /**
     * Static, so it is shared by every instance in the process and survives onDestroy; created on
     * the first putCache. As a ConcurrentHashMap it accepts no null values, which is why putCache
     * removes the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheRegistry = null;

    /**
     * Receives each status change after the broadcast is sent; the field is copied to a local
     * first so a reset to null between the check and the call cannot reach the call.
     */
    private AudioCacheStatusListener externalListener = null;

    /**
     * Null or empty names are ignored. A null map removes the entry for that name, so
     * putCache(name, null) unregisters a file.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name and before the first putCache has created the
     * registry.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry != null) {
                cache = cacheRegistry.get(filename);
            }
        }
        return cache;
    }

    /**
     * Given to every map this service adopts; the map calls it with the item key, the file path
     * and whether deletion worked, and it turns that into a DELETED broadcast or an ERROR
     * broadcast carrying the localized message.
     */
    private AudioCacheMap.FileRemovalListener mapDeleteListener = new AudioCacheMap.FileRemovalListener() {
        @Override
        public final void onFileRemoved(String key, String path, boolean result) {
            if (result) {
                sendDeleted(key, path);
            } else {
                sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Map of the current file. It is replaced by setCurrentFile and by the merge-and-delete LOADED
     * branch, and set to null in onDestroy, which is why every public accessor checks it for null.
     */
    AudioCacheMap cache = new AudioCacheMap(mapDeleteListener);

    /**
     * Attached to every adopted map. Each status change stamps changeTime, which makes hasChanged
     * true, then broadcasts STATUS_CHANGE with the status enum name and the item key.
     */
    private AudioCacheStatusListener statusListener = new AudioCacheStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
            changeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.nordeto.aviciialbumtop.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.nordeto.aviciialbumtop.extra.STATUS", status.name());
            intent.putExtra("com.nordeto.aviciialbumtop.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            final AudioCacheStatusListener listener = externalListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Makes filename current. If no map is registered for it, a new empty map (with prime set, the
     * in-memory map) is registered and the file is loaded from disk; the loaded content arrives
     * through a LOADED broadcast.
     * Otherwise the registered map is adopted and given this service's listeners. With prime set,
     * the in-memory map is merged into it first so entries added before the switch are kept.
     */
    private void setCurrentFile(final String filename, final boolean prime) {
        AudioCacheMap loaded = getCache(filename);
        if (loaded == null) {
            // Without prime the old map is not reused, so entries of the previous file cannot end
            // up in the new file's map; with prime the in-memory map is registered under the new
            // name as it is.
            if (!prime || cache == null) {
                cache = new AudioCacheMap(mapDeleteListener);
            }
            cache.statusListener = statusListener;
            putCache(filename, cache);
            // The map is registered before the loader starts, so getCache finds it during the
            // load.
            startLoader(filename);
        } else {
            // A map registered by an earlier instance had its listeners cleared in that instance's
            // onDestroy, so these are set again here; otherwise its changes would neither stamp
            // changeTime nor broadcast.
            loaded.removalListener = mapDeleteListener;
            loaded.statusListener = statusListener;
            // The identity check stops a map from being merged into itself when the registered map
            // is already the in-memory one.
            if (prime && cache != null && loaded != cache) {
                loaded.merge(cache);
            }
            cache = loaded;
        }
        currentFilename = filename;
    }

    /**
     * Both stamps start at 0, so a new service reports no change until the first status change or
     * load.
     */
    private boolean hasChanged() {
        return changeTime > saveTime;
    }

    /**
     * Saves without checking hasChanged; callers that want the check, such as saveCurrentCache or
     * SAVE_CACHE with ONLY_IF_CHANGED, make it before calling.
     */
    private void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * Does nothing for a null or empty name or a null map. A request for the name already being
     * saved is dropped, not queued; a request for another name replaces savingFilename, so replies
     * for the earlier save are then ignored.
     */
    private void startSaving(final String filename, final AudioCacheMap updateCache) {
        if (filename != null && filename.length() > 0) {
            if (updateCache != null && !filename.equals(savingFilename)) {
                Intent  saver = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                // Only the file name goes into the intent, so the map is registered under that
                // name before the saver starts.
                putCache(filename, updateCache);
                saver.putExtra("com.nordeto.aviciialbumtop.extra.FILENAME", filename);
                savingFilename = filename;
                // Stamped at the start of the save, so a status change made while the save runs is
                // later than saveTime and still counts as unsaved after SAVED.
                savingTime = System.currentTimeMillis();
                // On API 26 and later this uses startForegroundService, under which the platform
                // requires the started service to call startForeground soon after it starts.
                ContextCompat.startForegroundService(AudioCacheService.this, saver);
            }
        }
    }

    /**
     * Called when the last active download ends and in onDestroy; writes the current map under
     * currentFilename only if something changed since the last confirmed save.
     */
    private void saveCurrentCache() {
        if (hasChanged()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * A null or empty name, or the name already loading, starts nothing. Uses a plain
     * startService, unlike the saver, and records loadingFilename so the loader's replies can be
     * matched.
     */
    final void startLoader(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent loader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loader.putExtra("com.nordeto.aviciialbumtop.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loader);
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Handles the saver's replies; any reply whose file is not savingFilename is stale and
     * dropped. Each of the three outcomes sets the saver idle and then starts the load recorded in
     * pendingFilename, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.nordeto.aviciialbumtop.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.nordeto.aviciialbumtop.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // Takes the start time of this save, not the current time, so changes made
                        // during the write stay marked as unsaved.
                        saveTime = savingTime;
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.nordeto.aviciialbumtop.AudioCache.broadcast.SAVED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.nordeto.aviciialbumtop.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                        savingFilename = "";
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            startLoader(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            } else if ("com.nordeto.aviciialbumtop.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.nordeto.aviciialbumtop.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        sendCancelled(filename);
                        savingFilename = "";
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            startLoader(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            } else if ("com.nordeto.aviciialbumtop.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.nordeto.aviciialbumtop.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        sendError();
                        savingFilename = "";
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            startLoader(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's replies in two modes. With MERGE_AND_DELETE the loaded file is an older
     * cache file that gets folded into the current one and then removed; without it the loaded map
     * becomes the current file's map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.nordeto.aviciialbumtop.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.nordeto.aviciialbumtop.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    final boolean mergeAndDelete =
                            intent.getBooleanExtra("com.nordeto.aviciialbumtop.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean loadSuccessful = false;
                        // A merge of the current file into itself is ignored, and no LOADED is
                        // sent for it.
                        if (!filename.equals(currentFilename)) {
                            // The loaded content is looked up in the registry under the loaded
                            // file's name; when nothing is registered there, nothing is merged and
                            // no LOADED broadcast follows.
                            final AudioCacheMap loaded = getCache(filename);
                            if (loaded != null) {
                                loaded.removalListener = mapDeleteListener;
                                loaded.statusListener = statusListener;
                                if (loaded != cache && cache != null) {
                                    loaded.merge(cache);    // Merge current cache adding files to delete
                                }
                                // The merged map becomes current and is registered under the
                                // current file's name, so the old file's entries now belong to the
                                // current file.
                                cache = loaded;
                                putCache(currentFilename, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the old cache file is deleted in the
                                // background.
                                final File file = getFileStreamPath(filename);
                                final String mapPath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public final void onResult(boolean result) {
                                            // The result is ignored.
                                        }
                                    });
                                    deleteTask.execute(mapPath);
                                }
                                // Marked so mergeAndDelete will not load this file again, and its
                                // registry entry is dropped because its content now lives in the
                                // current map.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                                loadSuccessful = true;
                            }
                        }
                        if (loadSuccessful) {
                            // Stamped so hasChanged turns true and the merged content is written
                            // on the next saveCurrentCache.
                            changeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only while its file is still current; a reply
                        // for a file switched away from is dropped and loadingFilename is left as
                        // it is.
                        if (filename.equals(currentFilename)) {
                            // With prime set, the registered map is adopted and the in-memory
                            // entries are merged into it unless both are the same object.
                            setCurrentFile(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            // Marks the loaded state as changed, so the next saveCurrentCache
                            // writes it back.
                            changeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.nordeto.aviciialbumtop.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.nordeto.aviciialbumtop.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(loadingFilename)) {
                        sendCancelled(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.nordeto.aviciialbumtop.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.nordeto.aviciialbumtop.extra.FILENAME");
                final boolean mergeAndDelete =
                        intent.getBooleanExtra("com.nordeto.aviciialbumtop.extra.MERGE_AND_DELETE", false);
                // In merge mode the file is only marked, so mergeAndDelete will not ask for it
                // again; the filename may be null here, which markNotFound ignores.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            sendError();
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.nordeto.aviciialbumtop.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.nordeto.aviciialbumtop.extra.FILENAME");
                final boolean mergeAndDelete =
                        intent.getBooleanExtra("com.nordeto.aviciialbumtop.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are silent and leave no mark, so a later mergeAndDelete for
                // the same file retries it.
                if (!mergeAndDelete) {
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            sendError();
                            loadingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the key "notfound_" plus the file name into the private preferences file that
     * mergeAndDelete reads. It is static, so it takes the context as a parameter; apply() writes
     * to disk in the background.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putBoolean("notfound_" + filename, true);
                    prefEditor.apply();
                }
            }
        }
    }

    /**
     * Backed by a set, so starting the same URI twice leaves one entry; activeDownloads is counted
     * separately in download().
     */
    private void addPendingDownload(final String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    final boolean isPending(final String fromUri) {
        boolean pending = false;
        if (pendingDownloads != null) {
            if (fromUri != null) {
                pending = pendingDownloads.contains(fromUri);
            }
        }
        return pending;
    }

    /**
     * The channel id matches the channel created in onCreate. Being ongoing and alerting once, the
     * notification stays up and does not sound again on each progress update.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Handles the downloader's replies. A reply concerns the current map when it is tagged with
     * the current file name, or when that map already has the URI. Example: a download starts
     * under file A and the user switches to B; DOWNLOADED tagged A does not match B, so the
     * current map is touched only if B also holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("com.nordeto.aviciialbumtop.extra.AUDIO_CACHE_FILENAME");
            final boolean downloadFromCurrentCache = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);
            if ("com.nordeto.aviciialbumtop.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.nordeto.aviciialbumtop.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A DOWNLOADING reply adds the URI to the pending set even if download() did
                    // not start it here, so its later finish reply also lowers activeDownloads.
                    if (downloadFromCurrentCache || cache.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.nordeto.aviciialbumtop.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                        addPendingDownload(fromUri);
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.nordeto.aviciialbumtop.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.nordeto.aviciialbumtop.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.nordeto.aviciialbumtop.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.nordeto.aviciialbumtop.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.nordeto.aviciialbumtop.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (downloadFromCurrentCache || cache.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.nordeto.aviciialbumtop.extra.TO_PATH");
                        // The flag is set before the status, because the status change is what
                        // stamps changeTime and broadcasts STATUS_CHANGE.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
                        // The autoplay intent is sent after the item is marked downloaded; if the
                        // pending intent has been cancelled, the error is ignored.
                        if (intent.getBooleanExtra("com.nordeto.aviciialbumtop.extra.AUTOPLAY", false)) {
                            final PendingIntent autoPlayIntent =
                                    intent.getParcelableExtra("com.nordeto.aviciialbumtop.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException cx) {
                                    // Ignored
                                }
                            }
                        }
                        // Computed before the URI is removed from the pending set, since isPending
                        // would return false after the removal.
                        boolean wasActive = downloadFromCurrentCache || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        sendDownloaded(fromUri, toPath);
                        if (wasActive) {
                            // Clamped at 0, so more finish replies than counted starts cannot push
                            // the counter below zero.
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // A reply tagged with another cache file is forwarded to AudioCacheUpdater so
                    // that file's stored map records the download. This runs even when the current
                    // map also holds the URI, in which case both maps are updated.
                    if (!downloadFromCurrentCache) {
                        final String toPath = intent.getStringExtra("com.nordeto.aviciialbumtop.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()) {
                            if (fromUri != null && !fromUri.isEmpty()) {
                                if (toPath != null && !toPath.isEmpty()) {
                                    Intent cacheIntent = new Intent("com.nordeto.aviciialbumtop.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // All of the downloader's extras are copied first, then
                                        // the cache name, KEY and PATH are set on top of them.
                                        cacheIntent.putExtras(intent.getExtras());
                                    }
                                    cacheIntent.putExtra("com.nordeto.aviciialbumtop.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                                    cacheIntent.putExtra("com.nordeto.aviciialbumtop.extra.KEY", fromUri);
                                    cacheIntent.putExtra("com.nordeto.aviciialbumtop.extra.PATH", toPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, cacheIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.nordeto.aviciialbumtop.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.nordeto.aviciialbumtop.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (downloadFromCurrentCache || cache.hasItem(fromUri)) {
                        final long progress = intent.getLongExtra("com.nordeto.aviciialbumtop.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.nordeto.aviciialbumtop.extra.TOTAL_BYTES", 0);
                        final String toPath = intent.getStringExtra("com.nordeto.aviciialbumtop.extra.TO_PATH");
                        // The notification shows only the last path part. Example:
                        // "/data/files/cache/song.mp3" splits at the last '/' to "song.mp3"; a
                        // path containing no '/' is split at the last backslash, and one with
                        // neither is shown whole.
                        String fileName = "";
                        if (toPath != null) {
                            int fileSep = toPath.lastIndexOf('/');
                            if (fileSep < 0) {
                                fileSep = toPath.lastIndexOf('\\');
                            }
                            if (fileSep >= 0) {
                                fileName = toPath.substring(fileSep + 1);
                            } else {
                                fileName = toPath;
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false).build();
                        // Uses the same id as startForeground in download(), so this updates the
                        // foreground notification instead of posting another one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.nordeto.aviciialbumtop.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.nordeto.aviciialbumtop.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (downloadFromCurrentCache || cache.hasItem(fromUri)) {
                        // The status is set for any matching reply, but the pending set and the
                        // counter change only for downloads this service was tracking.
                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                        boolean wasActive = downloadFromCurrentCache || isPending(fromUri);
                        if (wasActive) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.nordeto.aviciialbumtop.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.nordeto.aviciialbumtop.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (downloadFromCurrentCache || cache.hasItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
                        // Without a message a generic ERROR with an empty FILE is sent instead; in
                        // both cases the item's status is already ERROR.
                        final String message = intent.getStringExtra("com.nordeto.aviciialbumtop.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.nordeto.aviciialbumtop.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The downloader's message is sent in the ERROR_MESSAGE extra.
                            // Without a message, a generic error with an empty FILE is sent.
                            broadcast.putExtra("com.nordeto.aviciialbumtop.extra.ERROR_MESSAGE", message);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            sendError();
                        }
                        boolean wasActive = downloadFromCurrentCache || isPending(fromUri);
                        if (wasActive) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's replies for downloads forwarded to another cache file. They are
     * matched by KEY alone, and only a URI still in the pending set lowers activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.nordeto.aviciialbumtop.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.nordeto.aviciialbumtop.extra.KEY");
                boolean wasActive = false;
                if (fromUri != null && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra("com.nordeto.aviciialbumtop.extra.PATH");
                    if (intent.getBooleanExtra("com.nordeto.aviciialbumtop.extra.AUTOPLAY", false)) {
                        final PendingIntent autoPlayIntent =
                                intent.getParcelableExtra("com.nordeto.aviciialbumtop.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException cx) {
                                // Ignored
                            }
                        }
                    }
                    // DOWNLOADED is sent in both branches; the pending check only decides whether
                    // the active count changes.
                    if (isPending(fromUri)) {
                        wasActive = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        sendDownloaded(fromUri, toPath);
                    } else {
                        sendDownloaded(fromUri, toPath);
                    }
                }
                if (wasActive) {
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.nordeto.aviciialbumtop.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                boolean wasActive = false;
                final String fromUri = intent.getStringExtra("com.nordeto.aviciialbumtop.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        wasActive = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }
                }
                if (wasActive) {
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.nordeto.aviciialbumtop.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                boolean wasActive = false;
                final String fromUri = intent.getStringExtra("com.nordeto.aviciialbumtop.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        wasActive = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }
                }
                if (wasActive) {
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Tells clients a file is ready at toPath, both for downloads into the current map and for
     * forwarded ones.
     */
    final void sendDownloaded(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.nordeto.aviciialbumtop.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.aviciialbumtop.extra.FROM_URI", fromUri);
        intent.putExtra("com.nordeto.aviciialbumtop.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDeleted(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.nordeto.aviciialbumtop.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.aviciialbumtop.extra.FROM_URI", fromUri);
        intent.putExtra("com.nordeto.aviciialbumtop.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra, used when no message or file name is available.
     */
    final void sendError() {
        final Intent intent = new Intent();
        intent.setAction("com.nordeto.aviciialbumtop.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.aviciialbumtop.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for deletion failures; FILE carries the item key, not a cache file name.
     */
    final void sendErrorMessage(String filename, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.nordeto.aviciialbumtop.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.aviciialbumtop.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.nordeto.aviciialbumtop.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendLoaded(String toFilename) {
        final Intent intent = new Intent();
        intent.setAction("com.nordeto.aviciialbumtop.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.aviciialbumtop.extra.FILENAME", toFilename);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.nordeto.aviciialbumtop.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.aviciialbumtop.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind, not onBind, when new clients bind
        // after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, since everything below that registers receivers depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and later notifications need a channel; this one is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already built a map; it is replaced only if it is null or the
        // shared EMPTY map, and is then given the status listener.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(mapDeleteListener);
        }
        cache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nordeto.aviciialbumtop.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.nordeto.aviciialbumtop.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.nordeto.aviciialbumtop.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.nordeto.aviciialbumtop.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.nordeto.aviciialbumtop.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nordeto.aviciialbumtop.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.nordeto.aviciialbumtop.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.nordeto.aviciialbumtop.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Registration also marks the saver idle, so the first startSaving is not refused.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nordeto.aviciialbumtop.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.nordeto.aviciialbumtop.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.nordeto.aviciialbumtop.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.nordeto.aviciialbumtop.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nordeto.aviciialbumtop.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.nordeto.aviciialbumtop.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.nordeto.aviciialbumtop.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null; START_NOT_STICKY keeps the platform from
        // restarting the service later with a null intent.
        final String action = intent.getAction();
        if (action.equals("com.nordeto.aviciialbumtop.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.nordeto.aviciialbumtop.AudioCache.action.SAVE_CACHE")) {
            // Defaults to the current file. A name other than the current one registers and saves
            // the current map under that name, and if both names are empty, startSaving does
            // nothing.
            String updateFilename =
                    intent.getStringExtra("com.nordeto.aviciialbumtop.extra.FILENAME");
            if (updateFilename == null || updateFilename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    updateFilename = currentFilename;
                }
            }
            final boolean onlyIfChanged =
                    intent.getBooleanExtra("com.nordeto.aviciialbumtop.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) {
                saveCache(updateFilename);
            }
        } else if (action.equals("com.nordeto.aviciialbumtop.AudioCache.action.LOAD_CACHE")) {
            // A load of a file that is not current starts the loader, but its LOADED reply is then
            // dropped by the receiver.
            String loadFilename =
                    intent.getStringExtra("com.nordeto.aviciialbumtop.extra.FILENAME");
            if (loadFilename == null || loadFilename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    loadFilename = currentFilename;
                }
            }
            startLoader(loadFilename);
        } else if (action.equals("com.nordeto.aviciialbumtop.AudioCache.action.SET_ITEM")) {
            // Nothing to do here
        } else if (action.equals("com.nordeto.aviciialbumtop.AudioCache.action.DOWNLOAD")) {
            final String url =
                    intent.getStringExtra("com.nordeto.aviciialbumtop.extra.FROM_URI");
            final boolean overwrite =
                    intent.getBooleanExtra("com.nordeto.aviciialbumtop.extra.OVERWRITE", false);
            final boolean audio =
                    intent.getBooleanExtra("com.nordeto.aviciialbumtop.extra.AUTOPLAY", false);
            final PendingIntent autoPlayIntent =
                    intent.getParcelableExtra("com.nordeto.aviciialbumtop.extra.AUTOPLAY_INTENT");
            // The boolean result of download() is not used here; clients learn the outcome from
            // the broadcasts.
            download(url, overwrite, audio, autoPlayIntent);
        } else if (action.equals("com.nordeto.aviciialbumtop.AudioCache.action.DELETE")) {
            final String url =
                    intent.getStringExtra("com.nordeto.aviciialbumtop.extra.FROM_URI");
            deleteItem(url);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        // Nothing to do
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saves only if changed and under currentFilename; nothing is written if no file was ever
        // chosen.
        saveCurrentCache();
        if (cache != null) {
            cache.statusListener = null;
            cache.removalListener = null;
        }
        // The maps of files switched away from stay registered, so they drop these listeners too.
        if (cacheRegistry != null) {
            for (AudioCacheMap map : cacheRegistry.values()) {
                // The match is by identity with this instance's listener, so maps adopted by
                // another instance keep their own listeners.
                if (map.statusListener == statusListener) {
                    map.statusListener = null;
                    map.removalListener = null;
                }
            }
        }
        // With cache null, the public accessors return their defaults and download, cancelDownload
        // and deleteItem do nothing.
        cache = null;
        super.onDestroy();
    }

    @Override
    public final void changeCurrentFile(String cacheFileName) {
        if (cacheFileName.length() > 0) {
            if (cache != null) {
                if (cacheFileName.equals(currentFilename)) {
                    return;
                } else {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        putCache(currentFilename, cache);
                        saveCache(currentFilename);
                    } else {
                        setCurrentFile(cacheFileName, true);
                        return;
                    }
                }
            }
            setCurrentFile(cacheFileName, false);
        }
    }

    /**
     * Shorthand for a download without overwrite, autoplay or an autoplay intent.
     */
    public final boolean download(final String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when its file is already on disk, or when the
     * downloader was started. It returns false for a null or empty URI, a null cache, or no
     * connectivity.
     */
    public final boolean download(final String fromUri, final boolean overwrite,
                            final boolean audio, final PendingIntent autoPlayIntent) {
        boolean started = false;
        if (isPending(fromUri)) {
            started = true;
        } else {
            // First, does the download already exist in the cache?
            // If so, there's no need to download it again.
            if (cache != null && fromUri != null && fromUri.length() > 0) {
                String savedToPath = "";
                boolean alreadyLoaded = false;
                if (!overwrite) {
                    // An entry counts as already loaded only if its file still exists, so a map
                    // entry whose file has gone is downloaded again; overwrite skips this check.
                    if (cache.isInCache(fromUri)) {
                        savedToPath = cache.getPath(fromUri);
                        File file = new File(savedToPath);
                        alreadyLoaded = file.exists();
                    }
                }
                if (alreadyLoaded) {
                    // The item goes to READY and ALREADY_IN_CACHE is sent; no service is started
                    // and nothing is counted.
                    cache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                    // Send an intent to indicate the file is already downloaded
                    final Intent downloaded = new Intent();
                    downloaded.setAction("com.nordeto.aviciialbumtop.AudioCache.broadcast.ALREADY_IN_CACHE");
                    downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                    downloaded.putExtra("com.nordeto.aviciialbumtop.extra.FROM_URI", fromUri);
                    downloaded.putExtra("com.nordeto.aviciialbumtop.extra.TO_PATH", savedToPath);
                    broadcastManager.sendBroadcast(downloaded);
                    started = true;
                } else if (ConnectivityUtils.isAvailable()) {
                    // Display an ongoing notification while downloading
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // Counted only here, where the downloader is started, so every counted call
                    // holds the foreground until a matching finish broadcast. (A call answered
                    // ALREADY_IN_CACHE or refused gets none and must not be counted.)
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);
                    // QUEUED is set before the path is assigned, and it is what lets
                    // cancelDownload act before the downloader reports DOWNLOADING.
                    cache.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);
                    // Make sure the cache directory exists
                    new File(cache.getDirectory()).mkdirs();
                    // The new path is stored in the map before the intent is built, so TO_PATH in
                    // the intent and the map's entry agree.
                    savedToPath = cache.newPath(fromUri);
                    cache.setPath(fromUri, savedToPath);
                    Intent downloader = new Intent(AudioCacheService.this, FileDownloader.class);
                    downloader.putExtra("com.nordeto.aviciialbumtop.extra.FROM_URI", fromUri);
                    downloader.putExtra("com.nordeto.aviciialbumtop.extra.TO_PATH", cache.getPath(fromUri));
                    downloader.putExtra("com.nordeto.aviciialbumtop.extra.ACCEPT_HEADER", "audio/*");
                    downloader.putExtra("com.nordeto.aviciialbumtop.extra.AUTOPLAY", audio);
                    // This tag is what FileDownloaderReceiver compares with currentFilename when
                    // the reply comes back.
                    downloader.putExtra("com.nordeto.aviciialbumtop.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    downloader.putExtra("com.nordeto.aviciialbumtop.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        downloader.putExtra("com.nordeto.aviciialbumtop.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    downloader.putExtra("com.nordeto.aviciialbumtop.extra.OVERWRITE", false);
                    // Responses of type text/html are listed as unacceptable, which lets the
                    // downloader turn down a web page served in place of audio.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    downloader.putStringArrayListExtra("com.nordeto.aviciialbumtop.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(downloader);
                    // Added after the service is started, so isPending now short-circuits a
                    // repeated call for the same URI.
                    addPendingDownload(fromUri);
                    started = true;
                }
            }
        }
        return started;
    }

    /**
     * Acts only while the item is QUEUED or DOWNLOADING and does not change its status itself; the
     * downloader's CANCELLED reply does that and releases the active count.
     */
    public final void cancelDownload(final String fromUri) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.CacheItemStatus currentStatus = cache.getStatus(fromUri);
                if (currentStatus == CacheItem.CacheItemStatus.QUEUED
                        || currentStatus == CacheItem.CacheItemStatus.DOWNLOADING) {
                    final Intent cancelDownload = new Intent("com.nordeto.aviciialbumtop.FileDownloader.action.CANCEL",
                            null, getApplicationContext(), FileDownloader.class);
                    cancelDownload.putExtra("com.nordeto.aviciialbumtop.extra.FROM_URI", fromUri);
                    cancelDownload.putExtra("com.nordeto.aviciialbumtop.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelDownload.putExtra("com.nordeto.aviciialbumtop.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(cancelDownload);
                }
            }
        }
    }

    /**
     * Requires connectivity and an entry in the cache, and returns true whenever such an entry
     * exists, even when its path is empty and nothing changes.
     */
    public final boolean deleteItem(final String key) {
        boolean deleting = false;
        if (cache != null) {
            if (key != null && key.length() > 0) {
                if (ConnectivityUtils.isAvailable()) {
                    if (cache.isInCache(key)) {
                        final String path = cache.getPath(key);
                        if (path != null && path.length() > 0) {
                            final File file = new File(path);
                            if (file.exists()) {
                                // The callback reads the cache field when it runs, so it updates
                                // whichever map is current at that time.
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public final void onResult(boolean result) {
                                        if (result) {
                                            cache.setDownloaded(key, false);
                                            cache.setStatus(key, CacheItem.CacheItemStatus.READY);
                                            sendDeleted(key, path);
                                        } else {
                                            sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                deleteTask.execute(path);
                            } else {
                                // Simply reset the cached flag
                                cache.setDownloaded(key, false);
                                cache.setStatus(key, CacheItem.CacheItemStatus.READY);
                            }
                        }
                        deleting = true;
                    }
                }
            }
        }

        return deleting;
    }

    /**
     * After onDestroy this returns CacheItem.empty() rather than null; otherwise the result is
     * whatever the map returns for the key.
     */
    public final CacheItem getItem(final String key) {
        CacheItem item = null;
        if (cache != null) {
            item = cache.getItem(key);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * These accessors and setters delegate to the current map and return false, an empty path or
     * nothing at all once the map is gone.
     */
    public final boolean hasItem(final String key) {
        boolean has = false;
        if (cache != null) {
            has = cache.hasItem(key);
        }
        return has;
    }

    public final boolean isInCache(final String key) {
        boolean incache = false;
        if (cache != null) {
            incache = cache.isInCache(key);
        }
        return incache;
    }

    public final String getItemPath(final String key) {
        String itemPath = "";
        if (cache != null) {
            itemPath = cache.getPath(key);
        }
        return itemPath;
    }

    public final void setItemStatus(final String key, final CacheItem.CacheItemStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setItemFlag(final String key, final boolean flag) {
        if (cache != null) {
            cache.setDownloaded(key, flag);
        }
    }

    public final void setItemProgress(final String key, final int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    /**
     * The name must be non-null. Files marked not found and the current file are skipped;
     * otherwise the loader runs in merge mode, whose reply is handled in AudioCacheLoaderReceiver.
     * This load is not tracked in loadingFilename, so it can run alongside a plain load.
     */
    public final void mergeAndDelete(final String cacheFileName) {
        if (cacheFileName.length() > 0) {
            boolean hasBeenMarked = false;
            if (cacheFileName.length() > 0) {
                SharedPreferences  prefs =
                        getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    hasBeenMarked = prefs.getBoolean("notfound_" + cacheFileName, false);
                }
            }
            if (!hasBeenMarked) {
                if (!cacheFileName.equals(currentFilename)) {
                    Intent loader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    loader.putExtra("com.nordeto.aviciialbumtop.extra.FILENAME", cacheFileName);
                    loader.putExtra("com.nordeto.aviciialbumtop.extra.MERGE_AND_DELETE", true);
                    startService(loader);
                }
            }
        }
    }
}
