package com.nordeto.aviciialbumtop;

/**
 * Listener for resolving the captured item's track. A resolved track is handed to the outer
 * activity together with that item.
 */
final class Audio472461$16
implements ResultListener
{
  final Audio472461 outer;
  final AudioItem val$item;

  Audio472461$16(Audio472461 activity, AudioItem item)
  {
    this.outer = activity;
    this.val$item = item;
  }

  @Override
  public final void onResult(LookupResult track)
  {
    this.outer.onItemLookup(this.val$item, track);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only the messages of error codes -3 and -1 are kept
    if ((code != -3) && (code != -1))
      return;
    // Other error codes leave the previous failedLookupTitle unchanged.
    this.outer.failedLookupTitle = message;
  }
}
