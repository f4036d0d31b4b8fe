package com.nordeto.aviciialbumtop;

/**
 * Passes the lookup result on with the item it was started for. Status messages with other codes
 * are dropped.
 */
final class Audio472459$16 implements TrackLookup.ResultListener {

    Audio472459$16(Audio472459 audio472459, AudioItem audioitem)
    {
        audio = audio472459;
        item = audioitem;
    }

    @Override
    public final void onResult(LookupResult lookupresult)
    {
        Audio472459.access$3300(audio, item, lookupresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // only the messages for codes -3 and -1 are kept
        if (i != -3 && i != -1)
        {
            return;
        } else
        {
            // Replaces any earlier message; nothing here clears it.
            audio.statusMessage = s;
            return;
        }
    }

    final Audio472459 audio;
    final AudioItem item;
}
