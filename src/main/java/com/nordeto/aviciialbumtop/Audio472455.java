/*
 * Connects the shared Audio472457 screen to album 472455. The playlist overrides pass straight
 * through to static calls on Audio472455_PlaylistManager, so the current playlist is held by that
 * manager and not by this activity instance. The four factory overrides each build a new small
 * helper object. Each helper keeps this activity, and usually the requested item. When a result or
 * a timed step arrives later, the helper writes the activity's track fields, turns the lookup off
 * and removes dialog 3, or shows dialog 2.
 */
package com.nordeto.aviciialbumtop;

import android.content.Intent;
import android.widget.Toast;

/**
 * The third album's screen: Audio472457's screen with this album's playlist service,
 * resources and track-info helpers.
 */
public class Audio472455 extends Audio472457 {
    @Override
    String albumId() {
        // The sibling screens each return their own fixed id string.
        return "472455";
    }

    @Override
    Intent playlistLoadIntent(String filename) {
        // The manager builds the load intent, with this activity as context and filename passed
        // through unchanged.
        return Audio472455_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String playlistPrefix() {
        return Audio472455_PlaylistManager.getPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        // Reads come from the same static manager state that setCurrentPlaylist writes, so
        // whatever any caller sets is what is returned here.
        return Audio472455_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ResultListener lookupListener(AudioItem item) {
        // A new listener is made for each call, so a late result is applied to the item it was
        // created for, not to whichever item is current.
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

    /**
     * Receiver for load result
     */
    static final class ItemLookupListener implements ResultListener {
        final Audio472455 activity;
        final AudioItem item;

        ItemLookupListener(Audio472455 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(LookupResult result) {
            // Passes the result on together with the item captured at construction; onItemLookup
            // decides what to do with it.
            this.activity.onItemLookup(this.item, result);
        }

        @Override
        public final void onError(String message, int code) {
            // Keep the message only for status codes -3 and -1
            switch (code) {
                case -3:
                case -1:
                    this.activity.failedLookupTitle = message;
                    break;
                // Any other code, for example -2, is dropped: failedLookupTitle keeps its earlier
                // value and nothing else changes.
                default:
                    break;
            }
        }
    }

    static final class TrackInfoReceiver implements TrackInfoCallback
    {
        final Audio472455 activity;
        final AudioItem item;

        TrackInfoReceiver(Audio472455 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            // Dialog 3 is removed and the lookup stopped before any field is touched, in the same
            // order TrackInfoFallback uses.
            this.activity.removeDialog(3);
            this.activity.stopLookup();
            // The title always comes from the item, even when info is present.
            this.activity.trackTitle = this.item.title;

            // A null info blanks artist, album and genre instead of keeping the values from the
            // previous track.
            if (info != null) {
                this.activity.trackArtist = info.artist;
                this.activity.trackAlbum = info.album;
                this.activity.trackGenre = info.genre;
            } else {
                this.activity.trackArtist = "";
                this.activity.trackAlbum = "";
                this.activity.trackGenre = "";
            }

            // Lyrics are always cleared, and the path comes from the item rather than from info.
            this.activity.trackLyrics = "";
            this.activity.trackPath = this.item.path;
            this.activity.updateInfoViews();
            this.activity.trackInfoShown = true;
            // resetInfoViews runs here after updateInfoViews and after trackInfoShown is set,
            // whereas TrackInfoFallback calls it before filling the fields.
            this.activity.resetInfoViews();
            // Dialog 2 opens only once every track field is filled in.
            this.activity.showDialog(2);
        }
    }

    static final class TrackInfoFallback implements Runnable
    {
        final Audio472455 activity;
        final AudioItem item;

        TrackInfoFallback(Audio472455 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // As a Runnable it has no TrackInfo to use, so it produces the same field values as
            // onTrackInfo(null).
            this.activity.removeDialog(3);
            this.activity.stopLookup();
            this.activity.resetInfoViews();
            // With no track info, only title and path are kept from the item and every other
            // field is blanked.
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

    static final class UnableToGetInfoToast implements Runnable
    {
        final Audio472455 activity;

        UnableToGetInfoToast(Audio472455 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            // Only dialog 3 goes away here: stopLookup is not called, and the track fields and
            // trackInfoShown stay as they were.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
