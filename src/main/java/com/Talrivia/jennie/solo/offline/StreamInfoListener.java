/*
 * A single callback through which a track info task delivers its StreamMetadata.
 */
package com.Talrivia.jennie.solo.offline;

/**
 * Told on the main thread what a track info task found; StreamMetadata.empty() for nothing.
 */
interface StreamInfoListener {
    void streamInfoRetrieved(StreamMetadata metadata);
}
