/*
 * Gson wrapper whose data field carries the avatar upload details.
 */
package com.wellenor.android.entity;

public class UploadAvatarResponse {
    private UploadAvatarResponseData data;

    public UploadAvatarResponseData getData() {
        return data;
    }
}
