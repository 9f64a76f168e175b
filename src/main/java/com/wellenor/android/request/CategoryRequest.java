/*
 * Fetches one page of categories through a Retrofit proxy built against the server URL. The call
 * is synchronous and sends no Authorization header, even though BaseRequest reads a token.
 */
package com.wellenor.android.request;

import android.content.Context;

import com.wellenor.android.entity.CategoryResponse;
import com.wellenor.android.util.Constants;

import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.Query;

public class CategoryRequest extends BaseRequest {

    private OnCategoryRequest categoryRequest;

    public CategoryRequest(Context context) {
        super(context);

        RestAdapter request = new RestAdapter.Builder().setEndpoint(Constants.SERVER_URL).build();
        categoryRequest = request.create(OnCategoryRequest.class);
    }

    /**
     * The page number goes into the page query parameter unchanged; for example, get(2) requests
     * /api/categories?page=2.
     */
    public CategoryResponse get(int page) {
        return categoryRequest.get(page);
    }

    private interface OnCategoryRequest {

        @GET("/api/categories")
        @Headers({"Content-Type: application/json"})
        CategoryResponse get(@Query("page") int page);
    }
}
