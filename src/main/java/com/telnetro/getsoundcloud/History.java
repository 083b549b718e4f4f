/*
 * Declares the paired contract between the history list view and the presenter that loads stored
 * tracks into it.
 */
package com.telnetro.getsoundcloud;

import android.content.Context;

import java.util.ArrayList;

public interface History {
    public interface RequiredViewOps {
        Context getContxt();
        void notifyTrackList(ArrayList<Track> tracks);
    }

    public interface ProvidedPresenterOps {
        void loadTracks();
    }
}
