package com.nordeto.aviciialbumtop;

import android.widget.Toast;

final class Audio471013$19 implements Runnable {
	final Audio471013 this$0;

	Audio471013$19(Audio471013 activity) {
		this.this$0 = activity;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
