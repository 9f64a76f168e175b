/*
 * Keeps a reference to the profile screen passed to its constructor and does nothing else with it.
 */
package com.wellenor.android.helper;

import com.wellenor.android.activity.ProfileActivity;

public class ProfileHelper {

    private ProfileActivity activity;

    public ProfileHelper(ProfileActivity activity) {
        this.activity = activity;
    }
}
