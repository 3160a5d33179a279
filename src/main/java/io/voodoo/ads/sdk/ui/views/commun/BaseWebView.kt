/*
 * Wraps a WebView built on the application context and reports page loads and load errors to an
 * optional listener. The WebViewClient is installed during construction, and the listener can be
 * set at any time after that. Both error callbacks end up in one place, where they are wrapped in
 * a WebViewLoadException. The public setup methods only change settings or scroll flags, and
 * callers choose which ones to apply.
 */
package io.voodoo.ads.sdk.ui.views.commun

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The view's context is the application context, not the context passed in.
 */
internal open class BaseWebView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0): WebView(context.applicationContext, attrs, defStyleAttr) {

    /**
     * Stays null until setWebClientListener is called, so page and error events that arrive before
     * then are dropped.
     */
    private var clientListener: WebClientListener? = null

    init {

        // The client is installed at construction, so every instance forwards its events to
        // whichever listener is current.
        initWebViewClient()
    }

    private fun initWebViewClient() {

        webViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                clientListener?.onPageFinished()
            }

            @TargetApi(Build.VERSION_CODES.M)
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceError?) {

                // The request-based callback is turned into the code, description and URL form and
                // handed to the overload below, so both paths build the same exception; a missing
                // error object gives code -1.
                onReceivedError(view, errorResponse?.errorCode ?: -1, errorResponse?.description?.toString(), request?.url?.toString())
            }

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {

                clientListener?.onError(WebViewLoadException("WebView load error : $errorCode - $failingUrl - $description"))
            }
        }
    }

    fun disableFileAccess() {

        settings.apply {
            allowFileAccess = false
            allowContentAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun enableJavaScript() {

        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            setAppCacheEnabled(true)
            // The app cache is placed in the app's own cache directory.
            setAppCachePath(context.cacheDir.absolutePath)
        }
    }

    fun disableScrollAndZoom() {

        isHorizontalScrollBarEnabled = false
        isVerticalScrollBarEnabled = false
        settings.setSupportZoom(false)
    }

    override fun destroy() {

        // Child views are removed before the WebView itself is destroyed.
        removeAllViews()
        super.destroy()
    }

    fun setWebClientListener(listener: WebClientListener) {

        this.clientListener = listener
    }

    internal class WebViewLoadException(message: String) : Exception(message)

    /**
     * The empty open methods let a caller override only the events it cares about.
     */
    open class WebClientListener {

        open fun onError(error: WebViewLoadException) {}

        open fun onPageFinished() {}
    }
}
