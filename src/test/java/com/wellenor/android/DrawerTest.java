/*
 * Checks the drawer for three kinds of user. An artist toggles the notification box, which queues
 * one OneSignal subscription change, and opens profile, contact and the record/videos screens. A
 * fan gets the account-type alert, and a guest gets the login alert with no preference or queue
 * change. lastSubscription reads the newest queued OneSignal task by reflection. alert closes any
 * open dialog before a click, so the message it returns belongs to that click.
 */
package com.wellenor.android;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.onesignal.OneSignal;
import com.wellenor.android.activity.MainActivity;
import com.wellenor.android.activity.ProfileActivity;
import com.wellenor.android.activity.UploadVideoActivity;
import com.wellenor.android.util.PreferencesUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer's header, notifications box and entries for an artist, a fan and a guest.
 */
public class DrawerTest extends AppTestCase {

    /** The choice OneSignal got last: not initialised here, it queues the calls. */
    private static Object lastSubscription() {
        // Walks the whole queue, keeping the inner task of the last entry.
        Object last = null;
        for (Object task : OneSignal.taskQueueWaitingForInit) {
            last = ReflectionHelpers.getField(task, "innerTask");
        }
        // The field holds the enable flag captured by that task; artistDrawer expects false after
        // unchecking the box.
        return ReflectionHelpers.getField(last, "val$enable");
    }

    /** Closes the dialog showing, clicks, and gives the message of the dialog the click opened. */
    private static String alert(Runnable click) {
        // Without this dismissal, a click that opens no dialog would still report the earlier
        // dialog's message. dialogMessage returns null once the latest dialog is closed.
        if (ShadowDialog.getLatestDialog() != null) {
            ShadowDialog.getLatestDialog().dismiss();
        }
        click.run();
        return dialogMessage();
    }

    @Test
    public void artistDrawer() throws Exception {
        MainActivity main = logIn("nora.vale@example.com", "nora-pass-1");
        CheckBox box = (CheckBox) main.findViewById(R.id.cb_drawer_notification);
        // Taking the size before the click lets the check below prove that exactly one task was
        // queued.
        int queued = OneSignal.taskQueueWaitingForInit.size();
        box.performClick();
        // The box starts checked for a logged-in artist, so one click turns notifications off.
        assertFalse(PreferencesUtil.getInstance(main).enableNotifications());
        assertEquals(queued + 1, OneSignal.taskQueueWaitingForInit.size());
        assertEquals(false, lastSubscription());

        main.onDrawerProfileClick(null);
        ProfileActivity profile = follow(main, ProfileActivity.class);
        // The edit button shows because this is the logged-in artist's own profile.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.edit_btn).getVisibility());
        main.onDrawerContactClick(null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The contact entry wraps its mail intent in a chooser, so the real intent sits in
        // EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());

        main.onDrawerRecordClick(null);
        UploadVideoActivity upload = follow(main, UploadVideoActivity.class);
        // Record and videos each finish the screen they leave rather than stacking on top of it.
        assertTrue(main.isFinishing());
        upload.onDrawerVideosClick(null);
        follow(upload, MainActivity.class);
        assertTrue(upload.isFinishing());
    }

    @Test
    public void fanGetsTheAccountAlert() throws Exception {
        MainActivity fan = logIn("ivo.penn@example.com", "ivo-pass-4");
        String accountAlert = fan.getString(R.string.account_type_alert);
        assertEquals(accountAlert, alert(() -> fan.onDrawerProfileClick(null)));
        assertEquals(accountAlert, alert(() -> fan.onDrawerRecordClick(null)));
        // Neither entry starts a screen for a fan; only the alert appears.
        assertNull(shadowOf(fan).getNextStartedActivity());
    }

    @Test
    public void guestGetsTheLoginAlert() {
        MainActivity guest = skipLogin();
        String loginAlert = guest.getString(R.string.you_need_login);
        int queued = OneSignal.taskQueueWaitingForInit.size();
        CheckBox box = (CheckBox) guest.findViewById(R.id.cb_drawer_notification);
        // The guest's click is refused: the box stays unchecked, the stored preference stays on,
        // and no OneSignal task is added.
        assertEquals(loginAlert, alert(box::performClick));
        assertFalse(box.isChecked());
        assertTrue(PreferencesUtil.getInstance(guest).enableNotifications());
        assertEquals(queued, OneSignal.taskQueueWaitingForInit.size());
        assertEquals(loginAlert, alert(() -> guest.onDrawerRecordClick(null)));
        assertNull(shadowOf(guest).getNextStartedActivity());
    }
}
