/*
 * Connects the shared Audio472457 screen to album 472461. Playlist loading, the prefix and the
 * current playlist all go to static calls on Audio472461_PlaylistManager, which keeps that state
 * outside this activity. Each factory override returns a new helper holding this activity as
 * outer, plus the item where needed. When lookup results, track info or failures come back, the
 * helper stores an error message or fills the track fields, then removes dialog 3 or shows dialog
 * 2.
 */
package com.nordeto.aviciialbumtop;

import android.content.Intent;
import android.widget.Toast;

/**
 * The sixth album's screen: Audio472457's screen with this album's playlist service,
 * resources and track-info helpers.
 */
public class Audio472461 extends Audio472457 {
    @Override
    String albumId() {
        // This fixed id is the only thing here that differs from the sibling screens apart from
        // the manager class used.
        return "472461";
    }

    @Override
    Intent playlistLoadIntent(String filename) {
        // The manager builds the intent, with this activity as context; filename is not checked or
        // changed here.
        return Audio472461_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String playlistPrefix() {
        // The same getActionPrefix call that Audio472459 makes, but on this album's manager.
        return Audio472461_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        // The activity keeps no copy, so a playlist set through setCurrentPlaylist is visible here
        // at once.
        return Audio472461_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ResultListener lookupListener(AudioItem item) {
        // A new listener per call means each result is applied to the item that was asked for.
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

    static final class ItemLookupListener
    implements ResultListener
    {
        /**
         * The activity that receives results and error titles; both fields are final and set once
         * in the constructor.
         */
        final Audio472461 outer;
        final AudioItem item;

        ItemLookupListener(Audio472461 activity, AudioItem item)
        {
            this.outer = activity;
            this.item = item;
        }

        @Override
        public final void onResult(LookupResult track)
        {
            // Passes the result on unchanged, paired with the item this listener was created for.
            this.outer.onItemLookup(this.item, track);
        }

        @Override
        public final void onError(String message, int code)
        {
            // Only the messages of error codes -3 and -1 are kept
            if ((code != -3) && (code != -1))
                return;
            // Other error codes leave the previous failedLookupTitle unchanged.
            this.outer.failedLookupTitle = message;
        }
    }

    static final class TrackInfoReceiver
    implements TrackInfoCallback
    {
        final Audio472461 outer;
        final AudioItem item;

        TrackInfoReceiver(Audio472461 activity, AudioItem item)
        {
            this.outer = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Dialog 3 is removed and the lookup stopped before the fields are filled, the same
            // order as in TrackInfoFallback.
            this.outer.removeDialog(3);
            this.outer.stopLookup();
            this.outer.trackTitle = this.item.title;
            if (trackInfo != null)
            {
                this.outer.trackArtist = trackInfo.artist;
                this.outer.trackAlbum = trackInfo.album;
                this.outer.trackGenre = trackInfo.genre;
            }
            else
            {
                this.outer.trackArtist = "";
                this.outer.trackAlbum = "";
                this.outer.trackGenre = "";
            }
            // Lyrics and path never come from trackInfo: lyrics are always empty, and the path is
            // the item's.
            this.outer.trackLyrics = "";
            this.outer.trackPath = this.item.path;
            this.outer.updateInfoViews();
            this.outer.trackInfoShown = true;
            // In this path the reset follows updateInfoViews and the trackInfoShown flag; the
            // fallback resets before filling the fields.
            this.outer.resetInfoViews();
            // Dialog 2 is shown last, once every field is set.
            this.outer.showDialog(2);
        }
    }

    static final class TrackInfoFallback
    implements Runnable
    {
        final Audio472461 outer;
        final AudioItem item;

        TrackInfoFallback(Audio472461 activity, AudioItem item)
        {
            this.outer = activity;
            this.item = item;
        }

        /**
         * Fallback with no track info: only title and path are filled, and the other fields are
         * cleared to empty strings.
         */
        @Override
        public final void run()
        {
            // The same fields result as onTrackInfo(null), with resetInfoViews moved ahead of the
            // assignments.
            this.outer.removeDialog(3);
            this.outer.stopLookup();
            this.outer.resetInfoViews();
            this.outer.trackTitle = this.item.title;
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
            this.outer.trackLyrics = "";
            this.outer.trackPath = this.item.path;
            this.outer.updateInfoViews();
            this.outer.trackInfoShown = true;
            this.outer.showDialog(2);
        }
    }

    static final class UnableToGetInfoToast
    implements Runnable
    {
        final Audio472461 outer;

        UnableToGetInfoToast(Audio472461 activity)
        {
            // Only the activity is kept; this helper touches no item or track field.
            this.outer = activity;
        }

        @Override
        public final void run()
        {
            this.outer.removeDialog(3);
            // Dialog 3 is removed before the toast is shown.
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
