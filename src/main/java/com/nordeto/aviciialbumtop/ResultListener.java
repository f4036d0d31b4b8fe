package com.nordeto.aviciialbumtop;

/**
 * Hears the end of a track lookup: onError with the track's title and a code, then onResult,
 * whose result is null when the lookup failed.
 */
interface ResultListener {
    void onResult(LookupResult result);

    void onError(String title, int code);
}
