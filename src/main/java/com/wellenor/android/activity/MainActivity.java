/*
 * Lists videos and contents in pages, filtered by a category spinner and ordered by a radio group,
 * on a screen with a drawer. getVideos builds one combined request from the paging fields and both
 * controls and runs it on a GetVideosTask. onGetVideosFinish then either replaces or extends the
 * adapter's rows and stores whether more of each kind remain. Changing the sort or touching the
 * spinner resets paging through initializeControlVariables before loading again. onPause detaches
 * and cancels both tasks; onResume restarts a cancelled video load and fetches categories again,
 * while a broadcast receiver redraws images as they become available locally.
 */
package com.wellenor.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.joooonho.SelectableRoundedImageView;
import com.wellenor.android.R;
import com.wellenor.android.adapter.CategoriesListAdapter;
import com.wellenor.android.adapter.VideosListAdapter;
import com.wellenor.android.entity.Category;
import com.wellenor.android.entity.GetContentRequest;
import com.wellenor.android.entity.GetVideoAndContentRequest;
import com.wellenor.android.entity.GetVideoRequest;
import com.wellenor.android.entity.ResponseStatus;
import com.wellenor.android.entity.VideoAndContentResponse;
import com.wellenor.android.request.MediaRequest;
import com.wellenor.android.task.GetCategoriesTask;
import com.wellenor.android.task.GetVideosTask;

import java.util.List;

public class MainActivity extends DrawerActivity implements GetVideosTask.GetVideosListener, RadioGroup.OnCheckedChangeListener,
        AdapterView.OnItemSelectedListener, GetCategoriesTask.GetCategoriesListener, View.OnTouchListener {
    // Controls.
    private TextView emptyList;
    private RadioGroup radioGroupSort;
    private Spinner category;
    // Used for dropdown.
    private boolean spinnerWasTouched;
    // Tasks.
    private GetVideosTask getVideosTask;
    private GetCategoriesTask getCategoriesTask;
    // Adapters.
    private VideosListAdapter videosAdapter;
    private CategoriesListAdapter categoriesAdapter;
    /**
     * Registered only between onResume and onPause. Every UPDATE_IMAGE broadcast refreshes the
     * list rows; the drawer avatar is replaced only when the broadcast's url equals the held
     * account's avatar path.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "UPDATE_IMAGE":
                    String url = intent.getExtras().getString("UPDATE_IMAGE");
                    if (url != null && account != null && url.equals(account.getAvatarPath())) {
                        userImage.setImageBitmap(new MediaRequest(MainActivity.this).getLocalImage(url));
                    }
                    videosAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        initDrawer();
        // Must run before getVideos, which reads the spinner and radio group that initComponents
        // looks up.
        initComponents();
        getVideos();
        PublisherAdView mPublisherAdView = (PublisherAdView)findViewById(R.id.publisherAdView);
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
        mPublisherAdView.loadAd(adRequest);
    }

    @Override
    protected void onResume() {
        registerReceiver(receiver, new IntentFilter("UPDATE_IMAGE"));
        // Categories are fetched again on each resume, and a video load that onPause cancelled.
        getCategories();
        if (getVideosTask != null && getVideosTask.isCancelled()) {
            getVideos();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            // Triggers when receiver is not registered.
        }
        if (getVideosTask != null) {
            // The listener is cleared so the cancelled task has no activity to report to; the task
            // reference is kept so onResume can see isCancelled and start the load again.
            getVideosTask.setListener(null);
            getVideosTask.cancel(true);
        }
        if (getCategoriesTask != null) {
            getCategoriesTask.setListener(null);
            getCategoriesTask.cancel(true);
        }
        super.onPause();
    }

    @Override
    protected void initDrawerComponents() {
        userImage = (SelectableRoundedImageView)findViewById(R.id.iv_drawer_image);
        userName = (TextView)findViewById(R.id.tv_drawer_name);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // Any change of sort starts over from the first page, which also makes onGetVideosFinish
        // replace the rows rather than append to them.
        initializeControlVariables();
        getVideos();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        spinnerWasTouched = true;
        // Returning false leaves the event to the spinner, so it still opens its dropdown.
        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parentView, View view, int i, long l) {
        if (spinnerWasTouched) {
            spinnerWasTouched = false;
            initializeControlVariables();
            getVideos();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // No implementation.
    }

    @Override
    public void onGetCategoriesFinish(List<Category> response) {
        // Cleared first because getCategories below may store a new task in the same field.
        getCategoriesTask = null;
        if (response != null && !response.isEmpty()) {
            categoriesAdapter.setItems(response);
        } else {
            // A null or empty list starts another fetch at once, so fetching continues for as long
            // as such results arrive.
            getCategories();
        }
    }

    @Override
    public void onGetVideosFinish(VideoAndContentResponse response, ResponseStatus status) {
        // Cleared so onResume does not mistake a finished task for a cancelled one.
        getVideosTask = null;
        cancelProgress();
        if (response != null) {
            hasMoreContents = response.hasMoreContents();
            hasMoreVideos = response.hasMoreVideos();
            // Both counters at 1 mean this answers a fresh load, so rows are replaced; any later
            // page is appended. Example: currentVideosPage 2 with currentContentsPage 1 appends.
            if (currentContentsPage == 1 && currentVideosPage == 1) {
                videosAdapter.setItems(response.getList());
            } else {
                videosAdapter.addItems(response.getList());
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

    @Override
    protected void getVideos() {
        GetVideoAndContentRequest request = new GetVideoAndContentRequest();
        // Once a response has reported no more contents, the request carries no content part and
        // only videos are paged.
        if (hasMoreContents) {
            GetContentRequest contentRequest = new GetContentRequest();
            contentRequest.setPage(currentContentsPage);
            request.setGetContentRequest(contentRequest);
        } else {
            request.setGetContentRequest(null);
        }
        GetVideoRequest videoRequest = new GetVideoRequest();
        videoRequest.setPage(currentVideosPage);
        videoRequest.setOwnerId(null);
        // Position 0 sends no category, so the list is unfiltered.
        if (category.getSelectedItemPosition() > 0) {
            Category selected = (Category)category.getSelectedItem();
            videoRequest.setCategory(selected.getId());
        }
        // When neither radio button is checked, no order is set on the request.
        if (radioGroupSort.getCheckedRadioButtonId() == R.id.rb_videos_recent) {
            videoRequest.setOrderBy(GetVideoRequest.ORDER_MOST_RECENT);
        }
        if (radioGroupSort.getCheckedRadioButtonId() == R.id.rb_videos_voted) {
            videoRequest.setOrderBy(GetVideoRequest.ORDER_MOST_VOTED);
        }
        // A running load is cancelled so a new filter or page does not compete with an older
        // request.
        if (getVideosTask != null) {
            getVideosTask.cancel(true);
        }
        request.setGetVideoRequest(videoRequest);
        getVideosTask = new GetVideosTask(this, this);
        getVideosTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        // Progress is shown only for a first page; onGetVideosFinish calls cancelProgress for
        // every outcome.
        if (currentContentsPage == 1 && currentVideosPage == 1) {
            showProgress(getString(R.string.wait));
        }
    }

    @Override
    protected void initializeControlVariables() {
        // Returns paging to a fresh load: first page of both kinds, both assumed to have more, and
        // lastListItem at 0.
        currentVideosPage = 1;
        hasMoreVideos = true;
        currentContentsPage = 1;
        hasMoreContents = true;
        lastListItem = 0;
    }

    private void initComponents() {
        // List.
        ListView list = (ListView)findViewById(R.id.lv_videos);
        emptyList = (TextView)findViewById(R.id.tv_empty_videos_list);
        videosAdapter = new VideosListAdapter(this, false, getScreenWidth());
        list.setAdapter(videosAdapter);
        list.setEmptyView(emptyList);
        // The activity itself receives scroll events, through a listener its superclass
        // implements.
        list.setOnScrollListener(this);
        // Radio group
        radioGroupSort = (RadioGroup)findViewById(R.id.rg_videos_sort);
        radioGroupSort.setOnCheckedChangeListener(this);
        // Spinner category
        category = (Spinner)findViewById(R.id.sp_videos_category);
        // getVideos treats position 0 of this adapter as no filter.
        categoriesAdapter = new CategoriesListAdapter(this, R.string.all);
        category.setAdapter(categoriesAdapter);
        // The touch listener arms spinnerWasTouched before the selection callback fires.
        category.setOnTouchListener(this);
        category.setOnItemSelectedListener(this);
    }

    private void getCategories() {
        // The field holds the latest task so onPause can detach and cancel it.
        getCategoriesTask = new GetCategoriesTask(this, this);
        getCategoriesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
