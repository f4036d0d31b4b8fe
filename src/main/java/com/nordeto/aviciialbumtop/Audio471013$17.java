package com.nordeto.aviciialbumtop;

final class Audio471013$17 implements TrackInfoCallback {
	final Audio471013 this$0;
	final AudioItem val$item;

	Audio471013$17(Audio471013 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.this$0.removeDialog(3);
		this.this$0.stopLookup();
		this.this$0.trackTitle = this.val$item.title;
		if (info != null) {
			this.this$0.trackArtist = info.artist;
			this.this$0.trackAlbum = info.album;
			this.this$0.trackGenre = info.genre;
		} else {
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackGenre = "";
		}
		this.this$0.trackLyrics = "";
		this.this$0.trackPath = this.val$item.path;
		this.this$0.updateInfoViews();
		this.this$0.trackInfoShown = true;
		this.this$0.resetInfoViews();
		this.this$0.showDialog(2);
	}
}
