/*
 * Shows a consent screen with a WebView that loads a fixed policy page above Accept and Reject
 * buttons, and reports the user's choice to AdZonePrivacyManager before closing. onCreate builds
 * the views, wires the buttons, installs ConsentWebViewClient and starts the load. loadPolicyPage
 * shows a progress dialog and resets the client, whose handler posts a 5-second timeout on each
 * page start. A finished page clears the dialogs, while a main-frame error or a timeout before the
 * page finishes shows a dialog: Retry reloads the last started URL and Cancel reports E_30107 to
 * the privacy UI listener. The back key reports UNKNOWN, and onDestroy tears down the WebView and
 * drops pending timeouts and dialogs.
 */
package com.renriria.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

public class PrivacyConsentActivity extends Activity {
    private WebView webView;
    private Button acceptButton;
    private Button rejectButton;
    /**
     * Each loadPolicyPage call creates a new one. ConsentWebViewClient closes it through
     * dismissProgress on finish, timeout or error, and onDestroy closes it too.
     */
    private ProgressDialog progressDialog;
    private ConsentWebViewClient consentClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            buildLayout();
            setActionForAccept();
            setActionForReject();

            // The 5 is seconds, so startTimeout posts after 5 * 1000 = 5000 ms. The client must
            // exist before loadPolicyPage runs, because that calls its reset(). It also replaces
            // the plain client that configureWebView set during buildLayout.
            this.consentClient = new ConsentWebViewClient(5);
            if (this.webView != null) {
                this.webView.setWebViewClient(consentClient);
            }
            loadPolicyPage("https://adsdk.renriria.com/gdpr/gdpr.html");
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().debug("PrivacyConsentActivity", "Failed  to display GDPR Consent UI  " + e.getMessage());
            notifyPrivacyUIFailed(AdZoneError.E_30107);
        }
    }

    @Override
    public void onDestroy() {
        if(this.webView != null) {
            // The blank page replaces the policy page before the WebView is destroyed. Nulling the
            // field makes the webView null checks elsewhere treat the screen as gone.
            this.webView.loadUrl("about:blank");
            this.webView.destroy();
            this.webView = null;
        }
        // Queued timeouts and open dialogs go with the screen, so none fires or shows on a dead
        // window.
        if (this.consentClient != null) {
            this.consentClient.handler.removeCallbacksAndMessages(null);
            this.consentClient.dismissProgress();
            this.consentClient.dismissDialog();
        }
        super.onDestroy();
    }

    private void configureWebView(WebView targetView) {
        if (targetView != null) {
            targetView.setVisibility(View.VISIBLE);
            WebSettings webSettings = targetView.getSettings();
            // JavaScript and DOM storage are on for the policy page. File and content access is
            // turned off below, so the page cannot read local files or content providers through
            // this WebView.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setPluginState(WebSettings.PluginState.OFF);
            webSettings.setBuiltInZoomControls(false);
            webSettings.setSupportZoom(false);

            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);


            webSettings.setDomStorageEnabled(true);

            webSettings.setDatabaseEnabled(true);

            webSettings.setBlockNetworkLoads(false);

            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            // LOAD_CACHE_ELSE_NETWORK serves a cached copy of the policy page whenever one exists,
            // even a stale one, and uses the network otherwise.
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

            webSettings.setAllowFileAccess(false);
            webSettings.setAllowContentAccess(false);
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);

            // Remote debugging of the app's WebViews only in a debuggable build.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            targetView.setVerticalScrollBarEnabled(true);
            targetView.setHorizontalScrollBarEnabled(true);

            // This plain client lasts only until onCreate installs consentClient, which then takes
            // over all page callbacks.
            targetView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return super.shouldOverrideUrlLoading(view, request);
                }
            });
        }

    }

    private void buildLayout() {
        RelativeLayout mainLayout = new RelativeLayout(getBaseContext());
        mainLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        RelativeLayout contentLayout = new RelativeLayout(getBaseContext());

        contentLayout.setPadding(5, 0, 5, 5);
        RelativeLayout.LayoutParams contentViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        contentViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The content area ends above the button bar (R.id.buttonBar), so the WebView does not
        // cover the buttons. The bar itself is pinned to the parent's bottom further down.
        contentViewLayoutParams.addRule(RelativeLayout.ABOVE, R.id.buttonBar);

        contentLayout.setLayoutParams(contentViewLayoutParams);

        webView = new WebView(this);
        webView.setId(R.id.contentWebView);
        contentLayout.addView(webView);
        mainLayout.addView(contentLayout);
        configureWebView(webView);

        RelativeLayout buttonLayout = new RelativeLayout(getBaseContext());
        buttonLayout.setId(R.id.buttonBar);
        // The gravity centres the Accept and Reject buttons horizontally along the bottom of the
        // bar.
        buttonLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        buttonLayout.setPadding(5, 5, 5, 5);
        RelativeLayout.LayoutParams buttonLayoutViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        buttonLayoutViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);


        buttonLayout.setLayoutParams(buttonLayoutViewLayoutParams);


        acceptButton = new Button(this);
        acceptButton.setText("Accept");
        acceptButton.setId(R.id.accept);

        RelativeLayout.LayoutParams acceptButtonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        acceptButtonLayoutParams.addRule(RelativeLayout.END_OF);

        acceptButton.setLayoutParams(acceptButtonLayoutParams);

        buttonLayout.addView(acceptButton);

        rejectButton = new Button(this);
        rejectButton.setText("Reject");
        rejectButton.setId(R.id.reject);

        RelativeLayout.LayoutParams rejectButtonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Reject is placed to the right of the view with id R.id.accept, so Accept must keep that
        // id for this layout to hold.
        rejectButtonLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.accept);
        rejectButton.setLayoutParams(rejectButtonLayoutParams);

        buttonLayout.addView(rejectButton);

        mainLayout.addView(buttonLayout);
        setContentView(mainLayout);
    }

    /**
     * bind Action to when accept button is clicked
     */
    public void setActionForAccept() {
        if (this.acceptButton != null) {
            this.acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Consent is reported while the activity is still alive, because
                    // handlePrivacyUIClosed receives this activity. finish() then closes the
                    // screen.
                    notifyConsent(GDPRConsentState.ACCEPTED);
                    PrivacyConsentActivity.this.finish();
                }
            });
        }
    }

    /**
     * bind action to when reject button is clicked,
     */
    public void setActionForReject() {
        if (this.rejectButton != null) {
            this.rejectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notifyConsent(GDPRConsentState.DENIED);
                    PrivacyConsentActivity.this.finish();
                }
            });
        }
    }

    /**
     * notify consent result to AdZone manger
     *
     * @param state The consent state chosen by the user
     */
    void notifyConsent(final GDPRConsentState state) {
        // A null state or a missing shared manager only logs, so the choice is dropped and reaches
        // no listener.
        if (state == null || AdZonePrivacyManager.getSharedInstance() == null) {
            AdZoneLogger.sharedLogger().debug("PrivacyConsentActivity", "Failed to update GDPR consent, AdZonePrivacyManager unavailable.");
        } else {
            AdZonePrivacyManager.getSharedInstance().handlePrivacyUIClosed(this, state);
        }
    }

    /**
     * notify the privacy UI listener that the consent UI failed
     *
     * @param error The failure reason
     */
    void notifyPrivacyUIFailed(AdZoneError error) {
        // A failure is delivered only when both the shared manager and its listener exist.
        // Otherwise nothing is reported.
        if (AdZonePrivacyManager.getSharedInstance() != null && AdZonePrivacyManager.getSharedInstance().getPrivacyUIListener() != null) {
            AdZonePrivacyManager.getSharedInstance().getPrivacyUIListener().onPrivacyUIFailed(error);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back reports UNKNOWN consent and then passes the key on, so the normal back handling
        // still runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            notifyConsent(GDPRConsentState.UNKNOWN);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Load the given policy url in UI webview.
     *
     * @param policyUrl Policy Url
     */
    void loadPolicyPage(String policyUrl) {
        // A null WebView or an empty URL reports E_30107 without loading anything. Retry passes
        // currentUrl here, which is null when no page had started, so that case also ends in
        // E_30107.
        if (this.webView == null || TextUtils.isEmpty(policyUrl)) {
            notifyPrivacyUIFailed(AdZoneError.E_30107);
        } else {
            progressDialog = ProgressDialog.show(this, "Fractional GDPR Policy", "Loading Fractional GDPR Policy");
            // reset() must run before loadUrl. It drops pending timeouts and clears loadFailed;
            // without it, onPageStarted would ignore the new load after an earlier error.
            this.consentClient.reset();
            this.webView.loadUrl(policyUrl);

        }
    }


    /**
     * Tracks one load. loadFailed blocks later start, finish and timeout handling until reset(),
     * pageFinished tells onTimeout whether the page arrived, and currentUrl holds the URL that
     * Retry reloads.
     */
    class ConsentWebViewClient extends WebViewClient {

        private int timeoutSeconds;
        private Handler handler;
        private String currentUrl;
        private boolean pageFinished = false;
        private boolean loadFailed = false;
        /**
         * Only the latest alert is kept here, so onPageFinished, onTimeout and onDestroy can close
         * it.
         */
        private AlertDialog dialog;

        protected ConsentWebViewClient(int timeoutSeconds) {
            this.timeoutSeconds = timeoutSeconds;
            this.handler = new Handler();
        }

        private void reset() {
            // A timeout of an earlier load must not fire during this one.
            this.handler.removeCallbacksAndMessages(null);
            this.loadFailed = false;
            this.pageFinished = true;
            this.currentUrl = null;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            AdZoneLogger.sharedLogger().debug("PrivacyConsentActivity", "Consent UI page started");
            if (this.loadFailed) {
                return;
            }
            // A redirect starts another page and overwrites currentUrl, so Retry reloads the
            // latest started URL.
            this.currentUrl = url;
            this.pageFinished = false;

            // Each page start posts another timeout; reset() removes those of an earlier load.
            this.startTimeout();

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // This older callback carries no frame information, so any error it reports fails the
            // whole load.
            this.onLoadError();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only the policy page itself failing fails the load; a failed image or script does not.
            if (request.isForMainFrame()) {
                this.onLoadError();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean loaded = false;
            // This callback does not tell taps apart, so every non-empty URL opens outside the app.
            // An empty URL is reported as handled and loads nothing.
            if (TextUtils.isEmpty(url)) {
                loaded = true;
            } else {
                try {
                    loaded = openUri(Uri.parse(url));
                } catch (Exception e) {
                    AdZoneLogger.sharedLogger().debug("PrivacyConsentActivity", "Failed to open url from Consent UI " + e.getMessage());
                    loaded = super.shouldOverrideUrlLoading(view, url);
                }
            }

            return loaded;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Only requests made with a user gesture go to an external app. Returning true stops
            // the WebView from loading them; false lets the WebView load the URL itself, as with
            // the initial load and redirects.
            if (this.shouldOpenRequest(request)) {
                return true;
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // After an error the unavailable dialog stays up, and a finish callback for that load
            // changes nothing.
            if (!this.loadFailed) {
                this.setPageFinished(true);
                this.dismissProgress();
                this.dismissDialog();
                this.currentUrl = null;
            }
        }

        void setPageFinished(boolean pageFinished) {
            this.pageFinished = pageFinished;
        }

        private void showLoadFailedDialog() {
            this.showDialog("Privacy Consent", "Failed to load privacy Consent Policy, please provide consent at later time");
        }

        private void showUnavailableDialog() {
            this.showDialog("Privacy Consent", "Privacy Consent Policy is unavailable at this time, please provide consent at later time");
        }

        private void showDialog(String title, String message) {
            AlertDialog.Builder builder = new AlertDialog.Builder(PrivacyConsentActivity.this);
            builder.setTitle(title)
                    .setMessage(message).setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    PrivacyConsentActivity.this.loadPolicyPage(ConsentWebViewClient.this.currentUrl);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Cancel reports E_30107 but leaves the consent screen open.
                    notifyPrivacyUIFailed(AdZoneError.E_30107);
                    dialog.cancel();
                }
            });
            this.dialog = builder.create();
            this.dialog.show();
        }

        private void dismissProgress() {
            // progressDialog is the activity's field, so this closes whichever dialog the last
            // loadPolicyPage call opened.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        private void dismissDialog() {
            if (this.dialog != null && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }

        boolean shouldOpenRequest(WebResourceRequest request) {
            // A missing request, URL or user gesture returns false, which lets the WebView load
            // the URL itself.
            if (request == null || !request.hasGesture() || request.getUrl() == null) {
                return false;
            }

            return this.openUri(request.getUrl());
        }

        boolean openUri(final Uri uri) {
            AdZoneLogger.sharedLogger().debug("PrivacyConsentActivity", "Attempt to load link from URL " + uri);

            try {
                if (uri != null) {
                    // ACTION_VIEW hands the link to whatever app handles it. A failure to start is
                    // logged and returns false; otherwise the method returns true.
                    final Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                }
            } catch (Exception e) {

                AdZoneLogger.sharedLogger().error("PrivacyConsentActivity", "Failed to open uri " + e.toString());
                return false;
            }

            return true;
        }

        void startTimeout() {
            AdZoneLogger.sharedLogger().debug("PrivacyConsentActivity", "Consent UI time out started");

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    ConsentWebViewClient.this.onTimeout();
                }
            };

            // timeoutSeconds is converted to milliseconds: 5 seconds posts the runnable 5000 ms
            // later on the looper of the thread that created this client.
            this.handler.postDelayed(r, timeoutSeconds * 1000);
        }

        /**
         * Runs for every posted timeout, even after the page finished; in that case it only closes
         * the dialogs. Once an error has been reported it does nothing, because the unavailable
         * dialog is already up.
         */
        synchronized void onTimeout() {
            AdZoneLogger.sharedLogger().debug("PrivacyConsentActivity", "Consent UI timed out");
            if (!this.loadFailed) {
                this.dismissProgress();
                this.dismissDialog();
                // For example, a page that starts at t=0 and has not finished by t=5000 ms gets
                // the load-failed dialog, whose Retry reloads currentUrl.
                if (!this.pageFinished) {
                    this.showLoadFailedDialog();
                }
            }
        }

        void onLoadError() {
            AdZoneLogger.sharedLogger().debug("PrivacyConsentActivity", "Encountered error while loading Consent UI");
            // Setting loadFailed stops later start, finish and timeout callbacks from touching the
            // dialogs until reset() runs through Retry.
            this.loadFailed = true;
            this.dismissProgress();
            this.showUnavailableDialog();
        }
    }

}
