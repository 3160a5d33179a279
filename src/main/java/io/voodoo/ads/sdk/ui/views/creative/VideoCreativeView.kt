/*
 * show builds the player, links its callback to the listener and adds it full size. pause, resume
 * and release act on that player. Before show and after release, playerView is null, so pause and
 * resume do nothing.
 */
package io.voodoo.ads.sdk.ui.views.creative

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import io.voodoo.ads.sdk.domain.model.Ad
import io.voodoo.ads.sdk.service.interfaces.AdEventsListener
import io.voodoo.ads.sdk.ui.views.commun.VideoPlayerView

/**
 * Plays a video asset in a [VideoPlayerView]; the player's start, end and error are the asset's.
 */
@SuppressLint("ViewConstructor")
internal class VideoCreativeView(
    context: Context,
    slot: Ad.Scene.SceneLayout.LayoutSlot,
    eventsListener: AdEventsListener,
    private val uri: Uri,
    private val mediaSourceType: VideoPlayerView.MediaSourceType
) : CreativeView(context, slot, eventsListener) {

    private var playerView: VideoPlayerView? = null

    override fun show() {
        playerView = VideoPlayerView(context).apply {
            // The callback is set before load so that events raised during loading reach the
            // listener.
            setPlayerCallback(object : VideoPlayerView.PlayerCallback {
                // The duration is ignored; the asset only reports that it started.
                override fun onPlaybackStarted(duration: Int) = eventsListener.onAssetStarted(slot)

                override fun onPlaybackEnded() = eventsListener.onAssetCompleted(slot)

                override fun onPlaybackError(e: Exception?) = eventsListener.onAssetError(slot)
            })
            load(uri, mediaSourceType)
        }
        addView(playerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun pause() {
        playerView?.pause()
    }

    override fun resume() {
        playerView?.play()
    }

    /**
     * The player is released before super.release removes the child views. Clearing the field
     * turns later pause and resume calls into no-ops.
     */
    override fun release() {
        playerView?.release()
        playerView = null
        super.release()
    }
}
