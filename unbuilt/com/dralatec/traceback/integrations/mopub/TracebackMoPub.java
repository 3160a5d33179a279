package com.dralatec.traceback.integrations.mopub;

import android.content.Context;

import com.dralatec.traceback.IAgent;

/**
 * TracebackMoPub is the specific Traceback MoPub connector.
 */
public final class TracebackMoPub extends TracebackConnector {
    /**
     * These constants re-export the values of TracebackConnector, so callers can read them through
     * the MoPub class name, and they always match the parent class.
     */
    public static final String CONNECTOR_VERSION = TracebackConnector.CONNECTOR_VERSION;
    public static final String MIN_AGENT_VERSION = TracebackConnector.MIN_AGENT_VERSION; //the minimal agent version required
    public static final String SDK_MIN_SUPPORTED_VERSION = TracebackConnector.SDK_MIN_SUPPORTED_VERSION; //the minimal SDK version supported
    public static final String SDK_MAX_SUPPORTED_VERSION = TracebackConnector.SDK_MAX_SUPPORTED_VERSION; //the max SDK version supported


    /**
     * Constructor.
     *
     * @param context The context.
     * @param agent   The agent.
     */
    public TracebackMoPub(Context context, IAgent agent) {
        // All setup lives in TracebackConnector. This class adds no state or behavior of its own.
        super(context, agent);
    }
}
