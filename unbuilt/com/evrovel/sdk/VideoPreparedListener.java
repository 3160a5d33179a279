package com.evrovel.sdk;

import android.media.MediaPlayer;

public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener
{
	public final VideoPlayer player;

	public VideoPreparedListener(VideoPlayer videoPlayer)
	{
		player = videoPlayer;
	}

	@Override
	public final void onPrepared(MediaPlayer mediaPlayer)
	{
		if (player.seekPosition > 0)
		{
			// Seeks inside the clip use the closest frame; positions at or past the end use
			// the default seek. Playback starts from the seek-complete listener.
			if (player.seekPosition < player.duration)
			{
				player.mediaPlayer.seekTo(player.seekPosition, MediaPlayer.SEEK_CLOSEST);
			}
			else
			{
				player.mediaPlayer.seekTo(player.seekPosition);
			}
			player.mediaPlayer.setOnSeekCompleteListener(new SeekCompleteListener(this));
		}
		else
		{
			player.seekPosition = 0;
			player.mediaPlayer.start();
		}
	}
}
