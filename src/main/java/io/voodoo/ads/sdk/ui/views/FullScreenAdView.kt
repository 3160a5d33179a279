/*
 * Lays out one ad scene as a split screen of creative views. Portrait stacks them vertically and
 * landscape places them side by side. showScene first releases the current views, then creates one
 * view per slot, in priority order, from the registry's controllers. Each slot gets a weight share
 * of the screen. release, pause and resume are passed on to every CreativeView child. Errors while
 * building the scene are reported rather than thrown.
 */
package io.voodoo.ads.sdk.ui.views

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import io.voodoo.ads.sdk.core.logging.errors.ErrorCode
import io.voodoo.ads.sdk.domain.model.Ad
import io.voodoo.ads.sdk.service.manager.AssetControllerRegistry
import io.voodoo.ads.sdk.service.tracking.ErrorReporter
import io.voodoo.ads.sdk.service.utils.AndroidUtils
import io.voodoo.ads.sdk.service.interfaces.AdEventsListener
import io.voodoo.ads.sdk.ui.views.creative.CreativeView

internal class FullScreenAdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    private fun orientationForDevice(deviceOrientation: Int): Int {
        return if (deviceOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            HORIZONTAL
        } else VERTICAL
    }

    private fun layoutParamsForScene(
        slot: Ad.Scene.SceneLayout.LayoutSlot,
        deviceOrientation: Int
    ): LayoutParams {
        // Store slots weigh 0.44 and the others 0.56, so a store slot plus one other slot split
        // the axis 44% to 56%. Two non-store slots get equal halves.
        val slotWeight = if (slot.kind() == Ad.Scene.AssetKind.STORE) .44f else .56f
        return if (deviceOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // A size of 0 along the layout axis lets the weight alone decide how much space the
            // slot gets.
            LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)
        } else {
            LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
        }.apply {
            weight = slotWeight
        }
    }

    private fun CreativeView.addToView(
        slot: Ad.Scene.SceneLayout.LayoutSlot,
        deviceOrientation: Int
    ) {
        layoutParams = layoutParamsForScene(slot, deviceOrientation)
        show()
        this@FullScreenAdView.addView(this)
    }

    /**
     * Children that are not CreativeView instances are filtered out, so the action only reaches
     * creative views.
     */
    private fun forEachAssetView(action: CreativeView.() -> Unit) {
        (0..childCount).map { getChildAt(it) }
            .filterIsInstance<CreativeView>()
            .forEach(action)
    }

    private fun currentOrientation(): Int = AndroidUtils.deviceOrientation(context)

    /**
     * Each creative's release runs before the views are detached.
     */
    fun release() {
        if (childCount > 0) {
            forEachAssetView { release() }
            removeAllViews()
        }
    }

    fun pause() {
        if (childCount > 0) {
            forEachAssetView { pause() }
        }
    }

    fun resume() {
        if (childCount > 0) {
            forEachAssetView { resume() }
        }
    }

    fun showScene(
        adManager: AssetControllerRegistry,
        scene: Ad.Scene.SceneLayout,
        eventsListener: AdEventsListener
    ) {
        try {
            // Clearing the current scene first means a repeat call replaces the views instead of
            // adding to them.
            release()

            val deviceOrientation = currentOrientation()

            orientation = orientationForDevice(deviceOrientation)
            // Slots are added in ascending priority, so the lowest value comes first, at the top
            // or left. A slot whose kind has no registered controller is skipped.
            scene.slots()
                .sortedBy { it.priority() }
                .forEach { slot ->
                    adManager.controllers()[slot.kind().key()]
                        ?.createView(context, eventsListener)
                        ?.addToView(slot, deviceOrientation)
                }
        } catch (e: Exception) {
            // The exception is swallowed after it is reported, so the view may keep only the slots
            // that were added before the failure.
            ErrorReporter.instance().report(e, ErrorCode.SHOW_VIEW_ERROR)
        }
    }
}
