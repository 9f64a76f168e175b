/*
 * Gson wrapper whose data field holds the profile sent by the server.
 */
package com.wellenor.android.entity;

public class ProfileResponse {
    private ProfileResponseData data;

    public ProfileResponseData getData() {
        return data;
    }
}
