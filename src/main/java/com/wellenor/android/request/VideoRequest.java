/*
 * Wraps the video endpoints. The constructor builds a Retrofit proxy, and each public method
 * forwards to it synchronously, passing the token captured by BaseRequest where the endpoint takes
 * one. Listing calls unpack a GetVideoRequest into query and path values. Vote, report and share
 * address a video by id in the path, and report and share reduce the response to a success flag
 * through verifyResponse. The overload that takes a signed URL bypasses Retrofit and PUTs the file
 * bytes through BaseRequest.uploadFile.
 */
package com.wellenor.android.request;

import android.content.Context;

import com.wellenor.android.entity.GetVideoRequest;
import com.wellenor.android.entity.UploadVideoRequest;
import com.wellenor.android.entity.UploadVideoResponse;
import com.wellenor.android.entity.VideoResponse;
import com.wellenor.android.entity.VoteRequest;
import com.wellenor.android.entity.VoteResponse;
import com.wellenor.android.util.Constants;

import java.io.File;

import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public class VideoRequest extends BaseRequest {

    private OnVideoRequest videoRequest;

    public VideoRequest(Context context) {
        super(context);

        RestAdapter request = new RestAdapter.Builder().setEndpoint(Constants.SERVER_URL).build();
        videoRequest = request.create(OnVideoRequest.class);
    }

    /**
     * Posts the upload description and returns the parsed reply; the file itself goes through the
     * other upload overload.
     */
    public UploadVideoResponse upload(UploadVideoRequest uploadVideoRequest) {
        return videoRequest.upload(token, uploadVideoRequest);
    }

    /**
     * True only for a status from 200 to 202; this request does not send the token.
     */
    public boolean upload(String signedUrl, File videoFile) throws Exception {
        return uploadFile(signedUrl, videoFile);
    }

    /**
     * Same query parameters as getByUser, but across all users. For example, page 0, category
     * music and a null ordering give /api/videos?page=0&category=music, since Retrofit 1 omits
     * null query values.
     */
    public VideoResponse getAll(GetVideoRequest getVideoRequest) {
        return videoRequest.getAll(token, getVideoRequest.getPage(),
                getVideoRequest.getCategory(), getVideoRequest.getOrderBy());
    }

    /**
     * The owner id fills the userID path segment, so the list is limited to that user's videos.
     */
    public VideoResponse getByUser(GetVideoRequest getVideoRequest) {
        return videoRequest.getByUser(token, getVideoRequest.getOwnerId(),
                getVideoRequest.getPage(), getVideoRequest.getCategory(),
                getVideoRequest.getOrderBy());
    }

    /**
     * The video id appears both as the path segment and inside the body, since the whole
     * VoteRequest is sent as JSON.
     */
    public VoteResponse vote(VoteRequest voteRequest) {
        return videoRequest.vote(token, voteRequest.getVideoId(), voteRequest);
    }

    /**
     * Report sends no Authorization header, unlike the other calls here; only 200 or 201 count as
     * success.
     */
    public boolean report(String videoId) {
        Response response = videoRequest.report(videoId);
        return verifyResponse(response);
    }

    /**
     * Share carries the token and, like report, succeeds only on 200 or 201.
     */
    public boolean share(String videoId) {
        Response response = videoRequest.share(token, videoId);
        return verifyResponse(response);
    }

    private interface OnVideoRequest {

        @POST("/api/videos")
        @Headers({"Content-Type: application/json"})
        UploadVideoResponse upload(@Header("Authorization") String token, @Body UploadVideoRequest videoRequest);

        @GET("/api/videos")
        @Headers({"Content-Type: application/json"})
        VideoResponse getAll(@Header("Authorization") String token, @Query("page") int page,
                @Query("category") String category, @Query("orderBy") String orderBy);

        @GET("/api/users/{userID}/videos")
        @Headers({"Content-Type: application/json"})
        VideoResponse getByUser(@Header("Authorization") String token, @Path("userID") String userId,
                @Query("page") int page, @Query("category") String category,
                @Query("orderBy") String orderBy);

        @PUT("/api/videos/{videoID}/vote-it")
        @Headers({"Content-Type: application/json"})
        VoteResponse vote(@Header("Authorization") String token, @Path("videoID") String videoId,
                @Body VoteRequest voteRequest);

        @POST("/api/videos/{videoID}/report")
        @Headers({"Content-Type: application/json"})
        Response report(@Path("videoID") String videoId);

        @POST("/api/videos/{videoID}/share-it")
        @Headers({"Content-Type: application/json"})
        Response share(@Header("Authorization") String token, @Path("videoID") String videoId);
    }
}
