/*
 * Checks how Track formats its duration, likes and file size from strings, and how it turns a
 * title into a file name.
 */
package com.telnetro.getsoundcloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The formats that the list, the details and the file names rest on. */
@RunWith(RobolectricTestRunner.class)
public class TrackTest {

    private static Track track(String title) {
        return new Track("1", "", title, "", "", "", "");
    }

    @Test
    public void durationsLikesAndSizesAreFormatted() {
        Track track = track("t");
        track.setDuration("3725000");
        // 3725000 ms is 1 h 2 min 5 s; text that is not a number gives "??:??" for the duration
        // and "0" for likes.
        assertEquals("01:02:05", track.getDuration());
        track.setDuration("unknown");
        assertEquals("??:??", track.getDuration());

        track.setLikes("1234567");
        assertEquals("1,234,567", track.getLikes());
        track.setLikes("many");
        assertEquals("0", track.getLikes());

        track.setFileSize("999");
        assertEquals("999 B", track.getFileSize());
        track.setFileSize("5300000");
        // Sizes are decimal: 999 stays in bytes, while 5300000 becomes 5.3 MB.
        assertEquals("5.3 MB", track.getFileSize());
    }

    @Test
    public void fileNamesLoseSeparatorsAndSpaces() {
        Track track = track("Night Shift: Part 2? <a/b\\c|d*>");
        track.makeValidFileName();
        // The colon, question mark, angle brackets, slashes, bar, star and each space each become
        // one underscore, so "2? <" turns into "2___".
        assertEquals("Night_Shift__Part_2___a_b_c_d__", track.getTitle());
    }
}
