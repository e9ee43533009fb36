/*
 * Runs as an IntentService, so download intents are handled one after another on one worker
 * thread, while cancels are recorded on the main thread as they arrive. Each download streams into
 * a sibling .part file, checks for a cancel before every write, and is renamed onto the target
 * only after the whole body has arrived. The cancelled set is the only state the two threads
 * share. Every broadcast is built by broadcastIntent from the request's extras, so receivers can
 * match each event to its download.
 */
package com.Talrivia.jennie.solo.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time. Each step is broadcast locally
 * with the extras the download was started with: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED
 * or ERROR. An answer whose type starts with one of UNACCEPTABLE_MIME_TYPES is refused. CANCEL
 * stops a queued or running download of its FROM_URI.
 */
public class FileDownloader extends IntentService
{
    private static final String PREFIX = "com.Talrivia.jennie.solo.offline.FileDownloader.";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.Talrivia.jennie.solo.offline.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.Talrivia.jennie.solo.offline.extra.TO_PATH";

    /** URIs whose download was cancelled before it finished. */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader()
    {
        super( "FileDownloader" );
    }

    @Override
    public int onStartCommand( final Intent intent, final int flags, final int startId )
    {
        // A cancel is noted here on the main thread, as the worker may be busy downloading.
        if( intent != null && ACTION_CANCEL.equals( intent.getAction() ) )
        {
            final String uri = intent.getStringExtra( EXTRA_FROM_URI );

            if( uri != null )
            {
                cancelled.add( uri );
            }
        }

        // The cancel intent still reaches the worker's queue, where onHandleIntent ignores it.
        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    protected void onHandleIntent( final Intent intent )
    {
        if( intent == null || ACTION_CANCEL.equals( intent.getAction() ) )
        {
            return;
        }

        final String uri = intent.getStringExtra( EXTRA_FROM_URI );
        // TO_PATH must be present: without it, new File throws here, outside the try, and no ERROR
        // is broadcast.
        final File target = new File( intent.getStringExtra( EXTRA_TO_PATH ) );
        // The body goes to the target path plus ".part", so a broken download never leaves a
        // partial file under the final name.
        final File partial = new File( target.getPath() + ".part" );

        // A cancel that arrived while this intent waited in the queue ends it here, before any
        // network access.
        if( cancelled.remove( uri ) )
        {
            broadcast( intent, "CANCELLED" );
            return;
        }

        broadcast( intent, "DOWNLOADING" );

        HttpURLConnection connection = null;

        try
        {
            connection = (HttpURLConnection)new URL( uri ).openConnection();

            final String accept = intent.getStringExtra( "com.Talrivia.jennie.solo.offline.extra.ACCEPT_HEADER" );

            if( accept != null )
            {
                connection.setRequestProperty( "Accept", accept );
            }

            // getResponseCode sends the request; any status but 200 goes to the catch block as
            // ERROR, with the code in the message.
            if( connection.getResponseCode() != HttpURLConnection.HTTP_OK )
            {
                throw new IOException( "HTTP " + connection.getResponseCode() + " for " + uri );
            }

            final String type = connection.getContentType();
            final ArrayList<String> refused = intent.getStringArrayListExtra( "com.Talrivia.jennie.solo.offline.extra.UNACCEPTABLE_MIME_TYPES" );

            if( type != null && refused != null )
            {
                for( final String mimeType : refused )
                {
                    // Only the received type is lowercased, so refused entries must be lowercase
                    // to match; for example "text/html; charset=UTF-8" is refused by the entry
                    // "text/".
                    if( type.toLowerCase().startsWith( mimeType ) )
                    {
                        throw new IOException( "Refused " + type + " from " + uri );
                    }
                }
            }

            // Is -1 when the server sends no length, and is passed on unchanged as TOTAL_BYTES, so
            // receivers must allow for an unknown total.
            final long total = connection.getContentLength();
            long done = 0;

            // The result of mkdirs is not checked; if the folder can't be made, opening the
            // FileOutputStream fails and the download ends as ERROR.
            target.getParentFile().mkdirs();

            try( InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream( partial ) )
            {
                final byte[] buffer = new byte[64 * 1024];
                int count;

                while( ( count = in.read( buffer ) ) > 0 )
                {
                    // Checked after each read, so a cancel takes effect within one buffer of at
                    // most 64 KB; remove() also clears the mark, so a later download of the same
                    // URI starts afresh.
                    if( cancelled.remove( uri ) )
                    {
                        // Closed before the delete so the handle is released first; the
                        // try-with-resources close that follows does nothing more.
                        out.close();
                        partial.delete();
                        broadcast( intent, "CANCELLED" );
                        return;
                    }

                    out.write( buffer, 0, count );
                    done += count;

                    // One PROGRESS broadcast is sent for each buffer written, for example 131072
                    // of 500000 bytes after two full 64 KB reads.
                    final Intent progress = broadcastIntent( intent, "PROGRESS" );

                    progress.putExtra( "com.Talrivia.jennie.solo.offline.extra.PROGRESS_BYTES", done );
                    progress.putExtra( "com.Talrivia.jennie.solo.offline.extra.TOTAL_BYTES", total );

                    LocalBroadcastManager.getInstance( this ).sendBroadcast( progress );
                }
            }

            // renameTo reports failure by returning false rather than throwing, so it is turned
            // into an IOException to reach the ERROR path, which also deletes the .part file.
            if( !partial.renameTo( target ) )
            {
                throw new IOException( "Unable to write " + target );
            }

            broadcast( intent, "DOWNLOADED" );
        }
        catch( final IOException | RuntimeException e )
        {
            // Drops any partial body so that a retry starts from zero; deleting a file that isn't
            // there simply returns false.
            partial.delete();

            final Intent error = broadcastIntent( intent, "ERROR" );

            error.putExtra( "com.Talrivia.jennie.solo.offline.extra.ERROR_MESSAGE", e.getMessage() );

            LocalBroadcastManager.getInstance( this ).sendBroadcast( error );
        }
        finally
        {
            if( connection != null )
            {
                connection.disconnect();
            }
        }
    }

    private Intent broadcastIntent( final Intent request, final String name )
    {
        // The action is PREFIX + "broadcast." + the step name, for example
        // "com.Talrivia.jennie.solo.offline.FileDownloader.broadcast.PROGRESS".
        final Intent broadcast = new Intent( PREFIX + "broadcast." + name );

        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        // Copies every extra of the request, FROM_URI and TO_PATH included, so a receiver can tell
        // which download the event belongs to.
        broadcast.putExtras( request.getExtras() );

        return broadcast;
    }

    private void broadcast( final Intent request, final String name )
    {
        LocalBroadcastManager.getInstance( this ).sendBroadcast( broadcastIntent( request, name ) );
    }
}
