/*
 * Drives the main feed against the stub backend. It checks the category spinner, paging by
 * reporting the last row as visible, the voted sort, filtering by a category only after a touch,
 * the empty-list text, reloads after a pause, the session and network alerts, the ad frame, and
 * image caching. feed, scrollToEnd, ids and row read the ListView as its adapter fills it. shows
 * compares a view's drawable with MediaRequest's cache by object identity.
 */
package com.wellenor.android;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellenor.android.activity.LoginActivity;
import com.wellenor.android.activity.MainActivity;
import com.wellenor.android.activity.ProfileActivity;
import com.wellenor.android.activity.VideoActivity;
import com.wellenor.android.entity.VideoItem;
import com.wellenor.android.holder.VideoViewHolderItem;
import com.wellenor.android.request.MediaRequest;
import com.wellenor.stub.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main feed (categories, contents then videos, sort, filter, paging, failures,
 * ad) and its images.
 */
public class FeedTest extends AppTestCase {

    /**
     * Holds the reduced seed and its image copies for the filter test; JUnit deletes it after each
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The feed's list once its first page is shown. */
    static ListView feed(VideoActivity screen, int listId) throws Exception {
        ListView list = (ListView) screen.findViewById(listId);
        // Fails through waitFor if no row shows within its time limit.
        waitFor(() -> list.getCount() > 0);
        return list;
    }

    /** Reports the list's end as the ListView does on a scroll, and waits for the next page. */
    static void scrollToEnd(VideoActivity screen, ListView list) throws Exception {
        int count = list.getCount();
        // Arguments follow OnScrollListener.onScroll(view, first visible, visible count, total).
        // For 2 rows this is onScroll(list, 1, 1, 2): only the last row is visible.
        screen.onScroll(list, count - 1, 1, count);
        // Waits until the list grows, so the call fails if no further page arrives.
        waitFor(() -> list.getCount() > count);
    }

    static List<String> ids(ListView list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Every item is expected to be a VideoItem; any other type throws ClassCastException.
            ids.add(((VideoItem) list.getItemAtPosition(i)).getVideoItemId());
        }
        return ids;
    }

    /** A row of the list as its adapter builds it. */
    static VideoViewHolderItem row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row, and its holder is read from the
        // row's tag.
        return (VideoViewHolderItem) list.getAdapter().getView(position, null, list).getTag();
    }

    @Test
    public void feedListsCategoriesActiveContentsThenApprovedVideosPageByPage() throws Exception {
        MainActivity main = skipLogin();
        Spinner spinner = (Spinner) main.findViewById(R.id.sp_videos_category);
        ListView list = feed(main, R.id.lv_videos);
        // "All" plus seven categories makes 8 entries.
        waitFor(() -> spinner.getCount() == 8);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            names.add(spinner.getItemAtPosition(i).toString());
        }
        assertEquals(asList("All", "Music", "Dance", "Comedy", "Poetry", "Painting", "Magic", "Archive"), names);

        // These are the first page's ids. Each later scrollToEnd appends rows in the order
        // asserted below.
        assertEquals(asList("n02", "n04"), ids(list));
        scrollToEnd(main, list);
        assertEquals(asList("n02", "n04", "n01", "v05"), ids(list));
        scrollToEnd(main, list);
        scrollToEnd(main, list);
        assertEquals(asList("n02", "n04", "n01", "v05", "v08", "v02", "v03", "v06", "v01"), ids(list));
        assertEquals(View.GONE, main.findViewById(R.id.tv_empty_videos_list).getVisibility());

        click(main, R.id.rb_videos_voted);
        // Waiting for exactly 2 rows shows that the sort replaced the list with a first page
        // instead of appending.
        waitFor(() -> list.getCount() == 2);
        scrollToEnd(main, list);
        scrollToEnd(main, list);
        assertEquals(asList("n02", "n04", "n01", "v02", "v06", "v05", "v08", "v01", "v03"), ids(list));

        // loadAd has already run by the time the feed shows.
        PublisherAdView ad = (PublisherAdView) main.findViewById(R.id.publisherAdView);
        // loadAd adds the frame that the ad shows in
        assertEquals(1, ad.getChildCount());
    }

    @Test
    public void onlyATouchedCategoryFiltersAndAnEmptyListShowsItsText() throws Exception {
        // A seed without contents, so a category with no approved video leaves the list empty.
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), UTF_8)).getAsJsonObject();
        // Empties the contents, so only approved videos can fill a filtered list.
        seed.add("contents", new JsonArray());
        File dir = folder.getRoot();
        File images = folder.newFolder("images");
        // The images are copied into an images folder beside the new seed.
        for (File image : new File("stubs/images").listFiles()) {
            Files.copy(image.toPath(), new File(images, image.getName()).toPath());
        }
        Files.write(new File(dir, "seed.json").toPath(), seed.toString().getBytes(UTF_8));
        int port = Integer.parseInt(server.getBaseUrl().replaceAll(".*:", ""));
        // The old server is stopped first to free that port.
        server.stop();
        server = StubServer.start(port, new File(dir, "seed.json"));

        MainActivity main = skipLogin();
        Spinner spinner = (Spinner) main.findViewById(R.id.sp_videos_category);
        ListView list = feed(main, R.id.lv_videos);
        waitFor(() -> spinner.getCount() == 8);
        spinner.setSelection(4); // no touch: no reload
        ShadowLooper.idleMainLooper();
        // Requires some earlier dialog; getLatestDialog returns null if none was shown, and this
        // line would then throw.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A down event makes the next selection count as the user's. Index 2 is "Dance", which
        // holds v08 and v02.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        spinner.setSelection(2);
        waitFor(() -> ids(list).equals(asList("v08", "v02")));

        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Index 3 is "Comedy", which has no approved video in this seed.
        spinner.setSelection(3);
        waitFor(() -> list.getCount() == 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_empty_videos_list).getVisibility());
    }

    @Test
    public void aProfileOrFeedLoadCutOffByAPauseRunsAgainOnResume() throws Exception {
        MainActivity main = logIn("nora.vale@example.com", "nora-pass-1");
        main.onDrawerProfileClick(null);
        ActivityController<ProfileActivity> profile =
                Robolectric.buildActivity(ProfileActivity.class, shadowOf(main).getNextStartedActivity());
        // awayAndBack runs setup while background tasks are held, pauses the screen, lets them
        // finish, then resumes it. The name and videos must still appear after that.
        TextView name = (TextView) awayAndBack(profile, profile::setup).findViewById(R.id.tv_profile_name);
        waitFor(() -> "Nora Vale".equals(name.getText().toString()));
        feed(profile.get(), R.id.lv_profile_videos);

        ActivityController<MainActivity> feed = Robolectric.buildActivity(MainActivity.class);
        feed(awayAndBack(feed, feed::setup), R.id.lv_videos);
        // Neither screen shows an alert after coming back.
        assertNull(dialogMessage());
    }

    @Test
    public void anExpiredSessionAndAnUnreachableServerShowTheirAlerts() throws Exception {
        preferences().setShowTutorial(false);
        // A stored token makes the login screen go straight to the feed, which follow depends on.
        preferences().setHeaderToken("expired-token");
        MainActivity main = follow(launch(LoginActivity.class), MainActivity.class);
        ListView list = feed(main, R.id.lv_videos);

        // The stored token is unknown to the server: the video call answers 401.
        main.onScroll(list, 1, 1, 2);
        waitFor(() -> main.getString(R.string.login_again_warn).equals(dialogMessage()));

        // With the stub stopped, the reload caused by the sort cannot connect.
        server.stop();
        click(main, R.id.rb_videos_voted);
        waitFor(() -> main.getString(R.string.fail_get_videos).equals(dialogMessage()));
    }

    @Test
    public void avatarsAndPreviewsAreFetchedCachedAndRefreshTheRowsAndTheDrawer() throws Exception {
        MainActivity main = logIn("nora.vale@example.com", "nora-pass-1");
        ImageView drawer = (ImageView) main.findViewById(R.id.iv_drawer_image);
        String avatar = server.getAvatarLocation("nora.vale@example.com");
        waitFor(() -> shows(drawer, avatar));

        ListView list = feed(main, R.id.lv_videos);
        String preview = ((VideoItem) list.getItemAtPosition(0)).getVideoItemPreviewUrl();
        // Reads the holder of the first visible row, which is position 0 right after loading.
        waitFor(() -> shows(((VideoViewHolderItem) list.getChildAt(0).getTag()).preview, preview));

        scrollToEnd(main, list);
        scrollToEnd(main, list);
        list.setSelection(4);
        String ownerAvatar = server.getAvatarLocation("teo.brandt@example.com");
        // getChildAt counts from the first visible row. If position 2 is at the top, row 4 is
        // child 2.
        waitFor(() -> shows(((VideoViewHolderItem) list.getChildAt(4 - list.getFirstVisiblePosition()).getTag()).userImage, ownerAvatar));
        // Loading the rows' images leaves the drawer's avatar unchanged.
        assertTrue(shows(drawer, avatar));
    }

    /** Whether the view shows the bitmap cached for the URL. */
    private static boolean shows(ImageView view, String url) throws Exception {
        Object cached = MediaRequest.getLocalImage(url);
        Drawable drawable = view.getDrawable();
        if (cached == null || drawable == null) {
            return false;
        }
        if (drawable instanceof BitmapDrawable) {
            // Uses == rather than equals: the view must show the very Bitmap object that is
            // cached.
            return cached == ((BitmapDrawable) drawable).getBitmap();
        }
        // The rounded image view wraps the bitmap in its own drawable.
        Field bitmap = drawable.getClass().getDeclaredField("mBitmap");
        bitmap.setAccessible(true);
        return cached == bitmap.get(drawable);
    }
}
