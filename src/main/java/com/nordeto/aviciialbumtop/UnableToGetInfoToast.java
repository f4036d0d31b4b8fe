/*
 * Closes dialog 3 and shows a long toast saying track info could not be got, with the activity as
 * the toast's context.
 */
package com.nordeto.aviciialbumtop;

import android.widget.Toast;

final class UnableToGetInfoToast implements Runnable {
    final Audio472457 outer;

    UnableToGetInfoToast(Audio472457 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
