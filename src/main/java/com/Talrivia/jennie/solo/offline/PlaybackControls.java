/*
 * Thin wrapper that forwards each call to one MediaPlayer and answers whether a control is
 * supported from the seekable flag given at construction.
 */
package com.Talrivia.jennie.solo.offline;

import android.media.MediaPlayer;

/**
 * The controls AudioService drives, over Android's MediaPlayer. A live stream cannot seek.
 */
class PlaybackControls
{
	enum Control
	{
		SEEK_TO
	}
	
	private final MediaPlayer mediaPlayer;
	private final boolean seekable;
	
	PlaybackControls(MediaPlayer mediaPlayer, boolean seekable)
	{
		this.mediaPlayer = mediaPlayer;
		this.seekable = seekable;
	}
	
	boolean supports(Control control)
	{
		// Any control other than SEEK_TO answers true, so a new enum value is supported unless
		// this line changes.
		return control != Control.SEEK_TO || seekable;
	}
	
	void start()
	{
		mediaPlayer.start();
	}
	
	void pause()
	{
		mediaPlayer.pause();
	}
	
	void seekTo(int millis)
	{
		mediaPlayer.seekTo(millis);
	}
	
	int getDuration()
	{
		return mediaPlayer.getDuration();
	}
	
	int getCurrentPosition()
	{
		return mediaPlayer.getCurrentPosition();
	}
	
	void setVolume(float volume)
	{
		// The same level goes to both channels.
		mediaPlayer.setVolume(volume, volume);
	}
	
	void release()
	{
		mediaPlayer.release();
	}
}
