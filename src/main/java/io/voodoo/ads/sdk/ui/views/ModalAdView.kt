/*
 * Shows an ad in a bottom sheet inside a coordinator layout. An expand button toggles the sheet
 * between collapsed and expanded. showAd creates the creative view but holds it back until the
 * next global layout pass. At that point the measured size is known, and the collapsed peek height
 * is set to 44% of the height in portrait or of the width in landscape. Then the creative is
 * inserted and the button is shown. The sheet's state changes swap the button icon and notify the
 * optional StateChangeListener. clearAd removes the creative and hides the button.
 */
package io.voodoo.ads.sdk.ui.views

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import io.voodoo.ads.sdk.R
import io.voodoo.ads.sdk.service.asset.controller.AssetController
import io.voodoo.ads.sdk.service.utils.AndroidUtils
import io.voodoo.ads.sdk.service.interfaces.AdEventsListener
import io.voodoo.ads.sdk.ui.views.creative.CreativeView

internal class ModalAdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : CoordinatorLayout(context, attrs, defStyle) {

    private val container: FrameLayout
    private val expandButton: ImageView
    private val bottomSheetBehavior: BottomSheetBehavior<FrameLayout>
    /**
     * When this is null, the sheet callback does nothing, and that includes the icon swap.
     */
    var stateChangeListener: StateChangeListener? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.va_view_modal_ad, this, true)
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        container = findViewById(R.id.va_modal_view_ad_container)
        expandButton = findViewById(R.id.va_modal_expand_button)
        bottomSheetBehavior = BottomSheetBehavior.from(container)

        // Any state other than collapsed, such as expanded or dragging, is sent to collapsed by a
        // tap.
        expandButton.setOnClickListener {
            bottomSheetBehavior.state = if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
                BottomSheetBehavior.STATE_EXPANDED
            } else {
                BottomSheetBehavior.STATE_COLLAPSED
            }
        }
    }

    /**
     * Sets the sheet to collapsed with a peek height of bannerHeight, which is the visible strip
     * while collapsed.
     */
    private fun setupBottomSheet(bannerHeight: Int) = bottomSheetBehavior.run {
        state = BottomSheetBehavior.STATE_COLLAPSED
        peekHeight = bannerHeight

        // setBottomSheetCallback replaces any earlier callback, so repeated showAd calls do not
        // stack callbacks.
        setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                stateChangeListener?.also { listener ->
                    when (newState) {
                        BottomSheetBehavior.STATE_COLLAPSED -> {
                            // Here we change the button image to indicate we can extend the ad
                            expandButton.setImageResource(R.drawable.va__ic_expand)
                            listener.onCollapsed()
                        }
                        BottomSheetBehavior.STATE_EXPANDED -> {
                            // Here we change the button image to indicate we can Collapse the ad
                            expandButton.setImageResource(R.drawable.va__ic_collapse)
                            listener.onExpanded()
                        }
                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // nothing to do here
            }
        })
    }

    private fun addAdView(creativeView: CreativeView) = viewTreeObserver.addOnGlobalLayoutListener(
        object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself on its first call, so the setup runs once per
                // showAd.
                viewTreeObserver.removeOnGlobalLayoutListener(this)

                // We need to setup the bottomsheet only when the ad view size is calculated.
                val validDimension = if (AndroidUtils.deviceOrientation(context) == Configuration.ORIENTATION_PORTRAIT) {
                    measuredHeight
                } else {
                    measuredWidth
                }
                // For example, a portrait view measured 2000 px tall gives a peek height of 880
                // px. In landscape the width is used instead.
                val bannerHeight = (validDimension * BANNER_HEIGHT_RATIO).toInt()

                setupBottomSheet(bannerHeight)
                creativeView.show()
                // Index 0 places the creative first among the container's children. clearAd relies
                // on this when it removes index 0.
                container.addView(creativeView, 0)
                expandButton.visibility = View.VISIBLE
            }
        }
    )

    /**
     * Remove the ad previously added to the container.
     */
    fun clearAd() {
        // Nothing is removed unless the container holds more than one child. The button is hidden
        // in either case.
        if (container.childCount > 1) {
            container.removeViewAt(0) // just remove the banner
        }
        expandButton.visibility = View.GONE
    }

    /**
     * The view appears only after the next layout pass, not when this call returns.
     */
    fun showAd(assetController: AssetController, eventsListener: AdEventsListener) {
        assetController.createView(context, eventsListener, true).let {
            addAdView(it)
        }
    }

    /**
     * These calls are made from the sheet callback when it settles in the collapsed or expanded
     * state.
     */
    interface StateChangeListener {
        fun onExpanded()
        fun onCollapsed()
    }
}

/**
 * The same ratio applies to height in portrait and to width in landscape.
 */
private const val BANNER_HEIGHT_RATIO = 0.44f
