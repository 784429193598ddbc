/*
 * Retrofit API: a streamed download from any absolute URL, and a GET of a fixed JSON path parsed
 * as an array of Tag.
 */
package com.blogspot.fentaro.formatter.util;

import okhttp3.ResponseBody;

import com.blogspot.fentaro.formatter.model.Tag;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface RestService {
    @Streaming
    @GET
    Call<ResponseBody> downloadFileWithDynamicUrlAsync(@Url String url);

    @GET("/sampledev/tag/master/v.json")
    Call<Tag[]> getMinVersionCode();
}
