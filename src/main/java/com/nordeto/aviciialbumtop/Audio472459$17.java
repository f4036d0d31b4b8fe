package com.nordeto.aviciialbumtop;

final class Audio472459$17 implements TrackInfoCallback {

    Audio472459$17(Audio472459 audio472459, AudioItem audioitem)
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
        audio.trackLyrics = "";
        audio.trackPath = item.path;
        audio.updateInfoViews();
        audio.trackInfoShown = true;
        audio.resetInfoViews();
        // Shown last, after the fields and showingTrackInfo are set.
        audio.showDialog(2);
    }

    final Audio472459 audio;
    final AudioItem item;
}
