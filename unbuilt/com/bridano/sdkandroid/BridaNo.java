package com.bridano.sdkandroid;

import android.content.Context;

import com.bridano.sdkandroid.core.Logger;
import com.bridano.sdkandroid.core.SdkConfig;
import com.bridano.sdkandroid.core.BridaNoBase;
import com.bridano.sdkandroid.core.interfaces.BridaNoCallBack;

/**
 * This class is used to interact with the BridaNo SDK.
 *
 * <ul>
 * <li> Call getInstance() to get a BridaNo object.
 * <li> Call init() before calling other methods.
 * <li> Call requestAdForPlacement() to request an ad corresponding to a placement.
 * <li> Call playAdForPlacement() to play the ad corresponding to a placement.
 * <li> Forward the onStart() and onStop() methods from the activity.
 * <li> Use setBridaNoCallBack() to get callbacks from ad lifecycle.
 * </ul>
 */
public class BridaNo extends BridaNoBase {
    /**
     * Static instance of BridaNo.
     */
    private static volatile BridaNo instance;

    /**
     * Manager of the BridaNo SDK.
     */
    private BridaNoManager mBridaNoManager;

    /**
     * Get an instance of BridaNo. This method is synchronized.
     * @return BridaNo an instance of BridaNo
     */
    public static synchronized BridaNo getInstance() {
        // Double-checked creation. Since the method is already synchronized, the inner block adds
        // nothing but does no harm.
        if (instance == null) {
            synchronized (BridaNo.class) {
                if (instance == null) {
                    instance = new BridaNo();
                }
            }
        }
        return instance;
    }

    /** Return if the user gave his consent to show personal ads or not.
     *  If this method returns true, the user has already given his consent.
     *  If this method returns false, the user hasn't given any consent yet, it
     *  has been revoked, or the SDK has not been initialized.
     *  @return boolean
     **/
    @Override
    public boolean hasUserConsent() {
        /* First, we have to check if we have created the BridaNoManager object
         * then we should check if the user gave its consent.
        */
        if (mBridaNoManager != null)
            return mBridaNoManager.isUserConsentGiven();

        return false;
    }

    /**
     * Initialize the BridaNo SDK.
     * @param context mandatory context
     * @param appId mandatory appId
     */
    @Override
    public void init(Context context, String appId) {
        // The short form assumes GDPR applies and that no consent has been given yet.
        init(context, appId, false, true);
    }

    /**
     * Initialize the BridaNo SDK.
     * @param context mandatory context
     * @param appId mandatory appId
     * @param userConsent the initial user's consent
     * @param isGDPRApplicable whether the GDPR applies
     */
    @Override
    public void init(Context context, String appId,
                     boolean userConsent, boolean isGDPRApplicable) {
        // Invalid arguments throw here, while most other entry points only log and return.
        if (context == null)
            throw new IllegalArgumentException("[BridaNo] You must pass a valid context to init() function");
        if (appId == null || appId.isEmpty())
            throw new IllegalArgumentException("[BridaNo] You must pass a valid appId to init() function");

        // Update the appId
        SdkConfig.getInstance().setAppId(appId);

        // Create the BridaNoManager if needed.
        if (mBridaNoManager == null)
            mBridaNoManager = new BridaNoManager(context, SdkConfig.getInstance());

        // Set the values passed by the app.
        mBridaNoManager.setGdprApplicable(isGDPRApplicable);
        mBridaNoManager.setUserConsent(userConsent);

        // We can initialize the BridaNo.
        mBridaNoManager.initialize();

    }

    /** This method returns if app works inside a zone where the GDPR is applicable or not.
     *  @return boolean
     *          true if app works inside an area where GDPR is applicable
     */
    @Override
    public boolean isGDPRApplicable() {
        if (mBridaNoManager != null)
            return mBridaNoManager.isGdprApplicable();

        return false;
    }

    /**
     * Forward the onStart() method corresponding to Android life cycle.
     */
    public void onStart() {
        if (mBridaNoManager != null) {
            mBridaNoManager.handleStart();
        } else {
            Logger.log("[BridaNo] Bad call to onStart(), please call init() before");
        }

    }

    /**
     * Forward the onStop() method corresponding to Android life cycle.
     */
    public void onStop() {
        if (mBridaNoManager != null) {
            mBridaNoManager.handleStop();
        } else {
            Logger.log("[BridaNo] Bad call to onStop(), BridaNo has not been initialized");
        }

    }

    /**
     * Play an ad corresponding to a certain place.
     * @param context mandatory parameter
     * @param placementCode mandatory parameter
     * @param orientation the orientation of the screen
     */
    @Override
    public void playAdForPlacement(Context context, String placementCode, int orientation) {
        playAdForPlacement(context, placementCode, null, orientation);
    }

    /**
     * Play an ad corresponding to a place code.
     * @param context mandatory parameter
     * @param placementCode mandatory parameter
     * @param adTag configuration passed to the ad server, optional parameter
     * @param orientation the orientation of the screen
     */

    @Override
    public void playAdForPlacement(Context context, String placementCode, String adTag, int orientation) {
        if (context == null) {
            Logger.log("[BridaNo] Bad context in playAdForPlacement(), context = null");
            return;
        }

        if (placementCode == null || placementCode.isEmpty()) {
            Logger.log("[BridaNo] Bad placement code in playAdForPlacement(), placement code = " + placementCode);
            return;
        }

        if (mBridaNoManager == null) {
            Logger.log("[BridaNo] Bad call to playAdForPlacement(), please call init() before");
            return;
        }

        //Call the method
        mBridaNoManager.playAd(context, placementCode, adTag, orientation);
    }

    /**
     * Request an ad corresponding to a placement.
     * @param placementCode mandatory parameter
     * @param callBack callback instance, must implement BridaNoCallBack, mandatory parameter
     */
    @Override
    public void requestAdForPlacement(String placementCode, BridaNoCallBack callBack) {
        requestAdForPlacement(placementCode,  null, callBack);
    }

    /**
     * Request an ad corresponding to a place code.
     * @param placementCode mandatory parameter
     * @param adTag configuration passed to the ad server, optional parameter
     * @param callBack callback instance, must implement BridaNoCallBack, mandatory parameter
     */
    @Override
    public void requestAdForPlacement(String placementCode, String adTag, BridaNoCallBack callBack) {
        // Unlike playAdForPlacement, this fails loudly with a message when init has not run.
        if (mBridaNoManager == null)
            throw new NullPointerException("[BridaNo] You must call init before requestAdForPlacement");

        //Call the method
        mBridaNoManager.requestAd(placementCode, adTag, callBack);
    }

    /**
     * Update the GDPR Applicable value.
     * @param isGdprApplicable flag corresponding to GDPR applicable or not
     */
    @Override
    public void setGDPRApplicable(boolean isGdprApplicable) {
        if (mBridaNoManager == null)
            throw new NullPointerException("[BridaNo] You must call init before update GDPR Applicable");
        else
            mBridaNoManager.setGdprApplicable(isGdprApplicable);
    }

    /**
     * Update the current state of the user consent.
     * @param isUserConsent value of the user's consent
     */
    @Override
    public void setUserConsent(boolean isUserConsent) {
        if (mBridaNoManager == null)
            throw new NullPointerException("[BridaNo] You must call init before update user consent.");
        else
            mBridaNoManager.setUserConsent(isUserConsent);
    }

    /**
     * Set verbose type with a boolean
     * @param isVerbose value corresponding to verbose type
     */
    @Override
    public void setVerboseTag(boolean isVerbose) {
        if (mBridaNoManager != null)
            mBridaNoManager.setVerbose(isVerbose);
        else
            SdkConfig.getInstance().setVerbose(isVerbose);
    }

    /**
     * Allow to set a BridaNoCallBack for a place code.
     * @param placementCode mandatory parameter
     * @param callBack callback instance, must implement BridaNoCallBack, mandatory parameter
     */
    @Override
    public void setBridaNoCallBack(String placementCode, BridaNoCallBack callBack) {
        setBridaNoCallBack(placementCode, null, callBack);
    }

    /**
     * Allow to set a BridaNoCallBack for a place code.
     * @param placementCode mandatory parameter
     * @param callBack callback instance, must implement BridaNoCallBack, mandatory parameter
     */
    @Override
    public void setBridaNoCallBack(String placementCode, String adTag, BridaNoCallBack callBack) {
        // Before init the callback is silently dropped and must be set again after init.
        if (mBridaNoManager != null) {
            mBridaNoManager.setCallBack(placementCode, adTag, callBack);
        }
    }

    /**
     * Check if a place is ready to be played.
     * @param placementCode mandatory parameter
     * @return boolean, true if the placement is ready to display an ad
     */
    @Override
    public boolean videoIsAvailableForPlacement(String placementCode) {
        return videoIsAvailableForPlacement(placementCode, null);
    }

    /**
     * Check if a place is ready to be played.
     * @param placementCode mandatory parameter
     * @param adTag adTag to pass to the ad server
     * @return boolean, true if the placement is ready to display an ad
     */
    @Override
    public boolean videoIsAvailableForPlacement(String placementCode, String adTag) {
        if (placementCode == null || placementCode.isEmpty()) {
            // The log message names playAdForPlacement even though it comes from this method.
            Logger.log("[BridaNo] Bad placement code in playAdForPlacement(), placement code = " + placementCode);
            return false;
        }

        // A null manager means init was never called: no video is available.
        return mBridaNoManager != null && mBridaNoManager.isVideoAvailable(placementCode, adTag);
    }
}
