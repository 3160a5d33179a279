package io.voodoo.ads.sdk.service.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View

internal object AndroidUtils {

    /**
     * The device's current orientation, one of the Configuration.ORIENTATION_* values.
     */
    fun deviceOrientation(context: Context): Int = context.resources.configuration.orientation

    /**
     * Opens the url in the app that handles it (the browser or the store).
     */
    fun openUrl(context: Context, url: String) {
        // NEW_TASK lets this run from a non-activity context.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    @Suppress("DEPRECATION")
    fun hideSystemUi(activity: Activity) {
        // Sticky immersive: a swipe shows the bars briefly, then they hide again. The LAYOUT flags
        // keep content full screen so it doesn't jump when they appear.
        activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
    }
}
