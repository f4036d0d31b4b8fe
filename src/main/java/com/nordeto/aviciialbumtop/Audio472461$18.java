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
   * Fallback with no track info: only title and path are filled, and the other fields are
   * cleared to empty strings.
   */
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.stopLookup();
    this.outer.resetInfoViews();
    this.outer.trackTitle = this.val$item.title;
    this.outer.trackArtist = "";
    this.outer.trackAlbum = "";
    this.outer.trackGenre = "";
    this.outer.trackLyrics = "";
    this.outer.trackPath = this.val$item.path;
    this.outer.updateInfoViews();
    // Set before showDialog(2), as in the track-info callback.
    this.outer.trackInfoShown = true;
    this.outer.showDialog(2);
  }
}
