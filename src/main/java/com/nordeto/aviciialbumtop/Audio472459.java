/*
 * Connects the shared Audio472457 screen to album 472459. The playlist hooks go to static calls on
 * Audio472459_PlaylistManager, which therefore holds the current playlist across instances of this
 * activity. The factory overrides return new helper objects that keep this activity and the
 * requested item. A later lookup result, track info or failure uses them to update
 * failedLookupTitle or the track fields, and to remove dialog 3 or show dialog 2.
 */
package com.nordeto.aviciialbumtop;

import android.content.Intent;
import android.widget.Toast;

/**
 * The fifth album's screen: Audio472457's screen with this album's playlist service,
 * resources and track-info helpers.
 */
public class Audio472459 extends Audio472457 {
    @Override
    String albumId() {
        // This fixed id differs from each sibling screen's.
        return "472459";
    }

    @Override
    Intent playlistLoadIntent(String filename) {
        return Audio472459_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String playlistPrefix() {
        // Here the prefix comes from getActionPrefix; Audio472455 uses getPrefix on its own
        // manager instead.
        return Audio472459_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        // Reading and writing both use the manager's static state, so the activity keeps no copy
        // of the playlist.
        return Audio472459_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ResultListener lookupListener(AudioItem item) {
        // Each call binds a fresh listener to this activity and item, so results for different
        // items don't overwrite one another.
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

        /**
         * Both fields are final and set only here; their declarations come after the methods.
         */
        ItemLookupListener(Audio472459 audio472459, AudioItem audioitem)
        {
            audio = audio472459;
            item = audioitem;
        }

        @Override
        public final void onResult(LookupResult lookupresult)
        {
            // Passes the result on unchanged, paired with the item this listener was made for.
            audio.onItemLookup(item, lookupresult);
        }

        @Override
        public final void onError(String message, int code)
        {
            // only the messages for codes -3 and -1 are kept
            if (code != -3 && code != -1)
            {
                // An unlisted code such as -2 returns here, and failedLookupTitle keeps whatever
                // an earlier -3 or -1 error stored.
                return;
            } else
            {
                audio.failedLookupTitle = message;
                return;
            }
        }

        final Audio472459 audio;
        final AudioItem item;
    }

    static final class TrackInfoReceiver implements TrackInfoCallback {

        TrackInfoReceiver(Audio472459 audio472459, AudioItem audioitem)
        {
            audio = audio472459;
            item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Dialog 3 is removed before the fields are filled. Title and path always come from the
            // item.
            audio.removeDialog(3);
            audio.stopLookup();
            audio.trackTitle = item.title;
            // Null info leaves artist, album and genre empty, not null.
            if (trackinfo != null)
            {
                audio.trackArtist = trackinfo.artist;
                audio.trackAlbum = trackinfo.album;
                audio.trackGenre = trackinfo.genre;
            } else
            {
                audio.trackArtist = "";
                audio.trackAlbum = "";
                audio.trackGenre = "";
            }
            // Lyrics are cleared on every call, whether or not info arrived.
            audio.trackLyrics = "";
            audio.trackPath = item.path;
            audio.updateInfoViews();
            audio.trackInfoShown = true;
            // This comes after updateInfoViews and the trackInfoShown flag, unlike
            // TrackInfoFallback, which resets first.
            audio.resetInfoViews();
            // Shown last, after the fields and trackInfoShown are set.
            audio.showDialog(2);
        }

        final Audio472459 audio;
        final AudioItem item;
    }

    /**
     * Same outcome as a null result in TrackInfoReceiver, except resetInfoViews runs before the
     * fields are set.
     */
    static final class TrackInfoFallback implements Runnable {

        TrackInfoFallback(Audio472459 audio472459, AudioItem audioitem)
        {
            audio = audio472459;
            item = audioitem;
        }

        @Override
        public final void run()
        {
            // The same two opening steps as onTrackInfo: dialog 3 is removed and the lookup
            // stopped before the fields change.
            audio.removeDialog(3);
            audio.stopLookup();
            audio.resetInfoViews();
            audio.trackTitle = item.title;
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
            audio.trackLyrics = "";
            audio.trackPath = item.path;
            audio.updateInfoViews();
            audio.trackInfoShown = true;
            audio.showDialog(2);
        }

        final Audio472459 audio;
        final AudioItem item;
    }

    static final class UnableToGetInfoToast implements Runnable {

        UnableToGetInfoToast(Audio472459 audio472459)
        {
            audio = audio472459;
        }

        @Override
        public final void run()
        {
            // The track fields and the lookup are left alone; only dialog 3 is removed before the
            // long toast.
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio472459 audio;
    }
}
