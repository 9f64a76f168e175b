/*
 * Holds the login answer as read by deserialization. Having no setters, its fields come only from
 * that data.
 */
package com.wellenor.android.entity;

/**
 * The user as the login answer carries it, with the session token. account_type keeps the JSON
 * key as its name.
 */
public class LoginResponseData {
    private String id;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * The phone is not part of ProfileResponseData.
     */
    private String phone;
    private String country;
    private String account_type;
    private String state;
    private String city;
    private String birthDate;
    /**
     * Stays 0 when the answer has no value for it.
     */
    private int shamars;
    private Avatar avatar;
    /**
     * The session token; ProfileResponseData has no such field, so only the login answer provides
     * it.
     */
    private String token;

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

    public String getPhone() {
        return phone;
    }

    public String getCountry() {
        return country;
    }

    public String getAccount_type() {
        return account_type;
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

    public String getToken() {
        return token;
    }
}
