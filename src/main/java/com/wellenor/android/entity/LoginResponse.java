/*
 * Gson wrapper whose data field holds the login result.
 */
package com.wellenor.android.entity;

public class LoginResponse {
    private LoginResponseData data;

    public LoginResponseData getData() {
        return data;
    }
}
