/*
 * Carries only the email address the password reset is requested for.
 */
package com.wellenor.android.entity;

/**
 * Body of start-reset-password.
 */
public class ForgotPasswordRequest {
    private String email;

    public void setEmail(String email) {
        this.email = email;
    }
}
