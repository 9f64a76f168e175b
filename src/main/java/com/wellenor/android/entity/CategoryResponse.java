/*
 * Gson target for a page of categories: the items in data plus the server's paging details.
 */
package com.wellenor.android.entity;

import java.util.List;

public class CategoryResponse {
    private List<Category> data;
    private Paginator paginator;

    public List<Category> getData() {
        return data;
    }

    public Paginator getPaginator() {
        return paginator;
    }
}
