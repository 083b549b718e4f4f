/*
 * Checks that each screen puts ad views in its banner containers and keeps them through a full
 * lifecycle, by opening the main, details, download and player screens through Robolectric.
 * holdsAd and showsAd look one level down for an AdView as a container's first child, and
 * assertBanners checks given container ids before it drives pause, resume, stop and destroy.
 */
package com.telnetro.getsoundcloud;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdsTest extends HostTestBase {

    /**
     * A banner place counts only if it is a view group whose first child is the AdView; a bare
     * view or an empty group fails.
     */
    private static boolean holdsAd(View view) {
        return view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0
                && ((ViewGroup) view).getChildAt(0) instanceof AdView;
    }

    /**
     * Scans only the direct children of the fragment's root, so an ad nested deeper is not found;
     * the fragment's view must already exist.
     */
    private static boolean showsAd(Fragment fragment) {
        ViewGroup root = (ViewGroup) fragment.getView();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (holdsAd(root.getChildAt(i))) return true;
        }
        return false;
    }

    /** Each banner place of a screen holds an ad view, through pause, resume and destroy. */
    private static <T extends Activity> void assertBanners(ActivityController<T> screen, int... places) {
        for (int place : places) {
            assertTrue(holdsAd(screen.get().findViewById(place)));
        }
        // Pausing, resuming and pausing again before stop and destroy runs the ad views through
        // their lifecycle; the test fails if any step throws.
        screen.pause().resume().pause().stop().destroy();
    }

    @Test
    public void everyScreenShowsItsAdsThroughTheStandIn() {
        Track track = HistoryTest.downloaded(nightDrive());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        List<Fragment> tabs = main.get().getSupportFragmentManager().getFragments();
        // The first tab's banner appears only after the looper has run, so it is awaited; by then
        // the second tab's banner is checked at once.
        waitUntil(() -> showsAd(tabs.get(0)));
        assertTrue(showsAd(tabs.get(1)));
        main.pause().resume().pause().stop().destroy();

        assertBanners(Robolectric.buildActivity(DetailsActivity.class,
                new Intent("android.intent.action.PLAY").putExtra("track", track)).setup(),
                R.id.details_adView, R.id.details_adView2);
        assertBanners(Robolectric.buildActivity(DownActivity.class,
                new Intent("complete").putExtra("track", track).putExtra("Size", 24044L)).setup(),
                R.id.down_adView, R.id.down_adView2);
        assertBanners(Robolectric.buildActivity(PlayerActivity.class,
                new Intent("start").putExtra("track", track)).setup(),
                R.id.player_adView, R.id.player_adView2);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aPhoneNarrowerThanTheFullBannerGetsTheStandardBanner() {
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class,
                new Intent("android.intent.action.PLAY").putExtra("track", HistoryTest.downloaded(nightDrive()))).setup().get();
        ViewGroup place = (ViewGroup) details.findViewById(R.id.details_adView);
        // A 360dp-wide screen is narrower than the 468dp full banner, so the standard 320x50
        // BANNER size is expected.
        assertEquals(AdSize.BANNER, ((AdView) place.getChildAt(0)).getAdSize());
    }

    @Test
    public void closingTheMainScreenBeforeItsBannerLoadsIsSafe() {
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        // Lets delayed callbacks run for half a second after destroy; the test passes only if none
        // of them throws.
        runFor(500);
    }
}
