package com.nordeto.aviciialbumtop;

final class Audio472452$18 implements Runnable {
	final Audio472452 this$0;
	final AudioItem val$item;

	Audio472452$18(Audio472452 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio472452.access$5300(this.this$0);
		Audio472452.access$5500(this.this$0);
		this.this$0.infoTitle = this.val$item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoYear = "";
		this.this$0.infoComment = "";
		this.this$0.infoDescription = this.val$item.description;
		Audio472452.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
