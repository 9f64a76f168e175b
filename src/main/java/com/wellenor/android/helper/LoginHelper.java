/*
 * Binds to the email and password fields of the login screen, reports which of them are blank, and
 * packs their text into a UserAccount. Both validate and getAccount read the fields at call time,
 * so each reflects the current input rather than the input when the helper was built.
 */
package com.wellenor.android.helper;

import android.text.TextUtils;
import android.widget.EditText;

import com.wellenor.android.R;
import com.wellenor.android.activity.LoginActivity;
import com.wellenor.android.entity.UserAccount;

public class LoginHelper {

    private LoginActivity activity;
    private EditText email;
    private EditText password;

    public LoginHelper(LoginActivity activity) {
        this.activity = activity;

        this.email = (EditText) activity.findViewById(R.id.et_login_email);
        this.password = (EditText) activity.findViewById(R.id.et_login_password);
        // Gives the password field the email field's typeface, so both inputs show the same font
        // even though a password input type can switch the font on its own.
        this.password.setTypeface(this.email.getTypeface());
    }

    /**
     * Checks email first, then password. With both empty, the result holds two newline-terminated
     * messages in that order; an empty string means both are filled.
     */
    public String validate() {
        StringBuilder sb = new StringBuilder();
        if (TextUtils.isEmpty(email.getText().toString())) {
            sb.append(activity.getString(R.string.fill_in_email)).append("\n");
        }
        if (TextUtils.isEmpty(password.getText().toString())) {
            sb.append(activity.getString(R.string.fill_in_password)).append("\n");
        }
        return sb.toString();
    }

    /**
     * Builds a fresh account on each call from the untrimmed field text. Only email and password
     * are set here.
     */
    public UserAccount getAccount() {
        UserAccount account = new UserAccount();
        account.setEmail(email.getText().toString());
        account.setPassword(password.getText().toString());
        return account;
    }
}
