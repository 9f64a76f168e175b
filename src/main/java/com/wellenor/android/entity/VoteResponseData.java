/*
 * Video record returned after a vote, parsed by Gson, with original_name and approved_at mapped
 * onto camel-case fields.
 */
package com.wellenor.android.entity;

import com.google.gson.annotations.SerializedName;

public class VoteResponseData extends DefaultItem {
    private String key;
    private String type;

    @SerializedName("original_name")
    private String originalName;

    @SerializedName("approved_at")
    protected String approvedAt;

    /**
     * Category and owner arrive here as plain strings, not as the nested objects that
     * VideoResponseData uses.
     */
    private String category;
    private String owner;
    private int shamars;
    private String status;
    private boolean approved;

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public String getOriginalName() {
        return originalName;
    }

    public String getApprovedAt() {
        return approvedAt;
    }

    public String getCategory() {
        return category;
    }

    public String getOwner() {
        return owner;
    }

    public int getShamars() {
        return shamars;
    }

    public String getStatus() {
        return status;
    }

    public boolean isApproved() {
        // Reads only the approved flag; unlike VideoResponseData, it does not also check status.
        return approved;
    }
}
