package com.nordeto.aviciialbumtop;

final class Audio472461$18
implements Runnable
{
  final Audio472461 outer;
  final AudioItem val$item;

  Audio472461$18(Audio472461 activity, AudioItem item)
  {
    this.outer = activity;
    this.val$item = item;
  }

  /**
   * Fallback with no track info: only title and location are filled, and the other fields are
   * cleared to empty strings.
   */
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audio472461.access$5300(this.outer);
    Audio472461.access$5500(this.outer);
    this.outer.infoTitle = this.val$item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoLocation = this.val$item.location;
    Audio472461.access$5100(this.outer);
    // Set before showDialog(2), as in the track-info callback.
    this.outer.trackInfoShown = true;
    this.outer.showDialog(2);
  }
}
