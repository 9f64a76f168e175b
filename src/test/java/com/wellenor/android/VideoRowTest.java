/*
 * Exercises a feed row's playback, voting, reporting, sharing and profile link under Robolectric,
 * by clicking the views held in the row's VideoViewHolderItem and checking view state, shadow
 * video, dialog and toast state, sent broadcasts and what the test server recorded. Failure paths
 * stop the server before clicking again. The recycling cases rebind one row view through the
 * adapter's getView with a convertView, as the ListView does when it reuses rows.
 */
package com.wellenor.android;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.wellenor.android.activity.LoginActivity;
import com.wellenor.android.activity.MainActivity;
import com.wellenor.android.entity.VideoItem;
import com.wellenor.android.holder.VideoViewHolderItem;
import com.wellenor.android.task.VoteTask;
import com.wellenor.android.util.PreferencesUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Play, vote, report and share on a feed row, also after the list recycles the row.
 */
public class VideoRowTest extends AppTestCase {

    /** The first video row of the feed (v05, after the contents), bound as the list binds it. */
    private static VideoViewHolderItem videoRow(MainActivity main) throws Exception {
        ListView list = FeedTest.feed(main, R.id.lv_videos);
        FeedTest.scrollToEnd(main, list);
        // Index 3 must hold v05, so this assert fails early if the feed order changes instead of
        // letting a test act on a different video.
        assertEquals("v05", FeedTest.ids(list).get(3));
        return FeedTest.row(list, 3);
    }

    private static boolean filled(ImageView... icons) {
        for (ImageView icon : icons) {
            // Compares the resource id Robolectric recorded for the icon's drawable, so an icon
            // counts as filled only when it was set from ic_shamar_filled; with no icons passed
            // the loop is skipped and the result is true.
            if (shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.ic_shamar_filled) {
                return false;
            }
        }
        return true;
    }

    private static boolean voteBroadcast() {
        // Scans every broadcast the application has sent so far in the test, not only the latest
        // one.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (VoteTask.UPDATE_VOTE.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aRowPlaysPausesAndShowsThePlayIconAgainAtTheEnd() throws Exception {
        MainActivity main = skipLogin();
        ListView list = FeedTest.feed(main, R.id.lv_videos);
        // The first child is a content row, as the n02 video URI below shows; its holder is read
        // from the view tag.
        VideoViewHolderItem row = (VideoViewHolderItem) list.getChildAt(0).getTag();
        waitFor(() -> row.preview.getDrawable() != null);
        ShadowVideoView video = shadowOf(row.videoView);
        assertEquals(server.getBaseUrl() + "/files/contents/n02.mp4", video.getVideoURIString());

        row.preview.performClick();
        assertTrue(row.videoView.isPlaying());
        assertEquals(View.GONE, row.playIcon.getVisibility());
        // Simulates the start of a touch scroll, which is expected to pause the playing row and
        // bring the play icon back.
        main.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        assertEquals(View.VISIBLE, row.playIcon.getVisibility());

        row.playIcon.performClick();
        assertTrue(row.videoView.isPlaying());
        // A touch on a playing video pauses it; the second touch below leaves the video going
        // again before completion is signalled.
        row.videoView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        row.videoView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Calls the completion listener directly, with no media player, to stand in for the video
        // reaching its end.
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, row.playIcon.getVisibility());
        assertEquals(View.GONE, row.preview.getVisibility());
    }

    @Test
    public void aVoteFillsTheIconsAndTheServerKeepsIt() throws Exception {
        VideoViewHolderItem row = videoRow(logIn("ivo.penn@example.com", "ivo-pass-4"));
        // The starting total is 18, so a vote of 4 is expected to raise it to 22 (18 + 4).
        assertEquals("18 SHAMARS", row.shamars.getText().toString());

        row.vote4.performClick();
        assertTrue(filled(row.vote1, row.vote2, row.vote3, row.vote4));
        assertFalse(filled(row.vote5));
        waitFor(() -> "22 SHAMARS".equals(row.shamars.getText().toString()));
        assertEquals(4, server.getVote("ivo.penn@example.com", "v05"));
        assertTrue(voteBroadcast());

        // A vote the server does not take empties the icons again.
        server.stop();
        // The server is stopped, so this vote of 2 fails; its stored vote stays 4 and the first
        // icon is expected to go back to empty.
        row.vote2.performClick();
        waitFor(() -> !filled(row.vote1));
        assertEquals(4, server.getVote("ivo.penn@example.com", "v05"));
    }

    @Test
    public void aGuestVoteAsksToLogInAndSendsNothing() throws Exception {
        MainActivity main = skipLogin();
        VideoViewHolderItem row = videoRow(main);
        // Turned off here so the check further down can show that choosing to log in turns
        // notifications back on.
        PreferencesUtil.getInstance(main).enableNotifications(false);

        row.vote3.performClick();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.you_need_login), dialogMessage());
        assertFalse(filled(row.vote1));
        assertFalse(voteBroadcast());

        // The dialog's second option leads to the login screen.
        alert.findViewById(R.id.tv_dialog_option_2).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(PreferencesUtil.getInstance(main).enableNotifications());
        assertFalse(PreferencesUtil.getInstance(main).showTutorial());
    }

    @Test
    public void aReportIsCountedAndThanked() throws Exception {
        VideoViewHolderItem row = videoRow(skipLogin());
        row.report.performClick();
        // Reporting completes asynchronously, so the wait covers both the server's count and the
        // thank-you dialog appearing.
        waitFor(() -> server.getReportCount("v05") == 1 && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_close).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theHiddenShareButtonStillSharesAndToastsTheResult() throws Exception {
        MainActivity main = skipLogin();
        VideoViewHolderItem row = videoRow(main);
        // The share view is GONE, but performClick still runs its click listener.
        assertEquals(View.GONE, row.share.getVisibility());

        row.share.performClick();
        waitFor(() -> main.getString(R.string.share_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.getShareCount("v05"));

        // With the server stopped, the same click should end in the failure toast.
        server.stop();
        row.share.performClick();
        waitFor(() -> main.getString(R.string.share_fail).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aRowRecycledForAContentNoLongerOpensTheOldOwner() throws Exception {
        MainActivity main = skipLogin();
        ListView list = FeedTest.feed(main, R.id.lv_videos);
        FeedTest.scrollToEnd(main, list);
        // Builds the row for position 3 from scratch, then rebinds that same view to position 0, a
        // content, as list recycling would.
        View view = list.getAdapter().getView(3, null, list);
        list.getAdapter().getView(0, view, list);
        ((VideoViewHolderItem) view.getTag()).userInfo.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aVoteEndingAfterTheRowShowsAnotherVideoLandsOnTheVotedOne() throws Exception {
        MainActivity main = logIn("ivo.penn@example.com", "ivo-pass-4");
        ListView list = FeedTest.feed(main, R.id.lv_videos);
        FeedTest.scrollToEnd(main, list);
        // Scrolled a second time so the adapter holds enough items for getView(4) below.
        FeedTest.scrollToEnd(main, list);
        View view = list.getAdapter().getView(3, null, list);
        VideoViewHolderItem row = (VideoViewHolderItem) view.getTag();
        row.vote4.performClick();
        // The row is rebound to position 4 while the vote for position 3 is still in flight.
        list.getAdapter().getView(4, view, list);
        String shown = row.shamars.getText().toString();
        waitFor(VideoRowTest::voteBroadcast);
        // The late vote result must not overwrite the total now shown for the other video.
        assertEquals(shown, row.shamars.getText().toString());
        // The item at position 3 is expected to hold 18 + 4 = 22 once the vote lands.
        assertEquals(22, ((VideoItem) list.getItemAtPosition(3)).getShamarsAmount());
        list.getAdapter().getView(3, view, list);
        // Rebinding to position 3 is expected to show the four filled icons of that vote.
        assertTrue(filled(row.vote1, row.vote2, row.vote3, row.vote4));
    }
}
