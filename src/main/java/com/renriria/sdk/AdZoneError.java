package com.renriria.sdk;

/**
 * Error codes reported by the AdZone SDK to its listeners.
 */
public enum AdZoneError {
    /**
     * E_30105 is AdZone.errorOf's fallback when the core names no known error.
     */
    E_30105,
    E_30106,
    E_30107,
    E_30400,
    E_30401,
    E_30402,
    E_30403,
    E_30409,
    E_30500,
    E_30501,
    E_30505,
    E_30506,
    E_30600,
    E_30601
}
