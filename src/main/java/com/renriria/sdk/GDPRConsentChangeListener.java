package com.renriria.sdk;

/**
 * Told once AdZone has taken a new consent state.
 */
public interface GDPRConsentChangeListener {
    /**
     * AdZone reads both values back from AdZonePrivacyManager after the update.
     */
    void onGDPRConsentChanged(GDPRConsentState changedConsentState, GDPRApplies gdprApplies);
}
