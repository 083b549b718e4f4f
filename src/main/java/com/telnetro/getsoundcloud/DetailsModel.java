/*
 * Does the network work for the details screen: getData resolves a link through a Retrofit share
 * API and reports a Track or a failure to the presenter, and getSize sends an OkHttp request for
 * the stream and passes the raw response to the caller's callback. Size requests are tagged so
 * onDestroy can cancel one in flight, after first flagging the presenter so the failure that
 * cancellation triggers is ignored.
 */
package com.telnetro.getsoundcloud;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DetailsModel implements Details.ProvidedModelOps, API_INFO {

    final private Details.RequiredPresenterOps mDetailsPresenter;
    private OkHttpClient client;

    public DetailsModel(Details.RequiredPresenterOps requiredPresenterOps) {
        mDetailsPresenter = requiredPresenterOps;
    }

    @Override
    public void getData(String urlContent) {
        new getDetails().execute(urlContent);
    }

    @Override
    public void getSize(String streamURL, Callback callback, String mToken) throws IllegalArgumentException {
        // A new client per call replaces the previous one, so onDestroy can cancel only the most
        // recent size request.
        client = new OkHttpClient();
        Request request = new Request.Builder().url(streamURL + mToken).tag("FetchSize").build();
        Call call = client.newCall(request);
        call.enqueue(callback);
    }

    @Override
    public void onDestroy() {
        mDetailsPresenter.getCancelled();
        if (client != null)
            client.cancel("FetchSize");
        //cancel concurrent task
    }

    private class getDetails {
        private void execute(String input) {
            // Built on every call; the asynchronous callback reports either the decoded Track or
            // null with success false.
            RestAdapter adapter = new RestAdapter.Builder().setEndpoint(SHARE_API_URL).build();
            getSHAREAPI api = adapter.create(getSHAREAPI.class);
            SHRequest shRequest = new SHRequest(input);
            api.getTrack(shRequest, new retrofit.Callback<Track>() {
                @Override
                public void success(Track shResponse, Response response) {
                    mDetailsPresenter.deliverResult(shResponse, true);
                }

                @Override
                public void failure(RetrofitError error) {
                    mDetailsPresenter.deliverResult(null, false);
                }
            });
        }
    }
}
