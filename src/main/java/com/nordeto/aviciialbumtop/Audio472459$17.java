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
        // Dialog 3 is removed before the fields are filled. Title and file always come from the
        // item.
        audio.removeDialog(3);
        Audio472459.access$5300(audio);
        audio.infoTitle = item.title;
        // Null info leaves artist, album and year empty, not null.
        if (trackinfo != null)
        {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoYear = trackinfo.year;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoComment = "";
        audio.infoFile = item.file;
        Audio472459.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio472459.access$5500(audio);
        // Shown last, after the fields and showingTrackInfo are set.
        audio.showDialog(2);
    }

    final Audio472459 audio;
    final AudioItem item;
}
