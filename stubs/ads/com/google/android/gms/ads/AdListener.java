/*
 * Stand-in for the ad service (com.google.android.gms.ads), which no registry here serves: only
 * the members that the app calls, and it serves no ads.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    /** Called once an ad has loaded; the stand-in loads none, so it never calls it. */
    public void onAdLoaded() {
    }
}
