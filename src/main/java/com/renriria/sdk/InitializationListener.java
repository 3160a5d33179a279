package com.renriria.sdk;

/**
 * Answer of AdZone.Start: called once, when the AdZone core has booted or failed to.
 */
public interface InitializationListener {
    /**
     * Also called at once by a Start made after the core has booted.
     */
    void onSuccess();

    void onFailure(AdZoneError adZoneError);
}
