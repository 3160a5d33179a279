/*
 * Sorts an Android NetworkInfo into coarse connection kinds, each with a fixed numeric code.
 * fromConnectivityType switches on the transport type first. For the mobile transports it also
 * switches on the radio sub type to choose 2G, 3G or 4G. toString gives the numeric code as text,
 * not the constant's name.
 */
package com.renriria.sdk;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public enum NetworkConnectionType {
    UNKNOWN(0),
    ETHERNET(1),
    WIFI(2),
    MOBILE(3),
    MOBILE_2G(4),
    MOBILE_3G(5),
    MOBILE_4G(6);

    private final int type;
    NetworkConnectionType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // For example, WIFI becomes "2" and MOBILE_4G becomes "6", including in string
        // concatenation.
        return Integer.toString(this.type);
    }
    static public NetworkConnectionType fromConnectivityType(NetworkInfo networkInfo){
        NetworkConnectionType networkConnectionType;
        if (networkInfo == null) {
            networkConnectionType = UNKNOWN;
        } else {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_ETHERNET:
                    networkConnectionType = NetworkConnectionType.ETHERNET;
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    networkConnectionType = NetworkConnectionType.WIFI;
                    break;
                // All five mobile transport variants share the sub type classification below.
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                    // classify the mobile connection by its sub type
                    try {
                        // Grouped by radio technology, not by the speed in the notes; for example,
                        // HSPAP, rated at 10-20 Mbps, still counts as MOBILE_3G.
                        switch (networkInfo.getSubtype()) {
                            case TelephonyManager.NETWORK_TYPE_1xRTT: // ~ 50-100 kbps
                            case TelephonyManager.NETWORK_TYPE_CDMA: // ~ 14-64 kbps
                            case TelephonyManager.NETWORK_TYPE_EDGE: // ~ 50-100 kbps
                            case TelephonyManager.NETWORK_TYPE_GPRS: // ~ 100 kbps
                            case TelephonyManager.NETWORK_TYPE_IDEN: // ~25 kbps
                                networkConnectionType = NetworkConnectionType.MOBILE_2G;
                                break;
                            case TelephonyManager.NETWORK_TYPE_EVDO_0: // ~ 400-1000 kbps
                            case TelephonyManager.NETWORK_TYPE_EHRPD: // ~ 1-2 Mbps
                            case TelephonyManager.NETWORK_TYPE_EVDO_A: // ~ 600-1400 kbps
                            case TelephonyManager.NETWORK_TYPE_HSDPA: // ~ 2-14 Mbps
                            case TelephonyManager.NETWORK_TYPE_HSPA: // ~ 700-1700 kbps
                            case TelephonyManager.NETWORK_TYPE_HSPAP: // ~ 10-20 Mbps
                            case TelephonyManager.NETWORK_TYPE_HSUPA: // ~ 1-23 Mbps
                            case TelephonyManager.NETWORK_TYPE_UMTS: // ~ 400-7000 kbps
                            case TelephonyManager.NETWORK_TYPE_EVDO_B: // ~ 5 Mbps
                                networkConnectionType = NetworkConnectionType.MOBILE_3G;
                                break;
                            case TelephonyManager.NETWORK_TYPE_LTE: // ~ 10+ Mbps
                                networkConnectionType = NetworkConnectionType.MOBILE_4G;
                                break;
                            // Any sub type not listed here falls back to the generic MOBILE.
                            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                            default:
                                networkConnectionType = NetworkConnectionType.MOBILE;
                                break;
                        }
                    } catch (Exception e) {
                        AdZoneLogger.sharedLogger().debug("NetworkConnectionType", "Unable to identify network sub type, defaulting to Mobile.");
                        // A mobile transport therefore gives MOBILE at worst and is never reported
                        // as UNKNOWN.
                        networkConnectionType = NetworkConnectionType.MOBILE;
                    }
                    break;
                // Bluetooth and every transport not listed above give UNKNOWN.
                case ConnectivityManager.TYPE_BLUETOOTH:
                default:
                    networkConnectionType = NetworkConnectionType.UNKNOWN;
                    break;
            }

        }

        return networkConnectionType;
    }

    public int getType() {
        return this.type;
    }
}
