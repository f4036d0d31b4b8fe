package com.nordeto.aviciialbumtop;

import android.content.Intent;

/**
 * The third album's screen: Audio472457's screen with this album's playlist service,
 * resources and track-info helpers.
 */
public class Audio472455 extends Audio472457 {
    @Override
    String albumId() {
        return "472455";
    }

    @Override
    Intent playlistLoadIntent(String filename) {
        return Audio472455_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String playlistPrefix() {
        return Audio472455_PlaylistManager.getPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472455_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ResultListener lookupListener(AudioItem item) {
        return new Audio472455$16(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio472455$17(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio472455$18(this, item);
    }

    @Override
    Runnable unableToGetInfo() {
        return new Audio472455$19(this);
    }
}
