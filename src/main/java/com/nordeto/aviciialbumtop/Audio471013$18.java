package com.nordeto.aviciialbumtop;

final class Audio471013$18 implements Runnable {
	final Audio471013 this$0;
	final AudioItem val$item;

	Audio471013$18(Audio471013 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.stopLookup();
		this.this$0.resetInfoViews();
		this.this$0.trackTitle = this.val$item.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackGenre = "";
		this.this$0.trackLyrics = "";
		this.this$0.trackPath = this.val$item.path;
		this.this$0.updateInfoViews();
		this.this$0.trackInfoShown = true;
		this.this$0.showDialog(2);
	}
}
