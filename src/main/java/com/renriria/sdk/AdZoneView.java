/*
 * Shows a banner ad inside a FrameLayout. loadAd replaces any earlier AdRequest with one built
 * from the view's size type and starts its load, showAd attaches the loaded ad to the view, and
 * clearAd destroys it. The request's events reach one AdZoneViewListener with this view in place
 * of the request, so callers load, wait for OnLoaded, then call showAd.
 */
package com.renriria.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A banner: the view runs its ad through an AdRequest of the banner's type and shows the ad inside
 * itself.
 */
public class AdZoneView extends FrameLayout {
    private final AdZoneExpandableType expandableType;
    private AdRequest adRequest;
    private AdZoneViewListener listener;

    public AdZoneView(Context context, AttributeSet attrs, AdZoneExpandableType expandableType) {
        super(context, attrs);
        this.expandableType = expandableType;
    }

    /**
     * Loads the banner of adUnitID; listener hears OnLoaded or OnFailed, then the ad's events.
     */
    public void loadAd(String adUnitID, AdZoneViewListener listener) {
        // Destroys the previous request first, so repeated loadAd calls leave only one request
        // held by this view.
        clearAd();
        this.listener = listener;
        // The forwarding listener reads the listener field at each event, so events go to the
        // listener most recently given to loadAd.
        adRequest = new AdRequest(getContext(), adUnitID, expandableType.getAdType(), createRequestListener());
        adRequest.load();
    }

    /**
     * Shows the loaded ad inside this view.
     */
    public void showAd() {
        // With no request, or one that is not yet ready, showing fails with E_30500 and nothing is
        // attached.
        if (adRequest == null || !adRequest.isReadyToShow()) {
            if (listener != null) listener.OnShowFailed(this, AdZoneError.E_30500);
            return;
        }
        adRequest.attachTo(this);
        if (listener != null) listener.OnShown(this);
    }

    /**
     * Removes the ad and frees it.
     */
    public void clearAd() {
        if (adRequest != null) {
            adRequest.destroy();
            adRequest = null;
        }
    }

    /**
     * Each callback puts this view in place of the request and drops the event silently when no
     * listener is set.
     */
    private AdRequestListener createRequestListener() {
        return new AdRequestListener() {
            @Override
            public void OnLoaded(AdRequest request) {
                if (listener != null) listener.OnLoaded(AdZoneView.this);
            }

            @Override
            public void OnFailed(AdRequest request, AdZoneError adZoneError) {
                if (listener != null) listener.OnFailed(AdZoneView.this, adZoneError);
            }

            @Override
            public void OnClicked(AdRequest request) {
                if (listener != null) listener.OnClicked(AdZoneView.this);
            }

            @Override
            public void OnExpanded(AdRequest request) {
                if (listener != null) listener.OnExpanded(AdZoneView.this);
            }

            @Override
            public void OnCollapsed(AdRequest request) {
                if (listener != null) listener.OnCollapsed(AdZoneView.this);
            }

            @Override
            public void OnShown(AdRequest request) {
                if (listener != null) listener.OnShown(AdZoneView.this);
            }

            @Override
            public void OnShowFailed(AdRequest request, AdZoneError e) {
                if (listener != null) listener.OnShowFailed(AdZoneView.this, e);
            }
        };
    }
}
