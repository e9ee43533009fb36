/*
 * Service, both bound and started, that plays one track at a time with MediaPlayer. Start intents
 * carry actions to play, pause, stop and move through the current Playlist. Playback runs from
 * prepare to onPrepared to notifyPlaybackStarted, and a completion or error leads to the next
 * track, a stop or a delayed retry. The service binds AudioCacheService to read cached file paths
 * and resume positions and to record each track's state. Lists loaded elsewhere arrive through
 * onPlaylistLoaded and onPlaylistExpanded, which reach every live instance through a static list,
 * and every change is sent as a local broadcast tagged with the player type.
 */
package com.Talrivia.jennie.solo.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the tracks of a playlist through MediaPlayer, in the foreground while it plays. Every
 * change goes out as a local broadcast. A track downloaded into the offline cache plays from its
 * file; the state and stopped position of each track are recorded in the cache.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener
{
	private static final String ACTION_PREFIX = "com.Talrivia.jennie.solo.offline.audio.action.";
	private static final String BROADCAST_PREFIX = "com.Talrivia.jennie.solo.offline.broadcast.";
	static final String EXTRA_TRACK_INDEX = "com.Talrivia.jennie.solo.offline.extra.TRACK_INDEX";
	static final String EXTRA_PLAYLIST_ID = "com.Talrivia.jennie.solo.offline.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.Talrivia.jennie.solo.offline.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_PLAYER_TYPE = "com.Talrivia.jennie.solo.offline.extra.PLAYER_TYPE";
	private static final String EXTRA_STATE = "com.Talrivia.jennie.solo.offline.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.Talrivia.jennie.solo.offline.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.Talrivia.jennie.solo.offline.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.Talrivia.jennie.solo.offline.extra.ERROR_MESSAGE";
	private static final String NOTIFICATION_CHANNEL = "audio_playback";
	/**
	 * A failed stream is tried again at most this many times, RETRY_DELAY_MILLIS apart.
	 */
	private static final int MAX_RETRIES = 3;
	private static final long RETRY_DELAY_MILLIS = 2000L;
	
	/**
	 * Copied into the playlist for list tracks and broadcast by name in STATE_CHANGED.
	 */
	enum PlayerState
	{
		Preparing,
		Playing,
		Paused,
		Stopped
	}
	
	/**
	 * Holds focus as last granted or changed; playback never waits for Focused.
	 */
	enum FocusState
	{
		Focused,
		NoFocusNoDuck,
		NoFocusCanDuck
	}
	
	/** The running services, which onPlaylistLoaded and onPlaylistExpanded hand lists to. */
	private static final List<AudioService> runningServices = new CopyOnWriteArrayList<>();
	
	/** Retries of a failed stream since the last user request. */
	public int retryCount;
	PlayerState playerState = PlayerState.Stopped;
	/**
	 * Null while no track is loaded; only prepare and releasePlayer change it.
	 */
	PlaybackControls player;
	FocusState focusState = FocusState.NoFocusNoDuck;
	FocusManager focusManager;
	private Playlist playlist;
	private AudioItem currentItem;
	/** The current track came from a URL intent rather than from the playlist. */
	private boolean playingUrl;
	private boolean streaming;
	/** A list that a PLAY intent asked for and that is being loaded, with the track to play. */
	private String pendingPlaylistId;
	/**
	 * Read only while pendingPlaylistId is set.
	 */
	private int pendingTrackIndex;
	/**
	 * Null until the binding to AudioCacheService connects, and again after a disconnect. Every
	 * use checks for null, so a track prepared before the connection plays from its own source
	 * even if a copy is cached.
	 */
	private AudioCacheControl cache;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Posts to the main thread, where restartTask runs.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	
	private final Runnable restartTask = new Runnable()
	{
		@Override
		public void run()
		{
			// playingUrl is passed back, so a retried URL track keeps being treated as a URL
			// track.
			if (currentItem != null)
			{
				prepare(currentItem, playingUrl);
			}
		}
	};
	
	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cache = (AudioCacheControl) ((ServiceBinder) binder).serviceRef.get();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cache = null;
		}
	};
	
	/**
	 * Asks AudioManager for audio focus and passes its focus changes to the service.
	 */
	final class FocusManager implements AudioManager.OnAudioFocusChangeListener
	{
		/**
		 * Looked up when the manager is built in onCreate, once the service has a context.
		 */
		private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		
		boolean requestFocus(AudioFocusRequest request)
		{
			return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}
		
		boolean requestFocusLegacy(int streamType)
		{
			return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}
		
		boolean abandonFocus(AudioFocusRequest request)
		{
			return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}
		
		boolean abandonFocus()
		{
			return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}
		
		@Override
		public void onAudioFocusChange(int focusChange)
		{
			// A lost focus pauses without giving it up; ducking lowers the volume until it returns.
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
			{
				focusState = FocusState.Focused;
				if (player != null)
				{
					// Regaining focus restores full volume but does not resume a track that a loss
					// paused.
					player.setVolume(1.0f);
				}
			}
			else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
			{
				focusState = FocusState.NoFocusCanDuck;
				if (player != null)
				{
					// A lowered volume keeps the track audible under the other sound.
					player.setVolume(0.2f);
				}
			}
			else
			{
				focusState = FocusState.NoFocusNoDuck;
				pausePlayback(false);
			}
		}
	}
	
	/**
	 * Each action is the prefix plus a verb, for example
	 * com.Talrivia.jennie.solo.offline.audio.action.PLAY; onStartCommand compares incoming actions
	 * against these getters.
	 */
	public String getPlayAction()
	{
		return ACTION_PREFIX + "PLAY";
	}
	
	public String getPauseAction()
	{
		return ACTION_PREFIX + "PAUSE";
	}
	
	public String getStopAction()
	{
		return ACTION_PREFIX + "STOP";
	}
	
	public String getPreviousAction()
	{
		return ACTION_PREFIX + "PREVIOUS";
	}
	
	public String getNextAction()
	{
		return ACTION_PREFIX + "NEXT";
	}
	
	public String getSkipAction()
	{
		return ACTION_PREFIX + "SKIP";
	}
	
	public String getRewindAction()
	{
		return ACTION_PREFIX + "REWIND";
	}
	
	/** The player type that broadcasts carry for playlist tracks. */
	int getPrimaryType()
	{
		return 0;
	}
	
	/** The player type that broadcasts carry for a URL played from a URL intent. */
	int getSecondaryType()
	{
		return 1;
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new binder wrapping this service.
		return new ServiceBinder<>(this);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		focusManager = new FocusManager();
		// From O a notification needs an existing channel, so this channel is made before
		// updateNotification can run.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
					NOTIFICATION_CHANNEL, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		// BIND_AUTO_CREATE starts the cache service if needed; the connection arrives later on the
		// main thread.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		runningServices.add(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Removed first, so a handOver posted meanwhile no longer reaches this instance. The
		// pending retry is dropped so it cannot prepare a player after destruction.
		runningServices.remove(this);
		handler.removeCallbacks(restartTask);
		releasePlayer();
		abandonAudioFocus();
		unbindService(cacheConnection);
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// A null intent or an unknown action does nothing.
		final String action = intent != null ? intent.getAction() : null;
		
		if (getPlayAction().equals(action))
		{
			startPlayback(intent);
		}
		else if (getPauseAction().equals(action))
		{
			pausePlayback(true);
		}
		else if (getStopAction().equals(action))
		{
			stopPlayback();
		}
		else if (getPreviousAction().equals(action))
		{
			// When previous reports no move, nothing is prepared and the current track goes on.
			if (playlist != null && playlist.previous())
			{
				prepare(playlist.getCurrentItem(), false);
			}
		}
		else if (getNextAction().equals(action) || getSkipAction().equals(action))
		{
			// NEXT and SKIP both advance with the MANUAL reason.
			skipPlayback();
		}
		else if (getRewindAction().equals(action))
		{
			rewindPlayback();
		}
		
		// With START_NOT_STICKY, a killed process does not restart the service to redeliver these
		// commands.
		return START_NOT_STICKY;
	}
	
	/**
	 * Hands a freshly loaded or expanded list to each running service that holds the same playlist,
	 * or that waits for it to play a track. Runs on the main thread.
	 */
	static void onPlaylistLoaded(final Playlist loaded)
	{
		handOver(loaded);
	}
	
	static void onPlaylistExpanded(final Playlist expanded)
	{
		handOver(expanded);
	}
	
	private static void handOver(final Playlist newPlaylist)
	{
		// A Handler on the main looper is used because callers may be on any thread, while
		// takePlaylist touches fields the main thread uses.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				for (AudioService service : runningServices)
				{
					service.takePlaylist(newPlaylist);
				}
			}
		});
	}
	
	/**
	 * A list that matches neither the pending id nor the held list is ignored.
	 */
	private void takePlaylist(Playlist newPlaylist)
	{
		// A list that a PLAY request waits for comes first: it replaces the current list and plays
		// the requested index.
		if (newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId))
		{
			pendingPlaylistId = null;
			playlist = newPlaylist;
			playIndex(pendingTrackIndex);
		}
		else if (newPlaylist.isSameAs(playlist))
		{
			// The current track stays current in the new list.
			for (int i = 0; i < newPlaylist.size() && !playingUrl; i++)
			{
				// The loop goes on after a match, so the last position with the same uri becomes
				// current. While a URL track plays, the loop condition stops it at once and the
				// index is left alone.
				if (AudioItem.isSame(newPlaylist.getItem(i), currentItem))
				{
					newPlaylist.setCurrentIndex(i);
				}
			}
			playlist = newPlaylist;
		}
	}
	
	/**
	 * Plays the track at EXTRA_TRACK_INDEX, or the current one. A request for the track that is
	 * loaded resumes it. A PLAYLIST_ID that this service does not hold sends the intent's
	 * PLAYLIST_LOAD_INTENT, and the track plays when the list arrives.
	 */
	void startPlayback(Intent intent)
	{
		final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// Example: holding list "A" and asked for "B", the service stores B's id and index, sends
		// its load intent and returns. Nothing plays until takePlaylist sees a list with id B;
		// without a load intent the request just waits.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
		{
			pendingPlaylistId = playlistId;
			pendingTrackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
			final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (loadIntent != null)
			{
				try
				{
					loadIntent.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					// A cancelled load intent clears the wait, so a later list with that id does
					// not start playing.
					pendingPlaylistId = null;
				}
			}
			return;
		}
		if (playlist == null)
		{
			return;
		}
		// Without TRACK_INDEX, the list's current index is used.
		final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
		final AudioItem item = playlist.getItem(index);
		// Resuming needs a loaded player on the same uri that has finished preparing. Anything
		// else, including a paused URL track, loads the list track afresh.
		if (item != null && player != null && !playingUrl && AudioItem.isSame(item, currentItem) && playerState != PlayerState.Preparing)
		{
			resumePlayback();
		}
		else
		{
			playIndex(index);
		}
	}
	
	private void playIndex(int index)
	{
		// A negative index is raised to 0.
		playlist.setCurrentIndex(Math.max(index, 0));
		if (playlist.getCurrentItem() != null)
		{
			prepare(playlist.getCurrentItem(), false);
		}
	}
	
	private void resumePlayback()
	{
		// Nothing is prepared here; notifyPlaybackStarted starts the existing player again.
		requestAudioFocus();
		setPlayerState(PlayerState.Playing);
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		notifyPlaybackStarted();
	}
	
	/**
	 * Loads a track into a new player and prepares it; onPrepared starts it. The cached copy of a
	 * downloaded track is played instead of its URL, and an asset is opened from the playlist folder.
	 */
	private void prepare(AudioItem item, boolean fromUrl)
	{
		// Only one MediaPlayer exists at a time; the old one is released before the new one is
		// made.
		releasePlayer();
		requestAudioFocus();
		// currentItem is set before any step that may fail, so playbackFailed names this track in
		// its error.
		currentItem = item;
		playingUrl = fromUrl;
		final MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioAttributes(getAudioAttributes());
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnInfoListener(this);
		// The second flag is false only for a live stream.
		player = new PlaybackControls(mediaPlayer, item.type == null || !item.type.isLiveStream());
		try
		{
			final String cachedPath = cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : null;
			// A cache entry whose file has vanished falls back to the track's own source.
			if (cachedPath != null && new File(cachedPath).exists())
			{
				mediaPlayer.setDataSource(cachedPath);
				streaming = false;
			}
			else if (item.isAsset())
			{
				final String folder = playlist != null ? playlist.folder : null;
				// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; an empty or missing
				// folder opens the uri from the asset root.
				final AssetFileDescriptor asset = getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
				mediaPlayer.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				// MediaPlayer allows the caller to close the descriptor as soon as setDataSource
				// returns.
				asset.close();
				streaming = false;
			}
			else
			{
				mediaPlayer.setDataSource(item.uri);
				// Only http and https sources count as streaming, which decides both retries and
				// the STREAMING state; a file URL does not.
				streaming = item.isWebUrl();
			}
			setPlayerState(PlayerState.Preparing);
			onUrlChanged(item.uri);
			onBufferingStarted();
			// prepareAsync returns at once; onPrepared or onError follows later.
			mediaPlayer.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			// A bad path, a missing asset and a player state error all end in playbackFailed,
			// which may schedule a retry.
			playbackFailed();
		}
	}
	
	@Override
	public void onPrepared(MediaPlayer mp)
	{
		onBufferingEnded();
		// The stored position is applied only when the player allows seeking, so a live stream
		// never seeks.
		if (cache != null && player.supports(PlaybackControls.Control.SEEK_TO))
		{
			final int position = cache.getItem(currentItem.uri).position;
			// Zero, which onCompletion stores, starts the track from the beginning.
			if (position > 0)
			{
				player.seekTo(position);
			}
		}
		setPlayerState(PlayerState.Playing);
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		notifyPlaybackStarted();
	}
	
	/**
	 * Starts the prepared player and reports it.
	 */
	void notifyPlaybackStarted()
	{
		player.start();
		recordCacheState(streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
		// getCurrentPosition gives -1 outside Playing and Paused; max turns that into 0.
		broadcastPosition(Math.max(getCurrentPosition(), 0));
	}
	
	/**
	 * Pauses a playing track and stores its position. releaseFocus gives up audio focus too, as a
	 * pause asked for does; a pause for a focus loss keeps it.
	 */
	void pausePlayback(boolean releaseFocus)
	{
		// A pause while Preparing or Stopped changes nothing, though focus may still be released.
		if (playerState == PlayerState.Playing && player != null)
		{
			player.pause();
			// The position is stored before the state changes, so the cache already holds where to
			// resume.
			onTrackProgress(currentItem.uri, player.getCurrentPosition());
			setPlayerState(PlayerState.Paused);
			recordCacheState(CacheItem.CacheState.PAUSED);
			updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
		}
		if (releaseFocus)
		{
			abandonAudioFocus();
		}
	}
	
	void pauseIfPlaying()
	{
		if (isPlaying())
		{
			pausePlayback(true);
		}
	}
	
	void resumeFromIntent(Intent intent)
	{
		if (isPaused())
		{
			startPlayback(intent);
		}
	}
	
	/**
	 * Stops playback, storing where the track was, and leaves the foreground.
	 */
	void stopPlayback()
	{
		// A position is stored only for a track that started; during Preparing there is none worth
		// keeping.
		if (player != null && (playerState == PlayerState.Playing || playerState == PlayerState.Paused))
		{
			onTrackProgress(currentItem.uri, player.getCurrentPosition());
		}
		recordCacheState(CacheItem.CacheState.STOPPED);
		// Cancels any pending retry, so a stopped stream does not start again two seconds later.
		setRestartPending(false);
		releasePlayer();
		abandonAudioFocus();
		setPlayerState(PlayerState.Stopped);
		// Passing true removes the notification as well.
		stopForeground(true);
	}
	
	/**
	 * Moves on to the next track of the list and plays it.
	 */
	void skipPlayback()
	{
		if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
		{
			prepare(playlist.getCurrentItem(), false);
		}
	}
	
	/**
	 * Back to the start of the current track.
	 */
	void rewindPlayback()
	{
		seekTo(0);
	}
	
	/**
	 * Plays the URL that the intent carries as its data, outside the playlist.
	 */
	void handleUrlIntent(Intent intent)
	{
		final Uri uri = intent.getData();
		if (uri != null)
		{
			final AudioItem.Builder builder = new AudioItem.Builder();
			builder.uri = uri.toString();
			builder.title = uri.getLastPathSegment();
			// Any scheme but file is typed STREAM; prepare still sets streaming only for http and
			// https.
			builder.type = "file".equals(uri.getScheme()) ? AudioItem.TrackType.FILE : AudioItem.TrackType.STREAM;
			// true marks a URL track: its broadcasts carry the secondary type and index -1, and
			// its end stops playback instead of advancing.
			prepare(builder.build(), true);
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// stored after what comes next, so that a stop at the list's end keeps the track at 0
		final String url = currentItem.uri;
		onPlaybackCompleted();
		onTrackProgress(url, 0);
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		playbackFailed();
		// Returning true keeps MediaPlayer from also calling onCompletion after the error.
		return true;
	}
	
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra)
	{
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
		{
			onBufferingStarted();
		}
		else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
		{
			onBufferingEnded();
		}
		return false;
	}
	
	private void playbackFailed()
	{
		// The broken player is released and the foreground dropped before the error broadcast, so
		// listeners see Stopped first.
		releasePlayer();
		setPlayerState(PlayerState.Stopped);
		stopForeground(true);
		final Intent error = newBroadcast("ERROR");
		error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, getTrackTitle()));
		broadcastManager.sendBroadcast(error);
		// Called last, once the state is Stopped, so a scheduled retry starts from Stopped.
		onPlaybackError();
	}
	
	/** Called when the playing track changes, with its uri. */
	protected void onUrlChanged(String url)
	{
		final Intent trackChanged = newBroadcast("TRACK_CHANGED");
		// -1 when no list track is current, either because a URL track plays or because there is
		// no list.
		trackChanged.putExtra(EXTRA_TRACK_INDEX, playlist != null && !playingUrl ? playlist.getCurrentIndex() : -1);
		broadcastManager.sendBroadcast(trackChanged);
		final Intent textChanged = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
		textChanged.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcastManager.sendBroadcast(textChanged);
	}
	
	/** Called with a track's position when it pauses, stops or ends, to be resumed from there. */
	protected void onTrackProgress(String url, long progress)
	{
		if (cache != null && url != null)
		{
			// The long is cast to int; millisecond positions fit for up to about 24 days.
			cache.setProgress(url, (int) progress);
		}
	}
	
	protected void onBufferingStarted()
	{
		// Also moves the service to the foreground at the start of every prepare, since
		// updateNotification calls startForeground.
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_buffering) + ")");
	}
	
	protected void onBufferingEnded()
	{
	}
	
	/** After a failed track: a stream is tried again, up to MAX_RETRIES times. */
	protected void onPlaybackError()
	{
		// Example: a failure with retryCount 2 raises it to 3 and schedules one more try; the next
		// failure finds 3 and retries no more. File, asset and cached tracks never retry.
		if (streaming && retryCount < MAX_RETRIES)
		{
			retryCount++;
			setRestartPending(true);
		}
	}
	
	/** After a track ends: the next plays as the list's repeat mode and shuffle order say. */
	protected void onPlaybackCompleted()
	{
		// next with COMPLETED lets the list apply its repeat and shuffle rules; false ends
		// playback here.
		if (!playingUrl && playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED))
		{
			prepare(playlist.getCurrentItem(), false);
		}
		else
		{
			stopPlayback();
		}
	}
	
	/** A pending restart tries the current track again after a delay; false cancels it. */
	void setRestartPending(boolean pending)
	{
		// Removing first means at most one restart is ever waiting.
		handler.removeCallbacks(restartTask);
		if (pending)
		{
			handler.postDelayed(restartTask, RETRY_DELAY_MILLIS);
		}
	}
	
	AudioAttributes getAudioAttributes()
	{
		return new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
	}
	
	AudioFocusRequest buildFocusRequest()
	{
		// A new request is built on each call, and focusManager receives its changes.
		return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
				.setAudioAttributes(getAudioAttributes())
				.setOnAudioFocusChangeListener(focusManager)
				.build();
	}
	
	void requestAudioFocus()
	{
		if (focusManager != null)
		{
			final boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					? focusManager.requestFocus(buildFocusRequest())
					: focusManager.requestFocusLegacy(AudioManager.STREAM_MUSIC);
			// A refused request leaves focusState as it was, and playback goes ahead anyway.
			if (granted)
			{
				focusState = FocusState.Focused;
			}
		}
	}
	
	void abandonAudioFocus()
	{
		if (focusManager != null)
		{
			final boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					? focusManager.abandonFocus(buildFocusRequest())
					: focusManager.abandonFocus();
			if (abandoned)
			{
				focusState = FocusState.NoFocusNoDuck;
			}
		}
	}
	
	void setPlayerState(PlayerState state)
	{
		playerState = state;
		if (playlist != null && !playingUrl)
		{
			// URL tracks leave the list's state alone, so it reflects only the list's own tracks.
			playlist.playerState = state;
		}
		final Intent stateChanged = newBroadcast("STATE_CHANGED");
		stateChanged.putExtra(EXTRA_STATE, state.name());
		broadcastManager.sendBroadcast(stateChanged);
	}
	
	/**
	 * Shows the playback notification with the text and keeps the service in the foreground.
	 */
	void updateNotification(String text)
	{
		final Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.build();
		// Each call replaces the notification under the same id and keeps the service in the
		// foreground while it plays.
		startForeground(R.id.audio_playback_notification, notification);
	}
	
	private void recordCacheState(CacheItem.CacheState state)
	{
		if (cache != null && currentItem != null && currentItem.uri != null)
		{
			// Keys are track uris, as the cache's entries are.
			cache.setStatus(currentItem.uri, state);
		}
	}
	
	private void broadcastPosition(int position)
	{
		final Intent positionChanged = newBroadcast("POSITION_CHANGED");
		positionChanged.putExtra(EXTRA_SEEK_POSITION, position);
		broadcastManager.sendBroadcast(positionChanged);
	}
	
	private Intent newBroadcast(String name)
	{
		final Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every broadcast says whether it concerns a list track (0) or a URL track (1).
		intent.putExtra(EXTRA_PLAYER_TYPE, playingUrl ? getSecondaryType() : getPrimaryType());
		return intent;
	}
	
	private void releasePlayer()
	{
		if (player != null)
		{
			// Afterwards isTrackLoaded, isStreaming, getDuration and getCurrentPosition all report
			// no track.
			player.release();
			player = null;
		}
	}
	
	String getTrackTitle()
	{
		if (currentItem == null)
		{
			return "";
		}
		// A null or empty title falls back to the uri.
		return currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title : currentItem.uri;
	}
	
	String getNowPlayingText()
	{
		return isTrackLoaded() ? getTrackTitle() : "";
	}
	
	void seekTo(int millis)
	{
		// Seeks are ignored while preparing or stopped and for players without SEEK_TO;
		// rewindPlayback relies on this.
		if (player != null && player.supports(PlaybackControls.Control.SEEK_TO)
				&& (playerState == PlayerState.Playing || playerState == PlayerState.Paused))
		{
			player.seekTo(millis);
			broadcastPosition(millis);
		}
	}
	
	void setPlaylist(Playlist playlist)
	{
		// Replaces the list without touching the current track or player.
		this.playlist = playlist;
	}
	
	Playlist getPlaylist()
	{
		return playlist;
	}
	
	AudioItem getCurrentItem()
	{
		return currentItem;
	}
	
	PlayerState getState()
	{
		return playerState;
	}
	
	boolean isPlaying()
	{
		return playerState == PlayerState.Playing;
	}
	
	boolean isPaused()
	{
		return playerState == PlayerState.Paused;
	}
	
	boolean isStopped()
	{
		return playerState == PlayerState.Stopped;
	}
	
	boolean isTrackLoaded()
	{
		return player != null;
	}
	
	boolean isStreaming()
	{
		return player != null && streaming;
	}
	
	/** The track's length in milliseconds, -1 until it is prepared. */
	int getDuration()
	{
		return player != null && (isPlaying() || isPaused()) ? player.getDuration() : -1;
	}
	
	/** The position in milliseconds, -1 until the track is prepared. */
	int getCurrentPosition()
	{
		return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
	}
	
	Playlist.RepeatMode getRepeatMode()
	{
		// With no list held, the defaults are repeat OFF and SEQUENTIAL shuffle.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}
	
	void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		// Without a list, the new mode is dropped.
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}
	
	Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
