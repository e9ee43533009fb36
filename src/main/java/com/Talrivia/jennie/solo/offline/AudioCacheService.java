/*
 * Runs as a started and bound Android service that owns the active audio cache map and coordinates
 * the helper services that load, save, download into and update cache files, relaying their
 * outcomes as local broadcasts. Requests arrive as start intents through onStartCommand or as
 * direct calls from bound clients; helpers answer through four local receivers that onCreate
 * registers and onDestroy unregisters. The static cacheMaps registry hands maps between components
 * by file name: startSaver registers a map before the saver starts, and switchCache and mergeCache
 * look maps up there. Shared fields guard against duplicate loads and saves, detect unsaved
 * changes by comparing timestamps, and count downloads that keep the service in the foreground.
 */
package com.Talrivia.jennie.solo.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl
{
    /**
     * SharedPreferences file name used only for the not-found markers that markNotFound writes and
     * isMarkedNotFound reads.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Prefix for each not-found marker key; for a cache file named songs the boolean is stored
     * under notfound_songs.
     */
    private static final String NOT_FOUND_PREPEND = "notfound_";

    /**
     * Assigned in onCreate; every broadcast and receiver registration goes through it, so nothing
     * that sends or registers may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Name of the cache file the active map belongs to; empty until switchCache sets it.
     * SAVE_CACHE and LOAD_CACHE fall back to it when no name is given, and download tags each
     * request with it so the receivers can tell whether a result belongs to the active map.
     */
    String currentFileName = "";

    /**
     * A file name waiting to be loaded once the save in flight ends; every saver outcome loads it
     * and clears it, and loadFile clears it when that same name starts loading.
     */
    private String queuedFileName = "";
    /**
     * Name currently handed to the loader, or empty. loadFile refuses to start the same name
     * twice, and the loader receiver acts on non-merge results only when their name matches this
     * field.
     */
    private String loadingFileName;
    /**
     * Name currently handed to the saver, or empty; startSaver skips a request for this name, so
     * only one save per name is in flight, and saver results are ignored unless they match it.
     */
    private String savingFileName;
    /**
     * Stamped by statusBroadcaster on each status change and by the loader receiver after a load;
     * compared against lastSavedTime to decide whether a save is needed.
     */
    private long lastChangeTime;
    /**
     * Set from savingStartTime when a save succeeds. Both timestamps start at 0, so
     * hasUnsavedChanges stays false until the first change is stamped.
     */
    private long lastSavedTime;
    /**
     * When the save in flight started. Changes after it may have missed the saver's copy.
     */
    private long savingStartTime;
    /**
     * Used to replace the foreground notification with progress updates and, on API 26 and later,
     * to create its channel.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates edit the same builder
     * and notification id.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads queued by download that have not yet finished; each finishing path
     * decrements it and, at zero or below, clamps it to 0, saves the cache and leaves the
     * foreground.
     */
    private int activeDownloads;
    /**
     * URIs with a download in progress. It is null whenever empty, since every removal path resets
     * it to null after taking out the last URI, so readers check for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Each receiver field is null while unregistered; onCreate registers only those still null,
     * and onDestroy unregisters and nulls them.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Optional listener that receives each status change after the local STATUS_CHANGE broadcast
     * has been sent.
     */
    private StatusListener externalStatusListener;

    /**
     * Handed to every map the service adopts; it reports a map-level deletion as a DELETED
     * broadcast, or as an ERROR broadcast whose message carries the file path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleted( final String key, final String path, final boolean success )
        {
            if( success )
            {
                broadcastDeleted( key, path );
            }
            else
            {
                broadcastErrorFor( key, getString( R.string.unable_to_delete_file, path ) );
            }
        }
    };

    /**
     * Active map. Declared after deleteListener because field initializers run in order, so the
     * listener already exists here; onCreate replaces it if it is null or the shared EMPTY map,
     * switchCache and mergeCache swap it, and onDestroy sets it to null, which is why the control
     * methods check for null.
     */
    AudioCacheMap cache = new AudioCacheMap( deleteListener );

    /**
     * Attached as statusListener to each map the service adopts, so status changes on the active
     * map are both broadcast and counted as unsaved changes.
     */
    private StatusListener statusBroadcaster = new StatusListener()
    {
        @Override
        public final void onStatusChanged( final String key, final CacheItem.CacheState status )
        {
            // This stamp is what turns hasUnsavedChanges true, so any status change, including
            // those set by download and the receivers, makes the next conditional save run.
            lastChangeTime = System.currentTimeMillis();

            final Intent local = new Intent();

            local.setAction( "com.Talrivia.jennie.solo.offline.AudioCache.broadcast.STATUS_CHANGE" );
            local.addCategory( Intent.CATEGORY_DEFAULT );
            local.putExtra( "com.Talrivia.jennie.solo.offline.extra.STATUS", status.name() );
            local.putExtra( "com.Talrivia.jennie.solo.offline.extra.FILE", key );

            // The broadcast carries the state as its enum name and the item key as FILE.
            broadcastManager.sendBroadcast( local );

            if( externalStatusListener != null )
            {
                externalStatusListener.onStatusChanged( key, status );
            }
        }
    };

    /**
     * Static registry shared by every instance and by the helper services in the process, keyed by
     * cache file name. Created lazily by registerCache, so it stays null until the first
     * registration and getCache checks for that.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    public AudioCacheService()
    {
        super();
    }

    /**
     * Each bind wraps this service in a ServiceBinder, which gives bound clients direct access to
     * the public control methods.
     */
    @Override
    public IBinder onBind( final Intent intent )
    {
        return new ServiceBinder<AudioCacheService>( this );
    }

    /**
     * Sets up the notification channel, makes sure a usable map exists with statusBroadcaster
     * attached, and registers the four receivers; broadcastManager is assigned first because every
     * registration below uses it.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance( this );

        notificationManager = (NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE );

        // NotificationChannel exists only from API 26; the channel id here has to match the one
        // getNotificationBuilder uses, or the download notification has no channel.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            // Create the NotificationChannel (O+)

            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString( R.string.audio_manager_notification_channel ),
                    NotificationManager.IMPORTANCE_LOW
            );

            // Low importance and hidden on the lock screen, with badge, lights and vibration off,
            // so the download notification stays quiet.
            channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );

            channel.setShowBadge( false );
            channel.enableLights( false );
            channel.enableVibration( false );

            notificationManager.createNotificationChannel( channel );
        }

        // The shared EMPTY instance is swapped for a map owned by this service, so the status
        // listener below is never attached to that shared constant.
        if( cache == null || cache == AudioCacheMap.EMPTY )
        {
            cache = new AudioCacheMap( deleteListener );
        }

        cache.statusListener = statusBroadcaster;

        // Registration happens only when the field is null, and onDestroy nulls it after
        // unregistering, so one receiver instance is registered at a time.
        if( downloaderReceiver == null )
        {
            // Register for events from FileDownloader
            final IntentFilter downloaderFilter = new IntentFilter( "com.Talrivia.jennie.solo.offline.FileDownloader.broadcast.DOWNLOADED" );

            downloaderFilter.addAction( "com.Talrivia.jennie.solo.offline.FileDownloader.broadcast.DOWNLOADING" );
            downloaderFilter.addAction( "com.Talrivia.jennie.solo.offline.FileDownloader.broadcast.PROGRESS" );
            downloaderFilter.addAction( "com.Talrivia.jennie.solo.offline.FileDownloader.broadcast.CANCELLED" );
            downloaderFilter.addAction( "com.Talrivia.jennie.solo.offline.FileDownloader.broadcast.ERROR" );

            downloaderFilter.addCategory( Intent.CATEGORY_DEFAULT );

            downloaderReceiver = new FileDownloaderReceiver();

            if( downloaderReceiver != null )
            {
                // These five downloader actions are the only ones FileDownloaderReceiver acts on.
                broadcastManager.registerReceiver( downloaderReceiver, downloaderFilter );
            }
        }

        if( saverReceiver == null )
        {
            // Register for events from AudioCacheSaver
            final IntentFilter saverFilter = new IntentFilter( "com.Talrivia.jennie.solo.offline.AudioCacheSaver.broadcast.SAVED" );

            saverFilter.addAction( "com.Talrivia.jennie.solo.offline.AudioCacheSaver.broadcast.CANCELLED" );
            saverFilter.addAction( "com.Talrivia.jennie.solo.offline.AudioCacheSaver.broadcast.ERROR" );

            saverFilter.addCategory( Intent.CATEGORY_DEFAULT );

            saverReceiver = new AudioCacheSaverReceiver();

            if( saverReceiver != null )
            {
                broadcastManager.registerReceiver( saverReceiver, saverFilter );

                // Clearing the name here means no stale value can make startSaver skip the first
                // save.
                savingFileName = "";
            }
        }

        if( loaderReceiver == null )
        {
            // Register for events from AudioCacheLoader
            final IntentFilter loaderFilter = new IntentFilter( "com.Talrivia.jennie.solo.offline.AudioCacheLoader.broadcast.LOADED" );

            loaderFilter.addAction( "com.Talrivia.jennie.solo.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
            loaderFilter.addAction( "com.Talrivia.jennie.solo.offline.AudioCacheLoader.broadcast.CANCELLED" );
            loaderFilter.addAction( "com.Talrivia.jennie.solo.offline.AudioCacheLoader.broadcast.ERROR" );

            loaderFilter.addCategory( Intent.CATEGORY_DEFAULT );

            loaderReceiver = new AudioCacheLoaderReceiver();

            if( loaderReceiver != null )
            {
                broadcastManager.registerReceiver( loaderReceiver, loaderFilter );

                // Cleared for the same reason, so loadFile accepts the first request for any name.
                loadingFileName = "";
            }
        }

        if( updaterReceiver == null )
        {
            // Register for events from AudioCacheUpdater
            final IntentFilter updaterFilter = new IntentFilter( "com.Talrivia.jennie.solo.offline.AudioCacheUpdater.broadcast.SAVED" );

            updaterFilter.addAction( "com.Talrivia.jennie.solo.offline.AudioCacheUpdater.broadcast.CANCELLED" );
            updaterFilter.addAction( "com.Talrivia.jennie.solo.offline.AudioCacheUpdater.broadcast.ERROR" );

            updaterFilter.addCategory( Intent.CATEGORY_DEFAULT );

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if( updaterReceiver != null )
            {
                broadcastManager.registerReceiver( updaterReceiver, updaterFilter );
            }
        }
    }

    /**
     * Dispatches start requests by action; an unknown or SET_ITEM action does nothing, and every
     * path returns START_NOT_STICKY.
     */
    @Override
    public int onStartCommand( final Intent intent, final int flags, final int startId )
    {
        final String action = intent.getAction();

        // START only brings the service up through onCreate; there is nothing else to do.
        if( action.equals( "com.Talrivia.jennie.solo.offline.AudioCache.action.START" ) )
        {
            // Nothing to do
        }
        else
        {
            if( action.equals( "com.Talrivia.jennie.solo.offline.AudioCache.action.SAVE_CACHE" ) )
            {
                String fileName = intent.getStringExtra( "com.Talrivia.jennie.solo.offline.extra.FILENAME" );

                // A missing or empty FILENAME falls back to currentFileName; if that is empty too,
                // the name stays null or empty and startSaver ignores the request.
                if( fileName == null || fileName.length() == 0 )
                {
                    if( currentFileName != null && currentFileName.length() > 0 )
                    {
                        fileName = currentFileName;
                    }
                }

                // With ONLY_IF_CHANGED set the save runs only when lastChangeTime is later than
                // lastSavedTime; for example, a change at 9000 after a successful save that
                // started at 8000 still saves, while with no change since that save it is skipped.
                // Without the flag it always saves.
                if( !intent.getBooleanExtra( "com.Talrivia.jennie.solo.offline.extra.ONLY_IF_CHANGED", false ) || hasUnsavedChanges() )
                {
                    saveFile( fileName );
                }
            }
            else if( action.equals( "com.Talrivia.jennie.solo.offline.AudioCache.action.LOAD_CACHE" ) )
            {
                // Same fallback as SAVE_CACHE; loadFile then ignores an empty name or one already
                // loading.
                String fileName = intent.getStringExtra( "com.Talrivia.jennie.solo.offline.extra.FILENAME" );

                if( fileName == null || fileName.length() == 0 )
                {
                    if( currentFileName != null && currentFileName.length() > 0 )
                    {
                        fileName = currentFileName;
                    }
                }

                loadFile( fileName );
            }
            else if( action.equals( "com.Talrivia.jennie.solo.offline.AudioCache.action.SET_ITEM" ) )
            {
                // Not handled
            }
            else if( action.equals( "com.Talrivia.jennie.solo.offline.AudioCache.action.DOWNLOAD" ) )
            {
                // Missing OVERWRITE and AUTOPLAY extras default to false, and a missing
                // AUTOPLAY_INTENT arrives as null.
                download( intent.getStringExtra( "com.Talrivia.jennie.solo.offline.extra.FROM_URI" ),
                        intent.getBooleanExtra( "com.Talrivia.jennie.solo.offline.extra.OVERWRITE", false ),
                        intent.getBooleanExtra( "com.Talrivia.jennie.solo.offline.extra.AUTOPLAY", false ),
                        intent.getParcelableExtra( "com.Talrivia.jennie.solo.offline.extra.AUTOPLAY_INTENT" ) );
            }
            else if( action.equals( "com.Talrivia.jennie.solo.offline.AudioCache.action.DELETE" ) )
            {
                // The URI extra is the map key of the item whose cached file should be removed.
                deleteCachedFile( intent.getStringExtra( "com.Talrivia.jennie.solo.offline.extra.FROM_URI" ) );
            }
        }

        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // new start requests are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved( final Intent rootIntent )
    {
        super.onTaskRemoved( rootIntent );
    }

    /**
     * Unregisters the receivers before the final save, so a result from that save never reaches
     * this instance, then detaches the listeners and drops the active map.
     */
    @Override
    public void onDestroy()
    {
        if( downloaderReceiver != null )
        {
            broadcastManager.unregisterReceiver( downloaderReceiver );

            downloaderReceiver = null;
        }

        if( saverReceiver != null )
        {
            broadcastManager.unregisterReceiver( saverReceiver );

            saverReceiver = null;
            savingFileName = "";
        }

        if( loaderReceiver != null )
        {
            broadcastManager.unregisterReceiver( loaderReceiver );

            loaderReceiver = null;
            loadingFileName = "";
        }

        if( updaterReceiver != null )
        {
            broadcastManager.unregisterReceiver( updaterReceiver );

            updaterReceiver = null;
        }

        // saveCurrentCache registers the map in cacheMaps under currentFileName before the saver
        // starts, so the map stays reachable after the reference is dropped below.
        saveCurrentCache();

        // Detach the listeners from the cache
        if( cache != null )
        {
            // After detaching, the registered map no longer calls back into this destroyed service
            // when its status changes or items are deleted.
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        // From here on every control method sees a null map and returns its default.
        cache = null;

        super.onDestroy();
    }

    /**
     * Returning true asks the platform to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind( final Intent intent )
    {
        return true;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * A null map removes the entry for the name; a null or empty name is ignored. The checks
     * matter because ConcurrentHashMap rejects null keys and values.
     */
    public static void registerCache( final String fileName, final AudioCacheMap map )
    {
        if( fileName != null && fileName.length() > 0 )
        {
            if( cacheMaps == null )
            {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if( cacheMaps != null )
            {
                if( map != null )
                {
                    cacheMaps.put( fileName, map );
                }
                else
                {
                    cacheMaps.remove( fileName );
                }
            }
        }
    }

    /**
     * Saves the active map under currentFileName only when there are unsaved changes; called when
     * downloads end and in onDestroy.
     */
    private void saveCurrentCache()
    {
        if( hasUnsavedChanges() )
        {
            startSaver( currentFileName, cache );
        }
    }

    /**
     * Reads the marker that markNotFound writes. The name must not be null because its length is
     * read directly; an empty name returns false without touching preferences.
     */
    static boolean isMarkedNotFound( final Context context, final String fileName )
    {
        if( fileName.length() > 0 )
        {
            final SharedPreferences prefs = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );

            if( prefs != null )
            {
                return prefs.getBoolean( NOT_FOUND_PREPEND + fileName, false );
            }
        }

        return false;
    }

    /**
     * Stores the marker with apply, which writes to disk asynchronously, while the in-memory value
     * is visible to isMarkedNotFound at once.
     */
    private static void markNotFound( final Context context, final String fileName )
    {
        if( fileName != null && fileName.length() > 0 )
        {
            final SharedPreferences prefs = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );

            if( prefs != null )
            {
                final SharedPreferences.Editor editor = prefs.edit();

                if( editor != null )
                {
                    editor.putBoolean( NOT_FOUND_PREPEND + fileName, true );

                    editor.apply();
                }
            }
        }
    }

    /**
     * Strict comparison: a change stamped at 5000 against a save stamp of 5000 counts as saved,
     * while 5001 counts as unsaved.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Starts the saver unless the name is null or empty, the map is null, or a save for that same
     * name is already in flight.
     */
    private void startSaver( final String fileName, final AudioCacheMap cache )
    {
        if( fileName != null && fileName.length() > 0 && cache != null && !fileName.equals( savingFileName ) )
        {
            // Start up a service to save the cache
            final Intent intent = new Intent( this, AudioCacheSaver.class );

            // The map is registered before the intent goes out, so the saver can look it up by the
            // file name it receives.
            registerCache( fileName, cache );
            intent.putExtra( "com.Talrivia.jennie.solo.offline.extra.FILENAME", fileName );

            savingFileName = fileName;
            // Recorded so a successful SAVED can set lastSavedTime to the start of this save
            // rather than to its end.
            savingStartTime = System.currentTimeMillis();

            // On API 26 and later, a service started this way must call startForeground soon after
            // starting, or the platform stops it.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
            {
                ContextCompat.startForegroundService( this, intent );
            }
            else
            {
                startService( intent );
            }
        }
    }

    /**
     * Adopts the map loaded from another file, merges the active map into it, then deletes that
     * file and marks it not found. Returns true only when the name is non-empty, differs from
     * currentFileName and has a map registered.
     */
    private boolean mergeCache( final String fileName )
    {
        // Example: with current file a and loaded file b, b's map calls merge with a's map,
        // becomes active, is registered under a, and b's file is deleted and its registry entry
        // removed.
        if( fileName != null && fileName.length() > 0 && !fileName.equals( currentFileName ) )
        {
            final AudioCacheMap newCache = getCache( fileName );

            if( newCache != null )
            {
                if( newCache != null )
                {
                    newCache.deleteListener = deleteListener;
                    newCache.statusListener = statusBroadcaster;

                    // Merging is skipped when the loaded map already is the active one or there is
                    // no active map to merge in.
                    if( newCache != cache && cache != null )
                    {
                        newCache.merge( cache );
                    }

                    cache = newCache;
                    // The adopted map is re-registered under the current name, since its own name
                    // is removed from the registry below.
                    registerCache( currentFileName, cache );
                }

                // getFileStreamPath resolves the name inside the app's private files directory.
                final File file = getFileStreamPath( fileName );
                final String path = file.getAbsolutePath();

                // Delete original
                if( file.exists() )
                {
                    // The deletion runs as a task whose result is ignored; the map has already
                    // been merged in, so a failed delete leaves only the stale file.
                    final FileDeleteTask task = new FileDeleteTask( new FileDeleteTask.Callback()
                    {
                        @Override
                        public final void onComplete( final boolean success )
                        {
                            // The result is ignored
                        }
                    } );

                    task.execute( path );
                }

                // Marking the file lets isMarkedNotFound report it as gone even if the
                // asynchronous delete has not finished.
                markNotFound( AudioCacheService.this, fileName );

                if( fileName != null && fileName.length() > 0 && cacheMaps != null )
                {
                    cacheMaps.remove( fileName );
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getCache( final String fileName )
    {
        if( fileName != null && fileName.length() > 0 && cacheMaps != null )
        {
            return cacheMaps.get( fileName );
        }

        return null;
    }

    /**
     * Makes the map registered under fileName active and sets currentFileName in both branches.
     * With no registered map it starts a new empty one, registers it and starts a load; otherwise
     * it adopts the registered map and, when replace is true, merges the old active map into it.
     */
    final void switchCache( final String fileName, final boolean replace )
    {
        AudioCacheMap newCache = getCache( fileName );

        if( newCache == null )
        {
            cache = new AudioCacheMap( deleteListener );
            cache.statusListener = statusBroadcaster;

            registerCache( fileName, cache );

            // The loaded result arrives later through AudioCacheLoaderReceiver; until then the
            // active map is the empty one just created.
            loadFile( fileName );
        }
        else
        {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusBroadcaster;

            // Merging is skipped when the registered map already is the active one, so a map is
            // never merged into itself.
            if( replace && cache != null && newCache != cache )
            {
                newCache.merge( cache );
            }

            cache = newCache;
        }

        currentFileName = fileName;
    }

    /**
     * Hands fileName to the loader unless the name is null or empty or is already loading; the
     * name stays in loadingFileName until a matching loader result clears it.
     */
    final void loadFile( final String fileName )
    {
        if( fileName != null && fileName.length() > 0 && !fileName.equals( loadingFileName ) )
        {
            final Intent loadIntent = new Intent( this, AudioCacheLoader.class );

            loadIntent.putExtra( "com.Talrivia.jennie.solo.offline.extra.FILENAME", fileName );

            loadingFileName = fileName;

            startService( loadIntent );

            // A queued request for this name is now being served, so it is cleared and the saver
            // receiver does not load it a second time.
            if( fileName.equals( queuedFileName ) )
            {
                queuedFileName = "";
            }
        }
    }

    /**
     * Saves the active map under fileName, which need not equal currentFileName; startSaver
     * applies the duplicate and empty-name guards.
     */
    final void saveFile( final String fileName )
    {
        startSaver( fileName, cache );
    }

    /**
     * Error broadcast without a message; FILE is sent as an empty string.
     */
    final void broadcastError()
    {
        final Intent error = new Intent();

        error.setAction( "com.Talrivia.jennie.solo.offline.AudioCache.broadcast.ERROR" );
        error.addCategory( Intent.CATEGORY_DEFAULT );
        error.putExtra( "com.Talrivia.jennie.solo.offline.extra.FILE", "" );

        broadcastManager.sendBroadcast( error );
    }

    /**
     * LOADED reports the file name under the FILENAME extra.
     */
    final void broadcastLoaded( final String fileName )
    {
        final Intent complete = new Intent();

        complete.setAction( "com.Talrivia.jennie.solo.offline.AudioCache.broadcast.LOADED" );
        complete.addCategory( Intent.CATEGORY_DEFAULT );
        complete.putExtra( "com.Talrivia.jennie.solo.offline.extra.FILENAME", fileName );

        broadcastManager.sendBroadcast( complete );
    }

    /**
     * DOWNLOADED reports the map key under FROM_URI and the local file under TO_PATH.
     */
    final void broadcastDownloaded( final String fromURI, final String toPath )
    {
        final Intent download = new Intent();

        download.setAction( "com.Talrivia.jennie.solo.offline.AudioCache.broadcast.DOWNLOADED" );
        download.addCategory( Intent.CATEGORY_DEFAULT );
        download.putExtra( "com.Talrivia.jennie.solo.offline.extra.FROM_URI", fromURI );
        download.putExtra( "com.Talrivia.jennie.solo.offline.extra.TO_PATH", toPath );

        broadcastManager.sendBroadcast( download );
    }

    /**
     * Uses the same extra keys as broadcastDownloaded, so listeners read both events the same way;
     * for map-level deletions the key comes from the map.
     */
    final void broadcastDeleted( final String fromURI, final String toPath )
    {
        final Intent delete = new Intent();

        delete.setAction( "com.Talrivia.jennie.solo.offline.AudioCache.broadcast.DELETED" );
        delete.addCategory( Intent.CATEGORY_DEFAULT );
        delete.putExtra( "com.Talrivia.jennie.solo.offline.extra.FROM_URI", fromURI );
        delete.putExtra( "com.Talrivia.jennie.solo.offline.extra.TO_PATH", toPath );

        broadcastManager.sendBroadcast( delete );
    }

    /**
     * Sent for both loader and saver cancellations; only the file name identifies which operation
     * was cancelled.
     */
    final void broadcastCancelled( final String fileName )
    {
        final Intent complete = new Intent();

        complete.setAction( "com.Talrivia.jennie.solo.offline.AudioCache.broadcast.CANCELLED" );
        complete.addCategory( Intent.CATEGORY_DEFAULT );
        complete.putExtra( "com.Talrivia.jennie.solo.offline.extra.FILENAME", fileName );

        broadcastManager.sendBroadcast( complete );
    }

    /**
     * Error broadcast carrying a message, with the key or file name under FILE.
     */
    final void broadcastErrorFor( final String fileName, final String errorMessage )
    {
        final Intent error = new Intent();

        error.setAction( "com.Talrivia.jennie.solo.offline.AudioCache.broadcast.ERROR" );
        error.addCategory( Intent.CATEGORY_DEFAULT );
        error.putExtra( "com.Talrivia.jennie.solo.offline.extra.ERROR_MESSAGE", errorMessage );
        error.putExtra( "com.Talrivia.jennie.solo.offline.extra.FILE", fileName );

        broadcastManager.sendBroadcast( error );
    }

    /*********************************************************************************************************************************
     *                                                                                                                               *
     * Implementation of AudioCacheControl                                                                                           *
     *                                                                                                                               *
     *********************************************************************************************************************************/

    public final void setStatus( final String key, final CacheItem.CacheState status )
    {
        // Does nothing after onDestroy, or at any other time the active map is null.
        if( cache != null )
        {
            cache.setStatus( key, status );
        }
    }

    public final void setProgress( final String key, final int progress )
    {
        // Same null rule as setStatus; the value goes to the active map unchanged.
        if( cache != null )
        {
            cache.setProgress( key, progress );
        }
    }

    public final void setCacheFlag( final String key, final boolean value )
    {
        if( cache != null )
        {
            cache.setCached( key, value );
        }
    }

    public final boolean isCached( final String key )
    {
        // False both when the key is not cached and when there is no active map.
        if( cache != null )
        {
            return cache.isCached( key );
        }

        return false;
    }

    /**
     * False both when the key has no entry and when there is no active map.
     */
    public final boolean hasEntry( final String key )
    {
        if( cache != null )
        {
            return cache.hasEntry( key );
        }

        return false;
    }

    /**
     * Shortcut for a download without overwrite, without autoplay and without an autoplay intent.
     */
    public final boolean downloadFile( final String uri )
    {
        return download( uri, false, false, null );
    }

    /**
     * True only for a non-null URI present in pendingDownloads; a null set means nothing is
     * pending.
     */
    final boolean isDownloading( final String uri )
    {
        return pendingDownloads != null && uri != null && pendingDownloads.contains( uri );
    }

    /**
     * Creates the set on first use; adding a URI that is already present leaves it unchanged.
     */
    private void addPendingDownload( final String uri )
    {
        if( pendingDownloads == null )
        {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }

        pendingDownloads.add( uri );
    }

    /**
     * Returns true when the URI is already downloading, already cached with its file present, or
     * newly queued. Returns false when there is no map, the URI is null or empty, or
     * NetworkChecker reports no network.
     */
    public final boolean download( final String uri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent )
    {
        // A second request for a pending URI returns true without queuing again, so
        // activeDownloads is not raised twice for it.
        if( isDownloading( uri ) )
        {
            return true;
        }

        if( cache != null && uri != null && uri.length() > 0 )
        {
            // With overwrite the cache check is skipped and a new download always starts.
            if( !overwrite && cache.isCached( uri ) )
            {
                final String filePath = cache.getFilePath( uri );

                // If the item is flagged cached but its file is missing, control falls through to
                // a fresh download.
                if( new File( filePath ).exists() )
                {
                    // The status is reset to READY before ALREADY_IN_CACHE is sent, so listeners
                    // see a final state.
                    cache.setStatus( uri, CacheItem.CacheState.READY );

                    final Intent intent = new Intent();

                    intent.setAction( "com.Talrivia.jennie.solo.offline.AudioCache.broadcast.ALREADY_IN_CACHE" );
                    intent.addCategory( Intent.CATEGORY_DEFAULT );
                    intent.putExtra( "com.Talrivia.jennie.solo.offline.extra.FROM_URI", uri );
                    intent.putExtra( "com.Talrivia.jennie.solo.offline.extra.TO_PATH", filePath );

                    broadcastManager.sendBroadcast( intent );

                    return true;
                }
            }

            if( NetworkChecker.isAvailable() )
            {
                final String filePath;

                // QUEUED is set before any file work; through statusBroadcaster it also stamps
                // lastChangeTime.
                cache.setStatus( uri, CacheItem.CacheState.QUEUED );

                // mkdirs returns false when the directory already exists; the result is not needed
                // because only the path matters here.
                new File( cache.getDirectory() ).mkdirs();

                // The new path is stored in the map before the downloader starts, and the intent
                // reads it back from the map.
                filePath = cache.createFilePath( uri );

                cache.setFilePath( uri, filePath );

                final Intent downloadIntent = new Intent( this, FileDownloader.class );

                downloadIntent.putExtra( "com.Talrivia.jennie.solo.offline.extra.FROM_URI", uri );
                downloadIntent.putExtra( "com.Talrivia.jennie.solo.offline.extra.TO_PATH", cache.getFilePath( uri ) );

                downloadIntent.putExtra( "com.Talrivia.jennie.solo.offline.extra.ACCEPT_HEADER", "audio/*" );

                downloadIntent.putExtra( "com.Talrivia.jennie.solo.offline.extra.AUTOPLAY", autoplay );
                // Tags the request with the active file name; when results come back, the
                // receivers compare this tag with currentFileName to decide whether the result
                // belongs to the active map or must go to the updater.
                downloadIntent.putExtra( "com.Talrivia.jennie.solo.offline.extra.AUDIO_CACHE_FILENAME", currentFileName );
                downloadIntent.putExtra( "com.Talrivia.jennie.solo.offline.extra.TIMESTAMP", System.currentTimeMillis() );

                if( autoplayIntent != null )
                {
                    downloadIntent.putExtra( "com.Talrivia.jennie.solo.offline.extra.AUTOPLAY_INTENT", autoplayIntent );
                }

                // The downloader is always sent false here; the overwrite parameter only decides
                // whether the cache check above runs.
                downloadIntent.putExtra( "com.Talrivia.jennie.solo.offline.extra.OVERWRITE", false );

                // HTML responses are not accepted as audio
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();

                unacceptableMimeTypes.add( "text/html" );

                downloadIntent.putStringArrayListExtra( "com.Talrivia.jennie.solo.offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes );

                // Responses whose type is text/html are rejected by the list added above.
                startService( downloadIntent );

                // Starts with empty content text; PROGRESS broadcasts fill in the file name and
                // progress bar later.
                final Notification notification = getNotificationBuilder()
                        .setContentText( "" )
                        .build();

                // Only a queued download is counted and takes the service to the foreground.
                activeDownloads++;

                // Each queued download calls startForeground with the same id, which replaces the
                // existing notification instead of adding another.
                startForeground( R.id.audio_download_notification, notification );

                // Added after starting the downloader; the DOWNLOADING broadcast adds the same URI
                // again without effect.
                addPendingDownload( uri );

                return true;
            }
        }

        return false;
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built on first use against the audio_cache channel, ongoing and alerting only once, so
        // repeated progress updates stay silent.
        if( notificationBuilder == null )
        {
            notificationBuilder = new NotificationCompat.Builder( getApplicationContext(), "audio_cache" )
                    .setContentTitle( getString( R.string.status_downloading ) )
                    .setCategory( Notification.CATEGORY_SERVICE )
                    .setSmallIcon( android.R.drawable.stat_sys_download )
                    .setTicker( "" )
                    .setOnlyAlertOnce( true )
                    .setOngoing( true )
                    .setShowWhen( false );
        }

        return notificationBuilder;
    }

    public final boolean deleteCachedFile( final String uri )
    {
        // Returns false when there is no map, the URI is null or empty, network is unavailable, or
        // the key is not cached; otherwise true.
        if( cache != null && uri != null && uri.length() > 0 && NetworkChecker.isAvailable() )
        {
            if( cache.isCached( uri ) )
            {
                final String path = cache.getFilePath( uri );

                if( path != null && path.length() > 0 )
                {
                    // If the file exists, deletion runs asynchronously and the map is updated only
                    // in the callback after it succeeds.
                    if( new File( path ).exists() )
                    {
                        final FileDeleteTask task = new FileDeleteTask( new FileDeleteTask.Callback()
                        {
                            @Override
                            public final void onComplete( final boolean success )
                            {
                                // On success the flag is cleared and the status set to READY
                                // before DELETED is sent; on failure an error naming the path goes
                                // out and the cache flag stays set.
                                if( success )
                                {
                                    cache.setCached( uri, false );
                                    cache.setStatus( uri, CacheItem.CacheState.READY );

                                    broadcastDeleted( uri, path );
                                }
                                else
                                {
                                    broadcastErrorFor( uri, getString( R.string.unable_to_delete_file, path ) );
                                }
                            }
                        } );

                        task.execute( path );

                        return true;
                    }

                    // The file is already gone, so only the flag and status are reset and no
                    // DELETED broadcast is sent.
                    cache.setCached( uri, false );
                    cache.setStatus( uri, CacheItem.CacheState.READY );
                }

                // Also reached when the stored path is null or empty, in which case nothing
                // changes but true is still returned.
                return true;
            }
        }

        return false;
    }

    public final String getFilePath( final String key )
    {
        // An empty string, never null, when there is no active map.
        if( cache != null )
        {
            return cache.getFilePath( key );
        }

        return "";
    }

    public final CacheItem getItem( final String key )
    {
        if( cache != null )
        {
            return cache.getItem( key );
        }

        // An empty item instead of null when there is no active map.
        return CacheItem.empty();
    }

    /*********************************************************************************************************************************
     *                                                                                                                               *
     * Broadcast receivers                                                                                                           *
     *                                                                                                                               *
     *********************************************************************************************************************************/

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Applies downloader results to the active map when the request was tagged with
         * currentFileName or the map already has an entry for the URI, and keeps activeDownloads
         * and pendingDownloads in step.
         */
        @Override
        public void onReceive( final Context context, final Intent intent )
        {
            final String action = intent.getAction();
            final String fileName = intent.getStringExtra( "com.Talrivia.jennie.solo.offline.extra.AUDIO_CACHE_FILENAME" );
            // True only when the request was tagged with the name that is current now; a download
            // started before the active file changed fails this check.
            final boolean inCurrentFile = fileName != null && fileName.equals( currentFileName );

            // This is a plain if, not part of the chain below; DOWNLOADING cannot also match
            // DOWNLOADED, so at most one branch runs.
            if( "com.Talrivia.jennie.solo.offline.FileDownloader.broadcast.DOWNLOADING".equals( action ) )
            {
                final String uri = intent.getStringExtra( "com.Talrivia.jennie.solo.offline.extra.FROM_URI" );

                if( uri != null && uri.length() > 0 && ( inCurrentFile || cache.hasEntry( uri ) ) )
                {
                    final String path = intent.getStringExtra( "com.Talrivia.jennie.solo.offline.extra.TO_PATH" );

                    cache.setStatus( uri, CacheItem.CacheState.DOWNLOADING );

                    // Re-adding the URI means a download that started outside download still
                    // counts as pending, so a later finishing broadcast finds it through
                    // isDownloading.
                    addPendingDownload( uri );

                    final Intent download = new Intent();

                    download.setAction( "com.Talrivia.jennie.solo.offline.AudioCache.broadcast.DOWNLOADING" );
                    download.addCategory( Intent.CATEGORY_DEFAULT );
                    download.putExtra( "com.Talrivia.jennie.solo.offline.extra.FROM_URI", uri );
                    download.putExtra( "com.Talrivia.jennie.solo.offline.extra.TO_PATH", path );

                    broadcastManager.sendBroadcast( download );
                }
            }

            if( "com.Talrivia.jennie.solo.offline.FileDownloader.broadcast.DOWNLOADED".equals( action ) )
            {
                final String uri = intent.getStringExtra( "com.Talrivia.jennie.solo.offline.extra.FROM_URI" );

                if( uri != null && uri.length() > 0 )
                {
                    // A result for another file still updates the active map when that map holds
                    // the same URI.
                    if( inCurrentFile || cache.hasEntry( uri ) )
                    {
                        final String path = intent.getStringExtra( "com.Talrivia.jennie.solo.offline.extra.TO_PATH" );

                        // The cache flag is set before the status, so the status change listener
                        // already sees the item as cached.
                        cache.setCached( uri, true );
                        cache.setStatus( uri, CacheItem.CacheState.DOWNLOADED );

                        // The autoplay intent is sent once the file is in place; a cancelled
                        // pending intent is ignored.
                        if( intent.getBooleanExtra( "com.Talrivia.jennie.solo.offline.extra.AUTOPLAY", false ) )
                        {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra( "com.Talrivia.jennie.solo.offline.extra.AUTOPLAY_INTENT" );

                            if( autoplayIntent != null )
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch( PendingIntent.CanceledException e )
                                {
                                }
                            }
                        }

                        // Decided before the URI is removed below, because isDownloading reads
                        // pendingDownloads and would return false once the URI is gone.
                        final boolean decrement = inCurrentFile || isDownloading( uri );

                        if( pendingDownloads != null )
                        {
                            pendingDownloads.remove( uri );

                            if( pendingDownloads.isEmpty() )
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded( uri, path );

                        // Example: two downloads queued give 2; the first DOWNLOADED leaves 1 and
                        // the service stays in the foreground, the second reaches 0, triggers a
                        // conditional save and stops the foreground with its notification removed.
                        if( decrement )
                        {
                            activeDownloads--;

                            if( activeDownloads <= 0 )
                            {
                                activeDownloads = 0;

                                saveCurrentCache();

                                stopForeground( true );
                            }
                        }
                    }

                    // A result tagged with another file is forwarded to the updater, which writes
                    // it into that file's cache, even when the active map was also updated above.
                    if( !inCurrentFile )
                    {
                        // Add the file to its correct cache map
                        final String filePath = intent.getStringExtra( "com.Talrivia.jennie.solo.offline.extra.TO_PATH" );

                        // All three values are required; the updater is not started if any is
                        // missing or empty.
                        if( fileName != null && !fileName.isEmpty() && uri != null && !uri.isEmpty()
                                && filePath != null && !filePath.isEmpty() )
                        {
                            final Intent updateIntent = new Intent( "com.Talrivia.jennie.solo.offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), com.Talrivia.jennie.solo.offline.AudioCacheUpdater.class );

                            if( intent != null )
                            {
                                // The downloader's extras are copied first, so autoplay settings
                                // pass through, and the explicit key and path below override any
                                // copied values.
                                updateIntent.putExtras( intent.getExtras() );
                            }

                            updateIntent.putExtra( "com.Talrivia.jennie.solo.offline.extra.AUDIO_CACHE_FILENAME", fileName );
                            updateIntent.putExtra( "com.Talrivia.jennie.solo.offline.extra.KEY", uri );
                            updateIntent.putExtra( "com.Talrivia.jennie.solo.offline.extra.PATH", filePath );

                            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
                            {
                                // Started as a foreground service on API 26 and later, like the
                                // saver.
                                ContextCompat.startForegroundService( AudioCacheService.this, updateIntent );
                            }
                            else
                            {
                                startService( updateIntent );
                            }
                        }
                    }
                }
            }
            else if( "com.Talrivia.jennie.solo.offline.FileDownloader.broadcast.PROGRESS".equals( action ) )
            {
                final String uri = intent.getStringExtra( "com.Talrivia.jennie.solo.offline.extra.FROM_URI" );

                if( uri != null && uri.length() > 0 )
                {
                    // Progress is shown only for downloads that match the active file or map;
                    // other progress broadcasts are dropped.
                    if( inCurrentFile || cache.hasEntry( uri ) )
                    {
                        final long progressBytes = intent.getLongExtra( "com.Talrivia.jennie.solo.offline.extra.PROGRESS_BYTES", 0L );
                        final long totalBytes = intent.getLongExtra( "com.Talrivia.jennie.solo.offline.extra.TOTAL_BYTES", 0L );

                        // Progress is only shown in the notification
                        final String path = intent.getStringExtra( "com.Talrivia.jennie.solo.offline.extra.TO_PATH" );
                        // The label is the last path segment, for example track.mp3 from
                        // /files/audio/track.mp3; a backslash is tried when no forward slash
                        // exists, and a path without separators is used as it is.
                        String name = "";

                        if( path != null )
                        {
                            int slashIndex = path.lastIndexOf( '/' );

                            if( slashIndex < 0 )
                            {
                                slashIndex = path.lastIndexOf( '\\' );
                            }

                            if( slashIndex >= 0 )
                            {
                                name = path.substring( slashIndex + 1 );
                            }
                            else
                            {
                                name = path;
                            }
                        }

                        // A determinate progress bar with total bytes as the maximum and the bytes
                        // received so far as the current value.
                        final Notification notification = getNotificationBuilder()
                                .setContentText( name )
                                .setProgress( (int)totalBytes, (int)progressBytes, false )
                                .build();

                        // Reusing the foreground notification id updates the existing download
                        // notification in place.
                        notificationManager.notify( R.id.audio_download_notification, notification );
                    }
                }
            }
            else if( "com.Talrivia.jennie.solo.offline.FileDownloader.broadcast.CANCELLED".equals( action ) )
            {
                final String uri = intent.getStringExtra( "com.Talrivia.jennie.solo.offline.extra.FROM_URI" );

                if( uri != null && uri.length() > 0 )
                {
                    if( inCurrentFile || cache.hasEntry( uri ) )
                    {
                        // CANCELLED is set on the item even when it does not count toward the
                        // active downloads.
                        cache.setStatus( uri, CacheItem.CacheState.CANCELLED );

                        // Counted only for the current file or a pending URI, so a cancellation of
                        // a download this service never counted does not lower activeDownloads.
                        final boolean decrement = inCurrentFile || isDownloading( uri );

                        if( decrement )
                        {
                            if( pendingDownloads != null )
                            {
                                pendingDownloads.remove( uri );

                                if( pendingDownloads.isEmpty() )
                                {
                                    pendingDownloads = null;
                                }
                            }

                            // The same zero handling as for DOWNLOADED: clamp to 0, save if needed
                            // and leave the foreground.
                            activeDownloads--;

                            if( activeDownloads <= 0 )
                            {
                                activeDownloads = 0;

                                saveCurrentCache();

                                stopForeground( true );
                            }
                        }
                    }
                }
            }
            else if( "com.Talrivia.jennie.solo.offline.FileDownloader.broadcast.ERROR".equals( action ) )
            {
                final String uri = intent.getStringExtra( "com.Talrivia.jennie.solo.offline.extra.FROM_URI" );

                if( uri != null && uri.length() > 0 )
                {
                    if( inCurrentFile || cache.hasEntry( uri ) )
                    {
                        // The ERROR status is set before the broadcast, so listeners of both see
                        // the same state.
                        cache.setStatus( uri, CacheItem.CacheState.ERROR );

                        final String errorMessage = intent.getStringExtra( "com.Talrivia.jennie.solo.offline.extra.ERROR_MESSAGE" );

                        if( errorMessage != null && errorMessage.length() > 0 )
                        {
                            // The downloader's message goes out in the ERROR_MESSAGE extra, with
                            // the URI as FILE. When there is no message, broadcastError sends an
                            // empty FILE.
                            broadcastErrorFor( uri, errorMessage );
                        }
                        else
                        {
                            broadcastError();
                        }

                        // Counting and foreground handling match the DOWNLOADED and CANCELLED
                        // branches.
                        final boolean decrement = inCurrentFile || isDownloading( uri );

                        if( decrement )
                        {
                            if( pendingDownloads != null )
                            {
                                pendingDownloads.remove( uri );

                                if( pendingDownloads.isEmpty() )
                                {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;

                            if( activeDownloads <= 0 )
                            {
                                activeDownloads = 0;

                                saveCurrentCache();

                                stopForeground( true );
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * Handles loader results. Merge-and-delete results fold another file into the active map;
         * other results are accepted only for currentFileName or for the name in loadingFileName.
         */
        @Override
        public void onReceive( final Context context, final Intent intent )
        {
            final String action = intent.getAction();

            if( "com.Talrivia.jennie.solo.offline.AudioCacheLoader.broadcast.LOADED".equals( action ) )
            {
                final String fileName = intent.getStringExtra( "com.Talrivia.jennie.solo.offline.extra.FILENAME" );

                if( fileName != null && fileName.length() > 0 )
                {
                    // With MERGE_AND_DELETE the loaded map is merged regardless of
                    // loadingFileName, and LOADED is broadcast only when mergeCache succeeds.
                    if( intent.getBooleanExtra( "com.Talrivia.jennie.solo.offline.extra.MERGE_AND_DELETE", false ) )
                    {
                        if( mergeCache( fileName ) )
                        {
                            // Stamped so the merged content counts as unsaved and a later
                            // conditional save writes it out.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded( fileName );
                        }
                    }
                    else if( fileName.equals( currentFileName ) )
                    {
                        // switchCache finds the freshly loaded map in the registry and, with
                        // replace true, merges the map that was active while loading into it.
                        switchCache( fileName, true );

                        if( fileName.equals( queuedFileName ) )
                        {
                            queuedFileName = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded( fileName );

                        // Cleared last, after the broadcast, so a LOAD_CACHE triggered by a LOADED
                        // listener for the same name is still treated as a duplicate.
                        loadingFileName = "";
                    }
                    else if( fileName.equals( loadingFileName ) )
                    {
                        // Another file's map stays registered under its name for a later switch.
                        broadcastLoaded( fileName );

                        // A file other than the current one is loaded only into the registry; it
                        // becomes active later through switchCache.
                        loadingFileName = "";
                    }
                }
            }
            else if( "com.Talrivia.jennie.solo.offline.AudioCacheLoader.broadcast.CANCELLED".equals( action ) )
            {
                final String fileName = intent.getStringExtra( "com.Talrivia.jennie.solo.offline.extra.FILENAME" );

                // A cancellation for any name other than the one loading is ignored.
                if( fileName != null && fileName.equals( loadingFileName ) )
                {
                    broadcastCancelled( fileName );

                    loadingFileName = "";
                }
            }
            else if( "com.Talrivia.jennie.solo.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) )
            {
                final String fileName = intent.getStringExtra( "com.Talrivia.jennie.solo.offline.extra.FILENAME" );

                // A missing merge source is only recorded as not found; no error is broadcast.
                if( intent.getBooleanExtra( "com.Talrivia.jennie.solo.offline.extra.MERGE_AND_DELETE", false ) )
                {
                    markNotFound( AudioCacheService.this, fileName );
                }
                else if( fileName != null && fileName.equals( loadingFileName ) )
                {
                    // The error broadcast carries no file name; loadingFileName is cleared so the
                    // name can be requested again.
                    broadcastError();

                    loadingFileName = "";
                }
            }
            else if( "com.Talrivia.jennie.solo.offline.AudioCacheLoader.broadcast.ERROR".equals( action ) )
            {
                final String fileName = intent.getStringExtra( "com.Talrivia.jennie.solo.offline.extra.FILENAME" );

                // Errors for merge-and-delete loads are dropped silently.
                if( !intent.getBooleanExtra( "com.Talrivia.jennie.solo.offline.extra.MERGE_AND_DELETE", false ) )
                {
                    if( fileName != null && fileName.equals( loadingFileName ) )
                    {
                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * Handles saver results for the name in savingFileName only; every outcome clears it and
         * then starts any queued load.
         */
        @Override
        public void onReceive( final Context context, final Intent intent )
        {
            final String action = intent.getAction();

            if( "com.Talrivia.jennie.solo.offline.AudioCacheSaver.broadcast.SAVED".equals( action ) )
            {
                final String fileName = intent.getStringExtra( "com.Talrivia.jennie.solo.offline.extra.FILENAME" );

                if( fileName != null && fileName.equals( savingFileName ) )
                {
                    // lastSavedTime is the time the save started, so a change made while the saver
                    // ran stays unsaved. Example: a save started at 5000 and a change at 5500 keep
                    // hasUnsavedChanges true after SAVED at 6000.
                    lastSavedTime = savingStartTime;

                    final Intent complete = new Intent();

                    complete.setAction( "com.Talrivia.jennie.solo.offline.AudioCache.broadcast.SAVED" );
                    complete.addCategory( Intent.CATEGORY_DEFAULT );
                    complete.putExtra( "com.Talrivia.jennie.solo.offline.extra.FILENAME", fileName );

                    broadcastManager.sendBroadcast( complete );

                    // Cleared before the queued load starts, so a new save for this name is
                    // accepted again.
                    savingFileName = "";

                    // The queued name is loaded through loadFile, which skips it if it is already
                    // loading.
                    if( queuedFileName != null && queuedFileName.length() > 0 )
                    {
                        loadFile( queuedFileName );

                        queuedFileName = "";
                    }
                }
            }
            else if( "com.Talrivia.jennie.solo.offline.AudioCacheSaver.broadcast.CANCELLED".equals( action ) )
            {
                final String fileName = intent.getStringExtra( "com.Talrivia.jennie.solo.offline.extra.FILENAME" );

                // lastSavedTime is left unchanged here, so the changes stay unsaved and the next
                // conditional save runs.
                if( fileName != null && fileName.equals( savingFileName ) )
                {
                    broadcastCancelled( fileName );

                    // Cleared so a new save for the same name can start.
                    savingFileName = "";

                    if( queuedFileName != null && queuedFileName.length() > 0 )
                    {
                        loadFile( queuedFileName );

                        queuedFileName = "";
                    }
                }
            }
            else if( "com.Talrivia.jennie.solo.offline.AudioCacheSaver.broadcast.ERROR".equals( action ) )
            {
                final String fileName = intent.getStringExtra( "com.Talrivia.jennie.solo.offline.extra.FILENAME" );

                if( fileName != null && fileName.equals( savingFileName ) )
                {
                    // As with cancellation, nothing counts as saved and the queued load still
                    // proceeds.
                    broadcastError();

                    savingFileName = "";

                    if( queuedFileName != null && queuedFileName.length() > 0 )
                    {
                        loadFile( queuedFileName );

                        queuedFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * Handles updater results for downloads forwarded to another file's cache. Only URIs still
         * pending change the counters, so downloads already counted down by FileDownloaderReceiver
         * are not counted twice.
         */
        @Override
        public void onReceive( final Context context, final Intent intent )
        {
            final String action = intent.getAction();

            // SAVED means the updater stored the key and path in the other file's cache.
            if( "com.Talrivia.jennie.solo.offline.AudioCacheUpdater.broadcast.SAVED".equals( action ) )
            {
                final String uri = intent.getStringExtra( "com.Talrivia.jennie.solo.offline.extra.KEY" );

                if( uri != null && uri.length() > 0 )
                {
                    final String path = intent.getStringExtra( "com.Talrivia.jennie.solo.offline.extra.PATH" );

                    // The autoplay intent passed through with the copied extras is sent here; a
                    // cancelled intent is ignored.
                    if( intent.getBooleanExtra( "com.Talrivia.jennie.solo.offline.extra.AUTOPLAY", false ) )
                    {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra( "com.Talrivia.jennie.solo.offline.extra.AUTOPLAY_INTENT" );

                        if( autoplayIntent != null )
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch( PendingIntent.CanceledException e )
                            {
                            }
                        }
                    }

                    // When the active map also had an entry, FileDownloaderReceiver already
                    // removed the URI and decremented, so only the DOWNLOADED broadcast below is
                    // sent.
                    if( isDownloading( uri ) )
                    {
                        if( pendingDownloads != null )
                        {
                            pendingDownloads.remove( uri );

                            if( pendingDownloads.isEmpty() )
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded( uri, path );

                        activeDownloads--;

                        if( activeDownloads <= 0 )
                        {
                            activeDownloads = 0;

                            saveCurrentCache();

                            stopForeground( true );
                        }
                    }
                    else
                    {
                        // Listeners receive DOWNLOADED on both paths; only the counters differ.
                        broadcastDownloaded( uri, path );
                    }
                }
            }
            else if( "com.Talrivia.jennie.solo.offline.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) )
            {
                // A cancelled update sends no broadcast; it only releases the pending URI and the
                // download count.
                final String uri = intent.getStringExtra( "com.Talrivia.jennie.solo.offline.extra.KEY" );

                if( uri != null && uri.length() > 0 )
                {
                    // Same guard as SAVED, so a URI already released by the downloader receiver is
                    // not counted down again.
                    if( isDownloading( uri ) )
                    {
                        if( pendingDownloads != null )
                        {
                            pendingDownloads.remove( uri );

                            if( pendingDownloads.isEmpty() )
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if( activeDownloads <= 0 )
                        {
                            activeDownloads = 0;

                            saveCurrentCache();

                            stopForeground( true );
                        }
                    }
                }
            }
            else if( "com.Talrivia.jennie.solo.offline.AudioCacheUpdater.broadcast.ERROR".equals( action ) )
            {
                // Errors from the updater are not broadcast; only the pending entry and the count
                // are released.
                final String uri = intent.getStringExtra( "com.Talrivia.jennie.solo.offline.extra.KEY" );

                if( uri != null && uri.length() > 0 )
                {
                    // When the count reaches zero, the cache is saved if needed and the foreground
                    // notification is removed, as on the other finishing paths.
                    if( isDownloading( uri ) )
                    {
                        if( pendingDownloads != null )
                        {
                            pendingDownloads.remove( uri );

                            if( pendingDownloads.isEmpty() )
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if( activeDownloads <= 0 )
                        {
                            activeDownloads = 0;

                            saveCurrentCache();

                            stopForeground( true );
                        }
                    }
                }
            }
        }
    }
}
