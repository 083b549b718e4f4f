package com.telnetro.getsoundcloud;

/**
 * POJO class that corresponds to the Response on a token request; the token carries its own
 * "?client_id=" prefix, as it is appended as is to stream URLs
 */
public final class TokenResponse {

    private String what;

    public String getWhat() {
        return what;
    }
}
