package com.nordeto.aviciialbumtop;

/**
 * Stand-in for the playback service, which is not part of this code: it only keeps the playlist
 * that the PlaylistManagers last told it of.
 */
final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
