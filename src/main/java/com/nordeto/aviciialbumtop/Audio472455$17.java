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
        Audio472455.resetTrackDisplay(this.activity);
        this.activity.infoTitle = this.item.title;

        // A null info blanks artist, album and year instead of keeping the values from the
        // previous track.
        if (info != null) {
            this.activity.infoArtist = info.artist;
            this.activity.infoAlbum = info.album;
            this.activity.infoYear = info.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }

        // Genre is always cleared, and the description comes from the item rather than from info.
        this.activity.infoGenre = "";
        this.activity.infoDescription = this.item.description;
        // All info fields are set before this call, which fills the display from them.
        Audio472455.populateTrackFields(this.activity);
        this.activity.showingTrackInfo = true;
        Audio472455.hideProgress(this.activity);
        this.activity.showDialog(2);
    }
}
