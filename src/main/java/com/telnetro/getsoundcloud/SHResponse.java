package com.telnetro.getsoundcloud;

/**
 * POJO class that wraps a single Track info
 */
public final class SHResponse {

    private final Track track;

    public Track getTrack() {
        return track;
    }

    public SHResponse(Track track) {
        this.track = track;
    }

}
