/*
 * Plays downloaded tracks from the Maxi Music folder with MediaPlayer as a foreground service,
 * driven by action intents from the notification buttons and other components, and reports state
 * through a ResultReceiver. The track list is loaded from SharedPreferences: the "NUM" count plus
 * JSON stored under index keys, read newest first. START_ACTION selects a position, builds the
 * notification and falls through into PLAY_ACTION. While STATUS is PLAYING, a MyThread polls the
 * position to the receiver; completion advances to the next track, and audio focus changes pause,
 * resume or stop playback. Failures are signalled as NullPointerException with message keys and
 * caught in onStartCommand, which ends the service.
 */
package com.telnetro.getsoundcloud;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ForegroundService extends Service implements
        AudioManager.OnAudioFocusChangeListener,
        Player,
        MediaPlayer.OnCompletionListener{

    /**
     * Index into mTracks, which is ordered newest first, rather than a track identifier.
     */
    private int mTrackId;
    private String mFileLocation;
    /**
     * Last polled position in milliseconds, and the seek target on the next play. releaseMedia
     * keeps it, and stopMedia resets it to 0.
     */
    private int mCurrent;
    private String mTitle;
    /**
     * Volatile because the MyThread loop reads it on its own thread; it starts as STOPING.
     */
    static volatile int STATUS = STOPING;
    private NotificationManager mNotificationManager;
    private ResultReceiver mReceiver;
    /**
     * Becomes true on the first START_ACTION. An UPDATE_ACTION arriving before that ends the
     * service.
     */
    private boolean mIsCreated;
    /**
     * Each play creates a new thread, and an older loop exits once mThread no longer refers to it.
     */
    private volatile MyThread mThread;
    private MediaPlayer mMediaPlayer;
    private AudioManager mAudioManager;
    private int mCurDuration;
    /**
     * Request code that rises with each notification, so every content PendingIntent is distinct
     * and keeps its own extras.
     */
    private int mUnique;
    private NotificationCompat.Builder mNotification;
    /**
     * Set on transient or permanent focus loss; a later AUDIOFOCUS_GAIN restarts playback only
     * while it is set.
     */
    private boolean mLossAuto;
    /**
     * Final and refilled in place by loadTracks.
     */
    private final ArrayList<Track> mTracks = new ArrayList<>();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        loadTracks();
    }

    private void loadTracks() {
        mTracks.clear();
        SharedPreferences mPrefs = getSharedPreferences(getApplicationInfo().name, MODE_PRIVATE);
        // The count is read from "NUM"; zero or absent means there is nothing to play, so the
        // service stops.
        int num = mPrefs.getInt("NUM",0);
        if (num >= 1 ) {
            // The loop reverses the stored order: with NUM=3, keys "2", "1", "0" fill positions 0,
            // 1 and 2.
            for (int i = num-1 ; i >= 0 ; i-- ) {
                String json = mPrefs.getString(String.valueOf(i), null);
                Gson gson = new Gson();
                Track track = gson.fromJson(json , Track.class);
                mTracks.add(track);
            }
        }
        else
            forceQuit();
    }

    /**
     * Without a receiver yet (during onCreate, or after a restart with no intent) the service only
     * stops.
     */
    private void forceQuit() {
        stopForeground(true);
        stopSelf();
        if (mReceiver != null) mReceiver.send(FINISH,null);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // On a transient loss focus is kept, so the system can still deliver the matching GAIN.
        if(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            mLossAuto = true;
            STATUS = PAUSING;
            releaseMediaKeepFocus();
            updatePlayingIcon();
        }
        else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (mLossAuto) {
                STATUS = PLAYING;
                mThread = new MyThread();
                // The old player was released on loss, so resuming builds a new one and seeks to
                // the last polled position.
                mMediaPlayer = MediaPlayer.create(ForegroundService.this, Uri.parse(mFileLocation));
                mMediaPlayer.setOnCompletionListener(ForegroundService.this);
                mMediaPlayer.seekTo(mCurrent);
                mCurDuration = mMediaPlayer.getDuration();
                setDuration();
                mMediaPlayer.start();
                mThread.start();
                updatePlayingIcon();
                mLossAuto = false;
            }
        }
        else if(focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // Permanent loss stops playback and rewinds; releaseMedia also abandons focus here.
            STATUS = STOPING;
            stopMedia();
            mLossAuto = true;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Playback rewinds and RESET is sent, then the next track starts. On the last track turn
        // returns false and playback stays stopped.
        STATUS = STOPING;
        stopMedia();
        turn(FORWARD);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent from a sticky restart, or a null action, throws NullPointerException
            // with no message; the handler below then stops playback and quits.
            switch (intent.getAction()) {
                case START_ACTION:
                    // Later START_ACTION intents first stop the current track, rewinding to 0, and
                    // reload the list so tracks saved since then appear.
                    if (!mIsCreated)
                        mIsCreated = true;
                    else {
                        STATUS = STOPING;
                        stopMedia();
                        loadTracks();
                    }
                    mReceiver = intent.getParcelableExtra("Receiver");
                    mTrackId = intent.getIntExtra("position",0);
                    // An out-of-range position leaves mTitle at its previous value or null, and
                    // the file check below decides the outcome.
                    try {
                        mTitle = mTracks.get(mTrackId).getTitle();
                    } catch (Exception e) {
                    }
                    mFileLocation = String.format("%s/Maxi Music/%s.mp3", Environment.getExternalStorageDirectory().getPath(), mTitle);
                    File file = new File(mFileLocation);
                    // A missing file, or a path resolving outside the folder, raises "File2",
                    // which shows a toast and ends the service.
                    if (!file.exists() || !isInsideFolder(file))
                        throw new NullPointerException("File2");
                    buildNotification();
                    // turn() reposts under the same id 1 to refresh this notification.
                    startForeground(1,mNotification.build());
                // There is no break after START_ACTION, so a newly selected track starts playing
                // at once.
                case PLAY_ACTION:
                    if (STATUS != PLAYING) {
                        STATUS = PLAYING;
                        mThread = new MyThread();
                        mMediaPlayer = MediaPlayer.create(ForegroundService.this, Uri.parse(mFileLocation));
                        mMediaPlayer.setOnCompletionListener(ForegroundService.this);
                        // Seeks to 0 after a stop, or to the paused position when resuming after
                        // PAUSE_ACTION.
                        mMediaPlayer.seekTo(mCurrent);
                        mCurDuration = mMediaPlayer.getDuration();
                        setDuration();
                        mAudioManager.requestAudioFocus(ForegroundService.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                        mMediaPlayer.start();
                        mThread.start();
                        updatePlayingIcon();
                    }
                    break;
                case PAUSE_ACTION:
                    if (STATUS == PLAYING) {
                        STATUS = PAUSING;
                        // mCurrent is kept, so if playback pauses at 61000 ms, PLAY resumes at
                        // 61000 ms.
                        releaseMedia();
                        updatePlayingIcon();
                    }
                    break;
                case FORWARD_ACTION:
                    turn(FORWARD);
                    break;
                case BACKWARD_ACTION:
                    turn(BACKWARD);
                    break;
                case SEEK_ACTION:
                    if (STATUS == PLAYING )
                        mMediaPlayer.seekTo(intent.getIntExtra("current", 0));
                    break;
                case STOP_ACTION:
                    STATUS = STOPING;
                    stopMedia();
                    updatePlayingIcon();
                    break;
                case UPDATE_ACTION:
                    mReceiver = intent.getParcelableExtra("Receiver");
                    if (!mIsCreated)
                        throw new NullPointerException("exit");
                    setDuration();
                    setSeekBar();
                    updatePlayingIcon();
                    break;
                case EXIT_ACTION:
                    // "force" defaults to 1, so only an explicit force=0 is ignored, and only
                    // while a track is playing.
                    if (intent.getIntExtra("force" ,1) == 0 && STATUS == PLAYING)
                        break;
                    STATUS = STOPING;
                    stopMedia();
                    forceQuit();
                    break;
            }
        }
        catch (NullPointerException e) {
            // Every caught case sets STOPING so that any polling thread leaves its loop.
            STATUS = STOPING;
            if (e.getMessage() != null)
                switch (e.getMessage()) {
                    case "exit":
                        forceQuit();
                        break;
                    case "File1":
                        forceQuit();
                        Toast.makeText(getApplicationContext(), getString(R.string.file) + "1", Toast.LENGTH_SHORT).show();
                        break;
                    case "File2":
                        forceQuit();
                        Toast.makeText(getApplicationContext(), getString(R.string.file) + "2", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        // Any other NullPointerException, for example from a missing player or
                        // receiver, releases the player before quitting.
                        stopMedia();
                        forceQuit();
                }
            else {
                stopMedia();
                forceQuit();
            }
        }
        return START_STICKY;
    }

    private boolean isInsideFolder(File file) {
        try {
            String base = new File(Environment.getExternalStorageDirectory().getPath(), "Maxi Music").getCanonicalPath();
            // A canonical path with the trailing separator must lie strictly inside the folder; an
            // IOException counts as outside.
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void setSeekBar() {
        Bundle bundle = new Bundle();
        bundle.putInt("current", mCurrent);
        // Sends the last polled position, not a fresh query of the player.
        mReceiver.send(SEEKING_BAR,bundle);
    }

    /**
     * Stops and releases the player and gives up audio focus. The other variant keeps focus,
     * which a transient loss needs so that a GAIN still arrives.
     */
    private void releaseMedia() {
        try {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
        }
        catch (IllegalStateException e) {
            mMediaPlayer.release();
        }
        catch (NullPointerException e) {
        }
        mAudioManager.abandonAudioFocus(this);
    }
    private void releaseMediaKeepFocus() {
        try {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
        }
        catch (IllegalStateException e) {
            mMediaPlayer.release();
        }
        catch (NullPointerException e) {
        }
    }

    /**
     * Releases the player and focus, rewinds, and tells any receiver to reset its display.
     */
    private void stopMedia() {
        releaseMedia();
        mCurrent = 0;
        if (mReceiver != null) mReceiver.send(RESET,null);
    }

    private void buildNotification() {
        Intent updateIntent = new Intent(this,PlayerActivity.class);
        updateIntent.setAction(UPDATE_ACTION);
        // Tapping the notification opens PlayerActivity with UPDATE_ACTION and the current track
        // and position.
        updateIntent.putExtra("track",mTracks.get(mTrackId));
        updateIntent.putExtra("position",mTrackId);
        PendingIntent update = PendingIntent
                .getActivity(this,mUnique++,updateIntent,0);

        Intent playIntent = new Intent(this,ForegroundService.class);
        playIntent.setAction(PLAY_ACTION);
        // The play, pause and exit intents share request code 0 but differ in action, so each
        // stays a separate PendingIntent.
        PendingIntent play = PendingIntent.getService(this,0,playIntent,0);

        Intent pauseIntent = new Intent(this,ForegroundService.class);
        pauseIntent.setAction(PAUSE_ACTION);
        PendingIntent pause = PendingIntent.getService(this,0,pauseIntent,0);

        Intent exitIntent = new Intent(this,ForegroundService.class);
        exitIntent.setAction(EXIT_ACTION);
        PendingIntent exit = PendingIntent.getService(this,0,exitIntent,0);

        mNotification = new NotificationCompat.Builder(this)
                .setContentTitle("Maxi Music Player")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentText(mTitle)
                .setContentIntent(update)
                .setOngoing(true)
                .addAction(android.R.drawable.ic_media_play, "play",play)
                .addAction(android.R.drawable.ic_media_pause, "pause",pause)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Exit",exit);
    }

    private void setDuration() {
        Bundle bundle = new Bundle();
        bundle.putInt("duration", mCurDuration);
        mReceiver.send(DURATION_ID,bundle);
    }
    private void updatePlayingIcon() {
        Bundle bundle = new Bundle();
        bundle.putInt("type",STATUS);
        mReceiver.send(PLAYING_ICON,bundle);
    }

    /**
     * Moves the index one step. At either end it returns false and leaves playback untouched; with
     * 3 tracks at index 2, FORWARD returns false.
     */
    private boolean turn(int type) {
        switch (type) {
            case FORWARD:
                if (mTrackId < mTracks.size() - 1 )
                    mTrackId++;
                else
                    return false;
                break;
            case BACKWARD:
                if (mTrackId != 0 )
                    mTrackId--;
                else
                    return false;
                break;
        }
        // A paused track was already released, so only a playing one needs stopping; either way
        // STATUS becomes STOPING.
        if (STATUS == PLAYING )
            stopMedia();
        STATUS = STOPING;
        // The previous title and path are kept so the move can be undone when the target file is
        // absent.
        String cachedTitle = mTitle;
        String cachedFileLocation = mFileLocation;


        mTitle = mTracks.get(mTrackId).getTitle();
        mFileLocation = String.format("%s/Maxi Music/%s.mp3", Environment.getExternalStorageDirectory().getPath(), mTitle);


        File file = new File(mFileLocation);
        // On rollback, the index, title and path are restored and false is returned; the earlier
        // track stays stopped.
        if(!file.exists() || !isInsideFolder(file)) {
            switch (type) {
                case FORWARD:
                    mTrackId--;
                    mTitle = cachedTitle ;
                    mFileLocation = cachedFileLocation;
                    break;
                case BACKWARD:
                    mTrackId++;
                    mTitle = cachedTitle;
                    mFileLocation = cachedFileLocation;
                    break;
            }
            return false;
        }
        else {
            // The new track starts from the beginning, since no seek is made.
            mMediaPlayer = MediaPlayer.create(this, Uri.parse(mFileLocation));
            mMediaPlayer.setOnCompletionListener(this);
            Bundle bundle = new Bundle();
            bundle.putString("thumb", mTracks.get(mTrackId).getThumbnail());
            bundle.putString("title", mTitle);
            // The thumbnail and title let the screen show the new track.
            mReceiver.send(UPDATE,bundle);

            buildNotification();
            // The notification is rebuilt and reposted under the foreground id 1 so its text names
            // the new track.
            mNotificationManager.notify(1,mNotification.build());

            STATUS = PLAYING;
            mCurDuration = mMediaPlayer.getDuration();
            setDuration();
            mAudioManager.requestAudioFocus(ForegroundService.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            mMediaPlayer.start();
            mThread = new MyThread();
            mThread.start();
            updatePlayingIcon();
            return true;
        }
    }

    private class MyThread extends Thread {
        @Override
        public void run() {
            Bundle bundle = new Bundle();
            // Sends the position about 20 times a second. A paused or stopped STATUS, a newer
            // thread, or an exception from a released player, ends the loop.
            while (STATUS == PLAYING && mThread == this) {
                try {
                    // This position is what PLAY resumes from after a pause.
                    mCurrent = mMediaPlayer.getCurrentPosition();
                    bundle.putInt("current", mCurrent);
                    mReceiver.send(SEEKING_BAR, bundle);
                    Thread.sleep(50);
                }
                catch (Exception e) {
                    break;
                }
            }
        }
    }
}
