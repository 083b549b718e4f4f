/*
 * Base endpoint URLs shared by every class that implements this interface.
 */
package com.telnetro.getsoundcloud;

public interface API_INFO {

    String SHARE_API_URL = "https://share-api.example";
    String API_URL = "https://api.example";
    String TOKEN_API = "https://token-api.example";
}
