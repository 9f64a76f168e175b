package com.wellenor.android.entity;

public class UploadAvatarResponseData {
    private String signedRequest;
    private UploadAvatarResponseItem image;

    public String getSignedRequest() {
        return signedRequest;
    }

    /**
     * Despite its name, this returns the uploaded image item.
     */
    public UploadAvatarResponseItem getVideo() {
        return image;
    }
}
