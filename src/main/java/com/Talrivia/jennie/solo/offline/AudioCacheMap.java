/*
 * Keeps one cache entry per track URI in a ConcurrentHashMap and saves the whole map to a private
 * app file. Every setter goes through entryFor, which creates an entry on first use. Setters call
 * changed only when a value really differs, so the status listener hears each real change once.
 * merge folds a loaded map into this one and deletes files that incoming entries replace.
 * writeFile and readFile share a versioned binary layout that must stay in step.
 */
package com.Talrivia.jennie.solo.offline;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The offline cache's entries by track URI, with the files of downloaded tracks in one directory
 * on external storage. Every change of an entry is reported to the status listener; the delete
 * listener hears of files that a merge made redundant.
 */
public class AudioCacheMap
{
    /**
     * Called for each file that merge tried to remove; success is true when the file is gone
     * afterwards.
     */
    public interface DeleteListener
    {
        void onDeleted( String key, String path, boolean success );
    }

    /** A map that is never active; the service replaces it with a fresh one. */
    static final AudioCacheMap EMPTY = new AudioCacheMap( null );

    /**
     * Written first and checked by readFile, which rejects any other value, so a change to the
     * record layout needs a new number.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Set by the owner after construction. While it is null, changes go unreported, as they do for
     * maps built by readFile.
     */
    StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> entries = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap( final DeleteListener deleteListener )
    {
        this.deleteListener = deleteListener;
    }

    final boolean hasEntry( final String key )
    {
        // A null key answers false here because ConcurrentHashMap throws on null keys.
        return key != null && entries.containsKey( key );
    }

    /**
     * The entry for the key, or CacheItem.empty() when there is none.
     */
    final CacheItem getItem( final String key )
    {
        // The empty item given for a missing key is never stored, so a read never creates an
        // entry.
        final CacheItem item = key != null ? entries.get( key ) : null;

        return item != null ? item : CacheItem.empty();
    }

    final CacheItem.CacheState getState( final String key )
    {
        return getItem( key ).state;
    }

    final boolean isCached( final String key )
    {
        return getItem( key ).downloaded;
    }

    /**
     * Path of the key's downloaded copy, empty when it has none.
     */
    final String getFilePath( final String key )
    {
        return getItem( key ).fileName;
    }

    final void setStatus( final String key, final CacheItem.CacheState status )
    {
        // entryFor creates the entry before the comparison. Setting a missing key to a value a new
        // CacheItem already holds therefore adds the entry without notifying.
        final CacheItem item = entryFor( key );

        if( item.state != status )
        {
            item.state = status;
            changed( key, item );
        }
    }

    final void setProgress( final String key, final int position )
    {
        final CacheItem item = entryFor( key );

        if( item.position != position )
        {
            item.position = position;
            changed( key, item );
        }
    }

    final void setCached( final String key, final boolean downloaded )
    {
        final CacheItem item = entryFor( key );

        if( item.downloaded != downloaded )
        {
            item.downloaded = downloaded;
            changed( key, item );
        }
    }

    final void setFilePath( final String key, final String path )
    {
        final CacheItem item = entryFor( key );

        // path must not be null, since equals is called on it. A stored null file name compares as
        // different.
        if( !path.equals( item.fileName ) )
        {
            item.fileName = path;
            changed( key, item );
        }
    }

    /**
     * The directory that downloaded tracks are stored in.
     */
    final String getDirectory()
    {
        // For example <external
        // root>/Android/data/com.Talrivia.jennie.solo.offline/files/audio_cache. Nothing here
        // creates the directory.
        return new File( Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache" ).getPath();
    }

    /**
     * A path in the cache directory for a URI: its hash, then its base name made safe for a file
     * system, so two URIs with the same base name get different files.
     */
    final String createFilePath( final String uri )
    {
        final String baseName = AudioItem.getBaseName( uri ).replaceAll( "[^A-Za-z0-9._-]", "_" );

        return new File( getDirectory(), Integer.toHexString( uri.hashCode() ) + "_" + baseName ).getPath();
    }

    /**
     * Takes the other map's entries: for a key in both, the other's state and position win, and its
     * downloaded copy wins when it has one. A copy of this map that the other's replaces is deleted.
     */
    final void merge( final AudioCacheMap other )
    {
        for( final Map.Entry<String, CacheItem> entry : other.entries.entrySet() )
        {
            final String key = entry.getKey();
            final CacheItem theirs = entry.getValue();
            // entryFor adds keys this map lacked, so after the merge every key of the other map is
            // present here.
            final CacheItem mine = entryFor( key );

            if( theirs.downloaded )
            {
                // Only a different downloaded file is removed; when both entries point at the same
                // path, the file is kept.
                if( mine.downloaded && !mine.fileName.equals( theirs.fileName ) )
                {
                    final File replaced = new File( mine.fileName );
                    // A file that was already missing counts as deleted too.
                    final boolean success = replaced.delete() || !replaced.exists();

                    if( deleteListener != null )
                    {
                        deleteListener.onDeleted( key, mine.fileName, success );
                    }
                }

                mine.downloaded = true;
                mine.fileName = theirs.fileName;
            }

            // State and position are taken even when the other entry is not downloaded. In that
            // case this map's file name and flag stay as they were.
            mine.state = theirs.state;
            mine.position = theirs.position;

            // Every merged key is reported, whether or not anything changed.
            changed( key, mine );
        }
    }

    private CacheItem entryFor( final String key )
    {
        CacheItem item = entries.get( key );

        if( item == null )
        {
            item = new CacheItem();
            entries.put( key, item );
        }

        return item;
    }

    /**
     * Only the state reaches the listener, so a change of position alone reports the unchanged
     * state again.
     */
    private void changed( final String key, final CacheItem item )
    {
        if( statusListener != null )
        {
            statusListener.onStatusChanged( key, item.state );
        }
    }

    /**
     * Writes the entries to a file in the app's files.
     */
    final void writeFile( final Context context, final String fileName ) throws IOException
    {
        // MODE_PRIVATE replaces any earlier file of that name.
        try( DataOutputStream out = new DataOutputStream( new BufferedOutputStream(
                context.openFileOutput( fileName, Context.MODE_PRIVATE ) ) ) )
        {
            out.writeInt( FILE_VERSION );
            out.writeInt( entries.size() );

            for( final Map.Entry<String, CacheItem> entry : entries.entrySet() )
            {
                final CacheItem item = entry.getValue();

                // Each record holds key, file name, downloaded flag, state name and position, in
                // the order readFile reads them. writeUTF fails on a null key or file name.
                out.writeUTF( entry.getKey() );
                out.writeUTF( item.fileName );
                out.writeBoolean( item.downloaded );
                out.writeUTF( item.state.name() );
                out.writeInt( item.position );
            }
        }
    }

    /**
     * Reads a map that writeFile wrote. A missing file throws FileNotFoundException; a file in
     * another format throws IOException.
     */
    static AudioCacheMap readFile( final Context context, final String fileName ) throws IOException
    {
        // A map read from a file starts with neither a delete listener nor a status listener.
        final AudioCacheMap map = new AudioCacheMap( null );

        try( DataInputStream in = new DataInputStream( new BufferedInputStream( context.openFileInput( fileName ) ) ) )
        {
            if( in.readInt() != FILE_VERSION )
            {
                throw new IOException( "Not an audio cache file: " + fileName );
            }

            // A zero or negative count gives an empty map. A file shorter than its count ends in
            // an EOFException from the reads.
            for( int count = in.readInt(); count > 0; count-- )
            {
                final CacheItem item = new CacheItem();
                final String key = in.readUTF();

                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
                // An unknown state name makes valueOf throw IllegalArgumentException, which the
                // catch below turns into an IOException.
                item.state = CacheItem.CacheState.valueOf( in.readUTF() );
                item.position = in.readInt();

                map.entries.put( key, item );
            }
        }
        catch( final IllegalArgumentException e )
        {
            throw new IOException( "Not an audio cache file: " + fileName, e );
        }

        return map;
    }
}
