package com.nordeto.aviciialbumtop;

/**
 * Takes the tags read from a track; info is null when the track has none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
