/*
 * Exercises the download screen and its service end to end. The details screen's download icon
 * yields the start intent, and the tests grant storage permission, run the services the app asked
 * for, and wait for the file in the Maxi Music folder. Progress reaches the screen, and the
 * service posts its outcome under notification id 3, whose content intent carries the track. The
 * static DownloadService.RUNNING flag is shared by screen and service and is reset around every
 * test.
 */
package com.telnetro.getsoundcloud;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends HostTestBase {

    /**
     * The folder the service writes into; a plain file at this path makes any write below it fail.
     */
    private static File folder() {
        return new File(Environment.getExternalStorageDirectory(), "Maxi Music");
    }

    /** The download screen as the details screen's download icon opens it. */
    private static Intent downloadIntent() {
        // A stored token and room on storage must be set up first, or the icon never gets its
        // listener and the wait times out.
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class,
                new Intent("android.intent.action.DOWNLOAD").putExtra("track", nightDrive())).setup().get();
        waitUntil(() -> details.findViewById(R.id.details_download).hasOnClickListeners());
        details.findViewById(R.id.details_download).performClick();
        // Returns the intent the click asked to start, without starting it, so the caller opens
        // the screen itself.
        return shadowOf(app()).getNextStartedActivity();
    }

    private static DownActivity open(Intent intent) {
        return Robolectric.buildActivity(DownActivity.class, intent).setup().get();
    }

    /** The download screen started on a track, with the service it starts running. */
    private DownActivity start(Track track) throws Exception {
        // Titles become file-name form here, Night Drive turning into Night_Drive, which the file
        // and notification assertions expect.
        track.makeValidFileName();
        DownActivity down = open(new Intent(app(), DownActivity.class).setAction("start")
                .putExtra("track", track).putExtra("Size", 24044L));
        // The screen only asks for the service; nothing runs until this hands each queued start to
        // a controller.
        runStartedServices();
        return down;
    }

    /** The outcome notification that the service posts after the one given. */
    private static Notification nextNotification(Notification previous) {
        // Compares by reference, so passing the last one seen waits for a fresh notification under
        // the same id; null accepts the first.
        waitUntil(() -> notification(3) != null && notification(3) != previous);
        return notification(3);
    }

    private static String trackOf(Notification notification) {
        // The name comes from the serialized track in the intent that the notification would send.
        return ((Track) shadowOf(notification.contentIntent).getSavedIntent().getSerializableExtra("track")).getTitle();
    }

    private static Notification notification(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static boolean completed(DownActivity down) {
        return text(down, R.id.finish_complete).equals(down.getString(R.string.download_complete));
    }

    @Test
    public void aDownloadWritesTheFileWithProgressAndRecordsIt() throws Exception {
        storageHasRoom();
        fetchToken();
        DownActivity down = open(downloadIntent());
        TextView percent = (TextView) down.findViewById(R.id.down_percentage);
        TextView done = (TextView) down.findViewById(R.id.down_start);
        ProgressBar bar = (ProgressBar) down.findViewById(R.id.down_downloadBar1);

        // The screen asks for storage permission first; granting it and delivering the result by
        // hand lets the download begin.
        String[] asked = shadowOf(down).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        shadowOf(app()).grantPermissions(asked);
        down.onRequestPermissionsResult(112, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        // Holding the streams keeps the transfer unfinished, so the foreground notification can be
        // checked while the service still downloads.
        webApi.holdStreams();
        runStartedServices();
        assertEquals(down.getString(R.string.download) + " Night_Drive",
                title(shadowOf(service(DownloadService.class)).getLastForegroundNotification()));
        webApi.releaseStreams();

        waitUntil(() -> completed(down));
        // The written file must hold exactly 24044 bytes; 24044 / 1000 gives the 24.0 KB shown as
        // done.
        assertEquals(24044, new File(folder(), "Night_Drive.mp3").length());
        assertEquals("100%", percent.getText().toString());
        assertEquals("24.0 KB", done.getText().toString());
        assertEquals(100, bar.getProgress());
        assertFalse(DownloadService.RUNNING);
        assertEquals(down.getString(R.string.download_complete), title(nextNotification(null)));
        // Completion records one history entry: NUM counts entries and key 0 holds the first as
        // JSON with its file-name title.
        assertEquals(1, prefs().getInt("NUM", 0));
        assertTrue(prefs().getString("0", "").contains("\"title\":\"Night_Drive\""));

        // the notification reopens the completed screen
        Intent reopen = shadowOf(notification(3).contentIntent).getSavedIntent();
        assertEquals("complete", reopen.getAction());
        assertTrue(completed(open(reopen)));
    }

    @Test
    public void anAnswerOtherThan200ReportsTheServerAndCloses() throws Exception {
        storageHasRoom();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A token the server does not accept makes the stream answer with a status other than 200.
        prefs().edit().putString("token", "?client_id=none").commit();
        DownActivity down = start(nightDrive());

        waitUntil(down::isFinishing);
        assertEquals(down.getString(R.string.server_issue), ShadowToast.getTextOfLatestToast());
        assertEquals(down.getString(R.string.server_issue), title(nextNotification(null)));
        assertFalse(DownloadService.RUNNING);
    }

    @Test
    public void aBrokenTransferOffersRetryWhichDownloadsAgain() throws Exception {
        storageHasRoom();
        fetchToken();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a file where the download folder belongs makes the transfer fail while writing
        assertTrue(folder().createNewFile());
        DownActivity down = open(downloadIntent());
        runStartedServices();

        // The retry comes as a snackbar action, found through the design library's id, so the wait
        // is on that view appearing.
        waitUntil(() -> down.findViewById(android.support.design.R.id.snackbar_action) != null);
        assertEquals(down.getString(R.string.downError), title(nextNotification(null)));
        // Removing the blocking file before retrying lets the second run write the track into the
        // folder.
        assertTrue(folder().delete());
        down.findViewById(android.support.design.R.id.snackbar_action).performClick();
        runStartedServices();

        waitUntil(() -> completed(down));
        assertEquals(24044, new File(folder(), "Night_Drive.mp3").length());
    }

    @Test
    public void eachTracksNotificationReopensThatTrack() throws Exception {
        storageHasRoom();
        fetchToken();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(folder().createNewFile());
        // The first failure is awaited before the second start, so the next notification can be
        // told apart by reference.
        start(nightDrive());
        Notification failed = nextNotification(null);
        start(HistoryTest.midnightTrain());
        failed = nextNotification(failed);
        assertEquals(app().getString(R.string.downError), title(failed));
        // Both tracks share id 3, so the later notification must carry the later track rather than
        // keep the first one's intent.
        assertEquals("Midnight_Train", trackOf(failed));

        assertTrue(folder().delete());
        start(nightDrive());
        Notification done = nextNotification(failed);
        start(HistoryTest.midnightTrain());
        done = nextNotification(done);
        assertEquals(app().getString(R.string.download_complete), title(done));
        assertEquals("Midnight_Train", trackOf(done));
    }

    @Test
    public void aTransferStoppedPartwayLeavesNoPartOfTheFile() throws Exception {
        storageHasRoom();
        fetchToken();
        Track track = nightDrive();
        track.makeValidFileName();
        // The service is built directly, with no screen and no permission grant, and gets the
        // receiver as its Receiver extra.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class);
        boolean[] written = new boolean[1];
        // the screen's cancel, arriving once the first bytes are written
        ResultReceiver screen = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // The flag makes the quit happen once, on the first result with code 2, however
                // many follow.
                if (resultCode == 2 && !written[0]) {
                    written[0] = true;
                    service.get().quit();
                }
            }
        };
        service.withIntent(new Intent("start").putExtra("Receiver", screen).putExtra("track", track)).create().startCommand(0, 1);

        waitUntil(() -> written[0]);
        // Quitting mid-transfer must remove the partial file; waiting for its absence allows for
        // cleanup that runs after the quit.
        waitUntil(() -> !new File(folder(), "Night_Drive.mp3").exists());
    }

    @Test
    public void cancelStopsTheService() throws Exception {
        storageHasRoom();
        fetchToken();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownActivity down = open(downloadIntent());
        runStartedServices();

        down.findViewById(R.id.down_cancel).performClick();
        // The screen finishes at once; the service's stop is checked only after the queued starts
        // are run again.
        assertTrue(down.isFinishing());
        runStartedServices();
        assertFalse(DownloadService.RUNNING);
        assertTrue(shadowOf(service(DownloadService.class)).isStoppedBySelf());
    }

    @Test
    public void theRunningNotificationReopensTheScreenOnlyWhileItRuns() throws Exception {
        storageHasRoom();
        fetchToken();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(downloadIntent());
        webApi.holdStreams();
        runStartedServices();
        // The foreground notification's content intent uses the show action, which the later opens
        // are tested against.
        Intent show = shadowOf(shadowOf(service(DownloadService.class)).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals("show", show.getAction());
        webApi.releaseStreams();
        waitUntil(() -> !DownloadService.RUNNING);
        // Once the download is over, opening through show finishes the screen at once.
        assertTrue(open(show).isFinishing());

        // With the flag set as if a download still ran, the same intent keeps the screen open and
        // a start request for the service is queued.
        DownloadService.RUNNING = true;
        assertFalse(open(show).isFinishing());
        assertEquals("start", shadowOf(app()).getNextStartedService().getAction());
    }

    @Test
    public void aCompletedDownloadPlaysOrOpensItsFolder() {
        Track track = nightDrive();
        track.makeValidFileName();
        DownActivity down = open(new Intent(app(), DownActivity.class).setAction("complete")
                .putExtra("track", track).putExtra("Size", 24044L));
        assertTrue(completed(down));

        down.findViewById(R.id.down_folder).performClick();
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent folder = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The folder intent is wrapped in a chooser, and its data is the folder path with a
        // trailing slash.
        assertEquals(Uri.parse(folder().getPath() + "/"), folder.getData());

        down.findViewById(R.id.down_play).performClick();
        Intent play = shadowOf(app()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("start", play.getAction());
        // Playing hands the player position 0 and closes the download screen.
        assertEquals(0, play.getIntExtra("position", -1));
        assertTrue(down.isFinishing());
    }
}
