/*
 * Applies track info returned for one item. It closes dialog 3, stops the lookup, copies artist,
 * album and genre (blank when info is null), clears the lyrics and takes title and path from the
 * item, then shows dialog 2.
 */
package com.nordeto.aviciialbumtop;

final class TrackInfoReceiver implements TrackInfoCallback {
    final Audio472457 outer;
    final AudioItem item;

    TrackInfoReceiver(Audio472457 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        outer.removeDialog(3);
        outer.stopLookup();
        outer.trackTitle = item.title;
        if (info != null) {
            outer.trackArtist = info.artist;
            outer.trackAlbum = info.album;
            outer.trackGenre = info.genre;
        } else {
            outer.trackArtist = outer.trackAlbum = outer.trackGenre = "";
        }
        outer.trackLyrics = "";
        outer.trackPath = item.path;
        outer.updateInfoViews();
        outer.trackInfoShown = true;
        // Unlike the fallback, this resets the views after updateInfoViews rather than before.
        outer.resetInfoViews();
        outer.showDialog(2);
    }
}
