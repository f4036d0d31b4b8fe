package com.nordeto.aviciialbumtop;

import android.widget.Toast;

final class Audio472455$19 implements Runnable
{
    final Audio472455 activity;

    Audio472455$19(Audio472455 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is closed without opening dialog 2, so a toast alone reports the failure.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
