/*
 * Describes a stored video file as the server reports it: its location, type and category, and the
 * name it had before upload, read from original_name.
 */
package com.wellenor.android.entity;

import com.google.gson.annotations.SerializedName;

public class UploadVideoResponseItem {
    private String location;
    private String type;

    @SerializedName("original_name")
    private String originalName;
    private String category;

    public String getLocation() {
        return location;
    }

    public String getType() {
        return type;
    }

    public String getOriginalName() {
        return originalName;
    }

    public String getCategory() {
        return category;
    }
}
