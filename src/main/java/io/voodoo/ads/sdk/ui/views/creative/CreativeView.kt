package io.voodoo.ads.sdk.ui.views.creative

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout
import io.voodoo.ads.sdk.domain.model.Ad
import io.voodoo.ads.sdk.service.interfaces.AdEventsListener

/**
 * The view of one asset in a slot: it reports the asset's start, end, error and click to the
 * [AdEventsListener].
 */
@SuppressLint("ViewConstructor")
internal abstract class CreativeView(
    context: Context,
    protected val slot: Ad.Scene.SceneLayout.LayoutSlot,
    protected val eventsListener: AdEventsListener
) : FrameLayout(context) {

    abstract fun show()

    open fun pause() {}

    open fun resume() {}

    open fun release() {
        removeAllViews()
    }

    /**
     * A tap anywhere on the creative is a click on its asset; the touch still reaches the content.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only ACTION_UP counts, so one tap reports one click, and a drag reports a click once the
        // finger lifts.
        if (ev.actionMasked == MotionEvent.ACTION_UP) {
            eventsListener.onAssetClick(slot)
        }
        return super.dispatchTouchEvent(ev)
    }
}
