/*
 * Stand-in for the ad service (com.google.android.gms.ads), which no registry here serves: only
 * the members that the app calls, and it serves no ads.
 */
package com.google.android.gms.ads;

/** The ad sizes that the app picks from; the stand-in draws no ad, so a size is just its name. */
public final class AdSize {

    public static final AdSize BANNER = new AdSize(); // 320 x 50 dp
    public static final AdSize FULL_BANNER = new AdSize(); // 468 x 60 dp
    public static final AdSize LARGE_BANNER = new AdSize(); // 320 x 100 dp
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(); // 300 x 250 dp

    private AdSize() {
    }
}
