/*
 * Shows one track's details, reached by four intent actions: viewed or shared SoundCloud links are
 * resolved through the presenter before the UI is built, while play and download intents carry a
 * serialized Track and build it at once. Two banner ads are created in onCreate, loaded once the
 * UI exists, and paused, resumed and destroyed with the activity. In download mode the stream size
 * is fetched asynchronously, and only after showSize confirms enough free space does the download
 * icon become clickable.
 */
package com.telnetro.getsoundcloud;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

public class DetailsActivity extends AppCompatActivity implements Details.RequiredViewOps {

    /**
     * Set in initUI, so startPlay and showSize must not run before it.
     */
    private TextView mTrackSizeTxt;
    /**
     * The play or download icon chosen by initUI; it turns colorPrimary and gets its click handler
     * once the track is ready.
     */
    private TextView mIconVectorTxt;

    private AdRequest mAdRequest1;
    private AdView mAdView1;
    private AdRequest mAdRequest2;
    private AdView mAdView2;
    private LinearLayout mAdLayout1;
    private LinearLayout mAdLayout2;
    private Details.ProvidedPresenterOps mDetailsPresenter;
    private Track mTrack;
    private ProgressDialog mDialog;
    private FrameLayout mLoadingParent;
    private LinearLayout mLoadingLayout;
    /**
     * Cleared for ACTION_SEND; while true, download mode turns the play icon into a shortcut to
     * the SoundCloud app.
     */
    private boolean mIsStreamable = true;

    /**
     * The presenter must exist before setType, which may call fetchFromURL straight away; ads are
     * created here but loaded only from initUI.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        initActionBar();
        initAdvs();
        mDetailsPresenter = new DetailsPresenter(this);
        setType();
    }

    private void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.details_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        final int screenHeight = getResources().getDisplayMetrics().heightPixels;
        final CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.main_content);
        final AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_det);
        assert appBarLayout != null;
        ViewGroup.LayoutParams layoutParams = appBarLayout.getLayoutParams();
        // The app bar takes two thirds of the screen height, e.g. 1200 px on an 1800 px screen.
        layoutParams.height = screenHeight * 2 / 3;
        // Posted so the behavior acts after layout; a pre-scroll of a third of the screen height
        // (600 px of 1800) starts the bar partly collapsed. The two-int array receives the
        // consumed offsets the call requires.
        appBarLayout.post(new Runnable() {
            @Override
            public void run() {
                CoordinatorLayout.LayoutParams layoutParams =
                        (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
                AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) layoutParams.getBehavior();
                // With no behavior attached, the bar simply stays fully expanded.
                if (behavior != null) {
                    behavior.onNestedPreScroll(coordinatorLayout, appBarLayout, null, 0,
                            screenHeight / 3, new int[]{0, 0});
                }
            }
        });
    }

    private void initAdvs() {
        mAdLayout1 = (LinearLayout) findViewById(R.id.details_adView);
        mAdLayout2 = (LinearLayout) findViewById(R.id.details_adView2);
        mAdView1 = new AdView(getApplicationContext());
        mAdView2 = new AdView(getApplicationContext());
        mAdView1.setAdUnitId(getString(R.string.details_banner));
        mAdView2.setAdUnitId(getString(R.string.details_banner2));
        // The 468 dp threshold matches FULL_BANNER's width; narrower screens fall back to the
        // standard BANNER.
        if (this.getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density > 468) {
            mAdView1.setAdSize(AdSize.FULL_BANNER);
            mAdView2.setAdSize(AdSize.FULL_BANNER);
        } else {
            mAdView1.setAdSize(AdSize.BANNER);
            mAdView2.setAdSize(AdSize.BANNER);
        }
        mAdLayout1.addView(mAdView1);
        mAdLayout2.addView(mAdView2);
    }

    private void loadAdv2() {
        // A fresh request per load, kept in a field so destroyAdView can drop it.
        mAdRequest2 = new AdRequest.Builder().build();
        mAdView2.loadAd(mAdRequest2);
    }

    private void loadAdv1() {
        mAdRequest1 = new AdRequest.Builder().build();
        mAdView1.loadAd(mAdRequest1);
    }

    /**
     * Dispatches on the intent action; unknown actions and failed lookups finish the activity.
     * Link-based cases show a spinner that stays until showResult cancels it.
     */
    private void setType() {
        Intent intent = getIntent();
        String URL;
        switch (intent.getAction()) {
            case Intent.ACTION_VIEW:
                URL = getIntent().getData().toString();
                // False when the text holds no http link containing soundcloud, so the screen
                // closes without showing anything.
                if (mDetailsPresenter.fetchFromURL(URL)) {
                    showLoading(R.string.loading_dialog);
                    break;
                } else {
                    finish();
                    return;
                }

            case "android.intent.action.PLAY":
                // Play intents carry a complete Track, so the UI is built immediately with action
                // 0.
                mTrack = (Track) getIntent().getSerializableExtra("track");
                if (mTrack != null) initUI(0);
                else finish();
                break;

            case Intent.ACTION_SEND:
                URL = getIntent().getStringExtra(Intent.EXTRA_TEXT);
                // Shared links never get the open-in-SoundCloud shortcut that initUI adds in
                // download mode.
                mIsStreamable = false;
                if (mDetailsPresenter.fetchFromURL(URL)) {
                    showLoading(R.string.loading_dialog);
                    break;
                } else {
                    finish();
                    return;
                }
            case "android.intent.action.DOWNLOAD":
                mTrack = (Track) getIntent().getSerializableExtra("track");
                if (mTrack != null) initUI(1);
                else finish();
                break;
            default:
                finish();
                break;
        }
    }

    // action: 0 = play, 1 = download
    private void initUI(int action) {
        // Needs mTrack to be set first; mLoadingLayout is the size spinner, later removed by
        // startPlay or showSize.
        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.details_Toolbar);
        mLoadingParent = (FrameLayout) findViewById(R.id.down_loading_parent);
        assert mLoadingParent != null;
        mLoadingLayout = (LinearLayout) mLoadingParent.findViewById(R.id.down_loading);
        assert collapsingToolbarLayout != null;
        collapsingToolbarLayout.setTitle(mTrack.getTitle());
        LinearLayout container = (LinearLayout) findViewById(R.id.containerr);
        assert container != null;
        TextView down = (TextView) container.findViewById(R.id.details_download);
        TextView play = (TextView) container.findViewById(R.id.details_play);

        TextView genre = (TextView) container.findViewById(R.id.details_genre);
        TextView date = (TextView) container.findViewById(R.id.details_date);
        TextView duration = (TextView) container.findViewById(R.id.details_duration);
        TextView likes = (TextView) container.findViewById(R.id.details_likes);
        TextView uploader = (TextView) container.findViewById(R.id.details_uploader);
        mTrackSizeTxt = (TextView) container.findViewById(R.id.details_size);

        genre.setText(mTrack.getGenre());
        date.setText(mTrack.getDate());
        duration.setText(mTrack.getDuration());
        likes.setText(mTrack.getLikes());
        uploader.setText(mTrack.getUserName());
        down.setTypeface(FontManager.getTypeface(this, "fonts/fontawesome-webfont.ttf"));
        play.setTypeface(FontManager.getTypeface(this, "fonts/fontawesome-webfont.ttf"));
        if ((action == 1) && mIsStreamable) {
            play.setText("\uf1be");
            play.setTextColor(getResources().getColor(R.color.colorPrimary));
            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("soundcloud://tracks:" + mTrack.getId()));
                    try {
                        startActivity(intent);
                    } catch (RuntimeException e) {
                        setDialog(R.string.sndclwd);
                    }
                }
            });
        }
        ImageView thumbImg = (ImageView) findViewById(R.id.details_Image);
        // Every occurrence of 'large' in the thumbnail URL is replaced with 't500x500' for the
        // header image; a URL without 'large' is used as is.
        String thumb = mTrack.getThumbnail().replaceAll("large", "t500x500");
        // Ads load only once the track UI exists, so screens that close early never request them.
        loadAdv1();
        loadAdv2();
        // Play mode already has its size and goes straight to startPlay; any other action fetches
        // the stream size first, and showSize completes the setup later.
        switch (action) {
            case 0:
                mIconVectorTxt = play;
                startPlay();
                break;
            default:
                mIconVectorTxt = down;
                try {
                    // Preferences are read from the file named by getApplicationInfo().name; the
                    // token is appended directly to the stream URL, so it must carry its own
                    // leading '?'.
                    SharedPreferences pref = getSharedPreferences(getApplicationInfo().name, MODE_PRIVATE);
                    String mToken = pref.getString("token", "?client_id=YOUR_CLIENT_ID");
                    mDetailsPresenter.fetchTrackSize(mTrack.getStreamURL(), mToken);
                } catch (IllegalArgumentException e) {
                    finish();
                    return;
                }
        }

        final FrameLayout parent = (FrameLayout) findViewById(R.id.pic_parent);
        assert parent != null;
        final LinearLayout loading = (LinearLayout) parent.findViewById(R.id.pic_loading);
        assert thumbImg != null;
        assert loading != null;
        // The overlay is removed whether the image loads or fails; Picasso also throws
        // IllegalArgumentException for a bad path, such as an empty one, which removes it too.
        try {
            Picasso.with(this).load(thumb).placeholder(R.drawable.image_thumbnail).into(thumbImg, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    parent.removeView(loading);
                }

                @Override
                public void onError() {
                    parent.removeView(loading);
                }
            });
        } catch (IllegalArgumentException e) {
            parent.removeView(loading);
        }
    }

    /**
     * Uses the size already stored in the Track, so no network call is made; a tap hands the track
     * and its list position (0 if absent) to PlayerActivity and closes this screen.
     */
    private void startPlay() {

        mLoadingParent.removeView(mLoadingLayout);
        final int position = getIntent().getIntExtra("position", 0);
        mTrackSizeTxt.setText(mTrack.getFileSize());
        mIconVectorTxt.setTextColor(getResources().getColor(R.color.colorPrimary));
        mIconVectorTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(DetailsActivity.this, PlayerActivity.class);
                i.setAction(DOWNLOAD.START_DOWNLOAD);
                i.putExtra("track", mTrack);
                i.putExtra("position", position);
                startActivity(i);
                finish();
            }
        });
    }

    /**
     * Requires a 20 MB margin beyond the file: with 100 MB free, a 70 MB file passes (100 > 90)
     * but an 85 MB one fails. The block size is cast to long before multiplying, so large volumes
     * don't overflow int.
     */
    private boolean checkFreeSpace(long fileBytes) {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long bytesAvailable = (long) stat.getBlockSize() * stat.getAvailableBlocks();
        long MB20 = (20 * 1024 * 1024);
        return (bytesAvailable > (MB20 + fileBytes));
    }

    /**
     * Not cancelable, so the user can't dismiss it while a link resolves; showResult cancels it
     * and onDestroy dismisses any still showing.
     */
    private void showLoading(int content) {
        mDialog = new ProgressDialog(this);
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDialog.setMessage(getString(content));
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
    }

    private void setDialog(int string) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.warning))
                .setMessage(getString(string))
                .setIcon(android.R.drawable.ic_dialog_alert);
        // search_error and server_issue mean the screen has nothing to show, so their OK button
        // finishes the activity; other messages only close the dialog.
        switch (string) {
            case R.string.search_error:
            case R.string.server_issue:
                dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                break;
            default:
                dialog.setPositiveButton(android.R.string.ok, null);
                break;
        }
        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like back; every item is reported as handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAdView1 != null) mAdView1.pause();
        if (mAdView2 != null) mAdView2.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAdView1 != null) mAdView1.resume();
        if (mAdView2 != null) mAdView2.resume();
    }

    /**
     * Destroys each ad, detaches it from its container and drops every reference; the null checks
     * make a second call do nothing.
     */
    private void destroyAdView() {
        if (mAdView1 != null) {
            mAdView1.destroy();
            mAdRequest1 = null;
            mAdView1.removeAllViews();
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
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Telling the presenter first cancels a pending size request and flags the resulting
        // failure so it is ignored; a dialog still showing is dismissed, since it would otherwise
        // outlive its window.
        mDetailsPresenter.onDestroy();
        destroyAdView();
        if (mDialog != null) mDialog.dismiss();
    }

    @Override
    public void errorToasting(final String error) {
        // Posted to the UI thread because OkHttp delivers failures on a background thread. A
        // SERVER error shows search_error, which closes the screen on OK; other codes go to
        // ErrorHandling.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (error) {
                    case "SERVER":
                        setDialog(R.string.search_error);
                        break;
                    default:
                        ErrorHandling.handle(DetailsActivity.this, error, Toast.LENGTH_SHORT);
                        break;
                }
            }
        });
    }

    /**
     * action is the presenter's outcome code: 0 network failure, reported then finished; 1 a
     * resolved track, built in download mode; anything else, e.g. 2 for a missing track id, a
     * server_issue dialog that closes on OK. The spinner is cancelled in every case.
     */
    @Override
    public void showResult(Track track, int action) {
        mTrack = track;
        if (mDialog != null) mDialog.cancel();
        switch (action) {
            case 0:
                errorToasting("NETWORK");
                finish();
                break;
            case 1:
                initUI(1);
                break;
            default:
                setDialog(R.string.server_issue);
                break;
        }

    }

    @Override
    public void showSize(final long size) {
        // Runs on the UI thread because OkHttp calls back on a background thread; the size shown
        // is the raw byte count. The icon becomes active only if checkFreeSpace passes; otherwise
        // a space warning appears and the icon stays inert.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLoadingParent.removeView(mLoadingLayout);
                mTrack.setFileSize(String.valueOf(size));
                mTrackSizeTxt.setText(mTrack.getFileSize());
                if (!checkFreeSpace(size))
                    setDialog(R.string.space);
                else {
                    mIconVectorTxt.setTextColor(getResources().getColor(R.color.colorPrimary));
                    mIconVectorTxt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only one download may run at a time; a second tap while
                            // DownloadService.RUNNING just shows a warning.
                            if (DownloadService.RUNNING) {
                                setDialog(R.string.downRun);
                            } else {
                                // The previous download's notification is cleared, and the track's
                                // file name is made valid before the track and its byte size are
                                // handed to DownActivity.
                                NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                nMgr.cancel(DOWNLOAD.NOTIFICATION_DOWNLOAD_SERVICE);
                                Intent i = new Intent(DetailsActivity.this, DownActivity.class);
                                i.setAction(DOWNLOAD.START_DOWNLOAD);
                                mTrack.makeValidFileName();
                                i.putExtra("track", mTrack);
                                i.putExtra("Size", size);
                                startActivity(i);
                            }
                        }
                    });
                }
            }
        });
    }
}
