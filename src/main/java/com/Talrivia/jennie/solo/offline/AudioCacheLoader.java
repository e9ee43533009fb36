/*
 * IntentService worker that reads one saved cache map on its background thread and hands it to
 * AudioCacheService through registerCache. A read that finishes after the service was destroyed is
 * discarded rather than registered. Whatever the outcome, one local broadcast carries the file
 * name back. The merge flag from the request is copied into it, so the receiver can decide what to
 * do with the loaded map.
 */
package com.Talrivia.jennie.solo.offline;

import android.content.Intent;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files and registers its map with AudioCacheService under the
 * file's name. The result is broadcast locally with FILENAME and MERGE_AND_DELETE: LOADED,
 * FILE_NOT_FOUND, ERROR, or CANCELLED when the loader is stopped first.
 */
public class AudioCacheLoader extends AudioCacheWorker
{
    private static final String EXTRA_FILENAME = "com.Talrivia.jennie.solo.offline.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.Talrivia.jennie.solo.offline.extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super( "AudioCacheLoader" );
    }

    @Override
    protected void onHandleIntent( final Intent intent )
    {
        final String fileName = intent.getStringExtra( EXTRA_FILENAME );
        String result;

        try
        {
            final AudioCacheMap map = AudioCacheMap.readFile( this, fileName );

            if( cancelled )
            {
                result = "CANCELLED";
            }
            else
            {
                AudioCacheService.registerCache( fileName, map );

                result = "LOADED";
            }
        }
        catch( final FileNotFoundException e )
        {
            result = "FILE_NOT_FOUND";
        }
        catch( final IOException e )
        {
            result = "ERROR";
        }

        final Bundle extras = new Bundle();

        extras.putString( EXTRA_FILENAME, fileName );
        // MERGE_AND_DELETE defaults to false when the request lacks it; the loader only passes it
        // on.
        extras.putBoolean( EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra( EXTRA_MERGE_AND_DELETE, false ) );

        report( result, extras );
    }
}
