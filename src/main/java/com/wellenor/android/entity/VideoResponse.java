/*
 * Gson target for a page of videos: the items in data plus the server's paging details.
 */
package com.wellenor.android.entity;

import java.util.List;

public class VideoResponse {
    private List<VideoResponseData> data;
    private Paginator paginator;

    public List<VideoResponseData> getData() {
        return data;
    }

    public Paginator getPaginator() {
        return paginator;
    }
}
