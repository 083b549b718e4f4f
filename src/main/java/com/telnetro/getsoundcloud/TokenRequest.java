package com.telnetro.getsoundcloud;

/**
 * POJO class that serves as the body entity on token requests to API: names the value asked for
 */
public final class TokenRequest {

    private final String key;

    public TokenRequest(String key) {
        this.key = key;
    }
}
