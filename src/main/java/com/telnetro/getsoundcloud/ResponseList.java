package com.telnetro.getsoundcloud;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * POJO class that corresponds to the Response on a Track search and that holds the Track info
 */
public final class ResponseList {

    @SerializedName("collection")
    @Expose
    private Track[] collection;

    public Track[] getCollection() {
        return collection;
    }

    public void setCollection(Track... value) {
        this.collection = value;
    }

}
