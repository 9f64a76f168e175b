/*
 * Builds the feed rows for VideoItems and reuses inflated views through a VideoViewHolderItem kept
 * as the view's tag. Each getView resets and rebinds the owner header, the coloured relative time,
 * the preview image, the share button and the video player, because a recycled view still holds
 * the previous item's state. Images come from the local cache or are fetched by GetImagesTask.
 * Sharing runs a ShareTask that reports back to onShareFinish. The preview, the play icon and a
 * touch on the video all toggle playback through playPauseVideo.
 */
package com.wellenor.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wellenor.android.R;
import com.wellenor.android.activity.ProfileActivity;
import com.wellenor.android.entity.ResponseStatus;
import com.wellenor.android.entity.VideoItem;
import com.wellenor.android.entity.VideoItemType;
import com.wellenor.android.entity.VideoOwner;
import com.wellenor.android.holder.VideoViewHolderItem;
import com.wellenor.android.request.MediaRequest;
import com.wellenor.android.task.GetImagesTask;
import com.wellenor.android.task.ShareTask;
import com.wellenor.android.util.DateUtil;
import com.wellenor.android.util.Wrapper;

import java.util.ArrayList;
import java.util.Date;

public class VideosListAdapter extends MyBaseAdapter<VideoItem>
        implements ShareTask.ShareListener {

    /**
     * Stored but not read in this class.
     */
    private boolean profileFeed;
    /**
     * Used as the preview placeholder height before an image is cached.
     */
    private int screenWidth;

    public VideosListAdapter(Context context, boolean profileFeed, int screenWidth) {
        super(context, new ArrayList<>());
        this.profileFeed = profileFeed;
        this.screenWidth = screenWidth;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        VideoViewHolderItem viewHolderItem;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.video_item, null);
            viewHolderItem = new VideoViewHolderItem(view, context);
            view.setTag(viewHolderItem);
        } else {
            // A recycled view already carries its holder, so it is not inflated again.
            viewHolderItem = (VideoViewHolderItem) view.getTag();
        }

        final VideoItem videoItem = getItem(position);
        viewHolderItem.setVideoItem(videoItem);

        // Integer.toHexString gives AARRGGBB, and dropping the first two digits leaves #RRGGBB for
        // the HTML font tag.
        final String colorHex = "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.color_accent)).substring(2);

        viewHolderItem.userInfo.setVisibility(View.VISIBLE);
        final VideoOwner videoOwner = videoItem.getVideoItemOwner();
        if (videoOwner != null) {
            viewHolderItem.userName.setText(videoOwner.getName());
            viewHolderItem.userLocation.setText(videoOwner.getLocation());
            // Reset to the default icon first, so a recycled row does not show the previous
            // owner's avatar.
            viewHolderItem.userImage.setImageResource(R.drawable.ic_user);
            if (videoOwner.getAvatar() != null) {
                Bitmap userImage = MediaRequest.getLocalImage(videoOwner.getAvatar().getLocation());
                if (userImage != null) {
                    viewHolderItem.userImage.setImageBitmap(userImage);
                } else {
                    // When the avatar is not cached, it is fetched on the serial executor, so
                    // these downloads run one at a time.
                    new GetImagesTask(context)
                            .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, videoOwner.getAvatar().getLocation());
                }
            }

            viewHolderItem.userInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The owner is handed to ProfileActivity through the Wrapper singleton rather
                    // than the intent.
                    Wrapper.getInstance().setVideoOwner(videoOwner);
                    context.startActivity(new Intent(context, ProfileActivity.class)
                            .putExtra("tag", ""));
                }
            });
        } else {
            viewHolderItem.userName.setText(R.string.app_name);
            viewHolderItem.userLocation.setText("San Juan, Puerto Rico");
            viewHolderItem.userImage.setImageResource(R.drawable.app_logo);
            // Clearing the listener stops a recycled row from opening the previous owner's
            // profile.
            viewHolderItem.userInfo.setOnClickListener(null);
        }

        // The coloured elapsed time is inserted into the video_time format string, and then the
        // HTML is rendered.
        String html = "<font color=" + colorHex + ">" + calculateTime(videoItem.getVideoItemDate()) + "</font>";
        html = String.format(context.getString(R.string.video_time), html);
        viewHolderItem.time.setText(Html.fromHtml(html), TextView.BufferType.SPANNABLE);

        // Clears the recycled preview and shows the play icon, so each row starts in the stopped
        // state.
        viewHolderItem.preview.setImageBitmap(null);
        viewHolderItem.preview.setImageResource(0);
        viewHolderItem.preview.setVisibility(View.VISIBLE);
        viewHolderItem.playIcon.setVisibility(View.VISIBLE);

        viewHolderItem.videoView.setVisibility(View.INVISIBLE);
        viewHolderItem.videoView.setVisibility(View.VISIBLE);
        String previewUrl = videoItem.getVideoItemPreviewUrl();
        Bitmap preview = MediaRequest.getLocalImage(previewUrl);
        if (preview != null) {
            viewHolderItem.preview.setImageBitmap(preview);
            viewHolderItem.preview.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            viewHolderItem.preview.setImageResource(0);
            // When no cached preview exists, the height is set to screenWidth, so the row keeps
            // its size while the image downloads.
            viewHolderItem.preview.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenWidth));
            new GetImagesTask(context).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, previewUrl);
        }

        // The shamars count appears only for VIDEO items, and other types hide both the icon and
        // the count.
        if (videoItem.getVideoItemType() == VideoItemType.VIDEO) {
            viewHolderItem.showShamarsAmount(videoItem.getShamarsAmount(), colorHex);
        } else {
            viewHolderItem.shamarsIcon.setVisibility(View.INVISIBLE);
            viewHolderItem.shamars.setVisibility(View.INVISIBLE);
        }

        viewHolderItem.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs on the thread pool, so a share is not queued behind image downloads on the
                // serial executor.
                new ShareTask(context, VideosListAdapter.this).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, videoItem.getVideoItemId());
            }
        });

        viewHolderItem.videoView.setKeepScreenOn(true);
        // Stops any playback left from the row this view showed before, and then loads this item's
        // URI.
        viewHolderItem.videoView.stopPlayback();

        Uri uri = Uri.parse(videoItem.getVideoItemVideoUrl());
        viewHolderItem.videoView.setVideoURI(uri);

        viewHolderItem.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Once the video is prepared, it changes from the fixed placeholder size to its
                // natural height.
                viewHolderItem.videoView.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        });

        viewHolderItem.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // At the end of playback, the play icon is shown again, and the preview stays
                // hidden.
                viewHolderItem.preview.setVisibility(View.GONE);
                viewHolderItem.playIcon.setVisibility(View.VISIBLE);
            }
        });

        viewHolderItem.preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playPauseVideo(viewHolderItem);
            }
        });

        viewHolderItem.playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playPauseVideo(viewHolderItem);
            }
        });

        viewHolderItem.videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                playPauseVideo(viewHolderItem);
                // Returning false does not consume the touch, so other handlers still receive it.
                return false;
            }
        });

        return view;
    }

    @Override
    public void onShareFinish(ResponseStatus response) {
        // Any status other than SUCCESS shows the failure message.
        if (response == ResponseStatus.SUCCESS) {
            Toast.makeText(context, R.string.share_success, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, R.string.share_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both branches hide the preview. The play icon stays visible only while the video is paused.
     */
    private void playPauseVideo(VideoViewHolderItem viewHolderItem) {
        if (viewHolderItem.videoView.isPlaying()) {
            viewHolderItem.videoView.pause();

            viewHolderItem.preview.setVisibility(View.GONE);
            viewHolderItem.playIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolderItem.videoView.start();
            viewHolderItem.videoView.requestFocus();

            viewHolderItem.preview.setVisibility(View.GONE);
            viewHolderItem.playIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Rounds the elapsed time up to the next unit. For example, 90000 s gives 90000/86400 + 1 = 2
     * days, 5000 s gives 2 hours, 30 s gives 1 minute, and exactly 86400 s falls to hours as 25. A
     * parse failure leaves the result empty.
     */
    private String calculateTime(String videoDate) {
        String resp = "";
        try {
            long vDate = DateUtil.parseDate(videoDate);
            long now = new Date().getTime();
            // elapsed time in seconds
            long diff = (now - vDate) / 1000;
            if (diff > 86400) {
                resp = ((diff / 86400) + 1) + " " + context.getString(R.string.days);
            } else if (diff > 3600) {
                resp = ((diff / 3600) + 1) + " " + context.getString(R.string.hours);
            } else {
                resp = ((diff / 60) + 1) + " " + context.getString(R.string.minute);
            }
        } catch (Exception exc) {
        }
        return resp;
    }
}
