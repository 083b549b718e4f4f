package com.telnetro.getsoundcloud;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Headers;
import retrofit.http.POST;

/**
 * Retrofit interface for single shared-track requests to the AWS Lambda API.
 */
public interface getSHAREAPI {

    @Headers({"User-Agent: Mozilla/5.0", "Accept-Language: en-US,en;0.5", "Content_Type: application/json", "x-api-key: YOUR_API_KEY"})
    @POST("/prod/MLX")
    void getTrack(@Body SHRequest request, Callback<Track> callback);

}
