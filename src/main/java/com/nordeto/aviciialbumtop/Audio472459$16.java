package com.nordeto.aviciialbumtop;

/**
 * Passes the lookup result on with the item it was started for. Status messages with other codes
 * are dropped.
 */
final class Audio472459$16 implements ResultListener {

    Audio472459$16(Audio472459 audio472459, AudioItem audioitem)
    {
        audio = audio472459;
        item = audioitem;
    }

    @Override
    public final void onResult(LookupResult lookupresult)
    {
        audio.onItemLookup(item, lookupresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // only the messages for codes -3 and -1 are kept
        if (i != -3 && i != -1)
        {
            return;
        } else
        {
            // Replaces any earlier message; nothing here clears it.
            audio.failedLookupTitle = s;
            return;
        }
    }

    final Audio472459 audio;
    final AudioItem item;
}
