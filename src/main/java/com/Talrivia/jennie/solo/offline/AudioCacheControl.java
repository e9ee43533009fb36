/*
 * Contract between a player and the service that keeps the offline cache entries. The setters
 * record a track's state, position and downloaded flag, the queries report them, and the download
 * and delete methods act on a track's file.
 */
package com.Talrivia.jennie.solo.offline;

import android.app.PendingIntent;

/**
 * What a player may ask of the offline audio cache. Keys are the tracks' URIs.
 */
public interface AudioCacheControl
{
    void setStatus( String key, CacheItem.CacheState status );

    void setProgress( String key, int progress );

    void setCacheFlag( String key, boolean value );

    boolean isCached( String key );

    boolean hasEntry( String key );

    boolean downloadFile( String uri );

    boolean download( String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent );

    boolean deleteCachedFile( String uri );

    String getFilePath( String key );

    CacheItem getItem( String key );
}
