/*
 * Acts as the view side of the search, showing its results. It owns a FrameLayout holding the
 * progress bar, the result list and an ad, and swaps them as SearchPresenter calls loadingLayout.
 * The presenter is created in onCreateView, and the list, adapter and scroll listener in
 * onActivityCreated; a centered ad follows 250 ms later. Searches enter through performSearch,
 * from the host with a title or from the scroll listener with null for the next page. While a page
 * loads, mIsNewSearch blocks further page requests and item clicks.
 */
package com.telnetro.getsoundcloud;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

/**
 * A fragment that lists results got from searching, in a FrameLayout, made of ad + RecyclerView
 */
public class TracksFragment extends Fragment implements OnItemClickListener, Search.RequiredViewOps {

    private static final int CENTER = 0;
    private static final int BELOW = 1;
    /**
     * Shared with TrackAdapter; showResult fills it and then notifies the adapter.
     */
    private final ArrayList<Track> mTracks = new ArrayList<>();
    private Search.ProvidedPresenterOps mSearchPresenter;
    private RecyclerView mRecyclerView;
    private TrackAdapter mTracksAdapter;
    private LinearLayout mProgressbar;
    private LinearLayoutManager mLinearLayoutManager;
    private FrameLayout mParent;

    // Control variables
    private boolean mIsNewSearch = true;
    private LinearLayout mAdLayout;
    private AdRequest mAdRequest;
    private AdView mAdView;
    private OnSearchResultsListener mSearchListener;
    /**
     * Posts the delayed centered ad; its pending callbacks are removed in onDestroy so loadAdv
     * does not run after teardown.
     */
    private final Handler mHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = (FrameLayout) inflater.inflate(R.layout.fragment_tracks, container, false);

        mSearchPresenter = new SearchPresenter(this);

        return mParent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupRecyclerView();

        // wait to avoid skipped frames
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAdv(CENTER);
            }
        }, 250);
    }

    // our ad loader method, where it controls generated ad type
    private void loadAdv(int adPosition) {

        // Each call creates a new AdView from the application context and stores it in mAdView,
        // which destroyAdView later releases.
        mAdView = new AdView(getActivity().getApplicationContext());
        mAdView.setAdUnitId(getString(R.string.main_banner));

        switch (adPosition) {
            // for an ad being shown under recyclerview
            case BELOW:
                mAdLayout = (LinearLayout) View.inflate(getContext(), R.layout.below_ad, null);
                mAdView.setAdSize(AdSize.BANNER);
                break;
            // for an ad being shown in the center
            default:
                mAdLayout = (LinearLayout) View.inflate(getContext(), R.layout.ad_layout, null);
                if (getResources().getDisplayMetrics().heightPixels > 450) {
                    mAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
                } else {
                    mAdView.setAdSize(AdSize.LARGE_BANNER);
                }
        }

        mAdRequest = new AdRequest.Builder().build();

        mAdView.loadAd(mAdRequest);
        mAdLayout.addView(mAdView);

        mParent.addView(mAdLayout);
    }

    private void setupRecyclerView() {
        mProgressbar = (LinearLayout) View.inflate(getContext(), R.layout.loading, null);
        mRecyclerView = (RecyclerView) View.inflate(getContext(), R.layout.listo, null);
        mLinearLayoutManager = new LinearLayoutManager(getContext());
        mTracksAdapter = new TrackAdapter(getContext(), mTracks, this);

        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setAdapter(mTracksAdapter);

        mRecyclerView.addOnScrollListener(new OnScrollerListener());
    }

    //  when the view registers a new command on itslef (RequiredViewOps) from the Presenter (RequiredPresenterOps)
    @Override
    public void loadingLayout(int state) {
        // States come from Search. LOADING clears everything for a new search, and NEW_SEARCH
        // shows the list with a banner ad below. UPDATE_SEARCH hides the progress bar and reopens
        // paging and clicks, and END_LOADING lays the progress bar over the list during paging.
        switch (state) {
            // for a new search
            case Search.LOADING:
                // The ad is destroyed before removeAllViews, so its resources are released and not
                // only detached.
                destroyAdView();
                mParent.removeAllViews();
                mParent.addView(mProgressbar);
                break;
            // for the new search result
            case Search.NEW_SEARCH:
                mParent.removeAllViews();
                mParent.addView(mRecyclerView);
                loadAdv(BELOW);
                break;
            // for a search cancelled or on search result
            case Search.UPDATE_SEARCH:
                mParent.removeView(mProgressbar);
                // Re-enables the scroll listener and item clicks after a page finishes, fails or
                // is cancelled.
                mIsNewSearch = true;
                break;
            case Search.END_LOADING:
                mParent.addView(mProgressbar);
                break;
        }
    }

    @Override
    public void showResult(boolean isScrolling, Track... response) {
        // A null array is ignored, leaving the list unchanged.
        if (response != null) {
            // A fresh search replaces the list and a scroll page appends to it, so two pages of 10
            // give 20 rows.
            if (!isScrolling) mTracks.clear();
            for (Track track : response) {
                track.formatFields();
                mTracks.add(track);
            }
            mTracksAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(Context context, int position, Track track) {
        // Clicks are ignored while a page request is pending.
        if (mIsNewSearch) {
            Intent intent = new Intent(context, DetailsActivity.class);      // pass the selected content on LIST_ROW to DetailsActivity
            intent.setAction("android.intent.action.DOWNLOAD");
            intent.putExtra("track", track);    // set the track utilities
            startActivity(intent);

        }
    }

    private class OnScrollerListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView mRecyclerView, int dx, int dy) {
            super.onScrolled(mRecyclerView, dx, dy);

            if (dy > 0) {
                int visibleItemCount = mLinearLayoutManager.getChildCount();
                int totalItemCount = mLinearLayoutManager.getItemCount();
                int pastVisiblesItems = mLinearLayoutManager.findFirstVisibleItemPosition();

                if (mIsNewSearch) {
                    // Fires when the last item is visible: with 10 items, 6 on screen and the
                    // first visible at 4, 6 + 4 = 10 reaches the total.
                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        performSearch(null, true);
                        // Set right away so later scroll events do not send the same page request
                        // again; UPDATE_SEARCH sets it back.
                        mIsNewSearch = false;
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    /**
     * Must be set before any search runs, since notifySearchIcon calls it without a null check.
     */
    void addSearchResultsListener(OnSearchResultsListener sclistener) {
        this.mSearchListener = sclistener;
    }

    /**
     * A null title makes the presenter reuse the last one; calling this while a search is pending
     * cancels that search instead.
     */
    void performSearch(String title, boolean searchOngoing) {
        mSearchPresenter.searchTrack(title, searchOngoing);
    }

    // when there is an error need to pop up while search
    @Override
    public void errorToasting(String message) {
        ErrorHandling.handle(getContext(), message, Toast.LENGTH_SHORT);
    }

    // forwards the search icon state to the listener
    @Override
    public void notifySearchIcon(boolean cond) {
        mSearchListener.notifySearchIcon(cond);
    }

    /**
     * Destroys the ad, then detaches it from its layout and detaches that layout from mParent; the
     * null check makes a second call do nothing.
     */
    private void destroyAdView() {
        if (mAdView != null) {
            mAdView.destroy();
            mAdRequest = null;
            mAdView.removeAllViews();

            mAdLayout.removeView(mAdView);
            mParent.removeView(mAdLayout);

            mAdView = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending ad loads are dropped and the presenter cancels its model task before the views
        // are torn down.
        mHandler.removeCallbacksAndMessages(null);
        mSearchPresenter.onDestroy();

        destroyAdView();
        // mParent is null if onCreateView never ran.
        if (mParent != null){
            mParent.removeAllViews();
        }
    }

}
