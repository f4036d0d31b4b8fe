package com.nordeto.aviciialbumtop;

/**
 * One track of a playlist. The type is "file" (an audio file at the path's URL) or "stream" (a
 * live stream, which has no tags).
 */
final class AudioItem {
    static final String TYPE_STREAM = "stream";

    final String path;
    final String title;
    final String description;
    final String type;

    AudioItem(String path, String title, String description, String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
