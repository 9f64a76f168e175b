/*
 * Follows a tap on a row's owner from the feed to that owner's profile. It checks the shown name,
 * the total and the video list, then checks that a vote cast inside the profile's list reaches the
 * server and raises the shown total, and that the home button closes the profile. The feed test's
 * helpers scroll lists, read their row ids and fetch row holders.
 */
package com.wellenor.android;

import android.widget.ListView;
import android.widget.TextView;

import com.wellenor.android.activity.MainActivity;
import com.wellenor.android.activity.ProfileActivity;
import com.wellenor.android.holder.VideoViewHolderItem;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Tapping a row's owner opens their profile with their videos.
 */
public class OwnerProfileTest extends AppTestCase {

    @Test
    public void tappingAnOwnerOpensTheirProfileWithTheirVideos() throws Exception {
        MainActivity main = logIn("ivo.penn@example.com", "ivo-pass-4");
        ListView feed = FeedTest.feed(main, R.id.lv_videos);
        // The feed is scrolled to its end twice before the row at index 4 is checked and its owner
        // is tapped.
        FeedTest.scrollToEnd(main, feed);
        FeedTest.scrollToEnd(main, feed);
        assertEquals("v08", FeedTest.ids(feed).get(4));
        FeedTest.row(feed, 4).userInfo.performClick();

        ProfileActivity profile = follow(main, ProfileActivity.class);
        TextView name = (TextView) profile.findViewById(R.id.tv_profile_name);
        TextView shamars = (TextView) profile.findViewById(R.id.tv_profile_shamars);
        // The name arrives asynchronously, so the test waits for it before reading the total next
        // to it.
        waitFor(() -> "Teo Brandt".equals(name.getText().toString()));
        assertEquals("25", shamars.getText().toString());

        ListView videos = FeedTest.feed(profile, R.id.lv_profile_videos);
        FeedTest.scrollToEnd(profile, videos);
        List<String> ids = FeedTest.ids(videos);
        assertEquals(asList("v08", "v03"), ids.subList(ids.size() - 2, ids.size()));

        // A vote in the profile's list is broadcast, and the profile reloads its total.
        VideoViewHolderItem row = FeedTest.row(videos, ids.indexOf("v08"));
        row.vote5.performClick();
        // A vote of 5 moves the shown total from 25 to 30, and the server stores 5 for this user
        // and video.
        waitFor(() -> "30".equals(shamars.getText().toString()));
        assertEquals(5, server.getVote("ivo.penn@example.com", "v08"));

        profile.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(profile.isFinishing());
    }
}
