/*
 * Gson target for a page of content entries: the items in data plus the server's paging details.
 */
package com.wellenor.android.entity;

import java.util.List;

public class ContentResponse {
    private List<ContentResponseData> data;
    private Paginator paginator;

    public List<ContentResponseData> getData() {
        return data;
    }

    public Paginator getPaginator() {
        return paginator;
    }
}
