package com.nordeto.aviciialbumtop;

import android.content.Intent;

/**
 * The second album's screen: Audio472457's screen with this album's playlist service,
 * resources and track-info helpers.
 */
public class Audio472452 extends Audio472457 {
    @Override
    String albumId() {
        return "472452";
    }

    @Override
    Intent playlistLoadIntent(String filename) {
        return Audio472452_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String playlistPrefix() {
        return Audio472452_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472452_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472452_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    ResultListener lookupListener(AudioItem item) {
        return new Audio472452$16(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio472452$17(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio472452$18(this, item);
    }

    @Override
    Runnable unableToGetInfo() {
        return new Audio472452$19(this);
    }
}
