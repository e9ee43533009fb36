/*
 * A single callback that reports a cache entry's key and its new CacheState.
 */
package com.Talrivia.jennie.solo.offline;

/**
 * Told when an entry of an AudioCacheMap changes, with the entry's status.
 */
public interface StatusListener
{
    void onStatusChanged( String key, CacheItem.CacheState status );
}
