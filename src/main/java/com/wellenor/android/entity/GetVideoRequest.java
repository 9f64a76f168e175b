package com.wellenor.android.entity;

/**
 * Query for one page of videos: all of them, or one owner's, optionally of one category, in the
 * given order.
 */
public class GetVideoRequest {
    public static final String ORDER_MOST_RECENT = "-created_at";
    public static final String ORDER_MOST_VOTED = "-shamars";

    private int page;
    private String ownerId;
    private String category;
    private String orderBy;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
