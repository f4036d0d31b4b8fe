package com.nordeto.aviciialbumtop;

import android.content.Intent;

/**
 * The fifth album's screen: Audio472457's screen with this album's playlist service,
 * resources and track-info helpers.
 */
public class Audio472459 extends Audio472457 {
    @Override
    String albumId() {
        return "472459";
    }

    @Override
    Intent playlistLoadIntent(String filename) {
        return Audio472459_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String playlistPrefix() {
        return Audio472459_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472459_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ResultListener lookupListener(AudioItem item) {
        return new Audio472459$16(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio472459$17(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio472459$18(this, item);
    }

    @Override
    Runnable unableToGetInfo() {
        return new Audio472459$19(this);
    }
}
