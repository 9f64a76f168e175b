/*
 * Holds a profile as read from the server. Getters return each field unchanged, and getName joins
 * the two name parts for display.
 */
package com.wellenor.android.entity;

import com.google.gson.annotations.SerializedName;

/**
 * A user's public profile.
 */
public class ProfileResponseData {
    private String id;
    private String firstName;
    private String lastName;
    private String email;
    private String country;
    /**
     * Maps the JSON key account_type onto the camel-case field.
     */
    @SerializedName("account_type")
    private String accountType;
    private String state;
    private String city;
    private String birthDate;
    /**
     * Stays 0 when the data has no value for it.
     */
    private int shamars;
    private Avatar avatar;

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getCountry() {
        return country;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getState() {
        return state;
    }

    public String getCity() {
        return city;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public int getShamars() {
        return shamars;
    }

    public Avatar getAvatar() {
        return avatar;
    }

    /**
     * First and last name joined by a space.
     */
    public String getName() {
        // A missing part prints as "null": a firstName of Ann with a null lastName gives "Ann
        // null".
        return firstName + " " + lastName;
    }
}
