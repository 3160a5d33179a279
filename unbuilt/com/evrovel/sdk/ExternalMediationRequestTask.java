/*
 * Records an external mediation ad request against an ad insight, then reports it to the backend.
 * Under the _insightRequests lock it reuses the newest insight with the same requestId. If there
 * is none, it creates a new insight with a freshly incremented opportunity id and stamps the
 * requested ad unit and floor. It then builds a JSON message from plugin state and that insight
 * and sends it, but only when an ExternalMediationRequest URL is set. Any exception while building
 * or sending is logged as a warning.
 */
package com.evrovel.sdk;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

public final class ExternalMediationRequestTask implements Runnable
{
	public final String adUnitId;
	public final double floorPrice;
	public final String mediationProvider;
	public final String id;
	public final int adType;
	public final int requestId;

	public ExternalMediationRequestTask(String id, int adType, String adUnitId, String mediationProvider, double floorPrice, int requestId)
	{
		this.adType = adType;
		this.requestId = requestId;
		this.id = id;
		this.adUnitId = adUnitId;
		this.floorPrice = floorPrice;
		this.mediationProvider = mediationProvider;
	}

	@Override
	public final void run()
	{
		Placement.Types atype = Placement.Types.FromInt(adType);

		AdInsight adInsight = null;
		synchronized (EvrovelPlugin._instance._insightRequests)
		{
			// Attach insight to mediation request
			if (requestId > 0)
			{
				// Scanning from the end makes the newest matching insight win; a requestId of zero
				// or less always creates a new insight.
				for (int i = EvrovelPlugin._instance._state._insights.size() - 1; i >= 0; i--)
				{
					AdInsight autoInsight = EvrovelPlugin._instance._state._insights.get(i);
					if (autoInsight._requestId == requestId)
					{
						adInsight = autoInsight;
						break;
					}
				}
			}

			// If no matching insight was found, create a new one
			if (adInsight == null)
			{
				// The counter is pre-incremented and then saved with apply(), which writes
				// asynchronously, so the id persists beyond this run.
				int identifier = ++EvrovelPlugin._instance._state._adOpportunityId;
				EvrovelPlugin._instance._preferencesEditor.putInt("evrovel.adOpportunityId", identifier);
				EvrovelPlugin._instance._preferencesEditor.apply();

				adInsight = new AdInsight(atype, EvrovelPlugin._instance._state._sessionId, EvrovelPlugin._instance._state._adOpportunityId);
				// A new insight reports -1 as calculated_floor_price.
				adInsight._floorPrice = -1;

				// Limit in-memory insights size
				if (EvrovelPlugin._instance._state._insights.size() > 127)
				{
					// The oldest entries go first: at size 130 the first 3 are removed, leaving
					// 127, and the add below makes 128, the most the list holds after this step.
					EvrovelPlugin._instance._state._insights.subList(0, EvrovelPlugin._instance._state._insights.size() - 127).clear();
				}
				EvrovelPlugin._instance._state._insights.add(adInsight);
			}

			adInsight._id = id;
			adInsight._requestedAdUnitId = adUnitId;
			adInsight._requestedFloorPrice = floorPrice;
		}

		// The URL check comes after the lock, so the insight is updated even when nothing is sent.
		String url = EvrovelPlugin._instance._state._urls.get(UrlKey.ExternalMediationRequest);
		if (url == null) return;

		try
		{
			JSONObject jsonData = new JSONObject();
			jsonData.put("nuid", EvrovelPlugin._instance._state._nuid);
			jsonData.put("sdk_version", "4.4.5");
			jsonData.put("session_id", EvrovelPlugin._instance._state._sessionId);
			jsonData.put("app_id", EvrovelPlugin._instance._info._appId);

			jsonData.put("app_version", EvrovelPlugin._instance._info._bundleVersion);

			jsonData.put("time", EvrovelPlugin.Now());

			jsonData.put("mediation_provider", mediationProvider);
			jsonData.put("ad_type", atype);
			jsonData.put("ad_opportunity_id", adInsight._adOpportunityId);
			jsonData.put("auction_id", adInsight._auctionId);
			jsonData.put("calculated_floor_price", adInsight._floorPrice);

			// ext is omitted entirely when there are no extra params.
			if (!EvrovelPlugin._extraParams.isEmpty())
			{
				JSONObject ext = new JSONObject(EvrovelPlugin._extraParams);
				jsonData.put("ext", ext);
			}

			if (EvrovelPlugin._instance._state._beContext != null)
			{
				JSONObject feature_context = new JSONObject();
				for (Map.Entry<String, String> stringStringEntry : EvrovelPlugin._instance._state._beContext.entrySet())
				{
					feature_context.put(stringStringEntry.getKey(), stringStringEntry.getValue());
				}
				jsonData.put("feature_context", feature_context);
			}

			// Optional insight fields are added only when present, so the backend sees the keys
			// missing rather than null.
			if (adInsight._adUnit != null)
			{
				jsonData.put("recommended_ad_unit_id", adInsight._adUnit);
			}
			if (adInsight._context != null)
			{
				JSONObject insight_context = new JSONObject();
				for (String key : adInsight._context.keySet())
				{
					insight_context.put(key, adInsight._context.get(key));
				}
				jsonData.put("insight_context", insight_context);
			}

			// These two use the task's own values, not the insight's stored copies.
			jsonData.put("requested_floor_price", floorPrice);

			jsonData.put("ad_unit_id", adUnitId);

			String message = jsonData.toString();
			EvrovelPlugin.NLogD("OnExternalMediationRequest: " + message);

			byte[] messageBytes = message.getBytes(StandardCharsets.UTF_8);
			EvrovelPlugin._instance._restHelper.send(url, messageBytes, null);
		}
		catch (Exception e)
		{
			EvrovelPlugin.NLogW("OnExternalMediationRequest error: " + e.getMessage());
		}
	}
}
