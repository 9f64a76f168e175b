/*
 * Reads and writes app settings and the signed-in user in the default SharedPreferences, each
 * under a fixed key, committing writes with apply(). The user account is stored as Gson JSON and
 * the profile image as Base64 of a JPEG. clear() removes every key, including the token and the
 * image. getInstance keeps the first instance it creates.
 */
package com.wellenor.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.wellenor.android.entity.UserAccount;

import java.io.ByteArrayOutputStream;

public class PreferencesUtil {

    private static PreferencesUtil instance;
    private Context context;
    private SharedPreferences preferences;

    public PreferencesUtil(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static PreferencesUtil getInstance(Context context) {
        if (instance == null) {
            // Built from the first context passed in. Later calls return this instance and ignore
            // their context argument.
            instance = new PreferencesUtil(context);
        }
        return instance;
    }

    public boolean showTutorial() {
        return preferences.getBoolean("show_tutorial", true);
    }

    public void setShowTutorial(boolean showTutorial) {
        preferences.edit().putBoolean("show_tutorial", showTutorial).apply();
    }

    /**
     * Passing null writes a null string, which SharedPreferences treats as removing the key.
     * getUser then reads the empty default, which Gson turns into null.
     */
    public void setUserAccount(UserAccount userAccount) {
        String userJson = null;
        if (userAccount != null) {
            userJson = new Gson().toJson(userAccount);
        }
        preferences.edit().putString("user", userJson).apply();
    }

    public UserAccount getUser() {
        String userJson = preferences.getString("user", "");
        return new Gson().fromJson(userJson, UserAccount.class);
    }

    public void setHeaderToken(String token) {
        // Stored with the "JWT " prefix already added, so getHeaderToken returns a value ready for
        // an authorization header, or an empty string when none is stored.
        preferences.edit().putString("token", "JWT " + token).apply();
    }

    public String getHeaderToken() {
        return preferences.getString("token", "");
    }

    public void setUserImage(Bitmap image) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Compressed at full quality; the JPEG bytes are then Base64-encoded so they fit in a
        // string preference.
        image.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream .toByteArray();
        String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
        preferences.edit().putString("user_image", encoded).apply();
    }

    public Bitmap getUserImage() {
        String image = preferences.getString("user_image", "");
        Bitmap bitmap = null;
        // Without a stored image this returns null. Undecodable bytes also give null from
        // decodeByteArray.
        if (!TextUtils.isEmpty(image)) {
            byte[] b = Base64.decode(image, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
        }
        return bitmap;
    }

    public int getSelectedCamera() {
        // Defaults to 0 when no camera has been saved.
        return preferences.getInt("camera", 0);
    }

    public void setSelectedCamera(int camera) {
        preferences.edit().putInt("camera", camera).apply();
    }

    public void enableNotifications(boolean enable) {
        preferences.edit().putBoolean("notifications", enable).apply();
    }

    public boolean enableNotifications() {
        // Notifications count as enabled until set otherwise.
        return preferences.getBoolean("notifications", true);
    }

    public boolean showUploadTerms() {
        return preferences.getBoolean("show_upload_terms", true);
    }

    public void showUploadTerms(boolean showUploadTerms) {
        preferences.edit().putBoolean("show_upload_terms", showUploadTerms).apply();
    }

    public void clear() {
        preferences.edit().clear().apply();
    }
}
