// Stand-in for MoPub's activity lifecycle listener (com.mopub.common.LifecycleListener): the type
// a rewarded custom event may return; the AdZone adapter returns none, so it has no members.
package com.mopub.common;

public interface LifecycleListener {
}
