/*
 * A three-valued consent state with a lowercase label and an int code. The int code is what the
 * privacy manager stores in preferences. fromInt maps 1 to DENIED, 2 to ACCEPTED and every other
 * number to UNKNOWN, so any unexpected stored value reads back as UNKNOWN.
 */
package com.renriria.sdk;

import android.support.annotation.NonNull;

public enum GDPRConsentState {
    UNKNOWN("unknown", 0),
    DENIED("denied", 1),
    ACCEPTED("accepted", 2);

    private String consentState;
    private int intValue;
    GDPRConsentState(String state, int value) {
        this.consentState = state;
        intValue = value;
    }

    @NonNull
    public String getConsentState() {
        return consentState;
    }

    @Override
    public String toString(){
        return this.consentState;
    }

    public int getIntValue() {
        return intValue;
    }

    public static GDPRConsentState fromInt(int value) {
        GDPRConsentState state;
        switch (value) {
            case 1:
                state = DENIED;
                break;
            case 2:
                state = ACCEPTED;
                break;
            default:
                state = UNKNOWN;
                break;
        }
        return state;
    }
}
