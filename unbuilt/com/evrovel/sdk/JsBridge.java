/*
 * Handles page messages: "unload" closes the host's ad, "open…" reports a click with the text
 * after "open", and anything else is logged.
 */
package com.evrovel.sdk;

import android.webkit.JavascriptInterface;

public final class JsBridge
{
	public final CreativeHost host;

	public JsBridge(CreativeHost creativeHost)
	{
		host = creativeHost;
	}

	@JavascriptInterface
	public void postMessage(String message)
	{
		if ("unload".equals(message))
		{
			host.ad.Close();
		}
		else if (message != null && message.startsWith("open"))
		{
			host.ad.OnClick(message.substring(4));
		}
		else
		{
			EvrovelPlugin.NLogW("JS: " + message);
		}
	}
}
