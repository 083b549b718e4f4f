/*
 * Tests the player screen and the foreground playback service with Robolectric's MediaPlayer
 * shadow, on files written into the download folder next to their history entries. Taps,
 * notification actions and audio focus changes queue service starts that runStartedServices
 * delivers, and the screen's labels then follow the service's state. The static
 * ForegroundService.STATUS reads 1 while playing and 2 once paused in these tests, and starts each
 * test at 3.
 */
package com.telnetro.getsoundcloud;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends HostTestBase {

    /**
     * Labels the play button shows: PLAY while paused, PAUSE while a track plays.
     */
    private static final String PLAY = "\uf04b";
    private static final String PAUSE = "\uf04c";

    /** The device's decoder: every downloaded file holds three minutes of audio. */
    @Before
    public void decoder() {
        // Every source reports 180000 ms, shown as 03:00, and a preparation delay of 0, so players
        // prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(180000, 0));
    }

    /** A downloaded track: its file in the download folder and its history entry. */
    private static Track downloadedFile(Track track) throws IOException {
        HistoryTest.downloaded(track);
        File file = new File(Environment.getExternalStorageDirectory(), "Maxi Music/" + track.getTitle() + ".mp3");
        // The folder may not exist yet, so it is created before the 24044 zero bytes are written.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[24044]);
        }
        return track;
    }

    /** The player opened on the newest download, with its service running. */
    private PlayerActivity play(Track track) throws Exception {
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(app(), PlayerActivity.class).setAction("start").putExtra("track", track).putExtra("position", 0))
                .setup().get();
        // The screen asks for the service but it only runs here, so the player has nothing to
        // control before this.
        runStartedServices();
        return player;
    }

    private void tap(PlayerActivity player, int id) throws Exception {
        player.findViewById(id).performClick();
        runStartedServices();
    }

    private Notification notification() {
        return shadowOf(service(ForegroundService.class)).getLastForegroundNotification();
    }

    private void send(Notification.Action action) throws Exception {
        // Sends the action's saved intent as a service start, as tapping the notification button
        // would, and runs it.
        app().startService(shadowOf(action.actionIntent).getSavedIntent());
        runStartedServices();
    }

    @Test
    public void thePlayerPlaysPausesMovesAndSeeksThroughDownloads() throws Exception {
        downloadedFile(nightDrive());
        Track newest = downloadedFile(HistoryTest.midnightTrain());
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((created, shadow) -> players.add(created));
        PlayerActivity player = play(newest);

        waitUntil(() -> text(player, R.id.left).equals("03:00"));
        assertEquals("Midnight_Train", text(player, R.id.track_name2));
        assertEquals(PAUSE, text(player, R.id.play2));
        // runFor lets the looper clock follow real time, so one second passes before the position
        // reads 00:01.
        waitUntil(() -> text(player, R.id.current).equals("00:01"));

        tap(player, R.id.play2);
        waitUntil(() -> text(player, R.id.play2).equals(PLAY));
        assertEquals(2, ForegroundService.STATUS);
        tap(player, R.id.play2);
        waitUntil(() -> text(player, R.id.play2).equals(PAUSE));

        tap(player, R.id.next);
        waitUntil(() -> text(player, R.id.track_name2).equals("Night_Drive"));
        tap(player, R.id.next);
        // Night_Drive is the last of the two downloads, so a further next leaves it playing.
        assertEquals("Night_Drive", text(player, R.id.track_name2));
        tap(player, R.id.back);
        waitUntil(() -> text(player, R.id.track_name2).equals("Midnight_Train"));

        SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekbar);
        // Moving the bar to 90000 ms is reported as coming from the user, so the player seeks to
        // 01:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90000, true);
        runStartedServices();
        waitUntil(() -> text(player, R.id.current).startsWith("01:3"));
        assertEquals(180000, seekBar.getMax());
        // each player that a pause or a move stopped has been released
        assertEquals(4, players.size());
        for (MediaPlayer stopped : players.subList(0, 3)) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(stopped).getState());
        }
    }

    @Test
    public void backLeavesATrackPlayingButExitsWhenPaused() throws Exception {
        PlayerActivity player = play(downloadedFile(nightDrive()));
        waitUntil(() -> text(player, R.id.play2).equals(PAUSE));
        // Back while playing only closes the screen; the service keeps playing with STATUS 1.
        player.onBackPressed();
        runStartedServices();
        assertTrue(player.isFinishing());
        assertEquals(1, ForegroundService.STATUS);
        assertFalse(shadowOf(service(ForegroundService.class)).isStoppedBySelf());

        PlayerActivity again = play(downloadedFile(nightDrive()));
        tap(again, R.id.play2);
        // Once paused, leaving through back0 stops the service too.
        tap(again, R.id.back0);
        assertTrue(shadowOf(service(ForegroundService.class)).isStoppedBySelf());
    }

    @Test
    public void theNotificationPausesPlaysReopensAndExits() throws Exception {
        PlayerActivity player = play(downloadedFile(nightDrive()));
        Notification notification = notification();
        assertEquals("Night_Drive", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // In this notification actions[1] pauses, actions[0] resumes and actions[2] exits.
        send(notification.actions[1]);
        waitUntil(() -> text(player, R.id.play2).equals(PLAY));
        send(notification.actions[0]);
        waitUntil(() -> text(player, R.id.play2).equals(PAUSE));

        Intent update = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("update", update.getAction());
        // Reopening with the update intent shows the state of the track already playing, not a
        // fresh start.
        PlayerActivity reopened = Robolectric.buildActivity(PlayerActivity.class, update).setup().get();
        runStartedServices();
        waitUntil(() -> text(reopened, R.id.left).equals("03:00"));
        assertEquals(PAUSE, text(reopened, R.id.play2));

        send(notification.actions[2]);
        waitUntil(reopened::isFinishing);
        assertTrue(shadowOf(service(ForegroundService.class)).isStoppedBySelf());
    }

    @Test
    public void losingAudioFocusPausesAndItsReturnResumes() throws Exception {
        PlayerActivity player = play(downloadedFile(nightDrive()));
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audio).getLastAudioFocusRequest().listener;

        // A transient loss pauses; the following gain resumes and sets STATUS back to 1.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        waitUntil(() -> text(player, R.id.play2).equals(PLAY));
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitUntil(() -> text(player, R.id.play2).equals(PAUSE));
        assertEquals(1, ForegroundService.STATUS);
    }

    @Test
    public void theServiceStopsItselfWhenNoScreenStartedIt() throws Exception {
        // created while no track is stored
        assertTrue(shadowOf(Robolectric.buildService(ForegroundService.class).create().get()).isStoppedBySelf());

        // restarted by the system, which hands it no intent
        downloadedFile(nightDrive());
        ForegroundService restarted = Robolectric.buildService(ForegroundService.class).create().get();
        // A null intent is how a system restart arrives; with a track stored the service still
        // stops.
        restarted.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void aMissingFileClosesThePlayer() throws Exception {
        // Only the history entry is recorded here and no file is written, so the player closes
        // with a toast.
        PlayerActivity player = play(HistoryTest.downloaded(nightDrive()));
        waitUntil(player::isFinishing);
        assertEquals(player.getString(R.string.file) + "2", ShadowToast.getTextOfLatestToast());
    }
}
