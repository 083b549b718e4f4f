/*
 * Contracts of the details screen: the view calls ProvidedPresenterOps, the presenter drives the
 * model through ProvidedModelOps, and results flow back via RequiredPresenterOps and
 * RequiredViewOps.
 */
package com.telnetro.getsoundcloud;

import com.squareup.okhttp.Callback;

/**
 * Contract interface for Details MVP
 */

public interface Details {

    interface ProvidedModelOps {

        void getData(String urlContent);

        void getSize(String streamURL, Callback callback, String mToken) throws IllegalArgumentException;

        void onDestroy();
    }

    interface RequiredPresenterOps {

        //called by the model

        void deliverResult(Track track, boolean success);

        void getCancelled();
    }

    interface ProvidedPresenterOps {

        boolean fetchFromURL(String url);

        void fetchTrackSize(String streamURL, String mToken) throws IllegalArgumentException;

        void onDestroy();

    }

    interface RequiredViewOps {

        //called by presenter

        void errorToasting(String Error);

        /**
         * outcome: 0 network error, 1 resolved track, anything else a server issue.
         */
        void showResult(Track track, int outcome);

        void showSize(long size);

    }

}
