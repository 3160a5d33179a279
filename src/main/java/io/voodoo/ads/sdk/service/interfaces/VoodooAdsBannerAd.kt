package io.voodoo.ads.sdk.service.interfaces

import android.view.View

/**
 * Banner ad whose content is shown through a view the caller places in its own layout.
 */
interface VoodooAdsBannerAd : VoodooAdsAd {
    /**
     * @return A view to display a banner ad or
     * null if no ad is ready to be displayed.
     */
    fun getBannerView(): View?

}
