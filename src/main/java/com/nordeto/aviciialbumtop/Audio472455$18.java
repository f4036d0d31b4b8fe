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
        Audio472455.resetTrackDisplay(this.activity);
        // Progress is hidden here before the fields are filled, whereas the info callback hides it
        // afterwards.
        Audio472455.hideProgress(this.activity);
        // With no track info, only title and description are kept from the item and every other
        // field is blanked.
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoGenre = "";
        this.activity.infoDescription = this.item.description;
        Audio472455.populateTrackFields(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
