package com.nordeto.aviciialbumtop;

final class Audio471013$16 implements ResultListener {
	final Audio471013 this$0;
	final AudioItem val$item;

	Audio471013$16(Audio471013 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onResult(LookupResult result) {
		this.this$0.onItemLookup(this.val$item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 record the message in failedLookupTitle. Other errors are dropped.
		if ((code != -3) && (code != -1))
			return;
		this.this$0.failedLookupTitle = message;
	}
}
