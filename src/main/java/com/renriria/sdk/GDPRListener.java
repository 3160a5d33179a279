/*
 * Callback that hands back whether GDPR applies, as a GDPRApplies value.
 */
package com.renriria.sdk;

/**
 * Answer of AdZonePrivacyManager.isGDPRApplicable.
 */
public interface GDPRListener {
    void onGDPRConsentRequired(GDPRApplies gdprApplies);
}
