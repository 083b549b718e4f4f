/*
 * Callback for a tapped track row, passing context, position and track.
 */
package com.telnetro.getsoundcloud;

import android.content.Context;

public interface OnItemClickListener {
    void onItemClick(Context context, int position, Track track);
}
