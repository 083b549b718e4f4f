/*
 * Drives the search screen of MainActivity end to end under Robolectric. Each test opens a fresh
 * activity in openMain, types a title and clicks the search icon through search, then polls with
 * waitUntil until the first fragment's list holds the expected number of rows before reading them.
 * The tests cover the result rows, the details screen that a tapped row starts, rebuilding after
 * recreation, paging on scroll, retrying a failed page, cancelling, empty input and failed or
 * unusable answers. The expected titles and counts depend on what the search API returns for
 * "night".
 */
package com.telnetro.getsoundcloud;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends HostTestBase {

    private MainActivity activity;
    /**
     * The icon both starts a search and cancels it, and its text shows which of the two a click
     * will do.
     */
    private TextView icon;

    @Before
    public void openMain() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        icon = (TextView) activity.findViewById(R.id.main_search);
    }

    private void search(String title) {
        ((EditText) activity.findViewById(R.id.main_searchTxt)).setText(title);
        icon.performClick();
    }

    /**
     * The list sits in the first fragment of the support fragment manager.
     */
    private RecyclerView list() {
        return listIn(activity.getSupportFragmentManager().getFragments().get(0));
    }

    private int listed() {
        RecyclerView list = list();
        // A missing list counts as zero rows, so a waitUntil can poll before the fragment has
        // built its list.
        return list == null ? 0 : list.getAdapter().getItemCount();
    }

    private String rowText(int position, int id) {
        return ((TextView) row(list(), position).findViewById(id)).getText().toString();
    }

    @Test
    public void aTitleListsTheMatchingTracks() {
        search("night");
        // The search answers asynchronously, so rows are only read once all ten have arrived.
        waitUntil(() -> listed() == 10);

        assertEquals("Night Drive", rowText(0, R.id.track_name));
        assertEquals("Neon Coast", rowText(0, R.id.uplouder_name));
        assertEquals("01:35", rowText(0, R.id.duration));
        // Likes are shown with thousands separators.
        assertEquals("286,065", rowText(3, R.id.likes_num));
        assertNotNull(((ImageView) row(list(), 0).findViewById(R.id.track_thumb)).getDrawable());
        // Once the results are in, the icon shows the magnifier again, not the cancel sign that it
        // shows while a search runs.
        assertEquals(activity.getString(R.string.search_mag), icon.getText().toString());
    }

    @Test
    public void aTappedResultShowsItsDetailsAndSize() {
        storageHasRoom();
        // The size comes from the track's stream, and the web API answers a stream only for a
        // client id it issued, so the token must be stored before the row is tapped.
        waitUntil(() -> prefs().getString("token", null) != null);
        search("night");
        waitUntil(() -> listed() == 10);
        row(list(), 0).performClick();

        // The tap only records the DOWNLOAD intent, so the test builds DetailsActivity from that
        // intent itself.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals("android.intent.action.DOWNLOAD", intent.getAction());
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        assertEquals("Synthwave", text(details, R.id.details_genre));
        assertEquals("2016-01-01T00:00:00", text(details, R.id.details_date));
        assertEquals("01:35", text(details, R.id.details_duration));
        assertEquals("156", text(details, R.id.details_likes));
        assertEquals("Neon Coast", text(details, R.id.details_uploader));

        waitUntil(() -> !text(details, R.id.details_size).isEmpty());
        // The stream is a 44-byte WAV header plus 24000 samples, which gives 24044 bytes, shown in
        // decimal kilobytes as 24.0 kB.
        assertEquals("24.0 kB", text(details, R.id.details_size));
        TextView download = (TextView) details.findViewById(R.id.details_download);
        assertEquals(details.getResources().getColor(R.color.colorPrimary), download.getCurrentTextColor());
        assertTrue(download.hasOnClickListeners());

        details.findViewById(R.id.details_play).performClick();
        assertEquals(Uri.parse("soundcloud://tracks:1001"), shadowOf(app()).getNextStartedActivity().getData());
    }

    @Test
    public void aSearchAfterTheScreenIsRecreatedListsTheTracks() {
        // After recreate the old views belong to the destroyed activity, so the icon has to be
        // looked up again.
        activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        icon = (TextView) activity.findViewById(R.id.main_search);
        search("night");
        waitUntil(() -> listed() == 10);
        assertEquals("Night Drive", rowText(0, R.id.track_name));
    }

    @Test
    public void scrollingToTheEndAppendsTheNextTen() {
        search("night");
        waitUntil(() -> listed() == 10);

        // Scrolling far past the last row asks for the next page of ten.
        list().scrollBy(0, 100000);
        waitUntil(() -> listed() == 20);
        assertEquals("Night Falls", rowText(19, R.id.track_name));

        list().scrollBy(0, 100000);
        // The third page adds only four rows, because the web API cuts a page short at the last
        // match.
        waitUntil(() -> listed() == 24);
        assertEquals("Last Night in Lisbon", rowText(23, R.id.track_name));
    }

    @Test
    public void aPageThatFailedToLoadIsAskedForAgain() throws Exception {
        search("night");
        waitUntil(() -> listed() == 10);

        withWebApiDown(() -> {
            list().scrollBy(0, 100000);
            waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        });
        // Scrolling up a little and back to the end crosses the end again, so the page that failed
        // is asked for once more.
        list().scrollBy(0, -100);
        list().scrollBy(0, 100000);
        waitUntil(() -> listed() == 20);
        // Row 10 is the first row of the second page, which shows the failed page was loaded again
        // rather than skipped.
        assertEquals("One More Night", rowText(10, R.id.track_name));
    }

    @Test
    public void theIconCancelsARunningSearch() {
        search("night");
        assertEquals(activity.getString(R.string.cancel_vector), icon.getText().toString());

        // A second click while the search runs cancels it.
        icon.performClick();
        assertEquals(activity.getString(R.string.search_mag), icon.getText().toString());
        // Two seconds let any late answer arrive, and the list still must stay empty.
        runFor(2000);
        assertEquals(0, listed());
    }

    @Test
    public void anEmptyTitleFromTheKeyboardAsksForOne() {
        ((EditText) activity.findViewById(R.id.main_searchTxt)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(activity.getString(R.string.empty_hint), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedRequestSaysSo() throws Exception {
        withWebApiDown(() -> {
            search("night");
            waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        });
        assertEquals(activity.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.search_mag), icon.getText().toString());
    }

    @Test
    public void anAnswerWithoutCollectionSaysSearchIsUnavailable() {
        // The first fragment serves as the view that the presenter reports to, so the presenter
        // can be fed a missing answer directly.
        Search.RequiredViewOps results = (Search.RequiredViewOps) activity.getSupportFragmentManager().getFragments().get(0);
        new SearchPresenter(results).setResult(null, true);
        assertEquals(activity.getString(R.string.search_error), ShadowToast.getTextOfLatestToast());
    }
}
