/*
 * Runs app calls straight from the test instead of through a screen: a password change done as a
 * background task, the main notification shown and then cancelled through the notification helper,
 * and the transfer helper's client along with its byte formatting. Each test relies on the shared
 * base class's login and waitFor helpers, which give it a session and let asynchronous results
 * arrive before the asserts run.
 */
package com.wellenor.android;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.wellenor.android.activity.MainActivity;
import com.wellenor.android.entity.ChangePasswordRequest;
import com.wellenor.android.entity.ResponseStatus;
import com.wellenor.android.task.ChangePasswordTask;
import com.wellenor.android.util.AWSUtil;
import com.wellenor.android.util.NotificationUtil;
import com.wellenor.android.util.PreferencesUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The calls that no screen makes yet work when called.
 */
public class NoScreenCallsTest extends AppTestCase {

    @Test
    public void changePasswordRejectsAWrongCurrentOneThenChangesIt() throws Exception {
        // Both password attempts go against the same logged-in account, so the wrong current
        // password is refused before the right one is accepted.
        MainActivity main = logIn("nora.vale@example.com", "nora-pass-1");
        assertEquals(ResponseStatus.FAIL, changePassword(main, "wrong-pass", "new-pass"));
        assertEquals(ResponseStatus.SUCCESS, changePassword(main, "nora-pass-1", "new-pass"));

        // Clearing the stored preferences drops the session, so the login that follows shows the
        // server now accepts the new password.
        PreferencesUtil.getInstance(main).clear();
        logIn("nora.vale@example.com", "new-pass");
    }

    /**
     * The callback writes the status into a one-element array because a lambda cannot assign a
     * local variable; waitFor holds until that slot is filled, so the method never returns null.
     */
    private static ResponseStatus changePassword(Context context, String current, String next) throws Exception {
        ChangePasswordRequest request = new ChangePasswordRequest();
        request.setCurrentPassword(current);
        request.setNewPassword(next);
        ResponseStatus[] result = new ResponseStatus[1];
        new ChangePasswordTask(context, status -> result[0] = status).execute(request);
        waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void mainNotificationOpensTheFeedAndIsCancelled() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager manager =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Two calls in a row leave a single notification, so the second replaces the first; the
        // asserts then check that the remaining one has the second call's title and text,
        // auto-cancels and opens the main screen.
        NotificationUtil.getInstance().showMainNotification(app, "Old", "Old text");
        NotificationUtil.getInstance().showMainNotification(app, "New video", "Nora posted a video");

        List<Notification> shown = manager.getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
        assertEquals("New video", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Nora posted a video", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        NotificationUtil.getInstance().cancelMainNotification(app);
        assertEquals(0, manager.size());
    }

    @Test
    public void awsTransferUtilityBuildsAndBytesCountInUnits() {
        assertNotNull(AWSUtil.getTransferUtility(RuntimeEnvironment.getApplication()));
        // Robolectric's default locale is en-US, so the decimal separator is a point.
        assertEquals("1.50 KB", AWSUtil.getBytesString(1536));
        // Worked values: 1536 / 1024 = 1.5, printed with two decimals as 1.50 KB; 614400 / 1048576
        // ≈ 0.586, printed as 0.59 MB; 512 << 30 is half of 2^40, printed as 0.50 TB; at 512 << 40
        // the result is expected to be empty, so the units stop at terabytes.
        assertEquals("0.59 MB", AWSUtil.getBytesString(614400));
        assertEquals("0.50 TB", AWSUtil.getBytesString(512L << 30));
        assertEquals("", AWSUtil.getBytesString(512L << 40));
    }
}
