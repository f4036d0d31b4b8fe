package com.nordeto.aviciialbumtop;

/**
 * Receiver for load result
 */
final class Audio472455$16 implements ResultListener {
    /**
     * The activity and item are held for as long as the loader keeps this callback.
     */
    final Audio472455 activity;
    final AudioItem item;

    Audio472455$16(Audio472455 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(LookupResult result) {
        // The item is bound to this callback, so each result is reported against the item that
        // started its load.
        this.activity.onItemLookup(this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Keep the message only for status codes -3 and -1
        switch (code) {
            case -3:
            case -1:
                this.activity.failedLookupTitle = message;
                break;
            default:
                break;
        }
    }
}
