package com.nordeto.aviciialbumtop;

final class Audio472461$17
implements TrackInfoCallback
{
  final Audio472461 outer;
  final AudioItem val$item;

  Audio472461$17(Audio472461 activity, AudioItem item)
  {
    this.outer = activity;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.outer.removeDialog(3);
    this.outer.stopLookup();
    this.outer.trackTitle = this.val$item.title;
    if (trackInfo != null)
    {
      this.outer.trackArtist = trackInfo.artist;
      this.outer.trackAlbum = trackInfo.album;
      this.outer.trackGenre = trackInfo.genre;
    }
    else
    {
      // Empty values keep the previous track's details from appearing when no info is returned.
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackGenre = "";
    }
    // The comment is always cleared, whether or not info was returned.
    this.outer.trackLyrics = "";
    this.outer.trackPath = this.val$item.path;
    this.outer.updateInfoViews();
    this.outer.trackInfoShown = true;
    this.outer.resetInfoViews();
    this.outer.showDialog(2);
  }
}
