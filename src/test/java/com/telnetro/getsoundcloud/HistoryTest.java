/*
 * Checks the downloads tab: tracks recorded through downloaded appear newest first, and a row
 * opens the details screen in play mode, whose play button starts the player at that row's
 * position. downloaded and midnightTrain are shared with the other test classes.
 */
package com.telnetro.getsoundcloud;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends HostTestBase {

    /** Records a downloaded track as the download service does once the file is written. */
    static Track downloaded(Track track) {
        // Titles take file-name form, so the list and player later show Night_Drive rather than
        // Night Drive.
        track.makeValidFileName();
        track.setFileSize("24044");
        DownPresenter.cacheTrack(app(), track);
        return track;
    }

    /**
     * Unlike nightDrive it passes an empty fifth field and sets no date, duration or likes.
     */
    static Track midnightTrain() {
        return new Track("1003", "Jazz", "Midnight Train", "The Quiet Hours", "",
                "https://search-api.example/thumbs/1003-large.png",
                "https://api.soundcloud.com/tracks/1003/stream");
    }

    private static String title(RecyclerView list, int position) {
        // row binds a fresh holder for the position, so this reads the title as bound, not a view
        // on screen.
        return ((TextView) row(list, position).findViewById(R.id.track_name)).getText().toString();
    }

    @Test
    public void downloadsAreListedNewestFirstAndOpenForPlay() {
        downloaded(nightDrive());
        downloaded(midnightTrain());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = listIn(main.getSupportFragmentManager().getFragments().get(1));

        assertEquals(2, list.getAdapter().getItemCount());
        // Midnight Train was recorded second, so it takes position 0.
        assertEquals("Midnight_Train", title(list, 0));
        assertEquals("Night_Drive", title(list, 1));

        row(list, 1).performClick();
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals("android.intent.action.PLAY", intent.getAction());
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        assertEquals("24.0 kB", text(details, R.id.details_size));

        details.findViewById(R.id.details_play).performClick();
        Intent play = shadowOf(app()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("start", play.getAction());
        // The player gets position 1, the row that was clicked.
        assertEquals(1, play.getIntExtra("position", -1));
        assertTrue(details.isFinishing());
    }
}
