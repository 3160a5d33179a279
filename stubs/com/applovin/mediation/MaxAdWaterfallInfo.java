package com.applovin.mediation;

/**
 * Stand-in for the AppLovin MAX SDK's waterfall info (the SDK is not served here): the name of the
 * waterfall an ad request went through and of its A/B test.
 */
public class MaxAdWaterfallInfo {

    private final String name;
    private final String testName;

    public MaxAdWaterfallInfo(final String name, final String testName) {
        this.name = name;
        this.testName = testName;
    }

    public String getName() {
        return name;
    }

    public String getTestName() {
        return testName;
    }
}
