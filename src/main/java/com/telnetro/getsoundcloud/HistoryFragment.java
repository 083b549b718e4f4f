/*
 * Shows saved track history as a list with a banner ad, acting as the view side of the history
 * presenter pair. onCreateView inflates the frame root and creates the presenter.
 * onActivityCreated adds the list and the ad to that root. Each onResume asks the presenter to
 * reload, and it answers through notifyTrackList. Tapping a row opens DetailsActivity for that
 * track.
 */
package com.telnetro.getsoundcloud;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class HistoryFragment extends Fragment implements OnItemClickListener, History.RequiredViewOps{
    private FrameLayout parent;
    /**
     * Final and handed to TrackAdapter, so updates refill this same instance rather than
     * reassigning it.
     */
    private final ArrayList<Track> tracks = new ArrayList<>();
    private TrackAdapter tracksAdapter;

    private AdRequest mAdRequest;
    private AdView mAdView;
    private LinearLayout mAdLayout;

    private History.ProvidedPresenterOps mHistoryPresenter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        parent = (FrameLayout) inflater.inflate(R.layout.fragment_tracks, container, false);
        // The presenter keeps only a weak reference back to this fragment, while this field keeps
        // the presenter alive.
        mHistoryPresenter = new HistoryPresenter(this);
        return parent;
    }

    private void setupRecyclerView(){
        RecyclerView recyclerView = new RecyclerView(getContext());

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(linearLayoutManager);
        tracksAdapter = new TrackAdapter(getContext(), tracks, this);
        recyclerView.setAdapter(tracksAdapter);
        parent.addView(recyclerView);
    }

    private void loadAdv(){
        mAdLayout = (LinearLayout) View.inflate(getContext(),R.layout.below_ad, null);
        mAdView =new AdView(getActivity().getApplicationContext());
        mAdView.setAdUnitId(getString(R.string.hist_banner));
        mAdView.setAdSize(AdSize.BANNER);
        mAdLayout.addView(mAdView);
        // Added after the RecyclerView, so the FrameLayout draws the ad layout above the list.
        parent.addView(mAdLayout);
        mAdRequest = new AdRequest.Builder().build();
        mAdView.loadAd(mAdRequest);
    }

    @Override
    public void notifyTrackList(ArrayList<Track> tracks) {
        this.tracks.clear();
        this.tracks.addAll(tracks);
        // Needs tracksAdapter, which exists only after onActivityCreated; that callback runs
        // before onResume, where loading is triggered.
        tracksAdapter.notifyDataSetChanged();
    }

    @Override
    public Context getContxt() {
        return getContext();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupRecyclerView();
        loadAdv();
    }

    @Override
    public void onItemClick(Context context, int position, Track track) {
        Intent intent = new Intent(context, DetailsActivity.class);
        intent.setAction("android.intent.action.PLAY");
        intent.putExtra("track", track);
        intent.putExtra("position", position);
        startActivity(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // mAdView is null before onActivityCreated and after destroyAdView, and these checks skip
        // ad calls in both cases.
        if (mAdView != null)
            mAdView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null)
            mAdView.resume();
        // Reloads on every resume, so tracks saved while another screen was shown appear on
        // return.
        mHistoryPresenter.loadTracks();
    }

    private void destroyAdView() {
        if (mAdView != null) {
            // Destroys the ad, detaches it and its layout from the view tree, and clears the field
            // so the pause and resume guards skip it.
            mAdView.destroy();
            mAdRequest = null;
            mAdView.removeAllViews();
            mAdLayout.removeView(mAdView);
            parent.removeView(mAdLayout);
            mAdView = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyAdView();
        // parent stays null if onCreateView never ran.
        if (parent != null) {
            parent.removeAllViews();
        }
    }
}
