/*
 * Runs a screen that plays an audio playlist through a bound playback service and shows each
 * track's download state from a bound cache service. The playlist is either built at once in
 * onCreate from four parallel string-array resources, or, when Playlist.isExpandable says so,
 * loaded, expanded and saved by the playlist-manager service, which replies through local
 * broadcasts. onStart binds both services and registers three local-broadcast receivers, and the
 * connection callbacks hand the playlist to the playback service and start a background cache
 * sync. Buttons, list taps and menus become intents to the services, and service broadcasts drive
 * the seek bar, time labels, title and play/pause buttons. Shuffle and repeat modes live in shared
 * preferences and are copied onto both the local and the service playlists.
 */
package com.Talrivia.jennie.solo.offline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as the click listener for the player controls and as the adapter's track-click and
 * context-menu listener; refreshPlaylistView passes this activity for all three roles when it
 * creates the PlaylistAdapter.
 */
public class Audio480602 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet chosen; onCreate replaces it with the theme's default accent, and the share
     * texts pass it to ThemeResolver.getAppName.
     */
    int accentColor = -1;
    private static final String ACTIVITY_ID = "Audio";
    /**
     * Context-menu group ids: onContextItemSelected switches on the group id, while each entry's
     * item id carries the playlist index of the track it acts on.
     */
    private static final int MENU_GROUP_PLAY_SINGLE = 14;
    private static final int MENU_GROUP_PLAY_ALL = 15;
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_DOWNLOAD_CACHE = 11;
    private static final int MENU_GROUP_QUEUE_CACHE_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_DELETE_CACHE = 19;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. Passed as the maximum age of the saved playlist file to
     * loadPlaylist from onCreate and onRestart, except when the track-info dialog is shown or
     * being fetched, when onCreate passes 0 instead.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 24*60L*60L*1000L;
    /**
     * Managed-dialog ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog;
     * preparing DIALOG_GETTING_TRACK_INFO is what starts the metadata fetch.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a pending ringtone, notification or alarm request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Key in the activity's own getPreferences file for the first fully visible list row, written
     * by savePlaybackState and read back by refreshPlaylistView.
     */
    private static final String SAVED_LIST_INDEX = "listIndex";
    /**
     * Name of the shared preferences file behind getPrefs, which holds the repeat and shuffle
     * modes under the two keys below.
     */
    private static final String PLAYER_PREFS_NAME = "com.Talrivia.jennie.solo.offline.AudioActivity";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
    /**
     * This key and the ones that follow up to the notification key name entries in the
     * saved-instance Bundle, written in onSaveInstanceState and read back in onCreate.
     */
    private static final String BAD7_HTML_KEY = "LastBad7Html";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String FROM_NOTIFICATION_KEY = "fromNotification";
    /**
     * Local broadcasts from the ringtone service; onStart registers SetRingtoneReceiver for these
     * two actions.
     */
    private static final String SET_RINGTONE_RECEIVER_CATEGORY = "com.Talrivia.jennie.solo.offline.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR_ACTION = "com.Talrivia.jennie.solo.offline.SetRingtoneService.ERROR";
    /**
     * Extra names shared with the playback, cache and downloader services; the same strings must
     * be used on both sides for the values to be found.
     */
    private static final String EXTRA_TRACK_INDEX = "com.Talrivia.jennie.solo.offline.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.Talrivia.jennie.solo.offline.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.Talrivia.jennie.solo.offline.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.Talrivia.jennie.solo.offline.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.Talrivia.jennie.solo.offline.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.Talrivia.jennie.solo.offline.extra.ERROR_MESSAGE";
    private static final String EXTRA_FROM_URI = "com.Talrivia.jennie.solo.offline.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.Talrivia.jennie.solo.offline.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.Talrivia.jennie.solo.offline.extra.AUTOPLAY_INTENT";
    private static final String ACTION_DOWNLOAD = "com.Talrivia.jennie.solo.offline.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.Talrivia.jennie.solo.offline.AudioCache.action.DELETE";
    /**
     * Broadcast actions from the playback service, all handled by AudioServiceReceiver.
     */
    private static final String STATE_CHANGED_ACTION = "com.Talrivia.jennie.solo.offline.broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED_ACTION = "com.Talrivia.jennie.solo.offline.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED_ACTION = "com.Talrivia.jennie.solo.offline.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED_ACTION = "com.Talrivia.jennie.solo.offline.broadcast.TRACK_CHANGED";
    private static final String ERROR_ACTION = "com.Talrivia.jennie.solo.offline.broadcast.ERROR";
    /**
     * Broadcast actions sent back by the playlist-manager service, all handled by
     * PlaylistManagerReceiver.
     */
    private static final String PLAYLIST_LOADED_ACTION = "com.Talrivia.jennie.solo.offline.Audio480602.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.Talrivia.jennie.solo.offline.Audio480602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = "com.Talrivia.jennie.solo.offline.Audio480602.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.Talrivia.jennie.solo.offline.Audio480602.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_ACTION = "com.Talrivia.jennie.solo.offline.Audio480602.PlaylistManager.broadcast.ERROR";
    /**
     * Actions this screen sends to the playlist-manager service; each intent also names
     * PLAYLIST_FILENAME.
     */
    private static final String PLAYLIST_LOAD_ACTION = "com.Talrivia.jennie.solo.offline.Audio480602.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_SAVE_ACTION = "com.Talrivia.jennie.solo.offline.Audio480602.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_EXPAND_ACTION = "com.Talrivia.jennie.solo.offline.Audio480602.PlaylistManager.action.EXPAND";
    private static final String EXTRA_PLAYLIST_STATUS = "com.Talrivia.jennie.solo.offline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.Talrivia.jennie.solo.offline.PlaylistManager.extra.FILENAME";
    /**
     * One file name used by save, load and expand, and by the reload intent packed into download
     * requests, so all of them read and write the same saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio480602_playlist.json";
    /**
     * These codes are used both as the type argument of setSoundWithPermission and as
     * runtime-permission request codes, so onRequestPermissionsResult can tell which sound was
     * asked for; their values equal the matching MENU_GROUP_SET_* ids.
     */
    private static final int WRITE_STORAGE_PERMISSION_REQUEST_RINGTONE = 1;
    private static final int WRITE_STORAGE_PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int WRITE_STORAGE_PERMISSION_REQUEST_ALARM_SOUND = 3;
    /**
     * bindRequested turns true as soon as bindService is called, serviceBound only once the
     * connection arrives; onStart binds only when both are false, and onStop unbinds whenever
     * bindRequested is set, even if no connection arrived yet.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    /**
     * Reference to the playback service taken from the binder; onStop leaves it in place and only
     * onDestroy clears it, so code between onStop and the next connection still sees the old
     * object.
     */
    private AudioService audioService;
    /**
     * Connection to the playback service; its callback reconciles this screen's playlist with the
     * one the service already holds and then carries out any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The service object is read through the binder's serviceRef; the checks below allow
            // for it being null.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Redraws the controls first, so the seek bar, times, title and buttons match the
            // service before the playlists are reconciled.
            refreshPlayerUi();
            // A service that is paused on this playlist makes the elapsed-time label start
            // blinking, the same as a Paused broadcast does.
            if (audioService != null && isPlaybackActive() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                startTitleBlink();
            }
            // If the service has no playlist or an empty one, it takes this screen's playlist; if
            // it holds one that isSameAs this one, this screen adopts the service's instance
            // instead, so both share the same current index and state and the adapter shows that
            // instance. A different non-empty service playlist is left alone.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setRestartPending(false);
                }
                else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setRestartPending(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An auto-play index from the launching intent wins over startPlayPending; both
                // are cleared after use so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayPending = false;
                }
                else if (startPlayPending) {
                    playTrack(0);
                    startPlayPending = false;
                }
            }
            // Indicators are drawn from the stored preferences, falling back to the playlist or
            // service only when no mode is read.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its value and bindRequested stays
            // true, so onStop still calls unbindService.
            serviceBound = false;
        }

    };
    private AudioServiceReceiver audioServiceReceiver;
    private PendingCacheLoad pendingLoad;
    /**
     * Non-null from the moment a sync is started until onStop cancels it; startCacheSync refuses
     * to start another while it is set.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheService cacheService;
    /**
     * Connection to the cache service; on connect it selects the shared cache file, asks for this
     * screen's own cache file to be merged in, and starts the cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheConnected = true;
            // Switch the service to the shared cache file, saving the one it had open
            final String cacheFilename = "audio_cache.dat";
            // The name is a non-empty literal, so this test always passes. If the service already
            // has the file open nothing changes; with no file open it switches with true, with
            // another file open it saves that one first and switches with false, and with no cache
            // loaded it switches with false.
            if (cacheFilename.length() > 0) {
                if (cacheService.cache != null) {
                    if (!cacheFilename.equals(cacheService.currentFileName)) {
                        if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
                            cacheService.switchCache(cacheFilename, true);
                        }
                        else {
                            cacheService.saveFile(cacheService.currentFileName);
                            cacheService.switchCache(cacheFilename, false);
                        }
                    }
                }
                else {
                    cacheService.switchCache(cacheFilename, false);
                }
            }
            // Merge this activity's own cache file into the shared one
            final String activityCacheFilename = "Audio480602_cache.dat";
            // The merge is skipped when the cache service has marked this file as not found or
            // when it is the file already open. The loader runs as a service started from the
            // cache service's context with the file name and a merge-and-delete flag.
            if (activityCacheFilename.length() > 0 && !AudioCacheService.isMarkedNotFound(cacheService, activityCacheFilename)
                    && !activityCacheFilename.equals(cacheService.currentFileName)) {
                final Intent loaderIntent = new Intent(cacheService, AudioCacheLoader.class);
                loaderIntent.putExtra("com.Talrivia.jennie.solo.offline.extra.FILENAME", activityCacheFilename);
                loaderIntent.putExtra("com.Talrivia.jennie.solo.offline.extra.MERGE_AND_DELETE", true);
                cacheService.startService(loaderIntent);
            }
            // cacheConnected is set above before this call, which startCacheSync requires.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheConnected = false;
            // A disconnect drops any pending cache load along with the connected flag.
            pendingLoad = null;
        }

    };
    private boolean cacheConnected;
    private Playlist playlist;
    /**
     * List of tracks; its adapter is created once in refreshPlaylistView and later only given new
     * playlists.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean retainingInstance;
    /**
     * Selects where the playlist comes from: true means the playlist-manager service loads,
     * expands and saves it; false means onCreate builds it from the string arrays. It is kept in
     * the saved-instance Bundle.
     */
    private boolean playlistExpandable;
    /**
     * Request to start from track 0 once both a playlist and the service exist; onCreate sets it
     * false and both consumers clear it after acting.
     */
    private boolean startPlayPending;
    /**
     * Track index to play once the playlist and service are ready; -1 means none. Set only from
     * the launching intent on a fresh start.
     */
    private int autoPlayTrack = -1;
    private LocalBroadcastManager localBroadcastManager;
    private MenuItem refreshMenuItem;
    /**
     * True when refresh progress was asked for before the options menu existed;
     * onCreateOptionsMenu then expands the refresh item. hideRefreshItem clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set when the playlist is expandable
     * and saved across re-creation.
     */
    private boolean needRefreshAction;
    /**
     * Uri of the last live stream whose metadata fetch returned nothing, so a repeat request for
     * that stream shows the dialog without fetching; volatile so a write from a listener callback
     * is seen by other threads.
     */
    volatile String lastBadHtml;
    /**
     * The visibility the next blink step will apply; each step applies it and then flips it.
     */
    private boolean blinkVisible = false;
    // Toggles the elapsed-time view while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The time label is found lazily by setCurrentTimeText, so a blink before that lookup
            // does nothing.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created with the thread that constructs the activity, so runnables posted from task
     * callbacks run on the main thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it is playing and copies the position to the seek bar
     * and elapsed-time label; it reposts itself on the seek bar only while playing, so pausing,
     * stopping, or onStop nulling seekBar ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the label then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    private SeekBar seekBar;
    /**
     * Play and pause buttons share one slot: updatePlayPauseButtons keeps exactly one of them
     * visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private int lastRotation = -1;
    /**
     * Remembers which sound type and track a permission or write-settings request is for while the
     * dialog or settings screen is open; -1 means nothing is pending, and every outcome resets
     * both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Switches read by onContextMenuCreated and onContextItemSelected; an entry is offered and
     * acted on only while its switch is true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Re-read from the podcast preferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private View trackInfoView;
    /**
     * True while the track-info dialog is meant to be on screen; its OK button and cancel clear
     * it, and it is saved so the dialog's scroll position can be restored.
     */
    boolean showingTrackInfo;
    private boolean showShareAction = true;
    /**
     * One toast is kept and reused, so a new shuffle or repeat message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Last text put in the title label, kept even while the label is unknown; it is saved in the
     * Bundle and compared with the no_track string to decide whether to overwrite the title.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Contents of the track-info dialog, filled by showTrackInfo and saved in the Bundle so
     * onPrepareDialog can fill the dialog again after re-creation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched; null means no fetch. Fetch callbacks compare
     * against it and drop results once it has changed or been cleared.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Tint for active controls and text; inactiveColor starts equal to it and applyColorTheme
     * recomputes both.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = activeColor;
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio480602_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_ID;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad after the base class has handled its own delayed load.
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int accent) {
        // -1 means no toolbar swatch, in which case the controls keep their background; the accent
        // is applied either way, and an accent of -1 makes applyColorTheme fall back to the
        // toolbar theme's foreground colour.
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            final LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(accent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio480602_activity_title);
        // The controls start as a ViewStub with this id. Setting the inflated id to NO_ID lets the
        // inflated root keep the id its own layout gives it instead of taking the stub's id.
        final ViewStub musicControlsViewStub = findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            musicControlsViewStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsViewStub.inflate();
            if (musicControlsView == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons may already be cached; each control found here is routed to
        // onClick, and a missing one is skipped.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton controlButton = findViewById(R.id.prev);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }
        controlButton = findViewById(R.id.next);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }
        controlButton = findViewById(R.id.indicator_shuffle);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }
        controlButton = findViewById(R.id.indicator_repeat);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        final Intent thisIntent = getIntent();
        if (accentColor == -1) {
            accentColor = ThemeResolver.getDefaultAccent(this);
        }
        boolean retrievingTrackInfo = false;
        // Restores the dialog fields, status text and refresh flags. A stored trackInfoItem means
        // a metadata fetch was in progress, and the restored status text is shown at once, before
        // the service has reconnected.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(BAD7_HTML_KEY);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            retrievingTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }
        // -1 means no track to auto-play. A screen re-created from saved state does not take it
        // again.
        if (thisIntent != null && savedInstanceState == null) {
            autoPlayTrack = thisIntent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
            thisIntent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }
        startPlayPending = false;
        // A load already under way, for example one started by a previous instance, is not started
        // again. Otherwise an expandable playlist is loaded from the saved file, and a fixed one
        // is built here from the string arrays.
        if (!Audio480602_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // Example: with the info dialog showing, the load asks for a maximum age of 0 ms
                // instead of 86,400,000 ms.
                if (showingTrackInfo || retrievingTrackInfo) {
                    maxAge = 0L;
                }
                else {
                    maxAge = PLAYLIST_MAX_AGE_MILLISECS;
                }
                loadPlaylist(maxAge);
            }
            else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio480602/playlist_911536_647135_480602";
                builder.state = Playlist.PlaylistBuilder.State.RUNNING;

                final Resources res = getResources();
                final String[] files = res.getStringArray(R.array.Audio480602_track_files);
                final String[] titles = res.getStringArray(R.array.Audio480602_track_titles);
                final String[] descriptions = res.getStringArray(R.array.Audio480602_track_descriptions);
                final String[] types = res.getStringArray(R.array.Audio480602_track_types);
                builder.items = null;
                builder.state = Playlist.PlaylistBuilder.State.RUNNING;
                // The arrays must all exist and have equal lengths. For example 3 files, 3 titles,
                // 2 descriptions and 3 types fails the test, leaving items null while the builder
                // still becomes DONE with a timestamp. A CANCELLED state breaks out of the whole
                // block, skipping both.
                buildItems: {
                    if (files != null && titles != null && descriptions != null && types != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == types.length) {
                        builder.items = new ArrayList<>(files.length);
                        final int count = files.length;
                        for (int i = 0; i < count; i++) {
                            if (builder.state == Playlist.PlaylistBuilder.State.CANCELLED) {
                                break buildItems;
                            }
                            final String file = files[i];
                            // Enum.valueOf throws IllegalArgumentException when a types entry is
                            // not the exact name of a TrackType constant, so the types array must
                            // hold constant names.
                            final AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                            final AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = file;
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = type;
                            final AudioItem track = itemBuilder.build();
                            builder.items.add(track);
                        }
                    }
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.PlaylistBuilder.State.DONE;
                }

                // Modes come from the stored preferences; the id is this class's fully qualified
                // name, the same value expandPlaylist gives its starting playlist.
                builder.creationMode = Playlist.CreationMode.AUTOMATIC;

                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();

                playlist = builder.build();
                // On a fresh start audioService is still null here, so the auto-play part of
                // refreshPlaylistView is skipped and the service connection callback carries it
                // out.
                refreshPlaylistView();
            }
        }
        else {
            // While the manager is still working, a fresh start recomputes expandability; a
            // re-created screen keeps the restored value. An expansion in progress asks for
            // refresh progress, which is deferred until the options menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio480602_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this,
                findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Captures the display rotation at creation.
            lastRotation = display.getRotation();
        }
        // -1 applies the toolbar theme's default colours until onToolbarSwatchReady supplies an
        // accent.
        applyColorTheme(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Binding with the START action and a player type of 0; BIND_AUTO_CREATE creates the
            // service if it is not running.
            final Intent audioIntent =
                    new Intent("com.Talrivia.jennie.solo.offline.audio.action.START",
                            null, this, AudioService.class);
            audioIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the cache service
        if (!cacheConnected) {
            // Bound at each start while not connected; onStop always unbinds it.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Setup broadcast receivers
        if (audioServiceReceiver == null) {
            // Receivers are registered only when their field is null; onStop unregisters and nulls
            // them, so each start/stop pair registers and removes them once.
            IntentFilter filter = new IntentFilter(STATE_CHANGED_ACTION);
            filter.addAction(NOW_PLAYING_TEXT_CHANGED_ACTION);
            filter.addAction(POSITION_CHANGED_ACTION);
            filter.addAction(TRACK_CHANGED_ACTION);
            filter.addAction(ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(SET_RINGTONE_RECEIVER_CATEGORY);
            filter.addAction(RINGTONE_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_ACTION);
            filter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            filter.addAction(PLAYLIST_SAVED_ACTION);
            filter.addAction(PLAYLIST_EXPANDED_ACTION);
            filter.addAction(PLAYLIST_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the connections arrive; seekBar is looked up again because onStop cleared
        // it, and any audioService kept from before onStop is what the controls reflect until the
        // new connection.
        refreshPlayerUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the first visible list row and, when there is a playlist, its player state and
        // current index, so the list can return to the same place.
        savePlaybackState();
        retainingInstance = false;
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being retained for a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A non-null trackInfoItem is saved so onCreate can tell a fetch was running; the dialog's
        // scroll offset is saved only while the info dialog is shown and its view exists.
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }
        outState.putString(BAD7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is handed to the manager to be saved unless a save is already in
        // progress.
        if (playlistExpandable) {
            if (!Audio480602_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        // Cancelling and clearing the sync task lets the next onStart start a fresh one.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // onStart bound the cache service, whether or not it has connected since.
        unbindService(cacheConnection);
        cacheConnected = false;
        // Unbinds once a bind was asked for, connected or not. Clearing bindRequested lets onStart
        // bind again.
        if (bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these views ends the progress loop and makes the next lookups fetch fresh
        // views.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh progress and clears the deferred-start flag.
        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running metadata fetch and clears the item so late callbacks find no match.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title falls back to the track_has_no_title string.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View textHeader = trackInfoView.findViewById(R.id.artist_heading);
                View textLine = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream metadata, description) shows
                // its heading, divider and text only when its field is non-empty, and hides all
                // three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textHeader = trackInfoView.findViewById(R.id.album_heading);
                textLine = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textHeader = trackInfoView.findViewById(R.id.year_heading);
                textLine = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                textLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textHeader = trackInfoView.findViewById(R.id.description_heading);
                textLine = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the description text is
                        // laid out; restoring at once would scroll a view whose height is not yet
                        // known.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                    }
                }
                else {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // For a live stream, a uri equal to lastBadHtml skips the fetch and shows the
                // dialog with empty metadata; otherwise the stream url is fetched.
                if (item.type.isLiveStream()) {
                    final boolean newHtml = isNewBadHtml(item.uri);
                    if (newHtml) {
                        trackInfoItem = item;
                        final UrlFetchTask urlTask = new UrlFetchTask(new StreamInfoListener() {
                            @Override
                            public void streamInfoRetrieved(final StreamMetadata metadata) {
                                // A result whose item no longer matches trackInfoItem, after a
                                // cancel or a newer request, is dropped.
                                if (item.equals(trackInfoItem)) {
                                    // Empty metadata records the stream uri in lastBadHtml, so the
                                    // next request for that stream skips the fetch, and the
                                    // progress dialog is removed on the main thread.
                                    if (metadata != null && metadata != StreamMetadata.empty()) {
                                        lastBadHtml = null;
                                        showTrackInfo(item, metadata);
                                    }
                                    else {
                                        lastBadHtml = item.uri;
                                        trackInfoItem = null;
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                    infoTask = null;
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        });
                        infoTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    // Non-live items read metadata from the file itself: bundled assets through an
                    // asset descriptor, everything else through a stream task. Either result goes
                    // to showTrackInfo if the item still matches.
                    trackInfoItem = item;
                    final StreamInfoListener listener = new StreamInfoListener() {
                        @Override
                        public void streamInfoRetrieved(final StreamMetadata metadata) {
                            if (item.equals(trackInfoItem)) {
                                showTrackInfo(item, metadata);
                            }
                        }
                    };
                    if (item.isAsset()) {
                        final AssetFetchTask assetTask = new AssetFetchTask(listener);
                        infoTask = assetTask;
                        try {
                            String filename = item.uri;
                            // Assets are opened under the playlist's folder, for example folder
                            // "music" and uri "a.mp3" give "music/a.mp3"; this reads
                            // playlist.folder, so a playlist must exist here.
                            final String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        final StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With nothing to fetch, the progress dialog is removed from a posted runnable,
                // which runs after this method returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        if (id == DIALOG_TRACK_INFO) {
            final LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its text and scroll views.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            final AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
            dlgBuilder.setTitle(R.string.track_info_dialog_title);
            dlgBuilder.setView(trackInfoView);
            dlgBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // Closing the info dialog by OK or cancel clears showingTrackInfo, so it is
                    // not treated as open after re-creation.
                    showingTrackInfo = false;
                }
            });
            dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            dialog = dlgBuilder.create();
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    // Cancelling the progress dialog stops the task and clears the item; with no
                    // task running the dialog is left as it is.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            dialog = progressDialog;
        }
        return dialog != null ? dialog : super.onCreateDialog(id);
    }
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is either forced onto the toolbar with its icon or removed from the
        // menu.
        if (showShareAction) {
            final MenuItem action = menu.findItem(R.id.share);
            if (action != null) {
                action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (action != null) {
                    action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    action.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when needRefreshAction is set; a refresh started before the
        // menu existed is shown as in progress now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Items handled here return true; shuffle items and repeat items without a playlist also
        // go to the base class.
        Intent shareIntent = null;
        boolean result = true;
        switch (item.getItemId()) {
            // Stop goes through a service intent; with no service reference the item does nothing.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case R.id.refresh:
                // Saves the list position and playlist state before asking the manager to rebuild
                // the playlist.
                savePlaybackState();
                expandPlaylist();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.share:
                // The share text comes from the service's now-playing text when a track is loaded,
                // or else from the playlist's current item. For example, with now-playing text
                // "Song" and a web-url item, the text is the listening_to string filled with
                // "Song", then a space and the uri. An empty result falls back to the app name.
                String msg = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebUrl()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        msg = formatTrackTitle(playlist.getCurrentItem());
                    }
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, ThemeResolver.getAppName(this, accentColor));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu items that match the stored modes, with repeat defaulting to off for
        // any mode besides ONE_TRACK and ALL_TRACKS.
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            final SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem submenuItem = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int submenuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        submenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        submenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem submenuItem = subMenu.findItem(submenuId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the playlist to the service first, resets its retry count, then asks
                // it to play the current index, or index 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    final Intent playIntent =
                            new Intent(audioService.getPlayAction(),
                                    null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(playIntent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist, the service moves to the previous track;
                // otherwise only the local index moves and the list is redrawn, without playing
                // anything.
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast for
                // each.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each step.
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public final void onTrackClicked(final int trackIndex) {
        // Negative indexes, such as a missing adapter position, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
    }

    @Override
    public final void onContextMenuCreated(final ContextMenu menu, final int contextMenuItemIndex) {
        // No menu is built for an index outside the playlist. Each entry's item id is the track
        // index, which onContextItemSelected reads back; the track-info entry needs an actual
        // item, and the ringtone entry also needs telephony.
        if (playlist == null || !playlist.isValidIndex(contextMenuItemIndex)) {
            return;
        }
        final AudioItem item = playlist.getItem(contextMenuItemIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, contextMenuItemIndex, 0,
                    R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(MENU_GROUP_SET_RINGTONE, contextMenuItemIndex, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, contextMenuItemIndex, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_GROUP_SET_ALARM_SOUND, contextMenuItemIndex, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, contextMenuItemIndex, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean result = true;
        // An item id of -1 carries no track index, so such items go to the base class.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_SET_RINGTONE:
                    // From API 23 writing system settings needs a separate grant, asked for
                    // through the settings screen first; once allowed, setSoundWithPermission
                    // checks the storage permission and starts the ringtone service.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(WRITE_STORAGE_PERMISSION_REQUEST_RINGTONE,
                                    itemId);
                        }
                        else {
                            requestWriteSettingsPermission(
                                    WRITE_STORAGE_PERMISSION_REQUEST_RINGTONE, itemId);
                        }
                    }
                    break;
                case MENU_GROUP_SET_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(WRITE_STORAGE_PERMISSION_REQUEST_NOTIFICATION_SOUND,
                                    itemId);
                        }
                        else {
                            requestWriteSettingsPermission(
                                    WRITE_STORAGE_PERMISSION_REQUEST_NOTIFICATION_SOUND,
                                    itemId);
                        }
                    }
                    break;
                case MENU_GROUP_SET_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(WRITE_STORAGE_PERMISSION_REQUEST_ALARM_SOUND,
                                    itemId);
                        }
                        else {
                            requestWriteSettingsPermission(
                                    WRITE_STORAGE_PERMISSION_REQUEST_ALARM_SOUND, itemId);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        String title;
                        Intent shareIntent = null;
                        // Shares one track's formatted title, falling back to the app name when
                        // the title comes out empty.
                        if (playlist != null) {
                            final AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                title = formatTrackTitle(track);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            ThemeResolver.getAppName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            // Storing the item before showDialog is required: onPrepareDialog
                            // reads trackInfoItem to start the fetch.
                            trackInfoItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_GROUP_PLAY_SINGLE:
                case MENU_GROUP_PLAY_ALL: {
                    playTrack(itemId);
                    break;
                }
                case MENU_GROUP_CANCEL_DOWNLOAD: {
                    if (playlist != null && cacheService != null) {
                        final AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            final String url = track.uri;
                            // Cancelling applies only to QUEUED or DOWNLOADING entries; the
                            // downloader gets the url, the current time and the cache file name.
                            if (cacheService.cache != null && url != null && url.length() > 0) {
                                final CacheItem.CacheState state = cacheService.cache.getState(url);
                                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                    final Intent cancelIntent = new Intent(
                                            "com.Talrivia.jennie.solo.offline.FileDownloader.action.CANCEL",
                                            null, cacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra(EXTRA_FROM_URI, url);
                                    cancelIntent.putExtra("com.Talrivia.jennie.solo.offline.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("com.Talrivia.jennie.solo.offline.extra.AUDIO_CACHE_FILENAME",
                                            cacheService.currentFileName);
                                    cacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_DOWNLOAD_CACHE: {
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(itemId);
                        // Downloads only downloadable, non-live tracks and packs a play intent for
                        // that track into a PendingIntent, so the download can start playback when
                        // it finishes. The play intent carries the playlist id, the manager's
                        // action prefix, the title when present, and a PendingIntent that reloads
                        // the saved playlist file.
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // IdGenerator.next gives each PendingIntent its own request code, so
                            // the play and load PendingIntents do not match an earlier one and
                            // reuse its extras.
                            final int requestId = IdGenerator.next();
                            final Playlist currentPlaylist = playlist;
                            final String trackTitle = track.title;
                            final Intent playIntent = new Intent("com.Talrivia.jennie.solo.offline.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
                            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.Talrivia.jennie.solo.offline.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.Talrivia.jennie.solo.offline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio480602_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.Talrivia.jennie.solo.offline.extra.TITLE", trackTitle);
                            }
                            final Intent loadIntent = Audio480602_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_FILENAME);
                            playIntent.putExtra("com.Talrivia.jennie.solo.offline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent pendingReturnIntent =
                                    PendingIntent.getService(this, requestId, playIntent, 0);
                            if (pendingReturnIntent != null) {
                                // With the cache service bound the download is asked for directly;
                                // otherwise an intent starts the cache service with the url,
                                // auto-play on and the return PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(track.uri, false, true,
                                            pendingReturnIntent);
                                }
                                else {
                                    final Intent cacheIntent =
                                            new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra(EXTRA_FROM_URI, track.uri);
                                    cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
                                    cacheIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingReturnIntent);
                                    startService(cacheIntent);
                                }
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_QUEUE_CACHE_DOWNLOAD: {
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Queues a download without auto-play, through the bound service or a
                            // service intent.
                            if (cacheService != null) {
                                cacheService.downloadFile(track.uri);
                            }
                            else {
                                final Intent cacheIntent =
                                        new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(EXTRA_FROM_URI, track.uri);
                                cacheIntent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_DELETE_CACHE: {
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            // Deletes the cached copy of the track, through the bound service or a
                            // service intent.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                            }
                            else {
                                final Intent cacheIntent =
                                        new Intent(ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(EXTRA_FROM_URI, track.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_PLAY_PAUSE:
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // index is its current track.
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setRestartPending(false);
                        final Intent pauseIntent =
                                new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setRestartPending(false);
                        final Intent stopIntent =
                                new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case MENU_GROUP_RESET: {
                    boolean updateUi = false;
                    // Reset on the current track seeks the service to 0 and zeroes its stored
                    // progress; on any other track only the stored progress is zeroed, which needs
                    // the cache service. The list is redrawn after either.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.retryCount = 0;
                            audioService.setRestartPending(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(itemId), 0);
                            }
                            updateUi = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(itemId), 0);
                            updateUi = true;
                        }
                        if (updateUi) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                default:
                    result = super.onContextItemSelected(item);
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed here: a manager status of EXPANDED expands
        // again from resources, SAVED reloads the saved file with the one-day limit, and any other
        // status leaves the playlist as it is.
        if (playlistExpandable) {
            AdLoader.refresh();
            final PlaylistStatus status = Audio480602_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    /**
     * True when the service holds a playlist that isSameAs this one; most controls and all
     * playback broadcasts are gated on it.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }
    private String getRingtoneTypeLabel(final int type) {
        // Maps the three RingtoneManager types to labels for messages; any other type throws.
        int labelResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelResId);
    }
    private void playTrack(final int trackIndex) {
        // Moves the current index even when nothing can be played.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The track is read from the adapter's playlist; with no adapter, no item or no service,
        // nothing starts.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem track = adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setRestartPending(false);
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(playIntent);
            // Clearing the cached title view makes refreshPlayerUi treat the title as unknown and
            // replace it with the now-playing text.
            trackTitleView = null;
            // When unbound, the play intent is also used to bind, and the connection callback
            // redraws the controls instead of this method.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }
    /**
     * When the service holds this playlist the controls show its state; otherwise everything
     * resets to 0:00 and no_track and the list is redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaybackActive()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is unknown, there is no status
                    // text, or it reads no_track, so an error message shown by a broadcast
                    // survives a redraw.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    final int currentPosition = audioService.getCurrentPosition();
                    String elapsedTimeStr;
                    // A position or duration of -1 from the service shows as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        elapsedTimeStr = TimeFormatter.format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        elapsedTimeStr = "0:00";
                    }
                    setCurrentTimeText(elapsedTimeStr);
                    int trackDuration = audioService.getDuration();
                    String totalTimeStr;
                    if (trackDuration != -1) {
                        totalTimeStr = TimeFormatter.format(trackDuration);
                    }
                    else {
                        totalTimeStr = "0:00";
                    }
                    setTotalTimeText(totalTimeStr);
                    // Starts the once-a-second position loop only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each redraw; only user drags seek, and they reach the
                // service only while it holds this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress,
                                                  final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaybackActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTitleBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setCurrentTimeText(final String currentTimeStr) {
        // Views are looked up on first use; onStop clears trackTitleView so the next start fetches
        // it again.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeStr);
        }
    }
    private void setTotalTimeText(final String totalTimeStr) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeStr);
        }
    }
    private void setTrackTitleText(String titleText) {
        // statusText is updated even when the label cannot be found.
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private Playlist.RepeatMode getRepeatMode() {
        // getSharedPreferences returns a preferences object, so the stored value, or OFF when none
        // is stored, is normally used; the playlist and service fallbacks apply only when no mode
        // is read. Enum.valueOf throws for a stored name that is not a RepeatMode constant.
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeStr = prefs.getString(REPEAT_MODE_KEY,
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color = 0;
            // ONE_TRACK shows the repeat-one icon, the others the plain repeat icon; the call
            // after the switch leaves OFF tinted with inactiveColor and both active modes with
            // activeColor.
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Works like getRepeatMode: the stored value, or SEQUENTIAL by default, normally decides.
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeStr = prefs.getString(PLAYLIST_MODE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int color = 0;
            // SHUFFLE keeps the current drawable and is only tinted with activeColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return; // EARLY EXIT!
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Runs the cache sync once per start, when the cache service is connected and there is a list.
     */
    private void startCacheSync() {
        if (cacheConnected && playlist != null && cacheTask == null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // Each redraw also tries a cache sync, which starts only when the cache service is
        // connected and no sync has run since the last stop.
        startCacheSync();
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the list to the row saved by savePlaybackState, or row 0.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt(SAVED_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist; a track already playing or paused on this playlist is left alone. Example:
            // service paused on this same playlist with autoPlayTrack 2 does not play, but the
            // request is still cleared.
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startPlayPending = false;
            }
            else if (startPlayPending) {
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                startPlayPending = false;
            }
        }
    }
    private void updatePlayPauseButtons(final boolean isPlaying) {
        // The pause button shows only when playing and the service holds this playlist; otherwise
        // the play button shows.
        final boolean showPauseButton = isPlaying && isPlaybackActive();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            // NO_POSITION, for an empty list or one with no fully visible row, is stored as row 0;
            // commit writes synchronously.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(SAVED_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PLAYER_PREFS_NAME, Context.MODE_PRIVATE);
    }

    private String formatTrackTitle(final AudioItem item) {
        // Builds the listening_to text from title and details. Example: title "Song", album
        // "Best", artist "Band" gives "Song (Best, Band)", plus a space and the uri for a web url.
        // With no title the uri alone is used.
        String titleAndDetails = "";
        if (item != null) {
            titleAndDetails = item.title;
            if (titleAndDetails != null && titleAndDetails.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean haveAlbum = album != null && album.length() > 0;
                final boolean haveArtist = artist != null && artist.length() > 0;
                final boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    titleAndDetails += " (";
                    if (haveAlbum) {
                        titleAndDetails += album;
                        if (haveArtist) {
                            titleAndDetails += ", " + artist;
                        }
                        if (haveYear) {
                            titleAndDetails += ", " + year;
                        }
                    }
                    else {
                        if (haveArtist) {
                            titleAndDetails += artist;
                            if (haveYear) {
                                titleAndDetails += ", " + year;
                            }
                        }
                        else {
                            if (haveYear) {
                                titleAndDetails += year;
                            }
                        }
                    }
                    titleAndDetails += ")";
                }
                if (item.isWebUrl()) {
                    if (titleAndDetails.length() > 0) {
                        titleAndDetails += " ";
                    }
                    titleAndDetails += item.uri;
                }
            }
            else {
                final String path = item.uri;
                if (path != null && path.length() > 0) {
                    titleAndDetails = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, titleAndDetails);
    }
    private void expandPlaylist() {
        // Resource ids, not arrays, are sent, so the manager reads the arrays itself.
        final int filesResId = R.array.Audio480602_track_files;
        final int titlesResId = R.array.Audio480602_track_titles;
        final int descriptionsResId = R.array.Audio480602_track_descriptions;
        final int typesResId = R.array.Audio480602_track_types;
        final Intent expandIntent =
                new Intent(PLAYLIST_EXPAND_ACTION, null, getApplicationContext(), Audio480602_PlaylistManager.class);
        // Seeds the manager with an empty playlist carrying the same name, id and modes as one
        // built in onCreate; the manager reads it through setCurrentPlaylist, so this must happen
        // before startService.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio480602/playlist_911536_647135_480602";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        final Playlist startingPlaylist = builder.build();
        Audio480602_PlaylistManager.setCurrentPlaylist(startingPlaylist);
        expandIntent.putExtra("com.Talrivia.jennie.solo.offline.PlaylistManager.extra.FILES_RES_ID", filesResId);
        expandIntent.putExtra("com.Talrivia.jennie.solo.offline.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        expandIntent.putExtra("com.Talrivia.jennie.solo.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
        expandIntent.putExtra("com.Talrivia.jennie.solo.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResId);
        expandIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        // Asks the manager to save after expanding, which is why the EXPANDED broadcast handler
        // does not save.
        expandIntent.putExtra("com.Talrivia.jennie.solo.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Shows refresh progress now, or defers it until the menu exists.
        updateRefreshItem();
    }
    private void setSoundWithPermission(final int type, final int trackIndex) {
        // The pending type and track survive the permission dialog; without storage permission
        // this either shows a rationale first or asks at once, using the type as the request code
        // so onRequestPermissionsResult knows which sound was requested.
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio480602.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }
        // With permission already granted the matching ringtone type is set at once and the
        // pending fields are cleared.
        switch (type) {
            case WRITE_STORAGE_PERMISSION_REQUEST_RINGTONE:
                startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case WRITE_STORAGE_PERMISSION_REQUEST_NOTIFICATION_SOUND:
                startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case WRITE_STORAGE_PERMISSION_REQUEST_ALARM_SOUND:
                startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           final int[] grantResults) {
        // The granted case uses the remembered pendingTrackIndex, since the result carries only
        // the request code; both pending fields are cleared afterwards whatever the outcome.
        switch (requestCode) {
            case WRITE_STORAGE_PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case WRITE_STORAGE_PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case WRITE_STORAGE_PERMISSION_REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void showPermissionRationale(final String message,
                                         final DialogInterface.OnClickListener listener,
                                         final DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; the cancel
        // listener covers dismissing without a button.
        final AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setMessage(message);
        dlgBuilder.setPositiveButton(android.R.string.ok, listener);
        dlgBuilder.setNegativeButton(android.R.string.cancel, listener);
        dlgBuilder.setOnCancelListener(cancelListener);
        final AlertDialog dlg = dlgBuilder.create();
        dlg.show();
    }
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        // The local playlist is reshuffled when switching to SHUFFLE. The service's playlist then
        // copies the local order when the sizes match or the service list is empty, and otherwise
        // reshuffles itself. Example: a local order of 10 with 10 service items is copied; with 12
        // service items the service reshuffles.
        Playlist localList = null;
        if (playlist != null) {
            localList = playlist;
            localList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                localList.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse the local shuffle order when it fits the service's list
                boolean matchingLists = localList != null &&
                        localList.shuffleOrder != null &&
                        (servicePlaylist.items == null ||
                                servicePlaylist.items.size() == 0 ||
                                localList.shuffleOrder.size() == servicePlaylist.items.size());
                if (matchingLists) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(localList.shuffleOrder);
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The mode is stored so later screens and getShuffleMode read it back.
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        // Repeat mode goes to the service, the local playlist and the stored preferences, then the
        // indicator is redrawn.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    private void updateRefreshItem() {
        // Expands the refresh item's action view when the menu exists; otherwise sets
        // startProgressWhenReady so onCreateOptionsMenu does it later.
        boolean listenerNeeded = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            listenerNeeded = false;
        }
        startProgressWhenReady = listenerNeeded;
    }
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    private void applyColorTheme(final int actionBarColor) {
        // -1 takes the foreground colour of the toolbar theme; any other value is used as the
        // active colour. The inactive colour is derived from the active one when a toolbar theme
        // resolves, else equals it.
        if (actionBarColor == -1) {
            final int defaultToolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (defaultToolbarTheme != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemeContext(this, defaultToolbarTheme));
            }
        }
        else {
            activeColor = actionBarColor;
        }
        inactiveColor = activeColor;
        final int repeatToolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (repeatToolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemeContext(this, repeatToolbarTheme),
                    activeColor);
        }
        // Play, pause, previous, next, title and time texts use the active colour; shuffle and
        // repeat start with the inactive colour until their indicators are redrawn.
        final ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        final TextView timeView = findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
        ImageView controlView = findViewById(R.id.prev);
        if (controlView != null) {
            controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = findViewById(R.id.next);
        if (controlView != null) {
            controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }
    private void showToast(final String toastMessage) {
        // Empty messages are ignored; the kept toast is re-texted and shown again.
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }
    private boolean canWriteSettings() {
        // Below API 23 no write-settings grant exists, so writing is treated as allowed.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void requestWriteSettingsPermission(final int type,
                                                final int trackIndex) {
        // Remembers the request, then explains; OK opens the system screen that manages
        // write-settings for this app's package, whose result returns to onActivityResult.
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent permissionRequestIntent =
                                        new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionRequestIntent.setData(Uri
                                        .parse("package:com.Talrivia.jennie.solo.offline"));
                                startActivityForResult(permissionRequestIntent,
                                        REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // When the grant was given, the pending request runs again through setSoundWithPermission,
        // so the storage permission is still checked; when refused, the request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 &&
                        pendingTrackIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Clearing the task and item first stops a late or duplicate callback from showing the
        // dialog twice; the dialog work is posted because this can be called from a task callback.
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String metaDataStr = "";
                    // Non-empty metadata adds the stream title to the dialog title after two line
                    // separators and builds a block of status, listener counts and bitrate; a
                    // non-zero status reads as online. Artist, album and year are blanked, and the
                    // scroll starts at the top.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        final String eol = System.getProperty("line.separator");
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + metadata.getStreamTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        metaDataStr =
                                getString(metadata.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) +
                                        eol +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                                metadata.uniqueListeners) +
                                        eol +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                        eol +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                        eol +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = metaDataStr;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewBadHtml(final String url) {
        // False for a null url or the stream last recorded as returning no metadata.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean cachedFileExists(final String fileName) {
        // Requires the cache service to be bound and treats the cache item's file name as a
        // file-system path.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    private void savePlaylist() {
        final Intent saveIntent =
                new Intent(PLAYLIST_SAVE_ACTION, null, this, Audio480602_PlaylistManager.class);
        saveIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        Audio480602_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    private void loadPlaylist(final long maxAgeMillisecs) {
        // The manager answers with a LOADED or NOT_LOADED broadcast; NOT_LOADED makes the receiver
        // expand the playlist from resources instead.
        final Intent loadIntent =
                new Intent(PLAYLIST_LOAD_ACTION, null, this, Audio480602_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        loadIntent.putExtra("com.Talrivia.jennie.solo.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    private void startRingtoneService(final int trackIndex, final int type) {
        // Each failure shows a toast: storage not mounted, no playlist, an index outside the
        // playlist, a live stream, or a ringtone on a device without telephony. Otherwise the
        // item, the playlist folder and the sound type go to the ringtone service.
        final String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Don't set ringtone over wifi without telephone service
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        final Intent serviceIntent =
                                new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.Talrivia.jennie.solo.offline.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.Talrivia.jennie.solo.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.Talrivia.jennie.solo.offline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void startTitleBlink() {
        // The running flag stops a second start from posting the blink runnable twice.
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    private void stopTitleBlink() {
        // Stops only when the label is known, and leaves it visible so a stop during the hidden
        // phase does not leave the time blank.
        if (blinker != null && currentTimeView != null) {
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * @return true if the device has telephony capability
     */
    private boolean hasTelephony() {
        final TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; otherwise any phone type but
        // NONE does.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

    }

    /**
     * Receives playback-service broadcasts and updates the controls; every broadcast is ignored
     * unless the service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }
            if (STATE_CHANGED_ACTION.equals(action)) {
                final String stateStr = intent.getStringExtra(EXTRA_STATE);
                // The state extra must name a PlayerState constant; Enum.valueOf throws for a
                // missing or unknown name.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the now-playing text, the pause button and a zeroed
                    // position; Playing redraws everything; Paused shows play and starts the
                    // blink; Stopped zeroes the position and blanks the title unless it reads
                    // no_track. The list is redrawn for every state.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (POSITION_CHANGED_ACTION.equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if (NOW_PLAYING_TEXT_CHANGED_ACTION.equals(action)) {
                String nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Empty now-playing text shows no_track; while the service is stopped, any other
                // text blanks the title unless it already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitleText(nowPlayingText);
            }
            else if (ERROR_ACTION.equals(action)) {
                // Error messages replace the title and stay until a later update overwrites them.
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!SET_RINGTONE_RECEIVER_CATEGORY.equals(action)) {
                RINGTONE_ERROR_ACTION.equals(action);
            }
        }
    }

    /**
     * Applies playlist-manager results: a loaded or expanded playlist replaces this screen's,
     * keeps the stored modes, is given to the service and redrawn; a missing saved file starts an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean restartPlay;
            if (PLAYLIST_LOADED_ACTION.equals(action)) {
                // restartPlay is computed before the playlist field is replaced, so it compares
                // the service against the old playlist.
                restartPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                // The loaded playlist is passed back through the manager's static current
                // playlist, not in the broadcast.
                final Playlist loadedPlaylist = Audio480602_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    assignPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved again; the refresh progress is not touched on
                    // this path.
                    savePlaylist();
                    if (restartPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerUi();
                    // Restarts the blink when the service is paused on the newly loaded playlist.
                    if (audioService != null && isPlaybackActive()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            startTitleBlink();
                        }
                    }
                }
            }
            else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
                expandPlaylist();
            }
            else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
                restartPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                final Playlist expandedPlaylist = Audio480602_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    assignPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (restartPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Progress stops whether or not an expanded playlist was available.
                hideRefreshItem();
            }
            else if (PLAYLIST_SAVED_ACTION.equals(action)) {
                // do nothing
            }
            else if (PLAYLIST_ERROR_ACTION.equals(action)) {
                final String statusStr = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
                if (statusStr != null) {
                    // Only an expansion error stops the refresh progress; load and save errors
                    // change nothing here.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void assignPlaylist(final Playlist newPlaylist) {
        // Hands a new playlist to the service. It compares the playlist field with the service's
        // field by field; when they differ and the new list is not the same as the service's, the
        // service keeps its own. Otherwise it selects the service's current track in the new list
        // and copies the player state.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebug();
                final Playlist current = playlist;
                boolean playlistsEqual = true;
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        playlistsEqual = Equality.equal(servicePlaylist.name, current.name)
                                && Equality.equal(servicePlaylist.id, current.id)
                                && Equality.equal(servicePlaylist.creationMode, current.creationMode)
                                && Equality.equal(servicePlaylist.folder, current.folder)
                                && Equality.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                && Equality.equal(servicePlaylist.state, current.state)
                                && Equality.equal(servicePlaylist.repeatMode, current.repeatMode)
                                && Equality.equal(servicePlaylist.timestamp, current.timestamp)
                                && Equality.equal(servicePlaylist.items, current.items)
                                && Equality.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);
                    }
                    else {
                        playlistsEqual = false;
                    }
                }
                if (!playlistsEqual) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new list
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 ||
                            !AudioItem.isSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        currentTrack = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                final int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        currentTrack = i;
                                        break;
                                    }
                                }
                            }
                            if (currentTrack == -1) {
                                final String currentUri = currentItem.uri;
                                if (newPlaylist.items != null && currentUri != null) {
                                    final int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (currentUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            currentTrack = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service has no playlist yet, so the new list is always given
            // to a bound service.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }
    /**
     * Checks in the background each playlist entry's cache record against the files on disk and
     * the service's state, correcting flags and states through the cache service. It returns
     * whether anything changed so onPostExecute redraws the list; it reads the activity's fields
     * from the background thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio480602 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = activity.playlist;
            boolean changeFound = false;
            if (playlist != null && activity.cacheService != null) {
                final String state = Environment.getExternalStorageState();
                // Cached files count only when external storage is mounted, even read-only.
                final boolean externalStorageExists =
                        Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                final boolean downloadAllowed = NetworkChecker.isConnected();
                if (activity.audioService != null) {
                    final boolean playlistIsLoaded =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    // When the service holds another playlist, currentItem is AudioItem.empty()
                    // and playlistIsLoaded is false, so the current-track updates below are
                    // skipped.
                    if (playlistIsLoaded) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            // Tracks are matched to the service's current item by base name,
                            // ignoring case.
                            final boolean currentItemsMatch =
                                    currentItem != null && item.uri != null &&
                                            currentItem.uri != null &&
                                            (AudioItem.getBaseName(item.uri).equalsIgnoreCase(
                                                    AudioItem.getBaseName(currentItem.uri)));
                            if (activity.cacheService.hasEntry(url)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A record flagged downloaded whose file is gone loses the flag; a
                                // DOWNLOADED record without the flag gains it when the file
                                // exists, or drops back to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(externalStorageExists && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setCacheFlag(url, false);
                                        changeFound = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (externalStorageExists && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCacheFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changeFound = true;
                                }
                                final CacheItem.CacheState currentCacheState =
                                        cacheItem.state;
                                // With a network connection, queued downloadable non-live entries
                                // are started; PLAYING or STREAMING entries that are not the
                                // service's current track become STOPPED.
                                if (downloadAllowed &&
                                        currentCacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((currentCacheState == CacheItem.CacheState.PLAYING ||
                                        currentCacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playlistIsLoaded || !currentItemsMatch)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changeFound = true;
                                }
                            }
                            // The current track's record takes STREAMING, PLAYING or PAUSED from
                            // the service; any other service state skips it without counting a
                            // change.
                            if (playlistIsLoaded && currentItemsMatch) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                else {
                                    continue;
                                }
                                changeFound = true;
                            }
                        }
                    }
                }
                else {
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            // Without the playback service only the downloaded flag and DOWNLOADED
                            // state are checked against the files; entries whose record already
                            // matches the disk are skipped.
                            if (activity.cacheService.hasEntry(url)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (externalStorageExists && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCacheFlag(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (externalStorageExists && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCacheFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changeFound = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changeFound);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean found = (Boolean)result;
            // A cancelled task or a sync with no changes leaves the list as it is.
            if (!isCancelled() && found.booleanValue()) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Not used
        }
    }
}
