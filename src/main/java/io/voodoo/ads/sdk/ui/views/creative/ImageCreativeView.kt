package io.voodoo.ads.sdk.ui.views.creative

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import android.widget.ImageView
import io.voodoo.ads.sdk.domain.model.Ad
import io.voodoo.ads.sdk.service.interfaces.AdEventsListener
import java.io.File

/**
 * Shows an image asset from its prepared file. An image has no end.
 */
@SuppressLint("ViewConstructor")
internal class ImageCreativeView(
    context: Context,
    slot: Ad.Scene.SceneLayout.LayoutSlot,
    eventsListener: AdEventsListener,
    private val file: File?
) : CreativeView(context, slot, eventsListener) {

    override fun show() {
        // decodeFile returns null for a missing or non-image file. No prepared file also ends in
        // an error.
        val bitmap = file?.let { BitmapFactory.decodeFile(it.path) }
        // Reported once the view is attached, as the other kinds report from their callbacks.
        if (bitmap == null) {
            post { eventsListener.onAssetError(slot) }
            return
        }
        addView(ImageView(context).apply {
            // FIT_CENTER keeps the whole image visible, without cropping.
            scaleType = ImageView.ScaleType.FIT_CENTER
            setImageBitmap(bitmap)
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        post { eventsListener.onAssetStarted(slot) }
    }
}
