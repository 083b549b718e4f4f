/*
 * Rebuilds the history list from the app's private SharedPreferences and pushes it to the view.
 * The count is stored under "NUM", and each track is a JSON string under keys "0" to NUM-1. Tracks
 * are read from the highest key down and decoded with Gson.
 */
package com.telnetro.getsoundcloud;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class HistoryPresenter implements History.ProvidedPresenterOps {
    private final WeakReference<History.RequiredViewOps> mView;

    public HistoryPresenter(History.RequiredViewOps view) {
        mView =  new WeakReference<>(view);
    }

    /**
     * Throws once the weakly held view is gone. loadTracks catches every NullPointerException in
     * its body and returns without notifying.
     */
    private History.RequiredViewOps getView() throws NullPointerException {
        History.RequiredViewOps view = mView.get();
        if (view != null)
            return view;
        else throw new NullPointerException("No Activity!!!");
    }

    @Override
    public void loadTracks() {
        try {
            SharedPreferences mPrefs = getView().getContxt().getSharedPreferences(getView().getContxt().getApplicationInfo().name, Context.MODE_PRIVATE);
            int num = mPrefs.getInt("NUM", 0);
            String json;
            Gson gson;
            // With NUM at 0 or absent, the view is not notified and keeps its current list.
            // Example: NUM 3 reads keys "2", "1", "0" in that order, and missing keys are skipped.
            if (num >= 1) {
                ArrayList<Track> tracks = new ArrayList<>();
                for (int i = num - 1; i >= 0; i--) {
                    json = mPrefs.getString(String.valueOf(i), null);
                    if (json != null) {
                        gson = new Gson();
                        tracks.add(gson.fromJson(json, Track.class));
                    }
                }
                getView().notifyTrackList(tracks);
            }
        }
        catch (NullPointerException e){
            // view is no longer available
        }
    }
}
