/*
 * Binds the fragment's track list to RecyclerView rows: each row is inflated from list_row and
 * filled by CustomViewHolder.bind with the position, track and click listener.
 */
package com.telnetro.getsoundcloud;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Adapts the recycler view content to the list items on the TracksFragment, using
 * CustomViewHolder for each row
 *
 */
public class TrackAdapter extends RecyclerView.Adapter<CustomViewHolder> {

    private final ArrayList<Track> mFeedItemList;
    private final Context mContext;
    private final OnItemClickListener mListener;

    public TrackAdapter(Context context, ArrayList<Track> feedItemList, OnItemClickListener listener) {
        // The list is kept by reference, so rows reflect the owner's changes once the owner calls
        // notifyDataSetChanged.
        mFeedItemList = feedItemList;
        mContext = context;
        mListener = listener;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View rowView = LayoutInflater.from(mContext).inflate(R.layout.list_row, viewGroup, false);
        return new CustomViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, int i) {
        customViewHolder.bind(mContext, i, mFeedItemList.get(i), mListener);
    }

    @Override
    public int getItemCount() {
        return (mFeedItemList.size());
    }

}
