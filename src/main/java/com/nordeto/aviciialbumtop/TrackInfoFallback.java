/*
 * Shows track info built only from the item: it closes dialog 3, stops the lookup and resets the
 * views, takes title and path from the item, blanks artist, album, genre and lyrics, then
 * refreshes and opens dialog 2.
 */
package com.nordeto.aviciialbumtop;

final class TrackInfoFallback implements Runnable {
    final Audio472457 outer;
    final AudioItem item;

    TrackInfoFallback(Audio472457 activity, final AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopLookup();
        outer.resetInfoViews();
        outer.trackTitle = item.title;
        outer.trackArtist = outer.trackAlbum = outer.trackGenre = outer.trackLyrics = "";
        outer.trackPath = item.path;
        outer.updateInfoViews();
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
