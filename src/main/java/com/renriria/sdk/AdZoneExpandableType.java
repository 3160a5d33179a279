package com.renriria.sdk;

/**
 * Banner sizes the AdZone SDK serves, each with the ad type its core is given.
 */
public enum AdZoneExpandableType {
    /**
     * AdZoneView hands adType to AdRequest; width and height serve only expandableFromSize.
     */
    BANNER(320, 50, 3),
    MEDIUM_RECTANGLE(300, 250, 4),
    LEADERBOARD(728, 90, 5);

    private final int width;
    private final int height;
    private final int adType;

    AdZoneExpandableType(int width, int height, int adType) {
        this.width = width;
        this.height = height;
        this.adType = adType;
    }

    int getAdType() {
        return adType;
    }

    /**
     * @return the type of that exact size, or null for a size the SDK does not serve
     */
    public static AdZoneExpandableType expandableFromSize(int width, int height) {
        // Both must match exactly; e.g. 320x50 gives BANNER, 320x51 gives null.
        for (AdZoneExpandableType type : values()) {
            if (type.width == width && type.height == height) {
                return type;
            }
        }
        return null;
    }
}
