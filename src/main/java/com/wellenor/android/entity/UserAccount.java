/*
 * Plain data holder whose fields Gson maps to JSON keys of the same name, except accountType and
 * the transient upload request. No setter checks its value, so null or empty values pass through
 * unchanged. UserAccountHelper fills it from the form.
 */
package com.wellenor.android.entity;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user. It is the JSON body of sign-up, login and edit, and is stored in the
 * preferences as JSON. The avatar upload request is kept in memory only.
 */
public class UserAccount {
    /**
     * Null or empty marks an account not yet created; UserAccountHelper then makes the password
     * mandatory and adds an asterisk to its hint.
     */
    private String id;
    private String firstName;
    private String lastName;
    private String email;
    private String password;
    private String phone;
    private String country;
    /**
     * The JSON key is account_type; UserAccountHelper compares this value with "artist", ignoring
     * case, to show the phone, location and birth-date fields.
     */
    @SerializedName("account_type")
    private String accountType;
    private String state;
    private String city;
    private String birthDate;
    private int shamars;
    private String avatarPath;
    /**
     * Gson skips transient fields, so the chosen photo is neither sent in the body nor kept across
     * a reload from the preferences; UserAccountHelper.setImage sets it.
     */
    private transient UploadAvatarRequest uploadAvatarRequest;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * First and last name joined by a space.
     */
    public String getName() {
        // A null part prints as "null", e.g. first "Ana" and last null give "Ana null".
        return firstName + " " + lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * There is no getter; the value reaches JSON only through Gson's field access.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public int getShamars() {
        return shamars;
    }

    public void setShamars(int shamars) {
        this.shamars = shamars;
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public UploadAvatarRequest getUploadAvatarRequest() {
        return uploadAvatarRequest;
    }

    public void setUploadAvatarRequest(UploadAvatarRequest uploadAvatarRequest) {
        this.uploadAvatarRequest = uploadAvatarRequest;
    }
}
