package com.nordeto.aviciialbumtop;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The downloaded audio files of one cache file, by URI. The worker services read and write it on
 * their own threads, so every access to the items is synchronized.
 */
final class AudioCacheMap {
    interface FileRemovalListener {
        void onFileRemoved(String key, String path, boolean result);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public volatile AudioCacheStatusListener statusListener;
    public volatile FileRemovalListener removalListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(FileRemovalListener removalListener) {
        this.removalListener = removalListener;
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the item is downloaded and has a path.
     */
    synchronized boolean isInCache(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded && item.path.length() > 0;
    }

    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    synchronized void setPath(String key, String path) {
        itemFor(key).path = path != null ? path : "";
    }

    /**
     * A file name under getDirectory() that no other call gives, with the extension of the URI's
     * file.
     */
    String newPath(String uri) {
        // The last path segment, without query or fragment; a URI with no path (the host's
        // name is not a file name) or an odd extension gives none.
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? name.substring(dot) : "";
        if (!extension.matches("\\.[A-Za-z0-9]{1,10}")) {
            extension = "";
        }
        return new File(getDirectory(), UUID.randomUUID() + extension).getPath();
    }

    /**
     * The app's audio folder on external storage.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.nordeto.aviciialbumtop/files/audio").getPath();
    }

    synchronized CacheItem.CacheItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Tells statusListener, outside the lock.
     */
    void setStatus(String key, CacheItem.CacheItemStatus status) {
        synchronized (this) {
            itemFor(key).status = status;
        }
        AudioCacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        itemFor(key).downloaded = downloaded;
    }

    synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    /**
     * The item of key, or CacheItem.empty() when there is none.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Adds the other map's items to this one. Where both hold a key with different files, the
     * other's item is kept, and this one's file is deleted and removalListener told.
     */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> added;
        synchronized (other) {
            added = new HashMap<>(other.items);
        }
        final List<String[]> givenUp = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : added.entrySet()) {
                CacheItem replaced = items.put(entry.getKey(), entry.getValue());
                if (replaced != null && replaced.path.length() > 0
                    && !replaced.path.equals(entry.getValue().path)) {
                    givenUp.add(new String[] {entry.getKey(), replaced.path});
                }
            }
        }
        for (final String[] file : givenUp) {
            if (new File(file[1]).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public void onResult(boolean result) {
                        FileRemovalListener listener = removalListener;
                        if (listener != null) {
                            listener.onFileRemoved(file[0], file[1], result);
                        }
                    }
                }).execute(file[1]);
            }
        }
    }

    /**
     * Writes every item as JSON, for AudioCacheSaver and AudioCacheUpdater.
     */
    synchronized void write(OutputStream out) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("path", item.path)
                    .put("downloaded", item.downloaded).put("status", item.status.name())
                    .put("progress", item.progress));
            }
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException exc) {
            throw new IOException(exc);
        }
    }

    /**
     * Adds the items that write wrote, for AudioCacheLoader and AudioCacheUpdater.
     */
    synchronized void read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        try {
            JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject saved = json.getJSONObject(key);
                CacheItem item = itemFor(key);
                item.path = saved.getString("path");
                item.downloaded = saved.getBoolean("downloaded");
                item.status = CacheItem.CacheItemStatus.valueOf(saved.getString("status"));
                item.progress = saved.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException exc) {
            throw new IOException("Malformed audio cache file", exc);
        }
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
