/*
 * Common view of videos and content entries, so one list can show both. getVideoItemType tells the
 * two apart, and the shamar and vote setters do nothing for content entries.
 */
package com.wellenor.android.entity;

public interface VideoItem {
    VideoItemType getVideoItemType();

    String getVideoItemId();

    VideoOwner getVideoItemOwner();

    String getVideoItemDate();

    String getVideoItemPreviewUrl();

    int getShamarsAmount();

    void setShamarsAmount(int shamarsAmount);

    int getLocalVote();

    void setLocalVote(int vote);

    int getGivenShamars();

    void setGivenShamars(int givenShamars);

    String getVideoItemVideoUrl();
}
