/*
 * Coordinates a search between the view and SearchModel. searchTrack alternates between starting a
 * search and cancelling the pending one, and setResult takes the model's outcome, pushes tracks or
 * an error to the view and sets the progress layout. The view is held weakly; getView throws once
 * it has been collected, and both entry points catch that and call onDestroy to cancel the model's
 * task. mTitle, mOffset and the success flag persist between calls, so scroll-triggered searches
 * reuse the last title and step the offset by 10.
 */
package com.telnetro.getsoundcloud;

import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Handles the progressbar states, loads the first set of 10 tracks and/or updates as the list items
 * are scrolled, and notifies the view on results.
 */
public class SearchPresenter implements Search.ProvidedPresenterOps, Search.RequiredPresenterOps {

    private static final String TAG = "Search";
    private final WeakReference<Search.RequiredViewOps> mView;
    private final Search.ProvidedModelOps mSearchModel;
    private String mTitle;
    private int mOffset;
    private boolean mSearchOnScrolling;
    /**
     * True while a search is pending: set when one starts, and cleared when a result arrives or
     * the search is cancelled, so the next searchTrack call starts a fresh one.
     */
    private boolean mSearchToggle;
    /**
     * Starts true, so the first scroll request moves the offset from 0 to 10; it is false after a
     * failed or cancelled search, so the next scroll asks for the same page again.
     */
    private boolean mSearchScrollingSuccess = true;

    public SearchPresenter(Search.RequiredViewOps view) {
        mView = new WeakReference<>(view);
        mSearchModel = new SearchModel(this);
    }

    private Search.RequiredViewOps getView() throws NullPointerException {
        Search.RequiredViewOps view = mView.get();
        if (view == null)
            throw new NullPointerException("No Search Activity!!!");
        else
            return view;
    }

    @Override
    public void searchTrack(String title, boolean searchOnScrolling) {
        mSearchOnScrolling = searchOnScrolling;
        try {
            if (!mSearchToggle) {
                // A null title, as sent when the list is scrolled, keeps the previous title.
                if (title != null){
                    mTitle = title;
                }
                if (!mTitle.equals("")){
                    performSearch(true);

                    getView().notifySearchIcon(true);
                    mSearchToggle = true;
                } else {
                    getView().errorToasting("empty");
                }
            } else {
                performSearch(false);

                getView().notifySearchIcon(false);
                mSearchToggle = false;
            }
        } catch (NullPointerException e) {
            onDestroy();
        }
    }

    // task action
    private void performSearch(boolean start) throws NullPointerException {
        Log.v(TAG, "Search Status: " + String.valueOf(start) + "Search on Scrolling: " +
                String.valueOf(mSearchOnScrolling) + "last Scrolling Search completness: " +
                String.valueOf(mSearchScrollingSuccess));

        if(start){
            // progressbar positioning
            if(mSearchOnScrolling){
                // get results from Search Model
                if(mSearchScrollingSuccess){
                    // Skipped after a failure, so a page that failed at offset 20 is requested at
                    // 20 again rather than 30.
                    mOffset += 10;
                }
                mSearchModel.getResult(mTitle, mOffset);

                getView().loadingLayout(Search.END_LOADING);
            } else {
                // get results from Search Model
                mOffset = 0;
                mSearchModel.getResult(mTitle, mOffset);

                getView().loadingLayout(Search.LOADING);
            }
        } else {
            // cancel the task
            mSearchModel.cancelGettingResult();
            getView().loadingLayout(Search.UPDATE_SEARCH);

            mSearchScrollingSuccess = false;
        }
    }

    @Override
    public void setResult(ResponseList responseListed, boolean success) {
        try {
            if (success) {
                // Passing mSearchOnScrolling tells the view to append the page to the list instead
                // of replacing it.
                if (responseListed != null) {
                    // push results on the views
                    getView().showResult(mSearchOnScrolling, responseListed.getCollection());

                    // progressbar positioning
                    if(mSearchOnScrolling){
                        getView().loadingLayout(Search.UPDATE_SEARCH);
                        mSearchOnScrolling = false;
                    } else {
                        getView().loadingLayout(Search.NEW_SEARCH);
                    }

                    mSearchScrollingSuccess = true;

                } else {
                    getView().errorToasting("Unavailable");
                    Log.v(TAG, "SEARCH NOT AVAILABLE !!!");

                    getView().loadingLayout(Search.UPDATE_SEARCH);

                    mSearchScrollingSuccess = false;
                }
            } else {
                getView().errorToasting("NETWORK");
                Log.v(TAG, "NETWORK ERROR !!!");

                getView().loadingLayout(Search.UPDATE_SEARCH);

                mSearchScrollingSuccess = false;
            }

            getView().notifySearchIcon(false);
            // Clearing the toggle in every branch means the next searchTrack call starts a search
            // rather than cancelling one.
            mSearchToggle = false;
        } catch (NullPointerException e) {
            onDestroy();
        }
    }

    @Override
    public void onDestroy() {
        mSearchModel.onDestroy();
    }

}
