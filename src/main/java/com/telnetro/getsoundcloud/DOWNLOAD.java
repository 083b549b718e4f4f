/*
 * Intent action strings and integer codes for downloads; NOTIFICATION_DOWNLOAD_SERVICE is the
 * notification id cleared before a new download starts.
 */
package com.telnetro.getsoundcloud;

/**
 * Download Service commands
 */

public interface DOWNLOAD {

    String START_DOWNLOAD = "start";
    String DOWNLOAD_COMPLETE = "complete";
    String STOP_DOWNLOAD = "stop";
    String SHOW_DOWNLOAD = "show";
    int TOAST_ERROR = 1;
    int DELIVER_PROGRESS = 2;
    int NOTIFICATION_DOWNLOAD_SERVICE = 3;
    int COMPLETNESS = 3;
    int NETWORK_ERROR = 4;

}
