// Stand-in for MoPub's SDK entry (com.mopub.common.MoPub) and its personal-information manager:
// the consent the host (the app through MoPub) has set, read by the AdZone adapters.
package com.mopub.common;

public class MoPub {
    private static PersonalInfoManager personalInfoManager;

    /** The host's part: MoPub has a manager once it is initialized; null before. */
    public static void setPersonalInformationManager(PersonalInfoManager manager) {
        personalInfoManager = manager;
    }

    public static PersonalInfoManager getPersonalInformationManager() {
        return personalInfoManager;
    }

    public static boolean canCollectPersonalInformation() {
        return personalInfoManager != null && personalInfoManager.canCollectPersonalInformation();
    }

    /** Whether GDPR applies to the user and whether the user let personal data be collected. */
    public static class PersonalInfoManager {
        private final boolean gdprApplies;
        private final boolean canCollect;

        public PersonalInfoManager(boolean gdprApplies, boolean canCollect) {
            this.gdprApplies = gdprApplies;
            this.canCollect = canCollect;
        }

        public boolean gdprApplies() {
            return gdprApplies;
        }

        public boolean canCollectPersonalInformation() {
            return canCollect;
        }
    }
}
