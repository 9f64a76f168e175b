/*
 * Walks through creating and editing accounts: choosing fan or artist in the account-type popup,
 * the form's lists of missing fields, the server refusing a used email or a bad country or state,
 * a save that finishes while the form is paused, and editing an existing profile with a new
 * avatar. pickPhoto supplies a photo from the camera or the gallery after answering the permission
 * request, with the Media provider registered to answer the media store. The LoginTest helpers tap
 * views and dialog buttons by their text.
 */
package com.wellenor.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.wellenor.android.activity.AccountTypeActivity;
import com.wellenor.android.activity.LoginActivity;
import com.wellenor.android.activity.MainActivity;
import com.wellenor.android.activity.ProfileActivity;
import com.wellenor.android.activity.UserAccountActivity;
import com.wellenor.android.entity.UserAccount;
import com.wellenor.android.util.PictureUtil;
import com.wellenor.android.util.PreferencesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static com.wellenor.android.LoginTest.tap;
import static com.wellenor.android.LoginTest.tapDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign up as a fan and as an artist, and edit the profile with a new avatar.
 */
public class UserAccountTest extends AppTestCase {

    /**
     * Joins the text of each string id, each followed by a newline, to match the single dialog
     * message that lists missing fields; two ids give "first\nsecond\n".
     */
    private static String texts(int... ids) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids) {
            sb.append(text(id)).append("\n");
        }
        return sb.toString();
    }

    /** Picks the account type in the popup and opens the form it starts. */
    private static UserAccountActivity chooseType(AccountTypeActivity types, int typeId) {
        // Tapping the prompt opens the popup; tapping a type there closes the type screen and
        // opens the form.
        tap(types, R.string.select_account_type);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        tap(popup.getContentView(), typeId);
        assertTrue(types.isFinishing());
        return follow(types, UserAccountActivity.class);
    }

    /**
     * Pairs values with ids by index, so there must be at least as many values as ids.
     */
    private static void fill(Activity activity, int[] ids, String... values) {
        for (int i = 0; i < ids.length; i++) {
            type(activity, ids[i], values[i]);
        }
    }

    /**
     * The save answer comes back asynchronously, so the test waits until the dialog shows the
     * expected message.
     */
    private static void save(Activity activity, int messageId) throws Exception {
        tap(activity, R.string.save);
        waitFor(() -> text(messageId).equals(dialogMessage()));
    }

    /** The device's media store, asked by Android 11+ to scan a camera's target file: it keeps the file. */
    public static class Media extends ContentProvider {
        /**
         * Every call gets back a Bundle whose EXTRA_STREAM is a file Uri made from arg as a path;
         * the other operations return empty defaults.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Taps the photo, grants what it asks as the user would, and answers the camera or gallery. */
    private static void pickPhoto(UserAccountActivity form, boolean camera) throws Exception {
        click(form, R.id.iv_user_account_image);
        ShadowActivity.PermissionsRequest asked = shadowOf(form).getLastRequestedPermission();
        // The permission request also starts an activity; taking it off the queue here makes the
        // next getNextStartedActivity return the camera or gallery intent.
        shadowOf(form).getNextStartedActivity(); // the permission dialog
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // Zero-filled results mean every asked permission is granted.
        form.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        // The provider is registered before the choice is tapped, so it is in place when the form
        // starts the camera or gallery.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        tapDialog(camera ? R.string.take_photo : R.string.choose_from_gallery);

        Intent intent = shadowOf(form).getNextStartedActivity();
        byte[] png = Files.readAllBytes(Paths.get("stubs/images/red.png"));
        Intent data = null;
        if (camera) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.getAction());
            // For the camera, the PNG is written to the path the form passed as EXTRA_OUTPUT, and
            // no data intent is returned.
            Files.write(Paths.get(((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), png);
        } else {
            assertEquals(Intent.ACTION_GET_CONTENT, intent.getAction());
            // For the gallery, a content Uri is returned, and the resolver serves the PNG bytes
            // for that Uri.
            data = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
            shadowOf(form.getContentResolver()).registerInputStream(data.getData(), new ByteArrayInputStream(png));
        }
        shadowOf(form).receiveResult(intent, Activity.RESULT_OK, data);
        // The 16-pixel photo shows, resized to 512.
        ImageView image = (ImageView) form.findViewById(R.id.iv_user_account_image);
        assertEquals(512, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    private static final int[] NAMES = {R.id.et_user_account_first_name, R.id.et_user_account_last_name,
            R.id.et_user_account_email, R.id.et_user_account_password};

    @Test
    public void signUpAsAFan() throws Exception {
        preferences().setShowTutorial(false);
        LoginActivity login = launch(LoginActivity.class);
        tap(login, R.string.sign_up);
        AccountTypeActivity types = follow(login, AccountTypeActivity.class);

        tap(types, R.string.terms);
        Dialog terms = ShadowDialog.getLatestDialog();
        // Opened from the type screen, the terms dialog hides its accept button and offers only
        // OK.
        assertEquals(View.GONE, terms.findViewById(R.id.acceptBtn).getVisibility());
        tapDialog(R.string.ok);
        assertFalse(terms.isShowing());

        UserAccountActivity form = chooseType(types, R.string.fan);
        // The fan type reaches the form as an extra, and the artist section stays hidden.
        assertEquals("fan", form.getIntent().getStringExtra("type"));
        assertEquals(View.GONE, form.findViewById(R.id.ll_user_account_artist).getVisibility());
        // Saving an empty fan form lists four missing fields in order.
        tap(form, R.string.save);
        assertEquals(texts(R.string.fill_in_first_name, R.string.fill_in_last_name, R.string.fill_in_email,
                R.string.fill_in_password), dialogMessage());

        fill(form, NAMES, "Lia", "Moss", "ada.quill@example.com", "lia-pass");
        // The first email is already registered on the server, so the save is refused; changing
        // only the email then creates the account.
        save(form, R.string.alert_email_in_use);
        type(form, R.id.et_user_account_email, "lia.moss@example.com");
        save(form, R.string.account_created_info);
        assertEquals("", server.getAvatarLocation("lia.moss@example.com"));
        tapDialog(android.R.string.ok);
        assertTrue(form.isFinishing());
    }

    @Test
    public void aSaveThatEndsWhileTheFormIsAwayReportsOnReturn() throws Exception {
        // Built directly with the type extra, which skips the account-type screen.
        ActivityController<UserAccountActivity> form =
                Robolectric.buildActivity(UserAccountActivity.class, new Intent().putExtra("type", "fan")).setup();
        fill(form.get(), NAMES, "Lia", "Moss", "lia.moss@example.com", "lia-pass");
        // The save is tapped while the form is away, and its result dialog must appear after the
        // form returns.
        awayAndBack(form, () -> tap(form.get(), R.string.save));
        waitFor(() -> text(R.string.account_created_info).equals(dialogMessage()));
    }

    @Test
    public void signUpAsAnArtistWithBirthDateAndPhoto() throws Exception {
        UserAccountActivity form = chooseType(launch(AccountTypeActivity.class), R.string.artist);
        assertEquals(View.VISIBLE, form.findViewById(R.id.ll_user_account_artist).getVisibility());
        fill(form, NAMES, "Rey", "Cruz", "rey.cruz@example.com", "rey-pass");
        // Artists must fill five more fields, listed in this order.
        tap(form, R.string.save);
        assertEquals(texts(R.string.fill_in_phone, R.string.fill_in_country, R.string.fill_in_state,
                R.string.fill_in_city, R.string.fill_in_birth_date), dialogMessage());

        click(form, R.id.tv_user_account_birth_date);
        ((android.app.DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1995, 6, 9);
        // The date picker's month is zero-based, so 6 is July and the field shows 07/09/1995.
        tapDialog(android.R.string.ok);
        assertEquals("07/09/1995", ((TextView) form.findViewById(R.id.tv_user_account_birth_date)).getText().toString());
        pickPhoto(form, false);

        fill(form, new int[]{R.id.et_user_account_phone, R.id.et_user_account_country, R.id.et_user_account_state,
                R.id.et_user_account_city}, "7875550199", "Atlantis", "Ponce", "Ponce");
        // The country Atlantis is refused; Puerto Rico with the state Texas is refused next; Ponce
        // as the state is then accepted.
        save(form, R.string.alert_country_invalid);
        type(form, R.id.et_user_account_country, "Puerto Rico");
        type(form, R.id.et_user_account_state, "Texas");
        save(form, R.string.alert_state_invalid);
        type(form, R.id.et_user_account_state, "Ponce");
        save(form, R.string.account_created_info);

        // Logging in stores the user, so the account type, birth date and state are checked as the
        // server returns them.
        logIn("rey.cruz@example.com", "rey-pass");
        UserAccount user = PreferencesUtil.getInstance(form).getUser();
        assertEquals("artist", user.getAccountType());
        assertEquals("07/09/1995", user.getBirthDate());
        assertEquals("Ponce", user.getState());
    }

    @Test
    public void editProfileWithANewAvatar() throws Exception {
        String email = "nora.vale@example.com";
        // The avatar location is read before editing, so a change can be detected afterwards.
        String oldAvatar = server.getAvatarLocation(email);
        MainActivity main = logIn(email, "nora-pass-1");
        tap(main, R.string.profile);
        ProfileActivity profile = follow(main, ProfileActivity.class);
        TextView name = (TextView) profile.findViewById(R.id.tv_profile_name);
        waitFor(() -> name.getText().toString().equals("Nora Vale"));
        click(profile, R.id.edit_btn);
        UserAccountActivity form = follow(profile, UserAccountActivity.class);
        // The form opens already filled from the profile.
        assertEquals("Nora", ((TextView) form.findViewById(R.id.et_user_account_first_name)).getText().toString());
        assertEquals("05/14/1990", ((TextView) form.findViewById(R.id.tv_user_account_birth_date)).getText().toString());

        // A profile carries no phone, so the form asks for it again.
        type(form, R.id.et_user_account_phone, "7875550111");
        type(form, R.id.et_user_account_city, "Mayaguez");
        pickPhoto(form, true);
        save(form, R.string.account_update);

        String avatar = server.getAvatarLocation(email);
        assertNotEquals(oldAvatar, avatar);
        // The uploaded avatar has the same bytes as the file at PictureUtil's default image path.
        assertArrayEquals(Files.readAllBytes(Paths.get(new PictureUtil().getDefaultImagePath())), server.getFile(avatar));
        UserAccount user = PreferencesUtil.getInstance(form).getUser();
        // The stored user shows the new city, and the first name is kept.
        assertEquals("Mayaguez", user.getCity());
        assertEquals("Nora", user.getFirstName());
        tapDialog(android.R.string.ok);
        assertTrue(form.isFinishing());
    }
}
