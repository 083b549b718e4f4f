/*
 * Shows the progress of a single track download run by DownloadService and, once it is finished,
 * offers play and open-folder actions, with two banner ads and an interstitial alongside. onCreate
 * reads the track and size from the launching intent and builds the UI and ads. Depending on the
 * intent action, it then either shows the completed state directly or checks storage permission
 * and starts the service. The service reports back through a MyResultReceiver, which turns each
 * result into a Message for MyHandler; the handler updates progress, shows the completed layout,
 * offers a retry or closes the screen. Ad views are paused, resumed and torn down along with the
 * activity lifecycle.
 */
package com.telnetro.getsoundcloud;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;

public class DownActivity extends AppCompatActivity implements DOWNLOAD {

    private final int START_UP = 0;
    private final int UPDATE = 1;
    private final CircleTransform mCircular = new CircleTransform();
    /**
     * Single handler shared by every receiver this activity creates, so all service results are
     * delivered on the thread that built the activity.
     */
    private final MyHandler mHandler = new MyHandler(this);
    private static final String TAG = "Download";
    /**
     * Request code matched in onRequestPermissionsResult to recognise the answer to the storage
     * permission request.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;
    private ProgressBar mBar;
    private TextView mPercent;
    private TextView mPlay;
    private TextView mStart;
    private TextView mFolder;
    /**
     * Expected total byte count of the track; onCreate finishes when it is zero, so the division
     * in publishProgress never divides by zero.
     */
    private long mSize;
    private Track mTrack;
    private LinearLayout mParent;
    private AdRequest mAdRequest, mAdRequest1, mAdRequest2;
    private AdView mAdView1, mAdView2;
    private InterstitialAd mInterstitialAd;
    private LinearLayout mAdLayout1, mAdLayout2;

    /**
     * Holds the activity only weakly so a pending message does not keep a finished activity in
     * memory; messages that arrive after it is collected are dropped.
     */
    private static class MyHandler extends Handler {

        private final WeakReference<DownActivity> actRef;

        public MyHandler(DownActivity activity) {
            actRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DownActivity activity = actRef.get();
            if (activity != null) {
                // The what codes are the result codes the service sends through MyResultReceiver;
                // any other code is ignored.
                switch (msg.what) {
                    case TOAST_ERROR:
                        //download failed: show the message and close
                        Toast.makeText(activity, msg.getData().getString("msg"), Toast.LENGTH_SHORT).show();
                        activity.finish();
                        break;
                    case DELIVER_PROGRESS:
                        //progress update
                        activity.publishProgress(msg.getData().getLong("total"));
                        break;
                    case COMPLETNESS:
                        //download completed
                        try {
                            activity.updateUIComplete();
                        } catch (NullPointerException e) {
                            //Do nothing : the UI may not be ready yet
                        }
                        break;
                    case NETWORK_ERROR:
                        //download error, offer a retry
                        activity.snackbarLoader();
                        break;
                }
            }
        }
    }

    /**
     * Bridges the service back to the activity: the receiver is parcelled into the service intent,
     * and each result code and bundle it receives are repackaged as a Message posted to the
     * handler.
     */
    @SuppressLint("ParcelCreator")
    private static class MyResultReceiver extends ResultReceiver {

        private final MyHandler mHandler;

        public MyResultReceiver(Handler handler) {
            super(handler);
            // The cast means callers must pass a MyHandler; any other Handler throws
            // ClassCastException here.
            this.mHandler = (MyHandler) handler;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            Message msg = Message.obtain();
            msg.setData(resultData);
            msg.what = resultCode;
            mHandler.sendMessage(msg);
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_down);

        mTrack = fetchTrack();
        mSize = fetchSize();

        // Without a track or a non-zero size nothing can be shown, and a zero size would break the
        // percentage calculation.
        if (mTrack == null || mSize == 0) {
            Log.e(TAG, "No Track or Size on the Intent");
            finish();
            return;
        }
        initActionBar();

        initInterstitialAdv();

        initBannerAds();

        initUI();

        // Type 0 keeps the listener set in initInterstitialAdv, so this ad is shown as soon as it
        // loads.
        loadInterstitialAd(0);//to load and start first ad immediatly

        loadBannerAds();

        String action = getIntent().getAction();
        // The action decides the mode: complete jumps straight to the finished layout without
        // starting anything; show closes unless the service is already running; start and a
        // running show both go on to the permission check and the service start.
        switch (action) {
            case DOWNLOAD_COMPLETE:
                //download completed
                mPercent.setText(String.format("%d%%", 100));
                updateUIComplete();
                return;
            case SHOW_DOWNLOAD:
                //only show UI
                if (!DownloadService.RUNNING) {
                    finish();//if not running do nothing
                    return;
                }
                break;
            case START_DOWNLOAD:
                break;
        }
        initDownloading();
    }

    // Seperated the download Initialization part in another function so that
    // it can be called directly from the function that checks for permissions
    private void initDownloadService() {
        // A new receiver is created on each call, including retries, but all of them post to the
        // same handler.
        ResultReceiver receiver = new MyResultReceiver(mHandler);
        Intent intent = new Intent(this, DownloadService.class);
        intent.putExtra("Receiver", receiver);
        intent.setAction(START_DOWNLOAD);
        intent.putExtra("track", mTrack);
        intent.putExtra("size", mSize);
        startService(intent);
    }

    private Track fetchTrack() {
        return (Track) getIntent().getSerializableExtra("track");
    }

    private long fetchSize() {
        // Zero is returned when the extra is absent, which onCreate treats as a reason to finish.
        return getIntent().getLongExtra("Size", 0);
    }

    private void initActionBar() {
        Toolbar tool = (Toolbar) findViewById(R.id.down_toolbar);
        if (tool != null) {
            setSupportActionBar(tool);
        }
        ActionBar aB = getSupportActionBar();
        if (aB != null) {
            aB.setTitle(getString(R.string.downloading));
            aB.setDisplayShowHomeEnabled(true);
            aB.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initInterstitialAdv() {
        mInterstitialAd = new InterstitialAd(getApplicationContext());
        mInterstitialAd.setAdUnitId(getString(R.string.down_inter));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                showInterstitial();
            }
        });
    }

    private void initBannerAds() {
        mAdLayout1 = (LinearLayout) findViewById(R.id.down_adView);
        mAdLayout2 = (LinearLayout) findViewById(R.id.down_adView2);
        // Both layouts must exist before any AdView is created; returning early leaves both views
        // null, which is why the lifecycle methods check them for null.
        if (mAdLayout1 == null || mAdLayout2 == null) {
            return;
        }
        mAdView1 = new AdView(getApplicationContext());
        mAdView2 = new AdView(getApplicationContext());
        mAdView1.setAdUnitId(getString(R.string.down_banner));
        mAdView2.setAdUnitId(getString(R.string.down_banner2));
        mAdView1.setAdSize(AdSize.BANNER);
        mAdView2.setAdSize(AdSize.BANNER);
        mAdLayout1.addView(mAdView1);
        mAdLayout2.addView(mAdView2);
    }

    private void loadInterstitialAd(int type) {
        /**
         * loads ONLY the interstitial ad
         * type 1 removes the listener so the loaded ad is not shown
         * as soon as it is loaded
         */
        if (type == 1) {
            mInterstitialAd.setAdListener(null);
        }
        // A fresh request is built for every call, so each call fetches a new ad.
        mAdRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(mAdRequest);
    }

    private void showInterstitial() {
        // Does nothing until loading has finished.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    private void loadBannerAds() {
        mAdRequest1 = new AdRequest.Builder().build();
        mAdView1.loadAd(mAdRequest1);
        mAdRequest2 = new AdRequest.Builder().build();
        mAdView2.loadAd(mAdRequest2);
    }

    private void initDownloading() {
        //
        // Verify write permission to external storage
        // Checks if permission to write on disk
        //
        boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;

        // It's not available
        // so ask for permission
        if (!hasPermission) {
            // The answer arrives asynchronously in onRequestPermissionsResult, which starts the
            // service if permission was granted.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_STORAGE);
        } else {
            // It's available
            // start the download
            initDownloadService();
        }
    }

    private void initUI() {
        String thumb = mTrack.getThumbnail();
        String trackTitle = mTrack.getTitle();
        mParent = (LinearLayout) findViewById(R.id.down_container);
        ImageView imageView = (ImageView) findViewById(R.id.down_imagethumb);
        // Any thumbnail value that does not contain http falls back to the bundled placeholder
        // image; both are cropped by the circle transform.
        if (thumb.contains("http")) {
            Picasso.with(this).load(thumb).transform(mCircular).into(imageView);
        } else {
            Picasso.with(this).load(R.drawable.image_thumbnail).transform(mCircular).into(imageView);
        }

        TextView cancel = (TextView) findViewById(R.id.down_cancel);
        assert cancel != null;
        cancel.setTypeface(FontManager.getTypeface(this, "fonts/fontawesome-webfont.ttf"));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DownActivity.this,
                        DownloadService.class);
                // The stop action asks the service to abort before this screen closes.
                intent.setAction(STOP_DOWNLOAD);
                startService(intent);
                Toast.makeText(DownActivity.this, "Cancelled", Toast.LENGTH_SHORT).show();
                finish();
            }
        });

        TextView title = (TextView) findViewById(R.id.down_title);
        assert title != null;
        title.setText(trackTitle);

        mBar = (ProgressBar) findViewById(R.id.down_downloadBar1);
        mPercent = (TextView) findViewById(R.id.down_percentage);
        mStart = (TextView) findViewById(R.id.down_start);

        //UI for completed part
        mPlay = (TextView) findViewById(R.id.down_play);
        mFolder = (TextView) findViewById(R.id.down_folder);
        mPlay.setTypeface(FontManager.getTypeface(this, "fonts/fontawesome-webfont.ttf"));
        mFolder.setTypeface(FontManager.getTypeface(this, "fonts/fontawesome-webfont.ttf"));

        TextView end = (TextView) findViewById(R.id.down_end);
        assert end != null;
        // Shows the total size once up front; publishProgress only updates the downloaded-so-far
        // text next to it.
        end.setText(formSize(mSize));
    }

    private void snackbarLoader() {
        Snackbar snackbar = Snackbar
                .make(mParent, getString(R.string.downError), Snackbar.LENGTH_INDEFINITE)
                .setActionTextColor(Color.RED)
                .setAction(getResources().getString(R.string.retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Resets the bar and texts to zero before the service is started again
                        // with a new receiver.
                        publishProgress(0);
                        initDownloadService();
                    }
                });

        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(Color.DKGRAY);
        // The support library's own snackbar text id is used to recolour the message.
        TextView textView = (TextView) snackbarView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(Color.YELLOW);
        snackbar.show();
    }

    @SuppressLint("DefaultLocale")
    private void publishProgress(long total) {
        // The multiplication happens in long before dividing: for example, total 2,500,000 of
        // mSize 10,000,000 gives 250,000,000 / 10,000,000 = 25, shown as 25%.
        int percent = (int) ((total * 100) / mSize);
        mStart.setText(formSize(total));
        mBar.setProgress(percent);
        mPercent.setText(String.format("%d%%", percent));
    }

    @SuppressLint("DefaultLocale")
    private String formSize(long bytes) {
        if (bytes < 1000) {
            return bytes + " B";
        }
        // Picks the power of 1000 from the logarithm: 1,500,000 gives log ratio about 2.06, so exp
        // is 2 and the result is 1.5 MB; below 1000 the plain byte count is returned, such as 999
        // B.
        int exp = (int) (Math.log(bytes) / Math.log(1000));
        // exp is at least 1 here because bytes is at least 1000, so charAt(exp - 1) picks K for
        // thousands, M for millions and so on.
        String pre = "" + "KMGTPE".charAt(exp - 1);
        return String.format("%.1f %sB", bytes / Math.pow(1000, exp), pre);
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // On denial only a toast is shown; the download is not started and the screen stays
            // open.
            case REQUEST_WRITE_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //Permission granted
                    initDownloadService();
                } else {
                    //permission denied
                    Toast.makeText(this, "The app was not allowed to write to your storage." +
                            " Hence, it cannot function properly. Please consider granting it this permission", Toast.LENGTH_LONG).show();

                }
                break;
            }
        }

    }

    private void updateUIComplete() {
        /**
         * Removes the download bar
         * Changes text to completed and available functions
         */

        LinearLayout parent = (LinearLayout) findViewById(R.id.concon);
        assert parent != null;
        // The progress container is removed only if it is still present, so repeated completion
        // messages do not fail here.
        RelativeLayout child = (RelativeLayout) parent.findViewById(R.id.container);

        if (child != null) {
            parent.removeView(child);
        }

        TextView txt = (TextView) findViewById(R.id.finish_complete);
        assert txt != null;
        txt.setText(getString(R.string.download_complete));
        // These are glyph codes drawn by the icon typeface set on these views in initUI, so initUI
        // must have run first.
        mPlay.setText("\uf04b");
        mFolder.setText("\uf115");

        mPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DownActivity.this, PlayerActivity.class);
                intent.setAction(Player.START_ACTION);
                intent.putExtra("track", mTrack);
                intent.putExtra("position", 0);
                startActivity(intent);
                // The activity closes after handing the track to the player, starting at position
                // 0.
                finish();
            }
        });

        mFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // The folder is passed as a path-based Uri; if no app can handle the chooser, the
                // toast shows that path.
                Uri uri = Uri.parse(Environment.getExternalStorageDirectory().getPath() + "/Maxi Music/");
                intent.setDataAndType(uri, "text/csv");
                try {
                    startActivity(Intent.createChooser(intent, getString(R.string.openfolder)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(DownActivity.this, getString(R.string.openfolder_error) + uri.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves like back; every menu item is reported as handled by
                // returning true.
                onBackPressed();
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //pause the banners
        if (mAdView1 != null) {
            mAdView1.pause();
        }
        if (mAdView2 != null) {
            mAdView2.pause();
        }
        if (mInterstitialAd != null) {
            // Type 1 removes the auto-show listener and preloads another ad, so a later ad does
            // not pop up while paused and is shown only when onResume calls showInterstitial.
            loadInterstitialAd(1); //to set the listener to null so that to not repeat
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAdView1 != null) {
            mAdView1.resume();
        }
        if (mAdView2 != null) {
            mAdView2.resume();
        }
        if (mInterstitialAd != null) {
            showInterstitial();
        }
    }

    /** Called before the activity is destroyed. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_DOWNLOAD_SERVICE);
        // Releases the ad views and the interstitial after the notification is cleared.
        destroyAdView();
        if (mParent != null) {
            mParent.removeAllViews();
        }
    }

    private void destroyAdView() {
        // Destroy the AdView.
        if (mAdView1 != null) {
            mAdView1.destroy();
            mAdRequest1 = null;
            mAdView1.removeAllViews();
            // mAdLayout1 is non-null here because initBannerAds creates the view only after both
            // layouts were found.
            mAdLayout1.removeView(mAdView1);
            mAdView1 = null;
            mAdLayout1 = null;
        }
        if (mAdView2 != null) {
            mAdView2.destroy();
            mAdRequest2 = null;
            mAdView2.removeAllViews();
            mAdLayout2.removeView(mAdView2);
            mAdView2 = null;
            mAdLayout2 = null;
        }
        if (mInterstitialAd != null) {
            // Clearing the listener stops a load that finishes late from calling showInterstitial
            // on a destroyed activity.
            mInterstitialAd.setAdListener(null);
            mAdRequest = null;
            mInterstitialAd = null;
        }
    }

}
