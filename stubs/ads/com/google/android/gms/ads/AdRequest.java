/*
 * Stand-in for the ad service (com.google.android.gms.ads), which no registry here serves: only
 * the members that the app calls, and it serves no ads.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
