/*
 * Pairs a video request with a content request so both lists can be loaded together. Each field
 * stays null until its setter is called, and each getter returns what was set.
 */
package com.wellenor.android.entity;

public class GetVideoAndContentRequest {
    private GetVideoRequest getVideoRequest;
    private GetContentRequest getContentRequest;

    public GetVideoRequest getGetVideoRequest() {
        return getVideoRequest;
    }

    public void setGetVideoRequest(GetVideoRequest getVideoRequest) {
        this.getVideoRequest = getVideoRequest;
    }

    public GetContentRequest getGetContentRequest() {
        return getContentRequest;
    }

    public void setGetContentRequest(GetContentRequest getContentRequest) {
        this.getContentRequest = getContentRequest;
    }
}
