package com.wellenor.android.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Fields every server item carries: its id and its creation date.
 */
public class DefaultItem {
    protected String id;

    @SerializedName("created_at")
    protected String createdAt;

    public String getId() {
        return id;
    }
}
