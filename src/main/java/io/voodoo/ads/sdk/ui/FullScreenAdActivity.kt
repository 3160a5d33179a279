/*
 * Shows a full-screen ad whose manager is looked up through the "id" extra of the launch intent.
 * onCreate hides the system UI, locks the orientation, loads the manager and its campaign, then
 * shows the main scene, the store modal and a timed close button, or finishes at once if the
 * lookup fails. For skippable ads the first close flips the ViewFlipper to the end scene, and the
 * next close tracks AD_CLOSE, releases the manager and both scenes, and finishes. Lifecycle pauses
 * and store-modal expansion both go through pauseAd and resumeAd, which act on whichever scene is
 * displayed.
 */
package io.voodoo.ads.sdk.ui

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.ViewFlipper

import androidx.appcompat.app.AppCompatActivity

import io.voodoo.ads.sdk.R
import io.voodoo.ads.sdk.VoodooAds
import io.voodoo.ads.sdk.domain.model.Ad
import io.voodoo.ads.sdk.service.manager.AssetControllerRegistry
import io.voodoo.ads.sdk.service.tracking.ErrorReporter
import io.voodoo.ads.sdk.service.tracking.EventTracker
import io.voodoo.ads.sdk.service.utils.AndroidUtils
import io.voodoo.ads.sdk.service.interfaces.AdEventsListener
import io.voodoo.ads.sdk.ui.views.FullScreenAdView
import io.voodoo.ads.sdk.ui.views.ModalAdView
import io.voodoo.ads.sdk.ui.views.commun.CloseButton
import io.voodoo.ads.sdk.core.logging.errors.ErrorCode

class FullScreenAdActivity : AppCompatActivity(), AdEventsListener {

  companion object {
    /**
     * loadAdManager reads the id back from this same "id" extra, so an activity started without
     * this intent finishes immediately.
     */
    fun createIntent(context: Context, adManagerId: String): Intent {
      return Intent(context, FullScreenAdActivity::class.java).apply {
        putExtra("id", adManagerId)
      }
    }
  }

  /**
   * Set only in loadAdManager; views are bound and used only after it returns true.
   */
  private lateinit var adManager: AssetControllerRegistry
  private lateinit var campaign: Ad

  private lateinit var mainSceneView: FullScreenAdView
  private lateinit var endSceneView: FullScreenAdView
  private lateinit var closeButton: CloseButton
  private lateinit var sceneContainerView: ViewFlipper
  private lateinit var modalAdView: ModalAdView

  private fun bindViews() {
    closeButton = findViewById(R.id.va__closeButton)
    sceneContainerView = findViewById(R.id.va__fullScreenAdView)
    mainSceneView = findViewById(R.id.va__fullScreenAdMainView)
    endSceneView = findViewById(R.id.va__fullScreenAdEndView)
    modalAdView = findViewById<ModalAdView>(R.id.va__modalAdView).apply {
      stateChangeListener = object : ModalAdView.StateChangeListener {
        // Expanding the store modal pauses the active scene and cancels the close timer, and
        // collapsing it resumes both.
        override fun onExpanded() = pauseAd()
        override fun onCollapsed() = resumeAd()
      }
    }
  }

  private fun updateStoreView(layout: Ad.Scene.SceneLayout) {
    try {
      modalAdView.clearAd()
      // The store needs both the flag and more than one slot, so a layout with slotCount 1 never
      // shows the store modal.
      val isStoreAvailable = layout.isStoreEnabled() && (layout.slotCount() > 1)

      if (isStoreAvailable) {
        adManager.controllers()[Ad.Scene.AssetKind.STORE.key()]?.let {
          modalAdView.showAd(it, this)
        }
      }
      // The store modal is only shown in portrait
      modalAdView.visibility = if (isStoreAvailable && AndroidUtils.deviceOrientation(this) == Configuration.ORIENTATION_PORTRAIT) View.VISIBLE else View.INVISIBLE
    } catch (e: Exception) {
      ErrorReporter.instance().report(e, ErrorCode.STORE_VIEW_ERROR)
    }
  }

  private fun trackEvent(adEventType: Ad.AdEventType) {
    EventTracker.instance().track(this, adEventType, campaign, adManager, "FullScreenAdActivity")
  }

  /**
   * Any failure, whether a missing extra, an unknown id or an empty campaign, is caught and turned
   * into false; onCreate then finishes without binding views.
   */
  private fun loadAdManager(): Boolean {
    try {
      val adManagerId = this.intent.getStringExtra("id")
          ?: throw IllegalArgumentException("ad manager id not provided")
      adManager = VoodooAds.getFullScreenManagerById(adManagerId)
          ?: throw Exception("No manager for id $adManagerId")
      campaign = adManager.campaign()
          ?: throw IllegalArgumentException("No Campaign in manager id $adManagerId")
      return true
    } catch (e: Exception) {
      return false
    }
  }

  private fun setupViews() {
    mainSceneView.showScene(adManager, campaign.scenes().main(), this)
    updateStoreView(campaign.scenes().main())

    closeButton.setSkipButton(campaign.isSkippable())
    // The close button starts its countdown from the campaign's closeDelay; pauseAd cancels it and
    // resumeAd calls show on the button.
    closeButton.startTimer(campaign.closeDelay())
    closeButton.setOnClickListener {
      handleClose()
    }
  }

  /**
   * Skippable ads get a second step: the first press moves to the end scene and turns the button
   * into a plain close, and the next press closes. Ads that are not skippable, or already on their
   * end scene, close at once.
   */
  private fun handleClose() {
    // Child 0 is the main scene and child 1 is the end scene, so this branch runs only once per
    // skippable ad.
    if (campaign.isSkippable() && sceneContainerView.displayedChild == 0) {
      closeButton.setSkipButton(false)
      closeButton.showCloseButton()
      closeButton.setOnClickListener {
        closeAd()
      }

      trackEvent(Ad.AdEventType.AD_TRANSITION)

      endSceneView.showScene(adManager, campaign.scenes().end(), this)
      updateStoreView(campaign.scenes().end())

      sceneContainerView.displayedChild = 1

      // The main scene is released only after the flip, once the end scene is prepared and
      // displayed.
      mainSceneView.release()
    } else {
      closeAd()
    }
  }

  private fun closeAd() {
    trackEvent(Ad.AdEventType.AD_CLOSE)

    adManager.release()
    mainSceneView.release()
    endSceneView.release()

    finish()
  }

  private fun resumeAd() {
    closeButton.show()
    activeScene().resume()
  }

  private fun pauseAd() {
    closeButton.cancelTimer()
    activeScene().pause()
  }

  private fun lockOrientation() {
    // Anything not reported as portrait locks to landscape, so the activity keeps the orientation
    // it was opened in.
    requestedOrientation = if (AndroidUtils.deviceOrientation(this) != Configuration.ORIENTATION_PORTRAIT) {
      ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    } else {
      ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
  }

  private fun activeScene(): FullScreenAdView {
    return if (sceneContainerView.displayedChild == 0) mainSceneView else endSceneView
  }

  override fun onAssetClick(asset: Ad.Scene.SceneLayout.LayoutSlot) {
    // The click event is tracked once per manager, but the click URL opens on every click.
    if (!adManager.isClicked()) {
      trackEvent(Ad.AdEventType.AD_CLICK)
      adManager.markClicked()
    }

    AndroidUtils.openUrl(this, campaign.clickUrl())
  }

  override fun onAssetError(asset: Ad.Scene.SceneLayout.LayoutSlot) {
    // A failed store asset only hides the modal; any other failed asset tracks AD_ERROR and shows
    // the close button so the user can leave.
    if (asset.kind() == Ad.Scene.AssetKind.STORE) {
      modalAdView.clearAd()
      modalAdView.visibility = View.INVISIBLE
    } else {
      trackEvent(Ad.AdEventType.AD_ERROR)
      closeButton.showCloseButton()
    }
  }

  override fun onAssetStarted(asset: Ad.Scene.SceneLayout.LayoutSlot) { }

  /**
   * Completion acts like a close press: a skippable ad moves to its end scene, and otherwise the
   * ad closes.
   */
  override fun onAssetCompleted(asset: Ad.Scene.SceneLayout.LayoutSlot) {
    handleClose()
  }

  /**
   * Back presses are ignored, so the close button is the only way out.
   */
  override fun onBackPressed() { }

  override fun onCreate(savedInstanceState: Bundle?) {
    // The orientation is set before super.onCreate and before any layout is inflated.
    AndroidUtils.hideSystemUi(this)
    lockOrientation()
    super.onCreate(savedInstanceState)
    setContentView(R.layout.va__activity_ad)

    if (loadAdManager()) {
      bindViews()
      setupViews()
    } else {
      finish()
    }
  }

  override fun onPause() {
    pauseAd()
    super.onPause()
  }

  override fun onResume() {
    super.onResume()
    resumeAd()
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    // System UI is hidden again whenever the window regains focus, for example after a dialog or
    // the opened URL returns.
    if (hasFocus) {
      AndroidUtils.hideSystemUi(this)
    }
  }
}
