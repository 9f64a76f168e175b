/*
 * Avatar upload reply: a signed request string plus the stored image's details, both read-only
 * after parsing.
 */
package com.wellenor.android.entity;

public class UploadAvatarResponseData {
    private String signedRequest;
    private UploadAvatarResponseItem image;

    public String getSignedRequest() {
        return signedRequest;
    }

    public UploadAvatarResponseItem getImage() {
        return image;
    }
}
