/*
 * Appends a track, as Gson JSON, to a counter-indexed list in shared preferences.
 */
package com.telnetro.getsoundcloud;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class DownPresenter {

    @SuppressLint("CommitPrefEdits")
    public static void cacheTrack(Context context, Track track) {

        SharedPreferences mPrefs = context.getSharedPreferences(context.getApplicationInfo().name, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = mPrefs.edit();

        int size;
        if (!mPrefs.contains("NUM")) {
            //i.e. empty -> first time
            size = 0;
        } else {
            size = mPrefs.getInt("NUM", 1);
        }
        // With no NUM key, the first track is stored under key 0 and NUM becomes 1; after that, a
        // stored NUM of 3 stores the track under key 3 and becomes 4.
        size++;
        ed.putInt("NUM", size);
        String index = String.valueOf(size - 1);
        Gson gson = new Gson();
        ed.putString(index, gson.toJson(track));
        ed.commit();
    }
}
