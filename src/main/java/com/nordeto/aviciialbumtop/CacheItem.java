package com.nordeto.aviciialbumtop;

/**
 * One entry of an AudioCacheMap: where the audio file of a URI is kept and how far its download
 * got.
 */
final class CacheItem {
    enum CacheItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    CacheItemStatus status = CacheItemStatus.READY;
    boolean downloaded;
    String path = "";
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
