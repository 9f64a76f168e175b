/*
 * Shows the profile and video list of the owner held in the Wrapper singleton, closing the screen
 * when none is held. onCreate starts a GetProfileTask and a paged GetVideosTask for that owner.
 * onGetProfileFinish fills the name and count and starts an avatar download when the avatar
 * location changed. The broadcast receiver puts a downloaded avatar on screen and into Wrapper, or
 * otherwise refreshes the list rows. onPause detaches and cancels both tasks, and onResume
 * restarts any that were cancelled and loads an avatar whose bitmap is missing.
 */
package com.wellenor.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.wellenor.android.R;
import com.wellenor.android.adapter.VideosListAdapter;
import com.wellenor.android.entity.GetContentRequest;
import com.wellenor.android.entity.GetVideoAndContentRequest;
import com.wellenor.android.entity.GetVideoRequest;
import com.wellenor.android.entity.ProfileResponse;
import com.wellenor.android.entity.ResponseStatus;
import com.wellenor.android.entity.VideoAndContentResponse;
import com.wellenor.android.entity.VideoOwner;
import com.wellenor.android.request.MediaRequest;
import com.wellenor.android.task.GetImagesTask;
import com.wellenor.android.task.GetProfileTask;
import com.wellenor.android.task.GetVideosTask;
import com.wellenor.android.util.Wrapper;

public class ProfileActivity extends VideoActivity implements GetProfileTask.GetProfileListener, GetVideosTask.GetVideosListener {

    // Controls.
    private VideosListAdapter adapter;
    private SelectableRoundedImageView userImage;
    private TextView userName;
    private TextView userShamars;
    private TextView editButton;

    // Tasks.
    private GetVideosTask getVideosTask;
    private GetProfileTask getProfileTask;

    /**
     * Taken from Wrapper in onCreate and updated in place with the fetched avatar; getVideos and
     * getProfile read its id, so they run only after it was found non-null.
     */
    private VideoOwner owner;

    /**
     * The two outcomes are exclusive: a broadcast for the owner's avatar updates the header image,
     * the owner and Wrapper's user image but does not refresh the rows.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "UPDATE_IMAGE":
                    String url = intent.getExtras().getString("UPDATE_IMAGE");
                    if (owner != null && owner.getAvatar() != null && url != null
                            && url.equals(owner.getAvatar().getLocation())) {
                        Bitmap bitmap = new MediaRequest(ProfileActivity.this).getLocalImage(url);
                        userImage.setImageBitmap(bitmap);
                        owner.getAvatar().setFile(bitmap);
                        Wrapper.getInstance().setUserImage(bitmap);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case "UPDATE_VOTE":
                    // The profile is fetched again so the header shows the server's current
                    // values.
                    getProfile();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);
        // Cleared before loading; the receiver sets it again once this owner's avatar bitmap
        // arrives.
        Wrapper.getInstance().setUserImage(null);
        // Paging starts at the first video page with lastListItem at 0.
        currentVideosPage = 1;
        hasMoreVideos = true;
        lastListItem = 0;
        // Get widgets.
        userImage = (SelectableRoundedImageView)findViewById(R.id.iv_profile_image);
        // Placeholder image and empty texts show until the profile response arrives.
        userImage.setImageResource(R.drawable.ic_user);
        userName = (TextView)findViewById(R.id.tv_profile_name);
        userName.setText("");
        userShamars = (TextView)findViewById(R.id.tv_profile_shamars);
        userShamars.setText("");
        editButton = (TextView)findViewById(R.id.edit_btn);
        //we check the intent. If is coming from edit then then we show editbutton
        if (getIntent().getStringExtra("tag").equals("edit")) {
            editButton.setVisibility(View.VISIBLE);
        } else {
            editButton.setVisibility(View.GONE);
        }
        // Get video owner.
        owner = Wrapper.getInstance().getVideoOwner();
        // finish only marks the activity to close, so the list below is still set up when no owner
        // is held.
        if (owner != null) {
            getProfile();
            getVideos();
        } else {
            finish();
        }
        // Videos list.
        ListView list = (ListView)findViewById(R.id.lv_profile_videos);
        adapter = new VideosListAdapter(this, true, getScreenWidth());
        list.setAdapter(adapter);
        list.setEmptyView(findViewById(R.id.tv_empty_profile_list));
        list.setOnScrollListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same receiver object is registered for both actions.
        registerReceiver(receiver, new IntentFilter("UPDATE_IMAGE"));
        registerReceiver(receiver, new IntentFilter("UPDATE_VOTE"));
        // Loads that onPause cancelled start again.
        if (getProfileTask != null && getProfileTask.isCancelled()) {
            getProfile();
        }
        if (getVideosTask != null && getVideosTask.isCancelled()) {
            getVideos();
        }
        // An avatar whose location is known but whose bitmap is not loaded yet is downloaded on
        // the serial executor; the receiver shows it when an UPDATE_IMAGE broadcast names that
        // location.
        if (owner != null && owner.getAvatar() != null && !TextUtils.isEmpty(owner.getAvatar().getLocation())
                && owner.getAvatar().getFile() == null) {
            new GetImagesTask(this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, owner.getAvatar().getLocation());
        }
    }

    @Override
    protected void onPause() {
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            // Triggers when receiver is not registered.
        }
        if (getVideosTask != null) {
            // The listener is cleared so the cancelled task has no screen to report to; the
            // references stay so onResume can restart both loads.
            getVideosTask.setListener(null);
            getVideosTask.cancel(true);
        }
        if (getProfileTask != null) {
            getProfileTask.setListener(null);
            getProfileTask.cancel(true);
        }
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Every menu item is reported as handled; only home acts, by closing the screen.
        return true;
    }

    @Override
    protected void getVideos() {
        GetVideoAndContentRequest request = new GetVideoAndContentRequest();
        if (hasMoreContents) {
            GetContentRequest contentRequest = new GetContentRequest();
            contentRequest.setPage(currentContentsPage);
            request.setGetContentRequest(contentRequest);
        } else {
            request.setGetContentRequest(null);
        }
        GetVideoRequest videoRequest = new GetVideoRequest();
        videoRequest.setPage(currentVideosPage);
        // Only this owner's videos are requested, always newest first; the screen has no category
        // or sort control.
        videoRequest.setOwnerId(owner.getId());
        videoRequest.setOrderBy(GetVideoRequest.ORDER_MOST_RECENT);
        if (getVideosTask != null) {
            getVideosTask.cancel(true);
        }
        request.setGetVideoRequest(videoRequest);
        getVideosTask = new GetVideosTask(this, this);
        getVideosTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        // Progress is shown only for a first page; onGetVideosFinish calls cancelProgress on every
        // completion.
        if (currentContentsPage == 1 && currentVideosPage == 1) {
            showProgress(getString(R.string.wait));
        }
    }

    @Override
    protected void initializeControlVariables() {
        // Resets paging to a fresh first load of both videos and contents.
        currentVideosPage = 1;
        hasMoreVideos = true;
        currentContentsPage = 1;
        hasMoreContents = true;
        lastListItem = 0;
    }

    @Override
    public void onGetProfileFinish(ProfileResponse response) {
        getProfileTask = null;
        if (response != null) {
            userName.setText(response.getData().getName());
            // Concatenating with "" turns the number into text; an int passed to setText would be
            // taken as a string resource id.
            userShamars.setText("" + response.getData().getShamars());
            // A held owner without an avatar takes the fetched one; any other null in the avatar
            // chain is swallowed. A new download starts only when the avatar location changed.
            try {
                // A held owner without an avatar takes the fetched one; a new download starts only
                // when the avatar location differs.
                if (owner.getAvatar() == null
                        || !response.getData().getAvatar().getLocation().equals(owner.getAvatar().getLocation())) {
                    owner.setAvatar(response.getData().getAvatar());
                    new GetImagesTask(this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, owner.getAvatar().getLocation());
                }
            } catch (Exception e) {
                // No implementation.
            }
        } else {
            // Without a response the header falls back to the name and count already held in the
            // owner.
            userName.setText(owner.getName());
            userShamars.setText("" + owner.getShamars());
        }
    }

    @Override
    public void onGetVideosFinish(VideoAndContentResponse response, ResponseStatus status) {
        getVideosTask = null;
        cancelProgress();
        if (response != null) {
            hasMoreContents = response.hasMoreContents();
            hasMoreVideos = response.hasMoreVideos();
            // Both counters at 1 mean a fresh load, which replaces the rows; any later page is
            // appended.
            if (currentContentsPage == 1 && currentVideosPage == 1) {
                adapter.setItems(response.getList());
            } else {
                adapter.addItems(response.getList());
            }
        } else {
            // A null response only raises an alert: UNAUTHORIZED gets the sign-in warning, any
            // other status the generic failure text.
            if (status == ResponseStatus.UNAUTHORIZED) {
                showAlert(getString(R.string.login_again_warn));
            } else {
                showAlert(getString(R.string.fail_get_videos));
            }
        }
    }

    /**
     * Takes the user to edit profile screen.
     *
     * @param view The button that was clicked.
     */
    public void onEditProfileClick(View view) {
        // Finishing first keeps this screen out of the back stack, so leaving the account screen
        // does not return here.
        finish();
        startActivity(new Intent(this, UserAccountActivity.class));
    }

    private void getProfile() {
        // Stored so onPause can detach and cancel it and onResume can restart it.
        getProfileTask = new GetProfileTask(this, this);
        getProfileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, owner.getId());
    }
}
