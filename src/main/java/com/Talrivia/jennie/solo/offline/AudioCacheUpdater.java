/*
 * IntentService worker for a download that finished while its cache file is not the loaded one. It
 * takes the registered map when AudioCacheService holds one, otherwise reads the file, and
 * otherwise starts an empty map. It then marks the key downloaded with its path and writes the map
 * back.
 */
package com.Talrivia.jennie.solo.offline;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the active one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH): the file's registered map, or the file itself, gets the
 * entry marked downloaded, and the file is written. The result is broadcast locally with the
 * extras it was started with: SAVED, ERROR, or CANCELLED when the updater is stopped first. From O
 * on it is started in the foreground.
 */
public class AudioCacheUpdater extends AudioCacheWorker
{
    public AudioCacheUpdater()
    {
        super( "AudioCacheUpdater" );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        AudioCacheSaver.startInForeground( this );
    }

    @Override
    protected void onHandleIntent( final Intent intent )
    {
        final String fileName = intent.getStringExtra( "com.Talrivia.jennie.solo.offline.extra.AUDIO_CACHE_FILENAME" );
        final String key = intent.getStringExtra( "com.Talrivia.jennie.solo.offline.extra.KEY" );
        final String path = intent.getStringExtra( "com.Talrivia.jennie.solo.offline.extra.PATH" );
        String result;

        try
        {
            // A registered map is changed in place, so its status listener hears the update even
            // when writing is then cancelled or fails.
            AudioCacheMap map = AudioCacheService.getCache( fileName );

            if( map == null )
            {
                try
                {
                    map = AudioCacheMap.readFile( this, fileName );
                }
                catch( final FileNotFoundException e )
                {
                    // A missing file is not an error: a fresh map becomes the file's first
                    // content.
                    map = new AudioCacheMap( null );
                }
            }

            // The path is set before the flag and the state, so a listener told DOWNLOADED already
            // finds the file path.
            map.setFilePath( key, path );
            map.setCached( key, true );
            map.setStatus( key, CacheItem.CacheState.DOWNLOADED );

            if( cancelled )
            {
                result = "CANCELLED";
            }
            else
            {
                map.writeFile( this, fileName );

                result = "SAVED";
            }
        }
        catch( final IOException e )
        {
            result = "ERROR";
        }

        // The request's own extras go back out, so the receiver gets the file name, key and path
        // it asked about.
        report( result, intent.getExtras() );
    }
}
