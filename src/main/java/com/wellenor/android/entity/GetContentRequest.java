/*
 * Paging request for content: a caller-set page, default 0, and a sort key that has no setter.
 */
package com.wellenor.android.entity;

public class GetContentRequest {
    private int page;

    private String orderBy = "-update_at";

    public void setPage(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }

    public String getOrderBy() {
        return orderBy;
    }

}
