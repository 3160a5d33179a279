/*
 * A three-valued answer to whether GDPR applies. Each value has a lowercase label, returned by
 * toString, and an int code. fromInt maps 1 to NO, 2 to YES and every other number, 0 included, to
 * UNKNOWN, so getIntValue followed by fromInt gives back the same value.
 */
package com.renriria.sdk;

import android.support.annotation.NonNull;

public enum GDPRApplies {
    UNKNOWN("unknown", 0),
    NO("no", 1),
    YES("yes", 2);

    private String consentState;
    private int intValue;
    GDPRApplies(String state, int value) {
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

    public static GDPRApplies fromInt(int value) {
        GDPRApplies state;
        switch (value) {
            case 1:
                state = NO;
                break;
            case 2:
                state = YES;
                break;
            default:
                state = UNKNOWN;
                break;
        }
        return state;
    }
}
