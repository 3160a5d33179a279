package com.dralatec.traceback.integrations.millennialmedia;

import android.content.Context;

import com.dralatec.traceback.IAgent;

/**
 * The MM integration.
 */
public final class TracebackMillennialMedia extends TracebackNetworkIntegrationBase {

    /**
     * The supported SDK range is inclusive at both ends, from 6.4.0 up to 6.8.1.
     */
    public static final String SDK_MIN_SUPPORTED_VERSION = "6.4.0";
    public static final String SDK_MAX_SUPPORTED_VERSION = "6.8.1";
    /**
     * This connector requires agent version 3.0.0 or newer, matching its own connector version.
     */
    public static final String MIN_AGENT_VERSION = "3.0.0";
    public static final String CONNECTOR_VERSION = "3.0.0";

    /**
     * Creates the integration.
     *
     * @param context Application's context
     * @param parent Traceback agent
     */
    public TracebackMillennialMedia(Context context, IAgent parent) {
        super(context, parent);
    }
}
