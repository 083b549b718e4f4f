/*
 * Shared constants: action strings sent to the playback service, playback status values, and
 * result codes for UI updates. Values repeat across groups: PLAYING, PLAYING_ICON and FORWARD are
 * all 1.
 */
package com.telnetro.getsoundcloud;

public interface Player {
    String SEEK_ACTION = "seek";
    String PLAY_ACTION = "play";
    String STOP_ACTION = "stop";
    String PAUSE_ACTION = "pause";
    String UPDATE_ACTION = "update";
    String EXIT_ACTION = "exit";
    String START_ACTION = "start";
    String BACKWARD_ACTION = "backward";
    String FORWARD_ACTION = "forward";

    int PLAYING = 1;
    int PAUSING = 2;
    int STOPING = 3;
    int RESET = 4;
    int FINISH = 6;

    int DURATION_ID = 0;
    int UPDATE = 5;
    int PLAYING_ICON = 1;
    int SEEKING_BAR = 3;
    int BACKWARD = 2;
    int FORWARD = 1;
}
