/*
 * IntentService worker that writes one map to the file of the same name and reports the outcome by
 * local broadcast. The map is the one AudioCacheService holds under the requested file name.
 * Because the worker may be started with startForegroundService, onCreate moves it to the
 * foreground before any request is handled. AudioCacheUpdater reuses that step.
 */
package com.Talrivia.jennie.solo.offline;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's files.
 * The result is broadcast locally with FILENAME: SAVED, ERROR, or CANCELLED when the saver is
 * stopped first. From O on it is started in the foreground.
 */
public class AudioCacheSaver extends AudioCacheWorker
{
    private static final String EXTRA_FILENAME = "com.Talrivia.jennie.solo.offline.extra.FILENAME";

    public AudioCacheSaver()
    {
        super( "AudioCacheSaver" );
    }

    /**
     * A service started with startForegroundService must go to the foreground at once.
     */
    static void startInForeground( final Service service )
    {
        // Below O nothing is shown. Saver and updater post under the same notification id.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            service.startForeground( R.id.audio_download_notification, new NotificationCompat.Builder( service, "audio_cache" )
                    .setContentTitle( service.getString( R.string.app_name ) )
                    .setSmallIcon( android.R.drawable.stat_sys_download )
                    .build() );
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        startInForeground( this );
    }

    @Override
    protected void onHandleIntent( final Intent intent )
    {
        final String fileName = intent.getStringExtra( EXTRA_FILENAME );
        final AudioCacheMap map = AudioCacheService.getCache( fileName );
        // ERROR is the default, which covers a file name with no registered map.
        String result = "ERROR";

        // Checked before writing, so a stopped saver leaves the file as it was.
        if( cancelled )
        {
            result = "CANCELLED";
        }
        else if( map != null )
        {
            try
            {
                map.writeFile( this, fileName );

                result = "SAVED";
            }
            catch( final IOException e )
            {
                result = "ERROR";
            }
        }

        final Bundle extras = new Bundle();

        extras.putString( EXTRA_FILENAME, fileName );

        report( result, extras );
    }
}
