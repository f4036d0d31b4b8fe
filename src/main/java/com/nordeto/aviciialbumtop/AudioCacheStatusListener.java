/*
 * Called by AudioCacheMap.setStatus with a key and its new status.
 */
package com.nordeto.aviciialbumtop;

interface AudioCacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheItemStatus status);
}
