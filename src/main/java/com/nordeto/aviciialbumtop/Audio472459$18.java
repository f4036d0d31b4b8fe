package com.nordeto.aviciialbumtop;

/**
 * Same outcome as a null result in Audio472459$17, except resetInfoViews runs before the fields are
 * set.
 */
final class Audio472459$18 implements Runnable {

    Audio472459$18(Audio472459 audio472459, AudioItem audioitem)
    {
        audio = audio472459;
        item = audioitem;
    }

    @Override
    public final void run()
    {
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
