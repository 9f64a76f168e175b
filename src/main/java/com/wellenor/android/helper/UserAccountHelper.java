package com.wellenor.android.helper;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellenor.android.R;
import com.wellenor.android.activity.UserAccountActivity;
import com.wellenor.android.entity.UploadAvatarRequest;
import com.wellenor.android.entity.UserAccount;
import com.wellenor.android.request.MediaRequest;

import org.apache.commons.io.FilenameUtils;

import java.util.Locale;

/**
 * Shows an account in the sign-up/edit form and reads it back. Artist accounts (matched
 * case-insensitively) also have phone, location and birth date; other types leave those empty.
 */
public class UserAccountHelper {

    private UserAccountActivity activity;
    private UserAccount account;
    private boolean artist;
    private int year, month, day;

    private ImageView image;
    private EditText firstName;
    private EditText lastName;
    private EditText email;
    private EditText password;
    private EditText phone;
    private EditText country;
    private EditText state;
    private EditText city;
    private TextView birthDate;

    /**
     * Call after the activity's layout is set.
     */
    public UserAccountHelper(UserAccountActivity activity, UserAccount account) {
        this.activity = activity;
        this.account = account;
        this.artist = "artist".equalsIgnoreCase(account.getAccountType());

        image = (ImageView) activity.findViewById(R.id.iv_user_account_image);
        firstName = (EditText) activity.findViewById(R.id.et_user_account_first_name);
        lastName = (EditText) activity.findViewById(R.id.et_user_account_last_name);
        email = (EditText) activity.findViewById(R.id.et_user_account_email);
        password = (EditText) activity.findViewById(R.id.et_user_account_password);
        phone = (EditText) activity.findViewById(R.id.et_user_account_phone);
        country = (EditText) activity.findViewById(R.id.et_user_account_country);
        state = (EditText) activity.findViewById(R.id.et_user_account_state);
        city = (EditText) activity.findViewById(R.id.et_user_account_city);
        birthDate = (TextView) activity.findViewById(R.id.tv_user_account_birth_date);

        activity.findViewById(R.id.ll_user_account_artist).setVisibility(artist ? View.VISIBLE : View.GONE);
        firstName.setText(account.getFirstName());
        lastName.setText(account.getLastName());
        email.setText(account.getEmail());
        phone.setText(account.getPhone());
        country.setText(account.getCountry());
        state.setText(account.getState());
        city.setText(account.getCity());
        birthDate.setText(account.getBirthDate());
        Bitmap avatar = MediaRequest.getLocalImage(account.getAvatarPath());
        if (avatar != null) {
            image.setImageBitmap(avatar);
        }
    }

    private boolean isNew() {
        return TextUtils.isEmpty(account.getId());
    }

    /**
     * Marks the hints of the fields that must be filled with an asterisk.
     */
    public void showMandatoryIndicator() {
        TextView[] fields = isNew()
                ? new TextView[]{firstName, lastName, email, password, phone, country, state, city, birthDate}
                : new TextView[]{firstName, lastName, email, phone, country, state, city, birthDate};
        for (TextView field : fields) {
            field.setHint(field.getHint() + " *");
        }
    }

    /**
     * Returns one message per empty mandatory field, each ending in a newline; an empty string means
     * the form passes. The password is mandatory only for a new account.
     */
    public String validate() {
        StringBuilder sb = new StringBuilder();
        check(sb, firstName, R.string.fill_in_first_name);
        check(sb, lastName, R.string.fill_in_last_name);
        check(sb, email, R.string.fill_in_email);
        if (isNew()) {
            check(sb, password, R.string.fill_in_password);
        }
        if (artist) {
            check(sb, phone, R.string.fill_in_phone);
            check(sb, country, R.string.fill_in_country);
            check(sb, state, R.string.fill_in_state);
            check(sb, city, R.string.fill_in_city);
            check(sb, birthDate, R.string.fill_in_birth_date);
        }
        return sb.toString();
    }

    private void check(StringBuilder sb, TextView field, int messageId) {
        if (TextUtils.isEmpty(field.getText().toString().trim())) {
            sb.append(activity.getString(messageId)).append("\n");
        }
    }

    /**
     * The account with the form's values. An empty password is left out, so an edit keeps the old
     * one.
     */
    public UserAccount getAccount() {
        account.setFirstName(firstName.getText().toString().trim());
        account.setLastName(lastName.getText().toString().trim());
        account.setEmail(email.getText().toString().trim());
        String newPassword = password.getText().toString();
        account.setPassword(TextUtils.isEmpty(newPassword) ? null : newPassword);
        account.setPhone(artist ? phone.getText().toString().trim() : "");
        account.setCountry(artist ? country.getText().toString().trim() : "");
        account.setState(artist ? state.getText().toString().trim() : "");
        account.setCity(artist ? city.getText().toString().trim() : "");
        account.setBirthDate(artist ? birthDate.getText().toString() : "");
        return account;
    }

    /**
     * Shows the chosen photo and prepares its upload.
     */
    public void setImage(Bitmap bitmap, String path) {
        image.setImageBitmap(bitmap);
        UploadAvatarRequest request = new UploadAvatarRequest();
        request.setFilename(FilenameUtils.getBaseName(path));
        request.setFileType(FilenameUtils.getExtension(path));
        request.setFilePath(path);
        account.setUploadAvatarRequest(request);
    }

    public void setYear(int year) {
        this.year = year;
    }

    /**
     * 1 to 12.
     */
    public void setMonth(int month) {
        this.month = month;
    }

    public void setDay(int day) {
        this.day = day;
    }

    /**
     * Shows the chosen date as MM/dd/yyyy, the form the app shows the server's dates in.
     */
    public void showBirthDate() {
        birthDate.setText(String.format(Locale.US, "%02d/%02d/%04d", month, day, year));
    }
}
