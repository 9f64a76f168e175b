/*
 * Gson wrapper whose data field carries the video upload details.
 */
package com.wellenor.android.entity;

public class UploadVideoResponse {
    private UploadVideoResponseData data;

    public UploadVideoResponseData getData() {
        return data;
    }
}
