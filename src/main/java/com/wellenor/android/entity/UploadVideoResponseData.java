/*
 * Video upload reply: a signed request string plus the stored video's details, both read-only
 * after parsing.
 */
package com.wellenor.android.entity;

public class UploadVideoResponseData {
    private String signedRequest;
    private UploadVideoResponseItem video;

    public String getSignedRequest() {
        return signedRequest;
    }

    public UploadVideoResponseItem getVideo() {
        return video;
    }
}
