/*
 * Result of a combined load: one mixed list of videos and content entries behind VideoItem, plus
 * two flags telling the caller whether each source has more pages. The list starts null and both
 * flags false until their setters run.
 */
package com.wellenor.android.entity;

import java.util.List;

public class VideoAndContentResponse {
    private List<VideoItem> list;

    private boolean hasMoreContents;
    private boolean hasMoreVideos;

    public List<VideoItem> getList() {
        return list;
    }

    public void setList(List<VideoItem> list) {
        this.list = list;
    }

    public boolean hasMoreContents() {
        return hasMoreContents;
    }

    public void setHasMoreContents(boolean hasMoreContents) {
        this.hasMoreContents = hasMoreContents;
    }

    public boolean hasMoreVideos() {
        return hasMoreVideos;
    }

    public void setHasMoreVideos(boolean hasMoreVideos) {
        this.hasMoreVideos = hasMoreVideos;
    }
}
