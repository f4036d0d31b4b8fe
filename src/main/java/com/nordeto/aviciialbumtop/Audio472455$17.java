package com.nordeto.aviciialbumtop;

final class Audio472455$17 implements TrackInfoCallback
{
    final Audio472455 activity;
    final AudioItem item;

    Audio472455$17(Audio472455 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.stopLookup();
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
        // All info fields are set before this call, which fills the display from them.
        this.activity.updateInfoViews();
        this.activity.trackInfoShown = true;
        this.activity.resetInfoViews();
        this.activity.showDialog(2);
    }
}
