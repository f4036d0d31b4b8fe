package com.nordeto.aviciialbumtop;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows an error toast instead of track info.
 */
final class Audio472459$19 implements Runnable {

    Audio472459$19(Audio472459 audio472459)
    {
        audio = audio472459;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio472459 audio;
}
