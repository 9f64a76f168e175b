/*
 * Wraps the account endpoints of the server behind blocking methods. The constructor builds a
 * Retrofit proxy for the private interface, and each public method forwards to it, adding the
 * token read by BaseRequest where the endpoint takes one. Methods that receive a bare Response
 * turn it into a boolean through verifyResponse; the rest return the parsed body. Retrofit 1
 * methods declared with a return type run synchronously on the calling thread and raise
 * RetrofitError on network failure or a non-2xx status.
 */
package com.wellenor.android.request;

import android.content.Context;

import com.wellenor.android.entity.ChangePasswordRequest;
import com.wellenor.android.entity.ForgotPasswordRequest;
import com.wellenor.android.entity.LoginResponse;
import com.wellenor.android.entity.ProfileResponse;
import com.wellenor.android.entity.UploadAvatarRequest;
import com.wellenor.android.entity.UploadAvatarResponse;
import com.wellenor.android.entity.UserAccount;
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

public class AccountRequest extends BaseRequest {

    private OnAccountRequest accountRequest;

    public AccountRequest(Context context) {
        super(context);

        // Each instance builds its own RestAdapter against Constants.SERVER_URL; the paths in the
        // interface are appended to that base.
        RestAdapter request = new RestAdapter.Builder().setEndpoint(Constants.SERVER_URL).build();
        accountRequest = request.create(OnAccountRequest.class);
    }

    /**
     * Neither sign-up nor login sends the token; both post the account as the JSON body.
     */
    public boolean signUp(UserAccount account) {
        Response response = accountRequest.signUp(account);
        return verifyResponse(response);
    }

    /**
     * Returns the parsed login body directly, with no status check in this class.
     */
    public LoginResponse login(UserAccount account) {
        return accountRequest.login(account);
    }

    /**
     * The account's id fills the userID path segment, and the whole account is sent as the body.
     */
    public boolean edit(UserAccount account) {
        Response response = accountRequest.edit(token, account.getId(), account);
        return verifyResponse(response);
    }

    public boolean changePassword(ChangePasswordRequest changePasswordRequest) {
        Response response = accountRequest.changePassword(token, changePasswordRequest);
        return verifyResponse(response);
    }

    /**
     * Like changePassword, this posts the request with the stored token and reports success only
     * for status 200 or 201.
     */
    public boolean forgotPassword(ForgotPasswordRequest forgotPasswordRequest) {
        Response response = accountRequest.forgotPassword(token, forgotPasswordRequest);
        return verifyResponse(response);
    }

    /**
     * Overloaded with the file upload below. This version only posts the request body for the
     * given user id and returns the parsed reply.
     */
    public UploadAvatarResponse uploadAvatar(String id, UploadAvatarRequest uploadAvatarRequest) {
        return accountRequest.uploadAvatar(token, id, uploadAvatarRequest);
    }

    /**
     * Sends the file to the given URL through BaseRequest.uploadFile, without the token. Returns
     * true only for a status from 200 to 202.
     */
    public boolean uploadAvatar(String signedUrl, File avatarFile) throws Exception {
        return uploadFile(signedUrl, avatarFile);
    }

    public ProfileResponse getProfile(String userId) {
        return accountRequest.getProfile(token, userId);
    }

    private interface OnAccountRequest {

        @POST("/api/accounts/signup")
        @Headers({"Content-Type: application/json"})
        Response signUp(@Body UserAccount account);

        @POST("/api/accounts/login")
        @Headers({"Content-Type: application/json"})
        LoginResponse login(@Body UserAccount account);

        @PUT("/api/users/{userID}")
        @Headers({"Content-Type: application/json"})
        Response edit(@Header("Authorization") String token, @Path("userID") String idUser,
                @Body UserAccount account);

        @POST("/api/accounts/change-password")
        @Headers({"Content-Type: application/json"})
        Response changePassword(@Header("Authorization") String token,
                @Body ChangePasswordRequest changePasswordRequest);

        @POST("/api/accounts/start-reset-password")
        @Headers({"Content-Type: application/json"})
        Response forgotPassword(@Header("Authorization") String token,
                @Body ForgotPasswordRequest forgotPasswordRequest);

        /**
         * Unlike its siblings, this call declares no Content-Type header.
         */
        @POST("/api/users/{userID}/avatar")
        UploadAvatarResponse uploadAvatar(@Header("Authorization") String token,
                @Path("userID") String userId, @Body UploadAvatarRequest uploadAvatarRequest);

        /**
         * Same path as edit, but read with GET instead of written with PUT.
         */
        @GET("/api/users/{userID}")
        @Headers({"Content-Type: application/json"})
        ProfileResponse getProfile(@Header("Authorization") String token, @Path("userID") String userId);
    }
}
