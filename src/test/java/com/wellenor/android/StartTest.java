/*
 * Checks the launcher path through the login screen. On a first start the login screen opens the
 * guide and clears the tutorial flag, and the guide closes only after a swipe past its last page.
 * A later start, with the tutorial off and a token stored, opens the main screen directly. drag
 * imitates a finger swipe using the pager's fake-drag calls.
 */
package com.wellenor.android;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.wellenor.android.activity.GuideActivity;
import com.wellenor.android.activity.LoginActivity;
import com.wellenor.android.activity.MainActivity;
import com.wellenor.android.util.PreferencesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher screen, the guide on a first start, and straight to the feed later.
 */
public class StartTest extends AppTestCase {

    private static Intent launcherIntent() {
        // The same action and category the home launcher uses to start the app.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void firstStartShowsTheGuideUntilScrolledPastItsLastPage() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, launcherIntent()).setup();
        LoginActivity login = controller.get();
        GuideActivity guide = follow(login, GuideActivity.class);
        // The flag is already cleared once the guide has opened, which is why returning to the
        // login screen does not open it again.
        assertFalse(PreferencesUtil.getInstance(login).showTutorial());

        ViewPager pager = (ViewPager) guide.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // With three pages, two swipes move from page 0 to page 2 without finishing the guide;
        // only the third swipe, past the last page, finishes it.
        for (int page = 0; page < 2; page++) {
            drag(pager);
            assertFalse(guide.isFinishing());
        }
        assertEquals(2, pager.getCurrentItem());
        drag(pager);
        assertTrue(guide.isFinishing());

        // Coming back to the login screen does not open the guide again.
        controller.pause().resume();
        // Pausing and resuming the login screen starts no activity.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    /** Swipes one page width to the left, in small steps, as a finger does. */
    private static void drag(ViewPager pager) {
        pager.beginFakeDrag();
        for (int step = 0; step < 10; step++) {
            // Ten steps of a tenth of the width each add up to one page width leftward; idling
            // after each step lets the pager process the move.
            pager.fakeDragBy(-pager.getWidth() / 10f);
            ShadowLooper.idleMainLooper();
        }
        pager.endFakeDrag();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void laterStartWithATokenOpensTheFeed() {
        // Both preferences are set before launch, because the login screen decides where to go
        // when it starts.
        preferences().setShowTutorial(false);
        preferences().setHeaderToken("a-token");

        LoginActivity login = launch(LoginActivity.class, launcherIntent());
        follow(login, MainActivity.class);
    }
}
