/*
 * Maps a short key to a localized string resource and shows it as a Toast, shown verbatim when the
 * key is unrecognised.
 */
package com.telnetro.getsoundcloud;

import android.content.Context;
import android.widget.Toast;

public final class ErrorHandling {

    /**
     * Static methods only; the private constructor prevents instances.
     */
    private ErrorHandling() {

    }

    /**
     * Keys are case-sensitive, and a null type throws NullPointerException from the string switch.
     * duration goes straight to Toast.makeText, so it should be Toast.LENGTH_SHORT or LENGTH_LONG.
     */
    public static void handle(Context context ,String type , int duration) {
        String eMessage;
        switch (type) {
            case "Loading":
                eMessage = context.getString(R.string.loading);
                break;
            case "downRun":
                eMessage = context.getString(R.string.downRun);
                break;
            case "downcancel":
                eMessage = context.getString(R.string.downcancel);
                break;
            case "empty":
                eMessage = context.getString(R.string.empty_hint);
                break;
            case "SERVER":
                eMessage = context.getString(R.string.server_issue);
                break;
            case "NETWORK":
                eMessage = context.getResources().getString(R.string.connection_error);
                break;
            case "Space":
                eMessage = context.getString(R.string.space);
                break;
            case "noSoundCloud":
                eMessage = context.getString(R.string.sndclwd);
                break;
            case "Unavailable":
                eMessage = context.getResources().getString(R.string.search_error);
                break;
            default:
                // Unknown keys become the message itself, so handle(ctx, "Saved",
                // Toast.LENGTH_SHORT) shows "Saved".
                eMessage = type;
                break;
        }
        Toast.makeText(context, eMessage, duration).show();
    }
}
