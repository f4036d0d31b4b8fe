/*
 * Binds Audio472457's album screen to album 472452. albumId feeds the resource, playlist and cache
 * names, and the playlist hooks go through Audio472452_PlaylistManager, whose loaded playlist
 * serves as the current one. Each lookup gets its own helpers holding the activity and the item.
 * ItemLookupListener takes the background result, and one of TrackInfoReceiver, TrackInfoFallback
 * or UnableToGetInfoToast then runs on the UI thread. That helper closes dialog 3 and either opens
 * dialog 2 with the track fields or shows a toast.
 */
package com.nordeto.aviciialbumtop;

import android.content.Intent;
import android.widget.Toast;

/**
 * The second album's screen: Audio472457's screen with this album's playlist service,
 * resources and track-info helpers.
 */
public class Audio472452 extends Audio472457 {
    @Override
    String albumId() {
        // Resource names are built from this id, e.g. album_472452 for the name and cover_472452
        // for the cover, and the cache file is audio_cache_472452.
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
        return new ItemLookupListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new TrackInfoReceiver(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new TrackInfoFallback(this, item);
    }

    @Override
    Runnable unableToGetInfo() {
        return new UnableToGetInfoToast(this);
    }

    static final class ItemLookupListener implements ResultListener {
        final Audio472452 activity;
        final AudioItem item;

        ItemLookupListener(Audio472452 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(LookupResult result) {
            // Called on the lookup thread, after onError when there was one. A null result there
            // leads to UnableToGetInfoToast.
            this.activity.onItemLookup(this.item, result);
        }

        @Override
        public final void onError(String message, int code) {
            // Only codes -3 and -1 record the message in failedLookupTitle. Other errors are dropped.
            if ((code != -3) && (code != -1))
                return;
            // These are the two codes lookUpTrack sends: -1 for an unreadable file or an HTTP
            // error status, -3 for an IOException. A later failure overwrites the stored title.
            this.activity.failedLookupTitle = message;
        }
    }

    static final class TrackInfoReceiver implements TrackInfoCallback {
        final Audio472452 activity;
        final AudioItem item;

        TrackInfoReceiver(Audio472452 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Stopping the lookup here clears the activity's lookup thread, so a result from it
            // that is still in flight is dropped by onItemLookup.
            this.activity.removeDialog(3);
            this.activity.stopLookup();
            this.activity.trackTitle = this.item.title;
            // Null comes from readTags when all three tags are missing or the source cannot be
            // opened. The fields are then blanked rather than left from the previous track.
            if (info != null) {
                this.activity.trackArtist = info.artist;
                this.activity.trackAlbum = info.album;
                this.activity.trackGenre = info.genre;
            } else {
                this.activity.trackArtist = "";
                this.activity.trackAlbum = "";
                this.activity.trackGenre = "";
            }
            this.activity.trackLyrics = "";
            this.activity.trackPath = this.item.path;
            // All six fields are set before this call, which copies them into the shared info
            // view. resetInfoViews afterwards only hides its progress bar.
            this.activity.updateInfoViews();
            // Tells onSaveInstanceState that dialog 2 is open, so a recreated screen refills the
            // view before the dialog returns.
            this.activity.trackInfoShown = true;
            this.activity.resetInfoViews();
            this.activity.showDialog(2);
        }
    }

    static final class TrackInfoFallback implements Runnable {
        final Audio472452 activity;
        final AudioItem item;

        TrackInfoFallback(Audio472452 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Reached for stream tracks, which skip tag reading. The result matches a null
            // TrackInfo, except that the progress bar is hidden before the fields change.
            this.activity.removeDialog(3);
            this.activity.stopLookup();
            this.activity.resetInfoViews();
            this.activity.trackTitle = this.item.title;
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
            this.activity.trackLyrics = "";
            this.activity.trackPath = this.item.path;
            this.activity.updateInfoViews();
            this.activity.trackInfoShown = true;
            this.activity.showDialog(2);
        }
    }

    static final class UnableToGetInfoToast implements Runnable {
        final Audio472452 activity;

        UnableToGetInfoToast(Audio472452 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Only dialog 3 is closed; the track fields and trackInfoShown stay as they were.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
