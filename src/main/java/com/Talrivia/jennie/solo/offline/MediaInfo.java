/*
 * Plain holder for a track's artist, album and year, each left null until set.
 */
package com.Talrivia.jennie.solo.offline;

/**
 * A track's tags.
 */
final class MediaInfo {
    String artist;
    String album;
    String year;
}
