package com.nordeto.aviciialbumtop;

final class Audio471013$17 implements TrackInfoListener {
	final Audio471013 this$0;
	final AudioItem val$item;

	Audio471013$17(Audio471013 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.this$0.removeDialog(3);
		Audio471013.access$5300(this.this$0);
		this.this$0.infoTitle = this.val$item.title;
		if (info != null) {
			this.this$0.infoArtist = info.artist;
			this.this$0.infoAlbum = info.album;
			this.this$0.infoYear = info.year;
		} else {
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoYear = "";
		}
		this.this$0.infoComment = "";
		this.this$0.infoDescription = this.val$item.description;
		Audio471013.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio471013.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
