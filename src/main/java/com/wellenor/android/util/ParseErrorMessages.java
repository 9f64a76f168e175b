/*
 * Maps server error text to a ResponseStatus by substring: email-in-use text first, then
 * inactive-account text, otherwise FAIL. The message must not be null.
 */
package com.wellenor.android.util;

import com.wellenor.android.entity.ResponseStatus;

public class ParseErrorMessages {

    public static ResponseStatus parse(String message) {
        if (message.contains("This email is in use")) {
            return ResponseStatus.EMAIL_ALREADY_USED;
        } else if (message.contains("UserAccount is not active")) {
            return ResponseStatus.ACCOUNT_NOT_ACTIVE;
        }
        return ResponseStatus.FAIL;
    }
}
