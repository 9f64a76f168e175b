package com.wellenor.android.entity;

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
        return firstName + " " + lastName;
    }

    /**
     * City and state, e.g. "San Juan, Puerto Rico".
     */
    public String getLocation() {
        return city + ", " + state;
    }
}
