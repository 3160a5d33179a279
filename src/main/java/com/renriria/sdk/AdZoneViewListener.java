package com.renriria.sdk;

/**
 * Events of a banner ad in an AdZoneView, from its load to its collapse.
 */
public interface AdZoneViewListener {
    /**
     * Same events as AdRequestListener, reported with the AdZoneView instead of its request.
     */
    void OnLoaded(AdZoneView view);

    void OnFailed(AdZoneView view, AdZoneError adZoneError);

    void OnClicked(AdZoneView view);

    void OnExpanded(AdZoneView view);

    void OnCollapsed(AdZoneView view);

    void OnShown(AdZoneView adZoneView);

    void OnShowFailed(AdZoneView adZoneView, AdZoneError e);
}
