/*
 * Routes a creative's WebView events back to its ad. Link navigations become clicks, and a network
 * error or a main-frame HTTP error ends loading with a network error. A finished page either ends
 * loading or is passed on to the creative's web view. Requests for mraid.js get the held script
 * once. Clearing creative after an error stops later callbacks from reporting again.
 */
package com.evrovel.sdk;

import android.graphics.Bitmap;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public final class CreativeWebViewClient extends WebViewClient
{
	public WebCreative creative;
	public String script;

	public CreativeWebViewClient(WebCreative creative, String script)
	{
		this.creative = creative;
		this.script = script;
	}

	/**
	 * Returning true keeps the WebView from following the link; with no ad attached it returns
	 * false and the page navigates normally.
	 */
	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		if (creative == null || creative.ad == null)
		{
			return false;
		}

		EvrovelPlugin.NLogI("Click on custom url: " + url);
		creative.ad.OnClick(url);

		return true;
	}

	@Override
	public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
	{
		// Any URL ending in these three letters gets an empty body, so no real fetch is made.
		if (url.endsWith("ico"))
		{
			return new WebResourceResponse("image/png", "UTF-8", (new ByteArrayInputStream(new byte[]{ })));
		}
		if (url.endsWith("mraid.js"))
		{
			// Once script has been served and cleared, later mraid.js requests get a response with
			// a null stream.
			ByteArrayInputStream stream = null;
			if (script != null)
			{
				stream = new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8));
				script = null;
			}
			return new WebResourceResponse("text/javascript", "UTF-8", stream);
		}
		return super.shouldInterceptRequest(view, url);
	}

	@Override
	public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		if (creative != null && creative.ad != null)
		{
			creative.ad.OnCreativeLoadingEnd(creative, new NError(NError.Code.Network, errorCode + " " + description + " " + failingUrl));
			creative = null;
		}
	}

	@Override
	public final void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
	{
		// Cancelling means the page never receives credentials.
		handler.cancel();
	}

	@Override
	public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
	{
		if (creative == null || creative.ad == null) return;

		// Subresource failures are ignored; only the main document failing ends loading.
		if (!request.isForMainFrame()) return;

		creative.ad.OnCreativeLoadingEnd(creative, new NError(NError.Code.Network, "Web response: " + errorResponse.getStatusCode()));
		creative = null;
	}

	@Override
	public final void onPageFinished(WebView view, String url)
	{
		// Finishing about:blank never counts as the creative's page loading.
		if(creative == null || creative.ad == null || "about:blank".equals(url)) return;

		if (creative.endLoadingOnPageFinished)
		{
			creative.onLoadingEnd((NError) null);
		}
		else
		{
			creative.webView.onPageFinished();
		}
	}

	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		// Inject the script as soon as the page starts loading. The field is read once, as the
		// mraid.js request can clear it on another thread.
		String script = this.script;
		if (script != null)
		{
			view.evaluateJavascript(script, null);
		}
	}
}
