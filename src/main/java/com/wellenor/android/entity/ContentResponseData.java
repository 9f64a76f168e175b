/*
 * Holds one content entry from the server and adapts it to VideoItem, so it can share a list with
 * uploaded videos under type CONTENT. Its id and creation date come from DefaultItem, and both its
 * playback link and preview derive from video_url. It has no owner. Shamar values are read-only
 * here: every setter ignores its argument, and both vote getters report given_shamars.
 */
package com.wellenor.android.entity;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.io.FilenameUtils;

public class ContentResponseData extends DefaultItem implements VideoItem {
    private String title;
    private String body;
    @SerializedName("video_url")
    private String videoUrl;
    /**
     * Has no SerializedName, so Gson binds it to the key spelled exactly like the field; it stays
     * 0 when that key is absent.
     */
    private int given_shamars;

    @SerializedName("is_active")
    private boolean isActive;
    private boolean notify;

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public boolean isActive() {
        return isActive;
    }

    public boolean isNotify() {
        return notify;
    }

    @Override
    public VideoItemType getVideoItemType() {
        return VideoItemType.CONTENT;
    }

    @Override
    public String getVideoItemId() {
        return id;
    }

    @Override
    public VideoOwner getVideoItemOwner() {
        // Always null, so callers of getVideoItemOwner must cope with entries that have no owner.
        return null;
    }

    @Override
    public String getVideoItemDate() {
        return createdAt;
    }

    @Override
    public String getVideoItemPreviewUrl() {
        // The preview path swaps the file extension for jpg, for example "clip.mp4" gives
        // "clip.jpg"; a name without one gets ".jpg" added.
        return FilenameUtils.removeExtension(videoUrl) + ".jpg";
    }

    @Override
    public int getShamarsAmount() {
        // Content carries no shamar total, so this is fixed at 0 and the setter below drops
        // whatever it is given.
        return 0;
    }

    @Override
    public void setShamarsAmount(int shamarsAmount) {
        // nothing
    }

    /**
     * Reports the server's given_shamars as the local vote; setLocalVote leaves it unchanged, so a
     * vote cast on this item shows in neither getter.
     */
    @Override
    public int getLocalVote() {
        return given_shamars;
    }

    @Override
    public void setLocalVote(int vote) {
        // nothing
    }

    @Override
    public int getGivenShamars() {
        return given_shamars;
    }

    @Override
    public void setGivenShamars(int givenShamars) {
        // nothing
    }

    @Override
    public String getVideoItemVideoUrl() {
        return videoUrl;
    }
}
