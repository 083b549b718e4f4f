/*
 * Mediates between the details activity and DetailsModel: it validates incoming links, reduces the
 * model's Track to a minimal one for the view, and turns the size response into a byte count. The
 * view is held weakly; getView throws NullPointerException once it is gone, and each callback
 * catches that and cancels outstanding work. mIsCancelled, set by the model's onDestroy, swallows
 * exactly one failure callback caused by that cancellation and then resets.
 */
package com.telnetro.getsoundcloud;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

public class DetailsPresenter implements Details.ProvidedPresenterOps, Details.RequiredPresenterOps {

    private WeakReference<Details.RequiredViewOps> mView;
    private Details.ProvidedModelOps mDetailsModel;
    private boolean mIsCancelled;

    public DetailsPresenter(Details.RequiredViewOps detailsActivity) {
        mView = new WeakReference<>(detailsActivity);
        mDetailsModel = new DetailsModel(this);
    }

    private Details.RequiredViewOps getView() throws NullPointerException {

        Details.RequiredViewOps view = mView.get();
        if (view == null) {
            throw new NullPointerException("No Activity!!");
        } else return view;
    }

    @Override
    public boolean fetchFromURL(String urlContent) {
        boolean valid = false;
        try {
            // Keeps everything from the first 'http' onward, so text like 'Listen here https…'
            // yields just the link; text without 'http' makes substring(-1) throw, and a link
            // without 'soundcloud' is rejected through the same exception.
            String link = urlContent.substring(urlContent.indexOf("http"));
            if (!link.contains("soundcloud")) throw new StringIndexOutOfBoundsException();
            URL url = new URL(link);
            mDetailsModel.getData(url.toString());
            valid = true;
        } catch (StringIndexOutOfBoundsException | MalformedURLException e) {
            // no valid SoundCloud link
        }
        return valid;
    }

    @Override
    public void deliverResult(Track track, boolean success) {
        //this method invoked from model
        String title, streamURL, thumbnail, trackId, username;
        if (success) {
            try {
                title = track.getTitle();
                thumbnail = track.getThumbnailUrl();
                username = track.getUserName();
                trackId = track.getId();
                // The stream URL is built from the id before the null check; a null id reports
                // outcome 2, which the view shows as a server issue.
                streamURL = "https://api.soundcloud.com/tracks/" + trackId + "/stream";
                if (trackId == null) {
                    getView().showResult(null, 2);
                    return;
                }
                // The new Track carries only the fields read above, with empty strings for the
                // rest.
                Track track1 = new Track(trackId, "", title, username, "", thumbnail, streamURL);
                getView().showResult(track1, 1);
            } catch (NullPointerException e) {
                onDestroy();
            }

        } else {
            try {
                if (!mIsCancelled) {
                    getView().showResult(null, 0); //network error==>0
                } else mIsCancelled = false;
            } catch (NullPointerException e) {
                onDestroy();
            }

        }
    }

    @Override
    public void fetchTrackSize(String streamURL, String mToken) throws IllegalArgumentException {
        mDetailsModel.getSize(streamURL, new SizeCallback(), mToken);
    }

    @Override
    public void getCancelled() {
        mIsCancelled = true;
    }

    @Override
    public void onDestroy() {
        mDetailsModel.onDestroy();
    }

    private class SizeCallback implements Callback {

        @Override
        public void onFailure(Request request, IOException e) {
            try {
                if (!mIsCancelled) getView().errorToasting("NETWORK");
                else mIsCancelled = false;
            } catch (NullPointerException e1) {
                onDestroy();
            }

        }

        @Override
        public void onResponse(Response response) {
            try {

                // contentLength is -1 when unknown, so unknown sizes and anything under 1000 bytes
                // trigger a SERVER error instead of showSize.
                long size = response.body().contentLength();
                response.body().close();
                if (size < 1000) {
                    getView().errorToasting("SERVER");
                } else {
                    getView().showSize(size);
                }
            } catch (IOException e) {
                // ignored
            } catch (NullPointerException e1) {
                //call onDestroy if activity finished
                onDestroy();
            }

        }
    }

}
