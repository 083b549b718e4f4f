package com.telnetro.getsoundcloud;

/**
 * POJO class that serves as the body entity on requests to API
 */
public final class Request {

    private final String segmen;
    private final String awl;

    public Request(String segmenTitle, String awl) {
        this.segmen = segmenTitle;
        this.awl = awl;
    }
}
