package com.nordeto.aviciialbumtop;

import android.content.Intent;

/**
 * The sixth album's screen: Audio472457's screen with this album's playlist service,
 * resources and track-info helpers.
 */
public class Audio472461 extends Audio472457 {
    @Override
    String albumId() {
        return "472461";
    }

    @Override
    Intent playlistLoadIntent(String filename) {
        return Audio472461_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String playlistPrefix() {
        return Audio472461_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472461_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ResultListener lookupListener(AudioItem item) {
        return new Audio472461$16(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio472461$17(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio472461$18(this, item);
    }

    @Override
    Runnable unableToGetInfo() {
        return new Audio472461$19(this);
    }
}
