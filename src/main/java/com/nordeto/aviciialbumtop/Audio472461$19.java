package com.nordeto.aviciialbumtop;

import android.widget.Toast;

final class Audio472461$19
implements Runnable
{
  final Audio472461 outer;

  Audio472461$19(Audio472461 activity)
  {
    this.outer = activity;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast is shown.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
