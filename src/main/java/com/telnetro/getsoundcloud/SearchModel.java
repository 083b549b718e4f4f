/*
 * Runs a track search as an asynchronous Retrofit POST and hands the outcome to the presenter it
 * was built with. Each getResult call builds a new SearchTask, which sends the title and the
 * offset as text in a Request. Its callback forwards the ResponseList with true on success, or
 * null with false on failure. Cancelling only sets a flag on the latest task: the request still
 * completes, but its result is dropped instead of reaching the presenter.
 */
package com.telnetro.getsoundcloud;

import android.util.Log;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Handles sending search requests to the AWS lambda service and getting results back.
 * IMPORTANT: Do NOT hold references to activities, views or non-static members! This has the
 * potential to cause Activity objects to be leaked under some circumstances.
 */

public class SearchModel implements Search.ProvidedModelOps {

    private static final String TAG = "Search";
    private final Search.RequiredPresenterOps mSearchPresenter;
    private SearchTask mSearchTask;

    public SearchModel(Search.RequiredPresenterOps presenter) {
        mSearchPresenter = presenter;
    }

    @Override
    public void getResult(String title, int offset) {
        // The field is replaced on every call, so cancelGettingResult and onDestroy reach only the
        // most recent task; earlier tasks still deliver their results.
        mSearchTask = new SearchTask();
        mSearchTask.execute(title, offset);
    }

    @Override
    public void cancelGettingResult() {
        mSearchTask.setCancelTask(true);
    }

    @Override
    public void onDestroy() {
        if (mSearchTask != null) {
            mSearchTask.setCancelTask(true);
        }
    }

    private class SearchTask implements API_INFO {

        /**
         * Checked only when a callback arrives; it does not stop the HTTP call.
         */
        private boolean cancelTask;

        public void execute(String title, int offset) {
            RestAdapter adapter = new RestAdapter.Builder()
                    .setEndpoint("https://search-api.example")
                    .build();

            getAPI api = adapter.create(getAPI.class);

            Request request = new Request(title, String.valueOf(offset));
            api.getTrack(request, new Callback<ResponseList>() {
                @Override
                public void success(ResponseList responseList, Response response) {
                    if (!cancelTask) {
                        Log.v(TAG, "Success");
                        mSearchPresenter.setResult(responseList, true);
                    } else {
                        Log.v(TAG, "Cancelled");
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    Log.v(TAG, "Failure");
                    if (!cancelTask) mSearchPresenter.setResult(null, false);
                }
            });
        }

        public void setCancelTask(boolean cancelTask) {
            this.cancelTask = cancelTask;
        }

    }

}
