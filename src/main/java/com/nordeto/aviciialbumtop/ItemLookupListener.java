/*
 * Forwards a lookup result for one item to the activity's onItemLookup. On error code -1 or -3 it
 * stores the failed title on the activity, and every other code is ignored.
 */
package com.nordeto.aviciialbumtop;

final class ItemLookupListener implements ResultListener {
    final Audio472457 outer;
    final AudioItem item;

    ItemLookupListener(Audio472457 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final LookupResult result) {
        outer.onItemLookup(item, result);
    }

    @Override
    public final void onError(final String title, final int errcode) {
        switch (errcode) {
            case -1:
            case -3:
                outer.failedLookupTitle = title;
                break;
            default: break;
        }
    }
}
