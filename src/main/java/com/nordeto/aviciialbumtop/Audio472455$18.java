package com.nordeto.aviciialbumtop;

final class Audio472455$18 implements Runnable
{
    final Audio472455 activity;
    final AudioItem item;

    Audio472455$18(Audio472455 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        this.activity.stopLookup();
        // Progress is hidden here before the fields are filled, whereas the info callback hides it
        // afterwards.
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
