package com.applovin.mediation;

/**
 * Stand-in for the AppLovin MAX SDK's error (the SDK is not served here).
 */
public interface MaxError {

    int getCode();

    String getMessage();

    MaxAdWaterfallInfo getWaterfall();
}
