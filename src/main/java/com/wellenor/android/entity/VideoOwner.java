package com.wellenor.android.entity;

import android.text.TextUtils;

/**
 * The owner of a video as the server sends it inside each video.
 */
public class VideoOwner {
    private String id;
    private String firstName;
    private String lastName;
    private String city;
    private String state;
    private int shamars;
    private Avatar avatar;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public int getShamars() {
        return shamars;
    }

    public void setShamars(int shamars) {
        this.shamars = shamars;
    }

    public Avatar getAvatar() {
        return avatar;
    }

    public void setAvatar(Avatar avatar) {
        this.avatar = avatar;
    }

    public String getName() {
        return join(" ", firstName, lastName);
    }

    /**
     * City and state joined by a comma, e.g. "San Juan, Puerto Rico"; empty parts are left out.
     */
    public String getLocation() {
        return join(", ", city, state);
    }

    private static String join(String separator, String first, String second) {
        if (TextUtils.isEmpty(first)) {
            return second == null ? "" : second;
        }
        return TextUtils.isEmpty(second) ? first : first + separator + second;
    }
}
