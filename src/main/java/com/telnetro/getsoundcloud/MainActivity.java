/*
 * Hosts the main screen: a toolbar search field, a two-tab pager with results and history, and
 * ads. onCreate wires the search controls, builds the pager, initializes the ads SDK and
 * asynchronously fetches a token. The token is stored in the same private preferences file that
 * the history presenter reads. Searches go to the results fragment, which calls back
 * notifySearchIcon to swap the icon.
 */
package com.telnetro.getsoundcloud;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MainActivity extends AppCompatActivity implements OnSearchResultsListener {

    private EditText mSearchTxt;
    private TextView mSearchIcon;
    private static final String TAG = "test: MainActivity";
    /**
     * Must be the instance the pager actually shows, since searches and the results listener both
     * go through it.
     */
    private TracksFragment mTracksFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initActionBar();
        initViewPagerAndTabs();
        MobileAds.initialize(getApplicationContext(), getString(R.string.MobileAds));
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); // Hiding Soft Keyboard on start-up
        getToken();
    }

    private void getToken(){
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint("https://token-api.example").build();
        getToken api = restAdapter.create(getToken.class);
        TokenRequest request = new TokenRequest("what");
        api.getToken(request, new Callback<TokenResponse>() {
            @Override
            public void success(TokenResponse tokenResponse, Response response) {
                String token = tokenResponse.getWhat();
                // Stored under "token" in the preferences file named after the application info
                // name, and commit writes it synchronously. On failure nothing is written, so any
                // earlier token stays.
                SharedPreferences pref = getSharedPreferences(getApplicationInfo().name, MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("token", token);
                editor.commit(); // commit changes
            }

            @Override
            public void failure(RetrofitError retrofitError) {

            }
        });
    }

    private void initActionBar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        mSearchTxt = (EditText) findViewById(R.id.main_searchTxt);
        mSearchIcon = (TextView) findViewById(R.id.main_search);
        mSearchIcon.setTypeface(FontManager.getTypeface(this, "fonts/fontawesome-webfont.ttf"));
        // The icon tap and the keyboard search action both go through performSearch.
        mSearchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSearch();
            }
        });

        mSearchTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes only the search action; other editor actions fall
                // through to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    return true;
                }
                return false;
            }
        });
    }

    private void performSearch(){
        hideKeyboard();
        String title = mSearchTxt.getText().toString();
        // No trimming or empty check happens here; the raw text goes to the results fragment.
        mTracksFragment.performSearch(title, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("RRRRr", "Main " + String.valueOf(getTaskId()));
    }

    private void initViewPagerAndTabs(){
        ViewPager viewPager = (ViewPager) findViewById(R.id.main_viewpager);

        ViewPagerAdapter mAdapter = new ViewPagerAdapter(getSupportFragmentManager());

        // After a recreation the pager shows the restored fragment, which it keeps under this tag.
        Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_viewpager + ":0");
        // FragmentPagerAdapter does not call getItem for a page whose fragment was already
        // restored. A fresh instance here would never be attached, and searches sent to it would
        // not reach the shown list.
        mTracksFragment = restored != null ? (TracksFragment) restored : new TracksFragment();
        Fragment historyFragment = new HistoryFragment();

        // The order of the addFragment calls fixes the page indices: 0 is results and 1 is
        // history, which the tab icons below rely on.
        mAdapter.addFragment(mTracksFragment, getString(R.string.result));
        mAdapter.addFragment(historyFragment, getString(R.string.history));
        if (viewPager != null) {
            viewPager.setAdapter(mAdapter);
        }
        TabLayout tabLayout = (TabLayout) findViewById(R.id.main_tabs);
        if (tabLayout != null) {
            // setupWithViewPager builds one tab per adapter page, titled by getPageTitle, so tabs
            // 0 and 1 exist only when both pages were added.
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.getTabAt(0).setIcon(R.drawable.ic_content_paste_white_24px);
            tabLayout.getTabAt(1).setIcon(R.drawable.ic_history_white_24px);
        }

        // Registers this activity so the results fragment can call notifySearchIcon.
        mTracksFragment.addSearchResultsListener(this);
    }

    private void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard, then drops focus by making the field unfocusable. The next call
        // makes it focusable by touch again, so tapping it resumes input.
        imm.hideSoftInputFromWindow(mSearchTxt.getWindowToken(), 0);
        mSearchTxt.setFocusable(false);
        mSearchTxt.setFocusableInTouchMode(true);
    }

    @Override
    public void notifySearchIcon(boolean isSearch) {
        Log.v(TAG, "Search Button " + String.valueOf(isSearch));
        // true shows the cancel glyph and false the search glyph, both from string resources.
        if (isSearch)
            mSearchIcon.setText(getString(R.string.cancel_vector));
        else
            mSearchIcon.setText(getString(R.string.search_mag));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i("RRRRr", "MAin Back");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Keeps fragments and titles in two parallel lists indexed by page. Every page must be added
     * before setAdapter, since getCount reports the list size and nothing notifies the pager of
     * later changes.
     */
    private static class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
