/*
 * Receives the consent state when the privacy UI closes, or an error.
 */
package com.renriria.sdk;

/**
 * Answer of AdZonePrivacyManager.showPrivacyConsentUI.
 */
public interface PrivacyUIListener {
    void onPrivacyUIClosed(GDPRConsentState consentState);

    void onPrivacyUIFailed(AdZoneError adZoneError);
}
