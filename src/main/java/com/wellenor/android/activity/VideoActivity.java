/*
 * Base screen for scrolling video lists: it loads more data when the list reaches its end and
 * pauses playing videos when the user starts a new scroll. Subclasses set up the paging fields in
 * initializeControlVariables, which runs during onCreate, and fetch the next page in getVideos.
 * Contents pages are requested until hasMoreContents is false, and only then are videos pages
 * requested. stopVideos allows one pause pass per scroll gesture.
 */
package com.wellenor.android.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.AbsListView;
import android.widget.ListView;

import com.wellenor.android.holder.VideoViewHolderItem;

public abstract class VideoActivity extends BaseActivity
        implements AbsListView.OnScrollListener {

    /**
     * Current page numbers and more-data flags. Subclasses initialise them, and onScroll advances
     * them.
     */
    protected int currentContentsPage;
    protected int currentVideosPage;
    protected boolean hasMoreContents;
    protected boolean hasMoreVideos;
    /**
     * Item count at the last load, so the same list end does not trigger the load twice.
     */
    protected int lastListItem;
    /**
     * True when the next touch scroll should pause playing videos.
     */
    private boolean stopVideos;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeControlVariables();
        // Set after the subclass setup so the first touch scroll pauses videos.
        stopVideos = true;
    }

    protected abstract void initializeControlVariables();

    @Override
    public void onScrollStateChanged(AbsListView listView, int scrollState) {
        // Idle re-arms the flag, so each new touch scroll pauses videos once, not on every state
        // change.
        if (scrollState == SCROLL_STATE_IDLE) {
            stopVideos = true;
        }
        if (stopVideos && scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            stopVideos = false;

            handleAutoPlayVideos((ListView) listView);
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int lastItem = firstVisibleItem + visibleItemCount;
        // The last row is visible when lastItem equals the total. For example, first 3, visible 5
        // and total 8 give 8, so the load fires once and then waits until the list grows.
        if (lastItem == totalItemCount && lastItem != this.lastListItem) {
            this.lastListItem = lastItem;
            if (this.hasMoreContents) {
                this.currentContentsPage++;
            } else if (this.hasMoreVideos) {
                this.currentVideosPage++;
            }
            if (this.hasMoreContents || this.hasMoreVideos) {
                getVideos();
            }
        }
    }

    protected abstract void getVideos();

    private void handleAutoPlayVideos(ListView listView) {
        // Every visible child's tag must be a VideoViewHolderItem. Clicking the play icon of a
        // playing row runs the adapter's play/pause toggle, which pauses it.
        for (int index = 0; index < listView.getChildCount(); index++) {
            VideoViewHolderItem viewHolderItem = (VideoViewHolderItem) listView.getChildAt(index).getTag();
            if (viewHolderItem.videoView.isPlaying()) {
                viewHolderItem.playIcon.performClick();
            }
        }
    }
}
