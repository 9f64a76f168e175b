package com.wellenor.android.entity;

/**
 * Position of a page in a paged list. Pages are 1-based.
 */
public class Paginator {
    private int page;
    private int pages;

    public int getPage() {
        return page;
    }

    public int getPages() {
        return pages;
    }
}
