/*
 * Downloads one track's stream over HTTP with OkHttp into an mp3 file on external storage, and
 * reports byte progress through the ResultReceiver passed in the start intent. The first
 * START_DOWNLOAD after creation builds the ongoing notification, puts the service in the
 * foreground and enqueues the request. Later START_DOWNLOAD intents only swap the receiver and
 * replay the current byte count. The asynchronous callback streams the body to disk, caches the
 * track through DownPresenter, reports completion or an error code, stops the service and posts a
 * result notification. quit() clears the static RUNNING flag, cancels the tagged call and stops
 * the service.
 */
package com.telnetro.getsoundcloud;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public class DownloadService extends Service implements API_INFO, DOWNLOAD {

    /**
     * startForeground uses this id for the ongoing notification, and stopForeground(true) removes
     * it; result notifications are posted under NOTIFICATION_DOWNLOAD_SERVICE instead.
     */
    private static final int SERVICE_NOTIFICATION_ID = 2;
    /**
     * Bytes written so far, reset to 0 when the body starts streaming. The callback thread writes
     * it, and onStartCommand on the main thread reads it to replay progress.
     */
    private long mTotal;
    /**
     * Expected size from the "size" extra (0 when absent); here it is only forwarded in activity
     * intents and never used to compute progress.
     */
    private long mSize;
    private OkHttpClient mClient;
    private Track mTrack;
    private ResultReceiver mReceiver;
    private NotificationManager mNotificationsManager;
    private NotificationCompat.Builder mNotification;
    /**
     * Set in onCreate and cleared once the first download starts, so a second START_DOWNLOAD to a
     * live instance never enqueues another request.
     */
    private boolean mJustCreated;
    /**
     * True from the moment the request is being built until quit() or successful completion clears
     * it.
     */
    static boolean RUNNING;
    //==============================================================================================
    // Overridden Methods.
    //==============================================================================================

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; all communication goes through start intents and the ResultReceiver.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mJustCreated = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY restarts deliver a null intent after the process is killed; with no track
        // to fetch, the service stops.
        if (intent == null || intent.getAction() == null)
            quit();
        else
            switch (intent.getAction()) {
                case START_DOWNLOAD:
                    // Each START_DOWNLOAD replaces the receiver, so a reopened screen receives the
                    // later progress and result codes.
                    mReceiver = intent.getParcelableExtra("Receiver");
                    mTrack = (Track) intent.getSerializableExtra("track");
                    mSize = intent.getLongExtra("size" , 0L);

                    if (mJustCreated) {
                        Notification notification = buildNotification(mTrack.getTitle());
                        startForeground(SERVICE_NOTIFICATION_ID, notification);
                        startDown(mTrack.getStreamURL());
                        mJustCreated = false;
                    }
                    else {
                        // A re-attaching caller gets the count at once: if 40960 bytes are already
                        // written, it is sent total=40960 without waiting for the next chunk.
                        Bundle bundle = new Bundle();
                        bundle.putLong("total", mTotal);
                        mReceiver.send(DELIVER_PROGRESS, bundle);
                    }
                    break;
                case STOP_DOWNLOAD:
                default:
                    // STOP_DOWNLOAD and any unrecognised action both end the download.
                    quit();
            }
        return START_STICKY;
    }

    //==============================================================================================
    // Helper Methods.
    //==============================================================================================

    private Notification buildNotification(String title) {
        // The manager is kept in a field because the callback reuses it for result notifications,
        // so this must run before any callback can post.
        mNotificationsManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        // Tapping the ongoing notification opens DownActivity with SHOW_DOWNLOAD;
        // FLAG_UPDATE_CURRENT overwrites the extras of an existing pending intent with request
        // code 0.
        Intent activity = new Intent(this,DownActivity.class);
        activity.setAction(SHOW_DOWNLOAD);
        activity.putExtra("track",mTrack);
        activity.putExtra("Size", mSize);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this,0,activity,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        // The progress bar is indeterminate and is never updated with byte counts.
        mNotification = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.download) +" " +title)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setProgress(0,0,true);
        return mNotification.build();
    }

    private void startDown(String URL) {
        RUNNING = true;
        mClient = new OkHttpClient();
        Request request;
        try {
            // The token comes from the preferences file named after the application and is
            // appended as-is, so it carries its own '?' query separator, as the default does.
            SharedPreferences prefs = getSharedPreferences(getApplicationInfo().name, MODE_PRIVATE);
            String tokenStr = prefs.getString("token" , "?client_id=YOUR_CLIENT_ID");
            String downURL = URL + tokenStr;
            request = new Request.Builder().tag("DOWNLOAD").url(downURL).build();
        }
        catch (IllegalArgumentException e) {
            quit ();
            return;
        }
        // A stall longer than 30 seconds while connecting or reading fails with an IOException,
        // which takes the network-error path.
        mClient.setConnectTimeout(30, TimeUnit.SECONDS);
        mClient.setReadTimeout(30,TimeUnit.SECONDS);
        Call call = mClient.newCall(request);
        // enqueue runs MyCallback on an OkHttp background thread, so the file is written off the
        // main thread.
        call.enqueue(new MyCallback());
    }

    /**
     * Called from both the main thread and the callback thread. Cancelling by tag closes the
     * socket of a read in progress, which surfaces in onResponse as an IOException.
     */
    public void quit () {
        RUNNING = false;
        if (mClient != null)
            mClient.cancel("DOWNLOAD");
        stopForeground(true);
        stopSelf();
    }

    //==============================================================================================
    // Inner Classes.
    //==============================================================================================

    private class MyCallback implements Callback {
        /**
         * Every download lands in this folder directly under the external storage root.
         */
        private static final String FOLDER_NAME = "Maxi Music";
        private String fileLocation;

        private void setTitle(String title) {

            // For the title "Song" this gives <external storage>/Maxi Music/Song.mp3. The title is
            // used unmodified, so a separator or ".." in it changes the path, which isInsideFolder
            // checks.
            fileLocation = String.format("%s/%s/%s.mp3", Environment.getExternalStorageDirectory().toString(), FOLDER_NAME, title);
        }

        private boolean isInsideFolder(File file) throws IOException {
            // Canonical paths resolve ".." and links. Appending the separator makes "Maxi
            // Music2/x.mp3" fail the prefix test, and the title "../x" resolves outside the folder
            // and is rejected.
            String base = new File(Environment.getExternalStorageDirectory(), FOLDER_NAME).getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        }

        @Override
        public void onFailure(Request request, IOException e) {
            // An error notification is posted under the result id; it auto-cancels and opens
            // MainActivity.
            quit();
            mReceiver.send(NETWORK_ERROR,null);
            Intent activity = new Intent(DownloadService.this,MainActivity.class);
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(DownloadService.this,0,activity,0);
            mNotification = new NotificationCompat.Builder(DownloadService.this)
                    .setContentTitle(getString(R.string.downError))
                    .setContentText("Maxi Music")
                    .setSmallIcon(android.R.drawable.stat_notify_error)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
            mNotificationsManager.notify(NOTIFICATION_DOWNLOAD_SERVICE, mNotification.build());
        }

        @Override
        public void onResponse(Response response) {
            InputStream is;
            BufferedInputStream input = null;
            OutputStream output = null;
            setTitle(mTrack.getTitle());
            // Any status other than 200, including other 2xx codes, counts as a server problem.
            // The body is closed to release the connection.
            if (response.code() != 200) {
                try {
                    response.body().close();
                } catch (IOException ignored) {
                }
                Bundle bundle = new Bundle();
                bundle.putString("msg", getString(R.string.server_issue));
                mReceiver.send(TOAST_ERROR,bundle);
                quit();
                Intent activity = new Intent(DownloadService.this,MainActivity.class);
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(DownloadService.this,0,activity,0);
                mNotification = new NotificationCompat.Builder(DownloadService.this)
                        .setContentTitle(getString(R.string.server_issue))
                        .setContentText("Maxi Music")
                        .setSmallIcon(android.R.drawable.stat_notify_error)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);
                mNotificationsManager.notify(NOTIFICATION_DOWNLOAD_SERVICE, mNotification.build());
            }
            else {
                try {
                    is = response.body().byteStream();
                    input = new BufferedInputStream(is);

                    File file = new File(fileLocation);
                    // The thrown IOException goes to the catch below while output is still null,
                    // so no file is deleted.
                    if (!isInsideFolder(file))
                        throw new IOException("Invalid file name");
                    // Creates the folder on the first download; the result is ignored because a
                    // failure shows up when FileOutputStream opens.
                    file.getParentFile().mkdirs();
                    output = new FileOutputStream(file);
                    // Progress is sent once per read of up to 1024 bytes, so a 5 MB track produces
                    // at least about 5000 DELIVER_PROGRESS messages.
                    byte[] data = new byte[1024];
                    mTotal = 0;
                    int i;
                    while ((i = input.read(data)) != -1) {
                        mTotal += i;
                        output.write(data, 0, i);
                        Bundle bundle = new Bundle();
                        bundle.putLong("total", mTotal);
                        mReceiver.send(DELIVER_PROGRESS, bundle);
                    }
                    output.flush();

                    // The track is cached only after every byte has been read and flushed.
                    DownPresenter.cacheTrack(DownloadService.this,mTrack);

                    mReceiver.send(COMPLETNESS, null);
                    // Success stops the service directly rather than through quit(), since the
                    // finished call needs no cancelling.
                    RUNNING = false;
                    stopForeground(true);
                    stopSelf();
                    Intent activity = new Intent(DownloadService.this,DownActivity.class);
                    activity.setAction(DOWNLOAD_COMPLETE);
                    activity.putExtra("track",mTrack);
                    activity.putExtra("Size", mSize);
                    PendingIntent pendingIntent =
                            PendingIntent.getActivity(DownloadService.this,0, activity, PendingIntent.FLAG_UPDATE_CURRENT);
                    mNotification = new NotificationCompat.Builder(DownloadService.this)
                            .setContentTitle(getString(R.string.download_complete))
                            .setContentText("Maxi Music")
                            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true);
                    mNotificationsManager.notify(NOTIFICATION_DOWNLOAD_SERVICE, mNotification.build());
                }
                catch (IOException e) {
                    // A file left partly written by a failed or cancelled transfer is removed.
                    if (output != null) new File(fileLocation).delete();
                    // A closed socket means the call was cancelled through quit().
                    if (!"Socket closed".equals(e.getMessage())) {
                        quit();
                        mReceiver.send(NETWORK_ERROR, null);
                        // The error notification's tap intent carries START_DOWNLOAD with the same
                        // track and size.
                        Intent activity = new Intent(DownloadService.this,DownActivity.class);
                        activity.setAction(START_DOWNLOAD);
                        activity.putExtra("track",mTrack);
                        activity.putExtra("Size", mSize);
                        PendingIntent pendingIntent =
                                PendingIntent.getActivity(DownloadService.this,0,activity,PendingIntent.FLAG_UPDATE_CURRENT);
                        mNotification = new NotificationCompat.Builder(DownloadService.this)
                                .setContentTitle(getString(R.string.downError))
                                .setContentText("Maxi Music")
                                .setSmallIcon(android.R.drawable.stat_notify_error)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true);
                        mNotificationsManager.notify(NOTIFICATION_DOWNLOAD_SERVICE, mNotification.build());
                    }
                }
                finally {
                    // Both streams are closed on every path; errors while closing are ignored.
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (output != null){
                        try {
                            output.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }
    }
}
