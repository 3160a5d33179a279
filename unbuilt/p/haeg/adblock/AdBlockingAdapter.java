/*
 * Verifies a loaded ad and blocks or reports it. When the ad loads, the VAST content is extracted
 * and its URLs, plus any preload URL, are checked by UrlMatcher. Each resulting Verdict is then
 * sorted into block or report reasons. Verdicts, the chosen blocking and reporting URLs, and
 * adResult are state shared by the verification path and the AdListener callbacks that
 * AdBlockController fires while monitoring. The constructor sets neither adSource nor adRenderer:
 * verifyAd creates the renderer and must precede loading, and adSource must be assigned before the
 * methods that use it. For full-screen formats, event bus triggers force-block the ad when its
 * duration or click threshold is exceeded.
 */
package p.haeg.adblock;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.WebView;

import com.appharbr.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.appharbr.sdk.adapter.VerificationStatus;
import com.appharbr.sdk.engine.AdBlockReason;
import com.appharbr.sdk.engine.AdResult;
import com.appharbr.sdk.engine.AdSdk;
import com.appharbr.sdk.engine.AdStateResult;
import com.appharbr.sdk.engine.adformat.AdFormat;
import com.appharbr.sdk.engine.features.clickthreshold.ClickThresholdData;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public abstract class AdBlockingAdapter extends AdAdapter
{
    /**
     * Shared with adBlockController; releaseAd sets it to null, and the URL loop in
     * applyVerificationResult checks for that.
     */
    public UrlMatcher urlMatcher;
    public final AdBlockController adBlockController;
    /**
     * Handed to AdBlockController in the constructor; these methods are how the controller reports
     * runtime detections back, and the two has-verdict checks show it whether verification already
     * decided.
     */
    public final AdListener adListener = new AdListener()
    {
        @Override
        public boolean hasBlockingVerdict()
        {
            return null != blockingVerdict;
        }

        @Override
        public boolean hasReportingVerdict()
        {
            return null != reportingVerdict;
        }

        @Override
        public void onStopRequested()
        {
            AdBlockingAdapter.this.stopTracking();
        }

        @Override
        public void onAdBlocked( WeakReference<WebView> weakWebView, Set<AdBlockReason> blockReasons, String blockingUrl, String reportingUrl )
        {
            // The renderer exists only after createRenderer, so a block that arrives earlier skips
            // the renderer notice.
            if ( adRenderer != null )
                adRenderer.onBlocked();
            clearBlockState();
            getEventBus().post( AdEvent.ON_AD_BLOCKED, blockReasons.toArray( new AdBlockReason[ blockReasons.size() ] ) );
            // Runtime blocks carry no report reasons, so an empty set is passed; reportBlockedAd
            // still proceeds because the block set is non-empty.
            reportBlockedAd( weakWebView.get(), blockReasons, new HashSet<>(), blockingUrl, reportingUrl );
        }

        @Override
        public void onVideoAdDetected()
        {
            // The shared flag makes the video type event post once per ad even if video is
            // detected repeatedly.
            if ( getAdTypeExtracted().get() )
                return;
            getAdTypeExtracted().set( true );
            getEventBus().post( AdEvent.ON_AD_TYPE_EXTRACTED, AdType.VIDEO );
        }

        @Override
        public void onAdReported( WeakReference<WebView> weakWebView, Set<AdBlockReason> blockReasons, Set<AdBlockReason> reportReasons, String blockingUrl, String reportingUrl )
        {
            reportBlockedAd( weakWebView.get(), blockReasons, reportReasons, blockingUrl, reportingUrl );
        }

        @Override
        public void onUrlDetected( final String url ) { }
    };
    /**
     * Holds the last BLOCK_AND_SEND verdict from evaluateVerdict; once non-null,
     * applyVerificationResult returns at once.
     */
    public Verdict blockingVerdict;
    public Verdict reportingVerdict;
    public AdFormat adFormat;
    /**
     * This and blockingUrl keep the first non-empty value any verdict supplied and are cleared by
     * releaseAd.
     */
    public String reportingUrl;
    public String blockingUrl;
    /**
     * Local verification result, merged with the controller's result in getAdResult.
     */
    public AdResult adResult;
    /**
     * Both triggers are created only for full-screen formats and stay null otherwise.
     */
    public AdTrigger<Long> durationLimitTrigger;
    public AdTrigger<ClickThresholdData.ClickThresholdItem> clickThresholdTrigger;
    /**
     * Chooses between the renderer's WebView-mode calls and blocking through the controller's
     * WebView.
     */
    public final boolean webViewMode;
    public AdSource adSource;
    public AdRenderer adRenderer;

    public AdBlockingAdapter( AdParams adParams, AdContext adContext, boolean webViewMode )
    {
        super( adParams, adContext );
        blockingVerdict = null;
        reportingVerdict = null;
        this.reportingUrl = null;
        this.blockingUrl = null;
        this.webViewMode = webViewMode;
        // adFormat must be set before initTrackers, which reads it to decide on full-screen
        // triggers.
        this.adFormat = adContext.getAdConfig().getAdFormat();
        initTrackers();
        urlMatcher = new UrlMatcher();
        // The controller gets the preload URL when preload info exists, otherwise null.
        adBlockController = new AdBlockController( adListener, adFormat, adParams.getAdUnitInfo().getId(), null == adParams.getPreloadInfo() ? null : adParams.getPreloadInfo().getUrl(), urlMatcher, false );
        adResult = new AdResult( AdStateResult.UNKNOWN );
    }

    public final void initTrackers()
    {
        registerDurationLimit();
        registerClickThreshold();
    }

    public final void registerClickThreshold()
    {
        if ( adFormat.isFullScreenFormat() )
        {
            clickThresholdTrigger = new AdTrigger<>( AdEvent.ON_FULLSCREEN_AD_EXCEEDED_CLICK_THRESHOLD, this::onClickThresholdExceeded );
            getEventBus().register( clickThresholdTrigger );
        }
    }

    public final void registerDurationLimit()
    {
        if ( adFormat.isFullScreenFormat() )
        {
            durationLimitTrigger = new AdTrigger<>( AdEvent.ON_FULLSCREEN_AD_EXCEEDED_LIMIT_DURATION, this::onDurationLimitExceeded );
            getEventBus().register( durationLimitTrigger );
        }
    }

    @Override
    public void setActivity( Activity activity )
    {
        // adSource must already be assigned here, and it is updated before the superclass.
        adSource.setActivity( activity );
        super.setActivity( activity );
    }

    @Override
    public void onAdPresented()
    {
        adRenderer.onAdPresented();
    }

    @Override
    public VerificationStatus getVerificationStatus()
    {
        // Always waits for diagnosis; the final state is read through getAdResult instead.
        return VerificationStatus.WAIT_FOR_DIAGNOSING;
    }

    public abstract void verifyAdContent( Object ad, VerificationInfo verificationInfo );

    /**
     * The subclass checks content first; the renderer is then built, and onAdLoaded and
     * processVastContent dereference it.
     */
    public void verifyAd( Object ad, VerificationInfo verificationInfo, RenderConfig renderConfig )
    {
        verifyAdContent( ad, verificationInfo );
        createRenderer( verificationInfo.getAdIdentifier(), renderConfig );
    }

    @Override
    public void onAdClosed()
    {
        super.onAdClosed();
    }

    @Override
    public AdResult getAdResult()
    {
        return adResult.merge( adBlockController.getAdResult() );
    }

    @Override
    public AdSdk getAdSdk()
    {
        return adSource.getAdSdk();
    }

    public final void createRenderer( String adIdentifier, RenderConfig renderConfig )
    {
        // Builds and initializes the renderer, then attaches the controller to both source and
        // renderer so monitoring has both.
        adRenderer = new AdRenderer( buildAdRequest( adIdentifier ), adSource, renderConfig, adFormat, getAdParams().getAdUnitInfo().getId(), getEventBus(), getAdParams().getRenderOptions(), getSdkSettings().getRenderingSettings(), getAdParams().getAdUnitInfo().getSettings() );
        adRenderer.initialize( adIdentifier, adSource, adSource.getAdObject(), renderConfig );
        adBlockController.attach( adSource, adRenderer );
    }

    public final AdRequest buildAdRequest( String adUnitId )
    {
        AdRequest result = new AdRequest( adUnitId, adSource.getAdSdk() );
        result.setAdFormat( adFormat );
        // The display format is always NATIVE, while adFormat keeps the configured ad format.
        result.setDisplayFormat( AdFormat.NATIVE );
        result.setMediationInfo( adSource.getMediationInfo() );
        result.setCreativeInfo( adSource.getCreativeInfo() );
        return result;
    }

    @Override
    public void refreshState()
    {
        adSource.refreshState();
    }

    @Override
    public void onAdLoaded( Object ad )
    {
        super.onAdLoaded( ad );
        // The order matters: the source receives the ad before getVastContent is read, and
        // AD_VALIDATED_ON_DISPLAY makes a missing VAST get reported as not verified.
        if( webViewMode )
            adRenderer.enableWebViewMode();
        adBlockController.startMonitoring();
        adSource.onAdLoaded( ad );
        processVastContent( ad, adSource.getVastContent(), DirectMediationAdNotVerifyReason.AD_VALIDATED_ON_DISPLAY );
    }

    @Override
    public void onAdLoadedWithData( Object adCore ) {
        super.onAdLoadedWithData( adCore );
        adSource.onAdLoaded( adCore );
        // With a null reason, a missing VAST does not return early and is passed on to
        // VastUtils.extractVast.
        processVastContent( adCore, adSource.getVastContent(), null );
    }

    public void processVastContent( Object ad, String vast, DirectMediationAdNotVerifyReason verificationFailureReason )
    {
        try
        {
            // Only with both no VAST and a reason does it report not verified and stop without any
            // URL checks.
            if ( null == vast && null != verificationFailureReason )
            {
                if ( null != getAdParams().getReporter() )
                    getAdParams().getReporter().reportNotVerified( getAdParams().getAdUnitInfo().getId(), adFormat, adSource.getAdSdk(), getAdParams().getAdUnitInfo().getName(), verificationFailureReason, getAdParams().getSessionId() );
                return;
            }

            vast = VastUtils.extractVast( vast );
            JSONObject additionalData = new JSONObject();
            // The extracted VAST is attached to the renderer's ad data under ge_vast_content, and
            // the same object goes with any verdict report.
            additionalData.put( "ge_vast_content", vast );
            adRenderer.setAdData( ad, additionalData );
            applyVerificationResult( ad, additionalData, VastUtils.extractUrls( vast ) );
        }
        catch ( XmlPullParserException | IOException | JSONException e )
        {
            // Parse or JSON errors are only logged, so the ad keeps its current state.
            AdLog.log( e );
        }
    }

    public final void applyVerificationResult( Object ad, JSONObject additionalData, Set<String> urls )
    {
        if ( null != blockingVerdict )
            return;
        // Both flags are captured before evaluation, which may set the verdict fields.
        boolean blockingWasExecutedAlready = null != blockingVerdict;
        boolean reportWasExecutedAlready = null != reportingVerdict;
        // With verification disabled on the source, no URL is checked and adResult is untouched.
        if ( !adSource.isVerificationEnabled() )
            return;

        try
        {
            Set<AdBlockReason> blockReasons = new HashSet<>();
            Set<AdBlockReason> reportReasons = new HashSet<>();
            HashSet<String> handledUrls = new HashSet<>();

            if ( null != getAdParams().getPreloadInfo() && null != getAdParams().getPreloadInfo().getUrl() )
                evaluateVerdict( null, handledUrls, urlMatcher.verifyInitialUrl( getAdParams().getPreloadInfo().getUrl() ), blockReasons, reportReasons );

            for ( String vastUrl : urls )
            {
                // the matcher is gone once the ad was released
                if ( null == urlMatcher )
                    return;
                evaluateVerdict( vastUrl, handledUrls, urlMatcher.verifyUrl( vastUrl ), blockReasons, reportReasons );
            }
            // Reasons are added to adResult before the state change, so getAdResult exposes them
            // either way.
            adResult.blockReasons.addAll( blockReasons );
            adResult.reportReasons.addAll( reportReasons );

            // Example: a single REPORT_AND_SEND URL leaves blockReasons empty, so the ad is marked
            // VERIFIED here and then REPORTED is requested below.
            if ( blockReasons.isEmpty() )
            {
                adResult.changeAdStateIfNeeded( AdStateResult.VERIFIED, AdBlockReason.NONE );
                if ( null != getAdParams().getReporter() )
                    getAdParams().getReporter().reportVerified( getAdParams().getAdUnitInfo().getId(), adFormat, adSource.getAdSdk(), getAdParams().getAdUnitInfo().getName(), getAdParams().getSessionId() );
            }
            else
            {
                if (!blockingWasExecutedAlready )
                    adRenderer.reportVerdict( ad, additionalData, blockingVerdict, true, false );
                // The block path reports the verdict first, then stops tracking, marks BLOCKED,
                // closes full-screen ads and hides the view before monitoring stops and the event
                // is posted.
                stopTracking();
                adResult.changeAdStateIfNeeded( AdStateResult.BLOCKED, null );

                if ( adFormat != null && adFormat.isFullScreenFormat() )
                {
                    adSource.closeFullScreenAd();
                }

                if ( webViewMode )
                    adRenderer.blockWebViewAd();
                else
                    adRenderer.blockAd( new WeakReference<WebView>( adBlockController.getWebView() ) );

                adBlockController.stopMonitoring();
                clearBlockState();
                getEventBus().post( AdEvent.ON_AD_BLOCKED, blockReasons.toArray( new AdBlockReason[ blockReasons.size() ] ) );
            }

            if ( !reportReasons.isEmpty() )
            {
                // Only sends the report when a reporting verdict exists.
                if ( !reportWasExecutedAlready && null != reportingVerdict )
                    adRenderer.reportVerdict( ad, additionalData, reportingVerdict, false, false );
                adResult.changeAdStateIfNeeded( AdStateResult.REPORTED, null );
            }

            // One combined report with the accumulated URLs; it returns early when both reason
            // sets are empty.
            reportBlockedAd( ad, blockReasons, reportReasons, blockingUrl, reportingUrl );
        }
        catch ( JSONException e )
        {
            AdLog.log( e );
        }
    }

    /**
     * Fills the sdk info, then sorts the verdict by action. Example: U1 gives BLOCK_AND_SEND with
     * blocking URL B1, then U2 with B2. The verdict becomes U2's, but blockingUrl stays B1.
     */
    public final void evaluateVerdict( String url, Set<String> handledUrls, Verdict verdict, Set<AdBlockReason> blockReasons, Set<AdBlockReason> reportReasons )
    {
        if ( null != url && handledUrls.contains( url ) )
            return;
        verdict.setSdkInfo( AdSdkHelper.getSdkInfo( adSource.getAdSdk() ) );
        // Only the two SEND actions change state; any other action just marks the url handled.
        switch ( verdict.getAction( false ) )
        {
            case BLOCK_AND_SEND:
                blockingVerdict = verdict;
                blockReasons.add( verdict.getReason() );
                if ( TextUtils.isEmpty( blockingUrl ) )
                    blockingUrl = verdict.getBlockingUrl();
                if ( TextUtils.isEmpty( reportingUrl ) )
                    reportingUrl = verdict.getReportingUrl();
                break;
            case REPORT_AND_SEND:
                reportingVerdict = verdict;
                reportReasons.add( verdict.getReason() );
                if ( TextUtils.isEmpty( blockingUrl ) )
                    blockingUrl = verdict.getBlockingUrl();
                if ( TextUtils.isEmpty( reportingUrl ) )
                    reportingUrl = verdict.getReportingUrl();
                break;
            default:
                break;
        }
        // Added for every action, so a repeated url is evaluated only once per call.
        handledUrls.add( url );
    }

    @Override
    public void releaseAd()
    {
        // Releases renderer, source and controller, clears the matcher and verdict state, and
        // unregisters the triggers, with the superclass last.
        adRenderer.release();
        adSource.release();
        adBlockController.release();
        urlMatcher = null;
        adResult.releaseResources();
        getEventBus().unregister( durationLimitTrigger );
        durationLimitTrigger = null;
        getEventBus().unregister( clickThresholdTrigger );
        clickThresholdTrigger = null;
        blockingVerdict = null;
        reportingVerdict = null;
        blockingUrl = null;
        reportingUrl = null;
        super.releaseAd();
    }

    @Override
    public void onStop()
    {
    }

    /**
     * Called by the duration trigger. It stops monitoring, lets the renderer react, posts a block
     * event and reports the forced block; it returns Unit to satisfy the Kotlin function type.
     */
    public Unit onDurationLimitExceeded( Long duration )
    {
        adBlockController.stopMonitoring();
        adRenderer.onDurationLimitExceeded( duration.longValue() );
        getEventBus().post( AdEvent.ON_AD_BLOCKED, new AdBlockReason[] { AdBlockReason.APP_EXPERIENCE_FORCE_CLOSE_AD } );
        Set<AdBlockReason> blockReasons = new HashSet<>();
        blockReasons.add( AdBlockReason.APP_EXPERIENCE_FORCE_CLOSE_AD );
        notifyForceBlock( blockReasons );
        return Unit.INSTANCE;
    }

    /**
     * Same sequence as the duration case, but with the click threshold reason and item.
     */
    public Unit onClickThresholdExceeded( ClickThresholdData.ClickThresholdItem clickThresholdItem )
    {
        adBlockController.stopMonitoring();
        adRenderer.onClickThresholdExceeded( clickThresholdItem );
        getEventBus().post( AdEvent.ON_AD_BLOCKED, new AdBlockReason[] { AdBlockReason.APP_EXPERIENCE_CLICKS_THRESHOLD } );
        Set<AdBlockReason> blockReasons = new HashSet<>();
        blockReasons.add( AdBlockReason.APP_EXPERIENCE_CLICKS_THRESHOLD );
        notifyForceBlock( blockReasons );
        return Unit.INSTANCE;
    }

    public final void notifyForceBlock( Set<AdBlockReason> blockReasons )
    {
        // A forced block has no root view, no report reasons and no URLs, so it passes null and
        // empty values.
        if ( null != getAdParams().getReporter() )
            getAdParams().getReporter().reportBlocked( getAdParams().getAdUnitInfo().getId(), adFormat, adSource.getAdSdk(), adSource.getAdDetails( null ), adSource.getAdUnitId(), getAdParams().getSessionId(), blockReasons, new HashSet<>(), null, null );
    }

    public final void reportBlockedAd( Object rootAdView, Set<AdBlockReason> blockReasons, Set<AdBlockReason> reportReasons, String blockingUrl, String reportingUrl )
    {
        // Nothing is reported when neither block nor report reasons exist.
        if ( ( blockReasons.isEmpty() && reportReasons.isEmpty() ) )
            return;
        if ( null != getAdParams().getReporter() )
            getAdParams().getReporter().reportBlocked( getAdParams().getAdUnitInfo().getId(), adFormat, adSource.getAdSdk(), adSource.getAdDetails( rootAdView ), adSource.getAdUnitId(), getAdParams().getSessionId(), blockReasons, reportReasons, blockingUrl, reportingUrl );
    }
}
