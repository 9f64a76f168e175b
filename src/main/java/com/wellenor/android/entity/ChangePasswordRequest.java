package com.wellenor.android.entity;

/**
 * Body of change-password: the password in use and the one that replaces it.
 */
public class ChangePasswordRequest {
    private String currentPassword;
    private String newPassword;

    public void setCurrentPassword(String currentPassword) {
        this.currentPassword = currentPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }
}
