/*
 * Vote payload for one video: its id plus a shamar count and a given_shamars count, all set by the
 * caller; unset counts stay 0 and the id stays null.
 */
package com.wellenor.android.entity;

public class VoteRequest {
    private String videoId;
    private int shamars;
    private int given_shamars;

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public void setShamars(int shamars) {
        this.shamars = shamars;
    }

    public int getShamars() {
        return shamars;
    }

    public void setGiven_shamars(int given_shamars) {
        this.given_shamars = given_shamars;
    }

    public int getGiven_shamars() {
        return given_shamars;
    }
}
