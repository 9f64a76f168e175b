/*
 * Shared base for the background tasks in this package. It keeps the Context that subclasses pass
 * to their request objects, and it offers helpers that subclasses call from doInBackground. The
 * helpers turn login or profile payloads into a UserAccount, reduce a failed Retrofit call to a
 * ResponseStatus, reformat server timestamps as MM/dd/yyyy and load images from local paths.
 */
package com.wellenor.android.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import com.wellenor.android.entity.LoginResponseData;
import com.wellenor.android.entity.ProfileResponseData;
import com.wellenor.android.entity.ResponseStatus;
import com.wellenor.android.entity.UserAccount;
import com.wellenor.android.request.MediaRequest;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;

import retrofit.RetrofitError;

public abstract class BaseTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Set once at construction. Subclasses build each AccountRequest, VideoRequest and similar
     * object with it, and GetImagesTask sends its broadcast through it.
     */
    protected Context context;

    public BaseTask(Context context) {
        this.context = context;
    }

    /**
     * Only an "artist" account type, compared ignoring case, copies phone, location, birth date
     * and avatar path. Any other type keeps id, names, email, type and shamars and sets the rest
     * to empty strings rather than null. A null account type, or a null avatar for an artist,
     * throws, and the calling task's catch then leaves FAIL.
     */
    protected UserAccount parseResponse(LoginResponseData data) {
        UserAccount userAccount = new UserAccount();

        if (data.getAccount_type().equalsIgnoreCase("artist")) {
            userAccount.setId(data.getId());
            userAccount.setFirstName(data.getFirstName());
            userAccount.setLastName(data.getLastName());
            userAccount.setEmail(data.getEmail());
            userAccount.setPhone(data.getPhone());
            userAccount.setCountry(data.getCountry());
            userAccount.setAccountType(data.getAccount_type());
            userAccount.setState(data.getState());
            userAccount.setCity(data.getCity());
            // Birth date is stored already reformatted, or as an empty string when the timestamp
            // cannot be parsed.
            userAccount.setBirthDate(parseDate(data.getBirthDate()));
            userAccount.setShamars(data.getShamars());
            userAccount.setAvatarPath(data.getAvatar().getLocation());
        } else {
            userAccount.setId(data.getId());
            userAccount.setFirstName(data.getFirstName());
            userAccount.setLastName(data.getLastName());
            userAccount.setEmail(data.getEmail());
            userAccount.setAccountType(data.getAccount_type());
            userAccount.setShamars(data.getShamars());
            userAccount.setPhone("");
            userAccount.setCountry("");
            userAccount.setState("");
            userAccount.setCity("");
            userAccount.setBirthDate("");
            userAccount.setAvatarPath("");
        }
        return userAccount;
    }

    /**
     * Same mapping for profile data, where the account type getter is camel case. The artist
     * branch here sets no phone.
     */
    protected UserAccount parseResponse(ProfileResponseData data) {
        UserAccount userAccount = new UserAccount();

        if (data.getAccountType().equalsIgnoreCase("artist")) {
            userAccount.setId(data.getId());
            userAccount.setFirstName(data.getFirstName());
            userAccount.setLastName(data.getLastName());
            userAccount.setEmail(data.getEmail());
            userAccount.setCountry(data.getCountry());
            userAccount.setAccountType(data.getAccountType());
            userAccount.setState(data.getState());
            userAccount.setCity(data.getCity());
            userAccount.setBirthDate(parseDate(data.getBirthDate()));
            userAccount.setShamars(data.getShamars());
            userAccount.setAvatarPath(data.getAvatar().getLocation());
        } else {
            userAccount.setId(data.getId());
            userAccount.setFirstName(data.getFirstName());
            userAccount.setLastName(data.getLastName());
            userAccount.setEmail(data.getEmail());
            userAccount.setAccountType(data.getAccountType());
            userAccount.setShamars(data.getShamars());
            userAccount.setPhone("");
            userAccount.setCountry("");
            userAccount.setState("");
            userAccount.setCity("");
            userAccount.setBirthDate("");
            userAccount.setAvatarPath("");
        }
        return userAccount;
    }

    /**
     * No HTTP response, as on a network error, gives FAIL. So does any status code other than 400
     * or 401. A 401 gives UNAUTHORIZED. For a 400 the body is read as UTF-8 and matched by parse,
     * and an empty body or a read error leaves FAIL.
     */
    protected ResponseStatus parseErrorMessage(RetrofitError cause) {
        ResponseStatus status = ResponseStatus.FAIL;
        if (cause.getResponse() != null) {
            switch (cause.getResponse().getStatus()) {
                case 400:
                    try {
                        String msg = IOUtils.toString(cause.getResponse().getBody().in(), "UTF-8");
                        if (!TextUtils.isEmpty(msg)) {
                            status = parse(msg);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    break;
                case 401:
                    status = ResponseStatus.UNAUTHORIZED;
                    break;
            }
        }
        return status;
    }

    /**
     * Matches known server messages by substring, case-sensitive, in this order, so the first
     * match wins. Text that matches none of them gives FAIL.
     */
    private ResponseStatus parse(String msg) {
        if (msg.contains("This email is in use")) {
            return ResponseStatus.EMAIL_ALREADY_USED;
        }
        if (msg.contains("UserAccount is not active")) {
            return ResponseStatus.ACCOUNT_NOT_ACTIVE;
        }
        if (msg.contains("Password or username are incorrect")) {
            return ResponseStatus.WRONG_PASSWORD;
        }
        if (msg.contains("Not a valid country")) {
            return ResponseStatus.COUNTRY_INVALID;
        }
        if (msg.contains("Not a valid state")) {
            return ResponseStatus.STATE_INVALID;
        }
        return ResponseStatus.FAIL;
    }

    /**
     * Uses MediaRequest's static loader. An empty or null path, or any exception while loading,
     * yields null.
     */
    protected Bitmap getLocalBitmap(String location) {
        MediaRequest mediaRequest = new MediaRequest(context);
        Bitmap bitmap = null;
        try {
            if (!TextUtils.isEmpty(location)) {
                bitmap = MediaRequest.getLocalImage(location);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private String encodeBitmap(Bitmap bitmap) {
        String imageString = "";
        if (bitmap != null) {
            bitmap = scaleDown(bitmap, 512);
            ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOS);
            imageString = Base64.encodeToString(byteArrayOS.toByteArray(), Base64.NO_WRAP);
        }
        return "data:image/jpeg;base64," + imageString;
    }

    private Bitmap scaleDown(Bitmap realImage, float maxImageSize) {
        float ratio = Math.min(
                maxImageSize / realImage.getWidth(),
                maxImageSize / realImage.getHeight());
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());
        return Bitmap.createScaledBitmap(realImage, width,
                height, true);
    }

    /**
     * Returns an empty string for null or unparsable input, because every exception is swallowed.
     */
    protected String parseDate(String timestamp) {
        String birthDate = "";
        try {
            // Cuts off fractions and zone text: "1990-05-14T00:00:00.000Z" (24 chars) becomes
            // "1990-05-14T00:00:00Z" and then parses. A string of exactly 20 chars is kept as is.
            if (timestamp.length() > 20) {
                timestamp = timestamp.substring(0, 19) + "Z";
            }
            // The output formatter below has no zone set, so it uses the device zone. Midnight UTC
            // would then show the previous day west of UTC (at UTC-5 it is 19:00 on 05/13).
            // Starting from noon, any offset up to twelve hours stays on 05/14.
            timestamp = timestamp.replace("T00:", "T12:");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = dateFormat.parse(timestamp);
            dateFormat = new SimpleDateFormat("MM/dd/yyyy");
            birthDate = dateFormat.format(date);
        } catch (Exception e) {
        }
        return birthDate;
    }
}
