/*
 * Playback screen for one track that drives ForegroundService and mirrors its state. Commands go
 * to the service as intents carrying Player action strings: start or update on launch, then seek,
 * play, pause, backward, forward and exit. Results come back through a ResultReceiver and are
 * reposted to MyHandler. There the result code selects which views to update. The play button
 * reads the service's static STATUS field to choose between play and pause.
 */
package com.telnetro.getsoundcloud;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class PlayerActivity extends AppCompatActivity implements View.OnClickListener, Player {

    private TextView mPast;
    private TextView mLeft;
    private TextView mPlay;
    private TextView mNext;
    private TextView mBack;
    private TextView mBack2;
    private TextView mTitleTxt;
    private SeekBar mSeekbar;
    private String mThumb;
    private String mTitle;
    private int mPosition;
    private ImageView mBackground;

    private LinearLayout mAdLayout1;
    private LinearLayout mAdLayout2;

    private AdRequest mAdRequest1;
    private AdRequest mAdRequest2;
    private AdView mAdView1;
    private AdView mAdView2;

    /**
     * Created during activity construction, so the no-argument Handler binds to the main thread's
     * Looper and updates views on the UI thread.
     */
    private final MyHandler mHandler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        // Must run before initUI, which reads mTitle and mThumb.
        fetchTrackInfos();
        initUI();
        initAds();
        // The launching intent must carry an action, because a switch on a null String throws
        // NullPointerException. Only START_ACTION and UPDATE_ACTION start the service. Anything
        // else finishes the screen, after the UI and ads were already built.
        switch (getIntent().getAction()) {
            case Player.START_ACTION:
            case Player.UPDATE_ACTION:
                initService();
                break;
            default:
                finish();
        }
    }

    private void fetchTrackInfos(){
        // The "track" extra is required. Every "large" in the thumbnail URL becomes "t500x500";
        // for example, "a-large.jpg" becomes "a-t500x500.jpg".
        Track track = (Track) getIntent().getSerializableExtra("track");
        mTitle = track.getTitle();
        mThumb = track.getThumbnail().replaceAll("large", "t500x500");
        mPosition = getIntent().getIntExtra("position", 120);
    }

    private void initAds(){

        mAdLayout1 = (LinearLayout) findViewById(R.id.player_adView);
        mAdLayout2= (LinearLayout) findViewById(R.id.player_adView2);

        mAdView1 = new AdView(getApplicationContext());
        mAdView2 = new AdView(getApplicationContext());

        mAdView1.setAdUnitId(getString(R.string.player_banner1));
        mAdView2.setAdUnitId(getString(R.string.player_banner2));

        mAdView1.setAdSize(AdSize.MEDIUM_RECTANGLE);

        // Screen height in pixels picks the second ad size: 1920 gets a medium rectangle, while
        // 1280 or exactly 1500 get a banner.
        if (getResources().getDisplayMetrics().heightPixels > 1500){
            mAdView2.setAdSize(AdSize.MEDIUM_RECTANGLE);
        }
        else {
            mAdView2.setAdSize(AdSize.BANNER);
        }

        mAdLayout1.addView(mAdView1);
        mAdLayout2.addView(mAdView2);

        loadAdv1();
        loadAdv2();
    }

    private void loadAdv1(){
        mAdRequest1 = new AdRequest.Builder().build();
        mAdView1.loadAd(mAdRequest1);
        mAdView1.setAdListener(null);
    }

    private void loadAdv2(){
        mAdRequest2 = new AdRequest.Builder().build();
        mAdView2.loadAd(mAdRequest2);
        mAdView2.setAdListener(null);
    }

    private void initService(){
        // The receiver wraps mHandler and travels to the service inside the intent as the
        // "Receiver" extra.
        ResultReceiver resultReceiver = new MyResultReceiver(mHandler);
        Intent intent = new Intent(this, ForegroundService.class);
        intent.putExtra("position", mPosition);
        intent.putExtra("Receiver", resultReceiver);
        // The service receives the same action this screen was launched with, START_ACTION or
        // UPDATE_ACTION.
        intent.setAction(getIntent().getAction());
        startService(intent);
    }

    private void initUI(){
        mPlay = (TextView) findViewById(R.id.play2);
        mBack = (TextView) findViewById(R.id.back);
        mBack2 = (TextView) findViewById(R.id.back0);
        mNext = (TextView) findViewById(R.id.next);
        mTitleTxt = (TextView) findViewById(R.id.track_name2);
        mPlay.setTypeface(FontManager.getTypeface(this, "fonts/fontawesome-webfont.ttf"));
        mBack.setTypeface(FontManager.getTypeface(this, "fonts/fontawesome-webfont.ttf"));
        mBack2.setTypeface(FontManager.getTypeface(this, "fonts/fontawesome-webfont.ttf"));
        mNext.setTypeface(FontManager.getTypeface(this, "fonts/fontawesome-webfont.ttf"));
        mTitleTxt.setText(mTitle);

        mPast = (TextView) findViewById(R.id.current);
        mLeft = (TextView) findViewById(R.id.left);

        mBackground = (ImageView) findViewById(R.id.player_background);
        Picasso.with(this).load(mThumb).error(R.drawable.image_thumbnail).into(mBackground);

        mSeekbar = (SeekBar) findViewById(R.id.seekbar);
        mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are forwarded. setProgress calls from MyHandler report fromUser
                // false, so service updates never echo back as seek requests. Progress shares the
                // duration's units, which durationFormat treats as milliseconds.
                if (fromUser){
                    Intent intent = new Intent(PlayerActivity.this, ForegroundService.class);
                    intent.setAction(Player.SEEK_ACTION);
                    intent.putExtra("current", progress);
                    startService(intent);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mPlay.setOnClickListener(this);
        mNext.setOnClickListener(this);
        mBack.setOnClickListener(this);
        mBack2.setOnClickListener(this);
    }

    @SuppressLint("DefaultLocale")
    private String durationFormat(int duration){
        String result = "??:??";
        try {
            if (duration < TimeUnit.HOURS.toMillis(1)) {
                result = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)), TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
            } else {
                result = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(duration), TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)), TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
            }
        }catch (NumberFormatException e){
            Log.e("Track", "error parsing duration..");
        }
        return result;
    }

    private void destroyAdView() {

        // Each ad view is destroyed, detached from its container and nulled, so the pause and
        // resume guards skip it afterward.
        if (mAdView1 != null) {
            mAdRequest1 = null;
            mAdView1.removeAllViews();
            mAdView1.setAdListener(null);
            mAdView1.destroy();
            mAdLayout1.removeView(mAdView1); // removing adView1 from its parent
            mAdView1 = null;
            mAdLayout1 = null;
        }

        if (mAdView2 != null) {
            mAdRequest2 = null;
            mAdView2.removeAllViews();
            mAdView2.destroy();
            mAdLayout2.removeView(mAdView2); // removing adView2 from its parent
            mAdView2 = null;
            mAdLayout2 = null;
        }
    }

    @Override
    public void onBackPressed() {
        // super handles back navigation first, then the service is sent EXIT_ACTION with "force"
        // 0. The back0 button uses this same path.
        super.onBackPressed();
        Intent intent = new Intent(this, ForegroundService.class);
        intent.putExtra("force", 0);
        intent.setAction(Player.EXIT_ACTION);
        startService(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAdView1 != null)
            mAdView1.pause();
        if (mAdView2 != null)
            mAdView2.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAdView1 != null)
            mAdView1.resume();
        if (mAdView2 != null)
            mAdView2.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyAdView();
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(PlayerActivity.this, ForegroundService.class);
        switch (v.getId()) {
            case R.id.play2:
                // Reads the service's static STATUS: only PLAYING sends PAUSE_ACTION, and every
                // other value sends PLAY_ACTION.
                switch (ForegroundService.STATUS) {
                    case PLAYING:
                        intent.setAction(Player.PAUSE_ACTION);
                        break;
                    default:
                        intent.setAction(Player.PLAY_ACTION);
                }
                startService(intent);
                break;
            case R.id.back:
                // The back view sends BACKWARD_ACTION, while back0 leaves through onBackPressed,
                // so the intent built above goes unused there.
                intent.setAction(BACKWARD_ACTION);
                startService(intent);
                break;
            case R.id.back0:
                onBackPressed();
                break;
            case R.id.next:
                intent.setAction(Player.FORWARD_ACTION);
                startService(intent);
                break;
        }
    }

    @SuppressLint("ParcelCreator")
    private static class MyResultReceiver extends ResultReceiver {
        private final MyHandler mHandler;

        public MyResultReceiver(Handler handler) {
            super(handler);
            mHandler = (MyHandler) handler;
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
    /**
     * Static and holding only a weak reference, so queued messages do not keep a finished activity
     * alive. Messages that arrive after it is collected are dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<PlayerActivity> playerRef;

        public MyHandler(PlayerActivity activity) {
            playerRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PlayerActivity playerActivity = playerRef.get();
            if (playerActivity != null) {
                // DURATION_ID 0, PLAYING_ICON 1, SEEKING_BAR 3, RESET 4, UPDATE 5 and FINISH 6
                // must stay distinct for this switch, and other codes are ignored. Missing bundle
                // ints read as 0.
                switch (msg.what) {
                    case DURATION_ID:
                        // The total duration sets the mLeft label and the seek bar maximum, so
                        // later progress values share its units.
                        int duration = msg.getData().getInt("duration");
                        playerActivity.mLeft.setText(playerActivity.durationFormat(duration));
                        playerActivity.mSeekbar.setMax(duration);
                        break;
                    case PLAYING_ICON:
                        int type = msg.getData().getInt("type");
                        // Only type PLAYING picks the first icon-font glyph; every other status
                        // shows the second, the same glyph RESET sets.
                        switch (type) {
                            case PLAYING:
                                playerActivity.mPlay.setText("\uf04c");
                                break;
                            default:
                                playerActivity.mPlay.setText("\uf04b");
                        }
                        break;
                    case SEEKING_BAR:
                        int current = msg.getData().getInt("current");
                        playerActivity.mSeekbar.setProgress(current);
                        playerActivity.mPast.setText(playerActivity.durationFormat(current));
                        break;
                    // Returns the controls to the start: zero progress, "00:00" elapsed and the
                    // non-PLAYING glyph.
                    case RESET:
                        playerActivity.mSeekbar.setProgress(0); // seekbar pos
                        playerActivity.mPast.setText("00:00"); // current pos
                        playerActivity.mPlay.setText("\uf04b");
                        break;
                    case UPDATE:
                        playerActivity.mTitleTxt.setText(msg.getData().getString("title"));
                        // A "thumb" string is required, since replaceAll on null throws. It gets
                        // the same large-to-t500x500 rewrite as at launch and reloads the
                        // background, falling back to the placeholder image on error.
                        playerActivity.mThumb = msg.getData().getString("thumb").replaceAll("large", "t500x500");
                        Picasso.with(playerActivity).load(playerActivity.mThumb).error(R.drawable.image_thumbnail).into(playerActivity.mBackground);
                        break;
                    case FINISH:
                        playerActivity.finish();
                        break;
                }
            }
        }
    }
}
