/*
 * Drives the details screen through Robolectric with shared text, view links and track intents,
 * and checks what it shows, which dialogs and toasts appear, and whether the download icon gets a
 * click listener. Each test sets up only the preconditions it needs, room on storage and a stored
 * token, so leaving one out exercises the matching failure. waitUntil lets the main looper run
 * while the screen waits on the test web API.
 */
package com.telnetro.getsoundcloud;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest extends HostTestBase {

    private static DetailsActivity open(Intent intent) {
        return Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
    }

    private static Intent shared(String text) {
        return new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text).setType("text/plain");
    }

    /**
     * Reads the message text of the most recent dialog, so call it only after the dialog being
     * checked has been shown.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aSharedLinkIsResolvedAndShownForDownload() {
        storageHasRoom();
        fetchToken();
        // The link sits inside other text and carries a query string, yet the screen still
        // resolves it to the track.
        DetailsActivity details = open(shared("Listen: https://soundcloud.com/neon-coast/night-drive?utm_source=app"));

        waitUntil(() -> !text(details, R.id.details_size).isEmpty());
        CollapsingToolbarLayout bar = (CollapsingToolbarLayout) details.findViewById(R.id.details_Toolbar);
        assertEquals("Night Drive", bar.getTitle());
        assertEquals("Neon Coast", text(details, R.id.details_uploader));
        // 24044 bytes read as 24.0 kB, which matches dividing by 1000 to one decimal; dividing by
        // 1024 would give 23.5.
        assertEquals("24.0 kB", text(details, R.id.details_size));
        assertTrue(details.findViewById(R.id.details_download).hasOnClickListeners());
        // a shared track is not handed on to a streaming app
        assertFalse(details.findViewById(R.id.details_play).hasOnClickListeners());
    }

    @Test
    public void textWithoutALinkClosesTheScreen() {
        // Both closes happen during setup with no wait: plain text and a link to another host are
        // turned away at once.
        assertTrue(open(shared("no link in here")).isFinishing());
        assertTrue(open(shared("https://example.com/night-drive")).isFinishing());
    }

    @Test
    public void anUnknownLinkShowsTheServerIssueAndClosesOnOk() {
        DetailsActivity details = open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://soundcloud.com/nobody/nothing")));

        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(details.getString(R.string.server_issue), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(details::isFinishing);
    }

    @Test
    public void aFailedRequestSaysSoAndCloses() throws Exception {
        // The whole wait runs while the server is stopped, so the request fails and the screen
        // finishes before the server comes back.
        withWebApiDown(() -> waitUntil(open(shared("https://soundcloud.com/neon-coast/night-drive"))::isFinishing));
        assertEquals(app().getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStreamRefusedForWantOfATokenReportsItsServer() {
        storageHasRoom();
        DetailsActivity details = open(new Intent("android.intent.action.DOWNLOAD").putExtra("track", nightDrive()));

        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(details.getString(R.string.search_error), dialogMessage());
        // the refusal's few bytes are no track size to download
        runFor(200);
        assertEquals("", text(details, R.id.details_size));
        assertFalse(details.findViewById(R.id.details_download).hasOnClickListeners());
    }

    @Test
    public void withoutRoomTheSpaceWarningShowsAndTheIconStaysInert() {
        // Without storageHasRoom the space warning is expected rather than a size.
        fetchToken();
        DetailsActivity details = open(new Intent("android.intent.action.DOWNLOAD").putExtra("track", nightDrive()));

        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(details.getString(R.string.space), dialogMessage());
        assertFalse(details.findViewById(R.id.details_download).hasOnClickListeners());
    }

    @Test
    public void aSecondDownloadWhileOneRunsIsRefused() {
        storageHasRoom();
        fetchToken();
        DetailsActivity details = open(new Intent("android.intent.action.DOWNLOAD").putExtra("track", nightDrive()));
        waitUntil(() -> details.findViewById(R.id.details_download).hasOnClickListeners());

        // Marking a download as running before the click makes the screen refuse with the downRun
        // message, shown at once without looper time.
        DownloadService.RUNNING = true;
        details.findViewById(R.id.details_download).performClick();
        assertEquals(details.getString(R.string.downRun), dialogMessage());
    }
}
