/*
 * Plays soundboard clips as a started and bound service built on AudioService. onStartCommand
 * turns each of its own action strings into one playback call. A headphone-unplug receiver,
 * registered in onCreate, feeds a pause action back into that same method. Audio focus goes
 * through focusManager, and focusState records whether focus is held, so a repeated request or
 * abandon does nothing. The URL, progress, buffering, error and completion callbacks are left
 * empty.
 */
package com.Talrivia.jennie.solo.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
	@Override
	final int getPrimaryType()
	{
		return 1;
	}
	
	@Override
	final int getSecondaryType()
	{
		return 2;
	}
	
	protected AudioFocusRequest audioFocusRequest = null;
	
	@Override
	public final String getPlayAction()
	{
		return "com.Talrivia.jennie.solo.offline.soundboard.action.PLAY";
	}
	
	@Override
	public final String getPauseAction()
	{
		return "com.Talrivia.jennie.solo.offline.soundboard.action.PAUSE";
	}
	
	@Override
	public final String getStopAction()
	{
		return "com.Talrivia.jennie.solo.offline.soundboard.action.STOP";
	}
	
	@Override
	public final String getSkipAction()
	{
		return "com.Talrivia.jennie.solo.offline.soundboard.action.SKIP";
	}
	
	@Override
	public final String getRewindAction()
	{
		return "com.Talrivia.jennie.solo.offline.soundboard.action.REWIND";
	}
	
	@Override
	protected final void onUrlChanged(String url) {}
	@Override
	protected final void onTrackProgress(String url, long progress) {}
	@Override
	protected final void onBufferingStarted() {}
	@Override
	protected final void onBufferingEnded() {}
	@Override
	protected final void onPlaybackError() {}
	@Override
	protected final void onPlaybackCompleted() {}
	
	/**
	 * Built once and cached, so abandonAudioFocus on API 26 and up passes the same request object
	 * that requestAudioFocus passed. It asks for full focus, accepts a delayed grant and pauses
	 * rather than ducks.
	 */
	@Override
	final AudioFocusRequest buildFocusRequest()
	{
		if (audioFocusRequest == null)
		{
			audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
									.setAudioAttributes(getAudioAttributes())
									.setAcceptsDelayedFocusGain(true)
									.setWillPauseWhenDucked(true)
									.setOnAudioFocusChangeListener(focusManager)
									.build();
		}
		
		return audioFocusRequest;
	}
	
	@Override
	final void requestAudioFocus()
	{
		// AudioFocusRequest exists only from API 26 (O), so older versions request focus for
		// STREAM_MUSIC the legacy way. focusState becomes Focused only when the call reports
		// success, so a refused or delayed grant leaves it unchanged and a later call tries again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			if (focusState != FocusState.Focused && focusManager != null)
			{
				if (focusManager.requestFocus(buildFocusRequest()))
				{
					focusState = FocusState.Focused;
				}
			}
		}
		else
		{
			if (focusState != FocusState.Focused && focusManager != null)
			{
				if (focusManager.requestFocusLegacy(AudioManager.STREAM_MUSIC))
				{
					focusState = FocusState.Focused;
				}
			}
		}
	}
	
	@Override
	final void abandonAudioFocus()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			if (focusState == FocusState.Focused && focusManager != null)
			{
				if (focusManager.abandonFocus(buildFocusRequest()))
				{
					focusState = FocusState.NoFocusNoDuck;
				}
			}
		}
		else
		{
			if (focusState == FocusState.Focused && focusManager != null)
			{
				if (focusManager.abandonFocus())
				{
					focusState = FocusState.NoFocusNoDuck;
				}
			}
		}
	}
	
	@Override
	final void startPlayback(Intent intent)
	{
		// Playing again while a clip is already playing first seeks to 0, so the clip restarts
		// from its beginning. This happens only when the player reports seek support; otherwise
		// the call goes straight to the base startPlayback.
		if (playerState == PlayerState.Playing && player != null && player.supports(PlaybackControls.Control.SEEK_TO))
		{
			player.seekTo(0);
		}
		
		super.startPlayback(intent);
	}
	
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver()
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			// On ACTION_AUDIO_BECOMING_NOISY, for example when headphones are unplugged, the pause
			// intent is handed straight to onStartCommand rather than sent through startService.
			// It therefore runs at once on this instance, and the class named in the intent plays
			// no part in routing.
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
			{
				Intent pauseIntent = new Intent(getPauseAction(), null, context, AudioService.class);
				pauseIntent.putExtra("com.Talrivia.jennie.solo.offline.extra.IGNORE_PAUSE_IF_STOPPED", true);
				
				onStartCommand(pauseIntent, 0, 0);
			}
		}
	};
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		try
		{
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		}
		catch (Exception e) {}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// unregisterReceiver throws if the receiver is not registered, for example when
		// registration in onCreate failed, and the empty catch keeps onDestroy from crashing then.
		try
		{
			getApplicationContext().unregisterReceiver(noisyReceiver);
		}
		catch (Exception e) {}
	}
	
	@Override
	public void onPrepared(MediaPlayer mp)
	{
		setPlayerState(PlayerState.Playing);
		updateNotification(getTrackTitle() + " (" + getResources().getString(R.string.audio_notification_playing) + ")");
		notifyPlaybackStarted();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// A null intent, or an action matching none of the strings below, does nothing.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (getPlayAction().equals(action))
			{
				startPlayback(intent);
			}
			else if (getPauseAction().equals(action))
			{
				pausePlayback(true);
			}
			else if (getSkipAction().equals(action))
			{
				skipPlayback();
			}
			else if (getStopAction().equals(action))
			{
				stopPlayback();
			}
			else if (getRewindAction().equals(action))
			{
				rewindPlayback();
			}
			else if ("com.Talrivia.jennie.solo.offline.soundboard.action.URL".equals(action))
			{
				handleUrlIntent(intent);
			}
			else if ("com.Talrivia.jennie.solo.offline.soundboard.action.PAUSE_IF_PLAYING".equals(action))
			{
				pauseIfPlaying();
			}
			else if ("com.Talrivia.jennie.solo.offline.soundboard.action.PLAY_IF_PAUSED".equals(action))
			{
				resumeFromIntent(intent);
			}
		}
		
		// Do not recreate service if killed
		return START_NOT_STICKY;
	}
}
