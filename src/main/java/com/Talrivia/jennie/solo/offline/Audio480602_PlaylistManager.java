/*
 * Runs playlist loading, expansion and saving as commands queued on an IntentService worker
 * thread, and reports each outcome through local broadcasts. Each status change goes both to a
 * volatile field and to private SharedPreferences, so static helpers can read it without a service
 * instance. LOAD reads a file into the static currentPlaylist, EXPAND builds a new playlist from
 * that one plus string-array resources, and SAVE writes currentPlaylist to a file, so EXPAND and
 * SAVE need a prior LOAD or setCurrentPlaylist. CANCEL is acted on in onStartCommand on the main
 * thread, marking the running tasks, which the worker checks after loading or expanding.
 */
package com.Talrivia.jennie.solo.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio480602_PlaylistManager extends IntentService
{
    /**
     * Shared by every action and broadcast name, and exposed through getActionPrefix.
     */
    private static final String ACTION_PREFIX =
            "com.Talrivia.jennie.solo.offline.Audio480602.PlaylistManager.";

    /**
     * Preferences file and key holding the name of the last PlaylistStatus; setStatus writes it
     * and readStatus reads it.
     */
    private static final String PREFS =
            "com.Talrivia.jennie.solo.offline.Audio480602.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
            ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND", ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE",
            ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Each of these broadcasts is sent with CATEGORY_DEFAULT through LocalBroadcastManager, so it
     * stays within the app.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR",
            BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX +
                    "broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX +
                    "broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX +
                    "broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX +
                    "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_PREFIX =
            "com.Talrivia.jennie.solo.offline.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
            EXTRA_FILES_RES_ID = EXTRA_PREFIX +
                    "FILES_RES_ID",
            EXTRA_TITLES_RES_ID = EXTRA_PREFIX +
                    "TITLES_RES_ID",
            EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
            EXTRA_PLAYLIST_ID = EXTRA_PREFIX +
                    "PLAYLIST_ID",
            EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
                    "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Private key, put here only by createLoadIntent; when it is absent, LOAD falls back to a
     * one-day limit.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Static so it outlives a service instance; it is written after a successful LOAD or EXPAND or
     * through setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds whichever LoadTask ran last, including the one savePlaylist writes with; volatile
     * because onStartCommand and onDestroy touch it on the main thread while onHandleIntent runs
     * on the worker.
     */
    private volatile Playlist.LoadTask loadTask;
    private volatile Playlist.ExpandTask expandTask;
    /**
     * Only onStartCommand assigns it, setting it to true when a CANCEL intent arrives.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status, which broadcastError and the NOT_LOADED broadcast report
     * as the reason an operation failed.
     */
    private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;

    public Audio480602_PlaylistManager() { super("Audio480602_PlaylistManager"); }

    /**
     * Builds a LOAD intent that accepts a stored playlist of any age, whereas a LOAD intent
     * without this extra applies a one-day limit.
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        final Intent intent =
      new Intent(ACTION_LOAD, null, context, Audio480602_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        /// zero disables the age check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist read from filename, or null with the reason left in status: STALE,
     * NOT_FOUND, ERROR_LOADING, or still LOADING when the task reports cancellation or an ERROR
     * state. The new task is stored in loadTask before loading, so a CANCEL arriving meanwhile can
     * mark it.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {
        Playlist playlist = null;
        loadTask = new Playlist.LoadTask();
        try {
            if (loadTask != null) {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward the age.
                final long now = System.currentTimeMillis();
                loadTask.load(this, filename);
                if (loadTask.isCancelled() ||
                        Playlist.LoadTask.LoadState.ERROR ==
                                loadTask.state) {
                    return playlist;
                }
                // Example: with the default limit of DateUtils.DAY_IN_MILLIS (86,400,000), a file
                // stamped 90,000,000 ms before now is STALE; a timestamp later than now gives a
                // negative age, which is also STALE.
                final long age = now - loadTask.timestamp;
                if (maxAgeMillis <= 0 ||
                        (age >= 0 && age <= maxAgeMillis)) {
                    playlist = new Playlist(loadTask, this);
                } else {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                setStatus(PlaylistStatus.FRESH);

                // AudioService is notified before the caller publishes the playlist as
                // currentPlaylist and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);

                return playlist;
            }

        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught ahead of IOException because it is a subclass, and
            // it maps to NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus from any service instance, or
     * UNKNOWN when nothing was stored. PlaylistStatus.valueOf throws IllegalArgumentException if
     * the stored text names no constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status =
                                          PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(Audio480602_PlaylistManager.KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.
                    getString(Audio480602_PlaylistManager.KEY_STATUS,
                            PlaylistStatus.UNKNOWN.name()
                    ));
        }
        return status;
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audio480602_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes playlist to an app-private file named filename, replacing any earlier contents, by
     * wrapping it in a LoadTask and calling its write. On success the status moves from SAVING to
     * SAVED with a PLAYLIST_SAVED broadcast; invalid arguments or an IOException give ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        if (playlist == null ||
                filename == null ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The task goes into the shared loadTask field, and onDestroy checks for SAVING so it does
        // not mark this save task cancelled.
        loadTask = new Playlist.LoadTask(playlist);
        if (loadTask == null) { return; }
        try {
            loadTask.state = Playlist.LoadTask.LoadState.RUNNING;
            DataOutputStream dos = null;
            try {
                dos = new DataOutputStream(new BufferedOutputStream(
                        this.openFileOutput(filename,
                                MODE_PRIVATE
                        )));
                loadTask.write(dos);
                loadTask.state = Playlist.LoadTask.LoadState.DONE;
            } catch (final IOException e) {
                loadTask.state = Playlist.LoadTask.LoadState.ERROR;
                throw e;
            } finally {
                // flush sits in its own try so that close still runs when flushing fails; an
                // exception from either reaches the outer catch.
                if (dos != null) {
                    try {
                        dos.flush();
                    } finally {
                        dos.close();
                    }
                }
            }

            setStatus(PlaylistStatus.SAVED);

            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(Audio480602_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field first, then persists the name with commit, which writes synchronously, so
     * readStatus sees the new value as soon as this returns. Callers set the status before calling
     * broadcastError because that broadcast reports the field's current value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        /// Store status in preferences
        final SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name as EXTRA_STATUS; filename and playlistId
     * are added only when they are non-null.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /// Convenience methods

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) ==
                PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status ==
                PlaylistStatus.LOADING ||
                status ==
                        PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status ==
                PlaylistStatus.SAVING ||
                status ==
                        PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every command that broadcasts depends on this field, which the service lifecycle sets up
        // before any intent is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // As the service goes away, an unfinished load task is marked cancelled, except while
        // saving, because savePlaylist keeps its task in the same field; a pending or running
        // expand task is cancelled too.
        if (status !=
                PlaylistStatus.SAVING &&
                loadTask !=
                        null &&
                (Playlist.LoadTask.LoadState.PENDING ==
                         loadTask.state ||
                         Playlist.LoadTask.LoadState.RUNNING ==
                         loadTask.state)) {
            loadTask.state = Playlist.LoadTask.LoadState.CANCELLED;
        }
        if (expandTask != null &&
                (Playlist.ExpandTask.ExpandState.PENDING ==
                         expandTask.state ||
                         Playlist.ExpandTask.ExpandState.RUNNING ==
                         expandTask.state)) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and SAVE
     * never overlap within one service instance.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is validated, so isLoading reports true
                // from here until an outcome status replaces it.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                /// use the default max age if no max age given
                final long maxAgeMillis = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS
                        );
                if (filename == null ||
                        "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist newPlaylist =
                        loadPlaylist(filename, maxAgeMillis);

                // Cancellation wins over the load result: even a playlist that was read
                // successfully is dropped and CANCELLED_LOADING is reported.
                if (cancelled ||
                        (loadTask != null &&
                        loadTask
                                .isCancelled()) ||
                        (expandTask != null &&
                        expandTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The NOT_LOADED broadcast carries the status left by loadPlaylist, letting
                // receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                if (newPlaylist == null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                if (newPlaylist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio480602_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast, so receivers calling
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = newPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND builds on currentPlaylist, so without a prior load or setCurrentPlaylist
                // it ends at once with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist basePlaylist =
                        currentPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String basePlaylistId = basePlaylist.id;
                // All four resource ids must be supplied: a missing extra defaults to 0, and
                // Resources.getStringArray throws Resources.NotFoundException for an id that does
                // not exist.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent
                        .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent
                        .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving; a null filename with the flag set still
                // reaches savePlaylist, which reports ERROR_SAVING.
                final boolean saveExpandedPlaylist =
                        !"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist finishedPlaylist =
                        null;
                // A CANCEL received before expansion starts means the expansion work is skipped.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                } else if (basePlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The expand task is stored in the field before it runs, so onStartCommand
                        // or onDestroy can cancel it from the main thread.
                        expandTask = new Playlist.ExpandTask(
                                basePlaylist.id,
                                basePlaylist.name
                        );
                        if (expandTask != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles =
                                    resources.getStringArray(titlesResId);
                            final String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                            final String[] trackTypes = resources
                                    .getStringArray(trackTypesResId);
                            // Track list, position, order and modes are copied from the base
                            // playlist before expansion.
                            expandTask.items = basePlaylist.items;
                            expandTask.position = basePlaylist.position;
                            expandTask.shuffleOrder = basePlaylist.shuffleOrder;
                            expandTask.shuffleMode = basePlaylist.shuffleMode;
                            expandTask.repeatMode = basePlaylist.repeatMode;
                            finishedPlaylist =
                                    expandTask.expand(
                                            files,
                                            titles,
                                            descriptions,
                                            trackTypes
                                    ).toPlaylist();
                        }
                    }
                }
                // A cancel during expansion discards the result, even if expand returned a
                // playlist.
                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                }
                if (finishedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before currentPlaylist is
                    // swapped for it and the EXPANDED broadcast goes out.
                    AudioService.onPlaylistExpanded(finishedPlaylist);
                    if (finishedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(Audio480602_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = finishedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, finishedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving happens after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveExpandedPlaylist) {
                        savePlaylist(finishedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE uses whatever currentPlaylist holds at this point; when it holds nothing,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist list = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(list, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /// handled in onStartCommand
            }
        }
    }

    /// Runs on the main thread.
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags, final int startId) {
        // Runs on the main thread as soon as an intent arrives, even while onHandleIntent is busy,
        // which is why CANCEL is acted on here rather than in the queue. Marking the load task
        // cancelled and cancelling the expand task lets the worker's later checks report
        // cancellation. The intent is still passed to super, which queues it, and onHandleIntent
        // does nothing for CANCEL.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loadTask != null) {
                    loadTask.state = Playlist.LoadTask.LoadState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
