/*
 * Carries one sndCwdURL value as a JSON request body, which Gson writes under that same key; the
 * no-argument constructor leaves it null until a setter runs.
 */
package com.telnetro.getsoundcloud;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * POJO class that serves as the body entity on requests to API
 */
public final class SHRequest {

    @SerializedName("sndCwdURL")
    @Expose
    private String sndCwdURL;

    public SHRequest() {
    }

    public SHRequest(String sndcwdURL) {
        this.sndCwdURL = sndcwdURL;
    }

    public String getSndCwdURL() {
        return sndCwdURL;
    }

    public void setSndCwdURL(String sndCwdURL) {
        this.sndCwdURL = sndCwdURL;
    }

    /**
     * Returns the same instance, so the call can be chained.
     */
    public SHRequest withSndCwdURL(String sndCwdURL) {
        this.sndCwdURL = sndCwdURL;
        return this;
    }

}
