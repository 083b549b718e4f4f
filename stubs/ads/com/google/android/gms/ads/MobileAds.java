/*
 * Stand-in for the ad service (com.google.android.gms.ads), which no registry here serves: only
 * the members that the app calls, and it serves no ads.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
    }
}
