package com.nordeto.aviciialbumtop;

/**
 * Same outcome as a null result in Audio472459$17, except access$5500 runs before the fields are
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
        Audio472459.access$5300(audio);
        Audio472459.access$5500(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoFile = item.file;
        Audio472459.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio472459 audio;
    final AudioItem item;
}
