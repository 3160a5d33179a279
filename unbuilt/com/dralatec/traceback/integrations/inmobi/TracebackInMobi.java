package com.dralatec.traceback.integrations.inmobi;

import android.content.Context;

import com.dralatec.traceback.IAgent;

/**
 * The InMobi integration.
 */
public final class TracebackInMobi extends TracebackIntegrationBase {

    /**
     * The supported SDK range is inclusive at both ends, from 7.0.0 up to 7.1.1; version strings
     * use dotted numeric form.
     */
    public static final String SDK_MIN_SUPPORTED_VERSION = "7.0.0";
    public static final String SDK_MAX_SUPPORTED_VERSION = "7.1.1";
    /**
     * The Traceback agent must be at least this version for this connector to work.
     */
    public static final String MIN_AGENT_VERSION = "2.6.0";
    public static final String CONNECTOR_VERSION = "2.0.0";

    /**
     * Creates the integration.
     *
     * @param context Application's context
     * @param parent Traceback agent
     */
    public TracebackInMobi(Context context, IAgent parent) {
        super(context, parent);
    }
}
