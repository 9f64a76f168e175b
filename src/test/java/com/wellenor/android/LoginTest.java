/*
 * Drives the login, skip, forgot-password and log-off flows through their visible texts, as a user
 * would. tap finds a view whose text equals a string resource, climbs to the nearest ancestor with
 * a click listener, clicks it and runs the main looper. Checks on the first click's dialog need no
 * waiting. Alerts that depend on a stub request are awaited with awaitAlert. The tests also check
 * what is stored in preferences and which screen starts next.
 */
package com.wellenor.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellenor.android.activity.AccountTypeActivity;
import com.wellenor.android.activity.ForgotActivity;
import com.wellenor.android.activity.LoginActivity;
import com.wellenor.android.activity.MainActivity;
import com.wellenor.android.entity.UserAccount;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Log in, skip, forgot password and log off, from the login screen.
 */
public class LoginTest extends AppTestCase {

    /** Taps the view showing the text, or its clickable parent, as a finger does. */
    static void tap(View root, int textId) {
        // A text that no view shows makes find return null, and the loop below then throws.
        View view = find(root, text(textId));
        // Assumes some ancestor has a click listener; the climb does not stop at the root.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Runs the main-looper work that the click posted before the caller asserts anything.
        ShadowLooper.idleMainLooper();
    }

    static View find(View view, String text) {
        // Exact string equality, in depth-first order, so the first match in tree order wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        // The ViewGroup check in the condition means a leaf view ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void tap(Activity activity, int textId) {
        tap(activity.getWindow().getDecorView(), textId);
    }

    static void tapDialog(int textId) {
        // Searches only the dialog shown last.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), textId);
    }

    private LoginActivity login() {
        // The guide counts as already seen, so the login form shows at once.
        preferences().setShowTutorial(false);
        return launch(LoginActivity.class);
    }

    private static void awaitAlert(int messageId) throws Exception {
        // Retried by waitFor until the stub's answer produces the alert.
        waitFor(() -> text(messageId).equals(dialogMessage()));
    }

    @Test
    public void logInStoresTheUserAndTokenAndOpensTheFeed() throws Exception {
        MainActivity main = logIn("nora.vale@example.com", "nora-pass-1");

        UserAccount user = preferences().getUser();
        assertEquals("u01", user.getId());
        assertEquals("artist", user.getAccountType());
        assertEquals("05/14/1990", user.getBirthDate());
        assertEquals(server.getAvatarLocation("nora.vale@example.com"), user.getAvatarPath());
        // The token is "JWT " followed by one or more word characters.
        assertTrue(preferences().getHeaderToken().matches("JWT \\w+"));
        assertEquals("Nora Vale", ((TextView) main.findViewById(R.id.tv_drawer_name)).getText().toString());
    }

    @Test
    public void emptyFieldWrongPasswordAndInactiveAccountShowTheirAlerts() throws Exception {
        LoginActivity login = login();
        tap(login, R.string.login);
        // Each missing field adds its own line, each ending in a newline, and the lines come in
        // field order.
        assertEquals(text(R.string.fill_in_email) + "\n" + text(R.string.fill_in_password) + "\n", dialogMessage());
        type(login, R.id.et_login_email, "nora.vale@example.com");
        tap(login, R.string.login);
        // With the email filled in, only the password line remains.
        assertEquals(text(R.string.fill_in_password) + "\n", dialogMessage());

        type(login, R.id.et_login_password, "wrong");
        tap(login, R.string.login);
        awaitAlert(R.string.sign_in_error);

        type(login, R.id.et_login_email, "sam.idle@example.com");
        type(login, R.id.et_login_password, "sam-pass-6");
        tap(login, R.string.login);
        awaitAlert(R.string.alert_account_not_active);

        // No failure starts a screen or stores anything: the user is null and the token is the
        // empty string.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(preferences().getUser());
        assertEquals("", preferences().getHeaderToken());
    }

    @Test
    public void skipOpensTheFeedAsAGuest() {
        LoginActivity login = login();
        tap(login, R.string.skip);
        MainActivity main = follow(login, MainActivity.class);

        // Skip finishes the login screen instead of leaving it under the feed.
        assertTrue(login.isFinishing());
        assertNull(preferences().getUser());
        // A guest's drawer shows the app name instead of a user name.
        assertEquals(text(R.string.app_name), ((TextView) main.findViewById(R.id.tv_drawer_name)).getText().toString());
    }

    @Test
    public void forgotPasswordStartsTheResetAndClosesOnOk() throws Exception {
        LoginActivity login = login();
        tap(login, R.string.forgot_password);
        ForgotActivity forgot = follow(login, ForgotActivity.class);
        tap(forgot, R.string.terms);
        // Captured before the tap, because tapping OK could change which dialog counts as latest.
        Dialog terms = ShadowDialog.getLatestDialog();
        tapDialog(R.string.ok);
        assertFalse(terms.isShowing());

        type(forgot, R.id.email_forgot, "ivo.penn@example.com");
        tap(forgot, R.string.send);

        awaitAlert(R.string.success);
        // The stub records one reset request for this address.
        assertEquals(1, server.getResetRequests("ivo.penn@example.com"));
        // The screen stays open until the success alert's OK is tapped.
        assertFalse(forgot.isFinishing());
        tapDialog(android.R.string.ok);
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void forgotPasswordWithEmptyOrUnknownEmailShowsItsAlert() throws Exception {
        ForgotActivity forgot = launch(ForgotActivity.class);
        tap(forgot, R.string.send);
        assertEquals(text(R.string.fill_in_email) + "\n", dialogMessage());

        type(forgot, R.id.email_forgot, "nobody@example.com");
        tap(forgot, R.string.send);
        awaitAlert(R.string.email_error);
        // An unknown address produces no reset request at the stub.
        assertEquals(0, server.getResetRequests("nobody@example.com"));

        // Its sign-up button replaces it with the account type screen, whose sign-in closes.
        tap(forgot, R.string.sign_up);
        AccountTypeActivity types = follow(forgot, AccountTypeActivity.class);
        assertTrue(forgot.isFinishing());
        tap(types, R.string.sign_in);
        assertTrue(types.isFinishing());
    }

    @Test
    public void aLoginOrResetThatEndsWhileTheScreenIsAwayReportsOnReturn() throws Exception {
        preferences().setShowTutorial(false);
        // setup runs the lifecycle through resume before anything is typed.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        type(login.get(), R.id.et_login_email, "nora.vale@example.com");
        type(login.get(), R.id.et_login_password, "wrong");
        // The login task ends while the screen is paused, and the alert has to show after it
        // resumes.
        awayAndBack(login, () -> tap(login.get(), R.string.login));
        awaitAlert(R.string.sign_in_error);

        ActivityController<ForgotActivity> forgot = Robolectric.buildActivity(ForgotActivity.class).setup();
        type(forgot.get(), R.id.email_forgot, "ivo.penn@example.com");
        awayAndBack(forgot, () -> tap(forgot.get(), R.string.send));
        awaitAlert(R.string.success);
    }

    @Test
    public void logOffClearsThePreferencesAndOpensTheLoginScreenOnly() throws Exception {
        MainActivity main = logIn("teo.brandt@example.com", "teo-pass-2");
        // a birth year from 2000 to 2009 keeps its century
        assertEquals("08/30/2003", preferences().getUser().getBirthDate());
        // Logging off has to remove the stored user and token.
        tap(main, R.string.log_off);

        assertNull(preferences().getUser());
        assertEquals("", preferences().getHeaderToken());
        assertLoginScreenOnly(main);
    }

    @Test
    public void theLoginAlertsSecondOptionLogsOff() {
        MainActivity main = skipLogin();
        tap(main, R.string.profile);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.you_need_login), dialogMessage());
        // The first option only closes the alert and starts nothing.
        alert.findViewById(R.id.tv_dialog_option_1).performClick();
        assertFalse(alert.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());

        tap(main, R.string.profile);
        alert = ShadowDialog.getLatestDialog();
        // The second option logs off.
        alert.findViewById(R.id.tv_dialog_option_2).performClick();
        assertFalse(alert.isShowing());
        assertLoginScreenOnly(main);
    }

    /** The login screen was started as the only screen, and opens neither the guide nor the feed. */
    private static void assertLoginScreenOnly(Activity from) {
        // peek leaves the intent queued, so follow below can still take it.
        Intent next = shadowOf(from).peekNextStartedActivity();
        // Exactly these two flags and no others, which makes the login screen the only one in a
        // new task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        LoginActivity login = follow(from, LoginActivity.class);
        // With no user or token stored, the login screen starts neither the guide nor the feed.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
