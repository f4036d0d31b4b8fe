/*
 * Declares the string-keyed operations on the audio cache: starting and cancelling downloads,
 * querying and updating single items, and switching or merging cache files.
 */
package com.nordeto.aviciialbumtop;

import android.app.PendingIntent;

/**
 * The calls that AudioCacheService offers its bound clients.
 */
interface AudioCacheApi {
    void changeCurrentFile(String cacheFileName);

    boolean download(String fromUri);

    /**
     * Extends the one-argument download with overwrite and audio flags and a PendingIntent to go
     * with the download.
     */
    boolean download(String fromUri, boolean overwrite, boolean audio, PendingIntent autoPlayIntent);

    void cancelDownload(String fromUri);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isInCache(String key);

    String getItemPath(String key);

    void setItemStatus(String key, CacheItem.CacheItemStatus status);

    void setItemFlag(String key, boolean flag);

    void setItemProgress(String key, int progress);

    /**
     * Takes a cache file name, the same kind of name that changeCurrentFile receives.
     */
    void mergeAndDelete(String cacheFileName);
}
