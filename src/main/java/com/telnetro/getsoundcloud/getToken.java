package com.telnetro.getsoundcloud;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Headers;
import retrofit.http.POST;

/**
 * Retrofit interface for token requests to the AWS Lambda API.
 */
public interface getToken {

    @Headers({"User-Agent: Mozilla/5.0", "Accept-Language: en-US,en;0.5", "Content_Type: application/json", "x-api-key: YOUR_API_KEY"})
    @POST("/prod/MAX")
    void getToken(@Body TokenRequest request, Callback<TokenResponse> callback);

}
