/*
 * Reads the email field of the forgot-password screen, reports whether it is blank, and copies its
 * text into a ForgotPasswordRequest. Both methods read the field's live text when they are called,
 * so their results reflect whatever the user has typed up to that moment.
 */
package com.wellenor.android.helper;

import android.text.TextUtils;
import android.widget.EditText;

import com.wellenor.android.R;
import com.wellenor.android.activity.ForgotActivity;
import com.wellenor.android.entity.ForgotPasswordRequest;

public class ForgotPasswordHelper {

    private ForgotActivity activity;
    private EditText email;

    public ForgotPasswordHelper(ForgotActivity activity) {
        this.activity = activity;

        this.email = (EditText) activity.findViewById(R.id.email_forgot);
    }

    /**
     * Returns one newline-terminated message per problem, and an empty string when the field is
     * filled.
     */
    public String validate() {
        StringBuilder sb = new StringBuilder();
        if (TextUtils.isEmpty(email.getText().toString())) {
            sb.append(activity.getString(R.string.fill_in_email)).append("\n");
        }
        return sb.toString();
    }

    /**
     * Copies the text exactly as typed, without trimming. Whitespace-only input passes validate,
     * because TextUtils.isEmpty only checks for zero length, and it is sent unchanged.
     */
    public ForgotPasswordRequest getRequest() {
        ForgotPasswordRequest request = new ForgotPasswordRequest();
        request.setEmail(email.getText().toString());
        return request;
    }
}
