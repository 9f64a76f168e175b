/*
 * Loads one page of content from the server, with the stored token as Authorization and the page
 * and ordering from a GetContentRequest as query parameters. The Retrofit proxy is built once per
 * instance and called synchronously.
 */
package com.wellenor.android.request;

import android.content.Context;

import com.wellenor.android.entity.ContentResponse;
import com.wellenor.android.entity.GetContentRequest;
import com.wellenor.android.util.Constants;

import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.Query;

public class ContentRequest extends BaseRequest {

    private OnContentRequest contentRequest;

    public ContentRequest(Context context) {
        super(context);

        RestAdapter request = new RestAdapter.Builder().setEndpoint(Constants.SERVER_URL).build();
        contentRequest = request.create(OnContentRequest.class);
    }

    /**
     * Unpacks the request object into separate arguments; for example, page 1 with orderBy newest
     * gives /api/contents?page=1&orderBy=newest. Retrofit 1 leaves out a query parameter whose
     * value is null.
     */
    public ContentResponse get(GetContentRequest getContentRequest) {
        return contentRequest.get(token, getContentRequest.getPage(), getContentRequest.getOrderBy());
    }

    private interface OnContentRequest {

        @GET("/api/contents")
        @Headers({"Content-Type: application/json"})
        ContentResponse get(@Header("Authorization") String token, @Query("page") int page,
                @Query("orderBy") String orderBy);
    }
}
