/*
 * Hosts an ExoPlayer inside a PlayerView with its controller hidden, and reports playback start,
 * end and errors to a PlayerCallback. The player is built once at construction with custom buffer
 * sizes and set to play as soon as it is ready. load picks a media source factory by type and
 * prepares the player, so playback starts without a separate play call. State changes and errors
 * are posted to the view's thread before the callback runs. Reaching READY starts a 100 ms poll
 * that is cancelled on end, error or release, and after release the same view cannot be used
 * again.
 */
package io.voodoo.ads.sdk.ui.views.commun

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultAllocator
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.Util
import io.voodoo.ads.sdk.R

internal class VideoPlayerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0) : FrameLayout(context, attrs, defStyle) {

    private lateinit var playerView: PlayerView
    private lateinit var exoPlayer: SimpleExoPlayer
    private var playerCallback: PlayerCallback? = null
    /**
     * The no-argument Handler uses the looper of the thread that builds the view, so the poll runs
     * on that thread.
     */
    private val handler = Handler()
    /**
     * One user agent string is shared by all three data source factories.
     */
    private val userAgent: String = Util.getUserAgent(context, "voodooAds")

    init {
        initPlayerView()
    }

    private fun createFileMediaSource(uri: Uri): MediaSource {
        // DefaultDataSourceFactory can read local file and content URIs, and the progressive
        // source reads the media as one stream.
        val dataSourceFactory = DefaultDataSourceFactory(context, userAgent, DefaultBandwidthMeter.Builder(context).build())
        return ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri))
    }

    private fun handlePlaybackState(playbackState: Int) {
        // Posted, so the callback runs on the view's thread whichever thread the listener fires
        // on.
        post {
            if (playbackState == Player.STATE_READY) {
                // READY only counts as the start when the position is under 100 ms, so a READY
                // after a rebuffer mid-video does not report the start again; the duration is in
                // milliseconds, cut to Int.
                if (exoPlayer.currentPosition < 100) {
                    playerCallback?.onPlaybackStarted(exoPlayer.duration.toInt())
                }
                schedulePoll()
            } else if (playbackState == Player.STATE_ENDED) {
                // Polling stops before the end is reported.
                cancelPoll()
                playerCallback?.onPlaybackEnded()
            }
        }
    }

    private fun createHttpMediaSource(uri: Uri): MediaSource {
        // Reads only over HTTP, with the user agent set on the factory and the bandwidth meter
        // used as the transfer listener.
        val dataSourceFactory = DefaultHttpDataSource.Factory().setUserAgent(userAgent).setTransferListener(DefaultBandwidthMeter.Builder(context).build())
        return ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri))
    }

    private fun createHlsMediaSource(uri: Uri): MediaSource {
        val dataSourceFactory = DefaultDataSourceFactory(context, userAgent, DefaultBandwidthMeter.Builder(context).build())
        // The HLS source loads a playlist and then fetches its segments through this factory.
        return HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri))
    }

    private fun initPlayerView() {

        playerView = LayoutInflater.from(context).inflate(R.layout.va__view_video_player, this, true).findViewById(R.id.va_exoPlayer_view)

        initPlayer()
    }

    private fun initPlayer() {

        // At least 45 s is kept buffered and at most 150 s; playback starts once 2.5 s is
        // buffered, or 5 s after a rebuffer.
        val minBufferMs = 45000
        val maxBufferMs = 150000
        val bufferForPlaybackMs = 2500
        val bufferForPlaybackAfterRebufferMs = 5000

        // True trims the allocator's memory whenever the player resets.
        val allocator = DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE)

        val loadControl = DefaultLoadControl.Builder()
                .setAllocator(allocator)
                .setBufferDurationsMs(minBufferMs,
                        maxBufferMs,
                        bufferForPlaybackMs,
                        bufferForPlaybackAfterRebufferMs)
                .build()

        exoPlayer = SimpleExoPlayer.Builder(context, DefaultRenderersFactory(context))
                .setTrackSelector(DefaultTrackSelector(context)).setLoadControl(loadControl).build()

        exoPlayer.addListener(object : Player.Listener {

            // Only the playback state is used; playWhenReady is ignored.
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                handlePlaybackState(playbackState)
            }

            override fun onPlayerError(e: PlaybackException) {
                // Qualified to reach the view's onError, which the listener's own onPlayerError
                // would otherwise shadow.
                this@VideoPlayerView.onError(e)
            }
        })

        // Set before any media is loaded, so prepare alone is enough to start playback.
        exoPlayer.playWhenReady = true
        playerView.requestFocus()
        playerView.hideController()
        playerView.player = exoPlayer
    }

    // Re-posts itself every 100 ms until cancelled
    private val pollRunnable = Runnable { schedulePoll() }

    /**
     * Each call queues one run; that run calls this method again, which keeps the chain going.
     */
    private fun schedulePoll() {
        handler.postDelayed(pollRunnable, 100)
    }

    private fun cancelPoll() {
        // Removes every pending post of the runnable, which ends the chain.
        handler.removeCallbacks(pollRunnable)
    }

    fun pause() {
        // Keeps the position and buffer; play resumes from the same point.
        exoPlayer.playWhenReady = false
    }

    fun load(uri: Uri, mediaSourceType: MediaSourceType) {
        val mediaSource = when (mediaSourceType) {
            MediaSourceType.FILE -> createFileMediaSource(uri)
            MediaSourceType.HLS -> createHlsMediaSource(uri)
            MediaSourceType.HTTP -> createHttpMediaSource(uri)
        }

        // Replaces whatever media was loaded before.
        exoPlayer.prepare(mediaSource)
    }

    fun onError(e: PlaybackException?) {
        // Polling is cancelled before the error is reported; e may be null when this is called
        // from outside the view.
        post {
            cancelPoll()
            playerCallback?.onPlaybackError(e)
        }
    }

    fun play() {
        exoPlayer.playWhenReady = true
    }

    fun release() {
        // The player is stopped before it is released. It cannot be used after release, so
        // polling stops too.
        cancelPoll()
        exoPlayer.stop()
        exoPlayer.release()
    }

    fun setPlayerCallback(playerCallback: PlayerCallback) {
        this.playerCallback = playerCallback
    }

    /**
     * Every method is called from a posted block on the view's thread; onPlaybackStarted gets the
     * duration in milliseconds.
     */
    internal interface PlayerCallback {

        fun onPlaybackStarted(duration: Int)

        fun onPlaybackEnded()

        fun onPlaybackError(e: Exception?)
    }

    internal enum class MediaSourceType {

        HTTP, HLS, FILE
    }
}
