package com.nordeto.aviciialbumtop;

/**
 * What a track lookup found: the source to read the track's tags from, its cached file when the
 * cache holds it, else its URL.
 */
final class LookupResult {
    final String source;

    LookupResult(String source) {
        this.source = source;
    }
}
