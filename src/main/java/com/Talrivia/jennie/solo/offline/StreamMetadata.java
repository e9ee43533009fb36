/*
 * An immutable value holding a stream's title, online status, listener counts and bitrate.
 * UrlFetchTask.parse builds it from a status page and TrackInfoTask.readTags from file tags, and
 * both return the shared EMPTY instance when they find nothing.
 */
package com.Talrivia.jennie.solo.offline;

/**
 * What a stream's server or a file's tags say about it. empty() stands for nothing found.
 */
final class StreamMetadata {
    /**
     * Every empty() call returns this one instance, with an empty title and every number zero.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata("", 0, 0, 0, 0, 0, 0);

    private final String streamTitle;
    /** 1 when the stream's server is online, 0 otherwise. */
    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kilobits per second. */
    final int bitrate;

    StreamMetadata(final String streamTitle, final int status, final int currentListeners,
                   final int uniqueListeners, final int peakListeners, final int maxListeners,
                   final int bitrate) {
        // A null title is stored as an empty one, so getStreamTitle never returns null.
        this.streamTitle = streamTitle != null ? streamTitle : "";
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    static StreamMetadata empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle;
    }
}
