/*
 * A mutable holder for one track's StreamMetadata, null until it is assigned.
 */
package com.Talrivia.jennie.solo.offline;

/**
 * What a track fetch found for one track.
 */
final class TrackResult {
    StreamMetadata metadata;
}
