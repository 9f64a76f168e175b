/*
 * Holds one uploaded video from the server and adapts it to VideoItem with type VIDEO. Preview and
 * playback links are built from Constants.VIDEO_URL and the file key. The owner, id and creation
 * date pass straight through. Unlike content entries, the shamar total, the local vote and the
 * given shamars are all writable, so a screen can update the item in place after voting.
 */
package com.wellenor.android.entity;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.wellenor.android.util.Constants;

public class VideoResponseData extends DefaultItem implements VideoItem {
    @SerializedName("original_name")
    private String originalName;

    private String type;
    private VideoOwner owner;
    @SerializedName("approved_at")
    private String approvedAt;
    private int shamars;
    private String status;
    private boolean approved;
    private String key;
    private Category category;
    /**
     * Starts at 0 and changes only through setLocalVote.
     */
    private int vote = 0;

    @SerializedName("given_shamars")
    private int givenShamars;

    public String getOriginalName() {
        return originalName;
    }

    public String getType() {
        return type;
    }

    public VideoOwner getOwner() {
        return owner;
    }

    public String getApprovedAt() {
        return approvedAt;
    }

    public int getShamars() {
        return shamars;
    }

    public String getStatus() {
        return status;
    }

    public boolean isApproved() {
        // True when the approved flag is set or when status equals "approved"; the empty check
        // also covers a null status.
        return approved || (!TextUtils.isEmpty(status) && status.equals("approved"));
    }

    public String getKey() {
        return key;
    }

    public Category getCategory() {
        return category;
    }

    @Override
    public VideoItemType getVideoItemType() {
        return VideoItemType.VIDEO;
    }

    @Override
    public String getVideoItemId() {
        return id;
    }

    @Override
    public VideoOwner getVideoItemOwner() {
        return owner;
    }

    @Override
    public String getVideoItemDate() {
        return createdAt;
    }

    @Override
    public String getVideoItemPreviewUrl() {
        // For example, key "abc" gives VIDEO_URL + "/videos/abc.jpg".
        return Constants.VIDEO_URL + "/videos/" + key + ".jpg";
    }

    @Override
    public int getShamarsAmount() {
        return shamars;
    }

    @Override
    public void setShamarsAmount(int shamarsAmount) {
        this.shamars = shamarsAmount;
    }

    @Override
    public int getLocalVote() {
        return vote;
    }

    @Override
    public void setLocalVote(int vote) {
        this.vote = vote;
    }

    @Override
    public int getGivenShamars() {
        return givenShamars;
    }

    @Override
    public void setGivenShamars(int givenShamars) {
        this.givenShamars = givenShamars;
    }

    @Override
    public String getVideoItemVideoUrl() {
        // Uses the same path as the preview but ends in the file type, so key "abc" with type
        // "mp4" gives VIDEO_URL + "/videos/abc.mp4".
        return Constants.VIDEO_URL + "/videos/" + key + "." + type;
    }
}
