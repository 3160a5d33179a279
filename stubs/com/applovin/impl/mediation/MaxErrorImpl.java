package com.applovin.impl.mediation;

import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;

/**
 * Stand-in for the AppLovin MAX SDK's error implementation (the SDK is not served here). An error
 * made from a message alone has code -1 and no waterfall.
 */
public class MaxErrorImpl implements MaxError {

    private final int code;
    private final String message;
    private final MaxAdWaterfallInfo waterfall;

    public MaxErrorImpl(final String message) {
        this(-1, message, null);
    }

    public MaxErrorImpl(final int code, final String message, final MaxAdWaterfallInfo waterfall) {
        this.code = code;
        this.message = message;
        this.waterfall = waterfall;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public MaxAdWaterfallInfo getWaterfall() {
        return waterfall;
    }
}
