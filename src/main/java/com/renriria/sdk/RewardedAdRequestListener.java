package com.renriria.sdk;

/**
 * Events of a rewarded ad request: those of any request, and the reward the ad grants.
 */
public interface RewardedAdRequestListener extends AdRequestListener {
    /**
     * AdZone.Rewarded requires this type, so a rewarded request always has a reward handler.
     */
    void shouldRewardUser();
}
