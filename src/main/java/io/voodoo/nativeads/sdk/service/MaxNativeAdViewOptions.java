/*
 * MaxNativeAds.showAd reads these final fields. The format picks the layout. x and y place the
 * view in the container, and width and height become its layout size. The colours go to the
 * background, title, body, advertiser and call-to-action button.
 */
package io.voodoo.nativeads.sdk.service;

import android.graphics.Color;

/**
 * Where and how the native ad view is shown: format, position and size in the container (pixels),
 * and its colours.
 */
public class MaxNativeAdViewOptions {

    final MaxNativeAdViewFormat format;
    final float x;
    final float y;
    final float width;
    final float height;
    final int backgroundColor;
    final int titleColor;
    final int bodyColor;
    final int buttonBackgroundColor;
    final int buttonTextColor;
    final int advertiserColor;

    /**
     * Takes the default colours: transparent background, black title and advertiser, dark gray
     * body, and white text on a blue button.
     */
    public MaxNativeAdViewOptions(final MaxNativeAdViewFormat format,
                                  final float x, final float y, final float width, final float height) {
        this(format, x, y, width, height,
                Color.TRANSPARENT, Color.BLACK, Color.DKGRAY, Color.BLUE, Color.WHITE, Color.BLACK);
    }

    public MaxNativeAdViewOptions(final MaxNativeAdViewFormat format,
                                  final float x, final float y, final float width, final float height,
                                  final int backgroundColor, final int titleColor, final int bodyColor,
                                  final int buttonBackgroundColor, final int buttonTextColor,
                                  final int advertiserColor) {
        this.format = format;
        this.x = x;
        this.y = y;
        // showAd casts width and height to int, which drops the fraction: 320.9f becomes 320
        // pixels.
        this.width = width;
        this.height = height;
        this.backgroundColor = backgroundColor;
        this.titleColor = titleColor;
        this.bodyColor = bodyColor;
        this.buttonBackgroundColor = buttonBackgroundColor;
        this.buttonTextColor = buttonTextColor;
        this.advertiserColor = advertiserColor;
    }
}
