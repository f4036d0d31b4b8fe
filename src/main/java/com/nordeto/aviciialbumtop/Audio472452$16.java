package com.nordeto.aviciialbumtop;

final class Audio472452$16 implements ResultListener {
	final Audio472452 this$0;
	final AudioItem val$item;

	Audio472452$16(Audio472452 activity, AudioItem item) {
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
