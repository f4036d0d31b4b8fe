package com.nordeto.aviciialbumtop;

import android.content.Intent;

/**
 * The first album's screen: Audio472457's screen with this album's playlist service,
 * resources and track-info helpers.
 */
public class Audio471013 extends Audio472457 {
    @Override
    String albumId() {
        return "471013";
    }

    @Override
    Intent playlistLoadIntent(String filename) {
        return Audio471013_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String playlistPrefix() {
        return Audio471013_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio471013_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ResultListener lookupListener(AudioItem item) {
        return new Audio471013$16(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio471013$17(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio471013$18(this, item);
    }

    @Override
    Runnable unableToGetInfo() {
        return new Audio471013$19(this);
    }
}
