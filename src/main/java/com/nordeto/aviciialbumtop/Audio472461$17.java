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
    Audio472461.access$5300(this.outer);
    this.outer.infoTitle = this.val$item.title;
    if (trackInfo != null)
    {
      this.outer.infoArtist = trackInfo.artist;
      this.outer.infoAlbum = trackInfo.album;
      this.outer.infoGenre = trackInfo.genre;
    }
    else
    {
      // Empty values keep the previous track's details from appearing when no info is returned.
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }
    // The comment is always cleared, whether or not info was returned.
    this.outer.infoComment = "";
    this.outer.infoLocation = this.val$item.location;
    Audio472461.access$5100(this.outer);
    this.outer.trackInfoShown = true;
    Audio472461.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
