/*
 * Holds one track's cache record in package-private fields that callers change directly, plus a
 * single shared default record returned for keys that have none.
 */
package com.Talrivia.jennie.solo.offline;

/**
 * One entry of the offline cache: whether the track is downloaded and to which file, what is
 * happening to it, and where its playback stopped.
 */
public class CacheItem
{
    enum CacheState
    {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * One instance for every absent key: since its fields stay mutable, a write to it would change
     * what all missing keys read as.
     */
    private static final CacheItem EMPTY = new CacheItem();

    boolean downloaded;
    /** Full path of the downloaded copy, empty for none. */
    String fileName = "";
    CacheState state = CacheState.NONE;
    /** Playback position in milliseconds to resume from. */
    int position;

    /**
     * The entry read for a key that has none. It must not be changed.
     */
    static CacheItem empty()
    {
        return EMPTY;
    }
}
