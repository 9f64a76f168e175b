/*
 * Drives one row of a video feed. The constructor looks up the row's views and wires the five vote
 * icons and the report label, setVideoItem swaps in the item to show, and the click listeners
 * start background tasks whose callbacks update the item and, if it is still shown, the row. The
 * fields videoItem and color are the state the callbacks share with the binding methods. Color is
 * set only by showShamarsAmount, so a successful vote reuses whatever colour that method last
 * received, or null if it was never called. Voting requires a stored user; without one, a dialog
 * offers to log off and return to the login screen.
 */
package com.wellenor.android.holder;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.wellenor.android.R;
import com.wellenor.android.activity.LoginActivity;
import com.wellenor.android.entity.VideoItem;
import com.wellenor.android.entity.VideoItemType;
import com.wellenor.android.entity.VoteRequest;
import com.wellenor.android.task.ReportTask;
import com.wellenor.android.task.VoteTask;
import com.wellenor.android.util.PreferencesUtil;

/**
 * Binds one video row and handles its vote and report clicks. It is also the listener of the
 * ReportTask it starts; each VoteTask it starts reports for the item voted on, which this row may
 * no longer show once recycled.
 */
public class VideoViewHolderItem implements ReportTask.ReportListener {

    /**
     * The item currently bound, replaced on each setVideoItem call. The listeners read it at click
     * time, not when the row was created.
     */
    private VideoItem videoItem;
    public ImageView userImage;
    public TextView userName;
    public TextView userLocation;
    public TextView time;
    public TextView shamars;
    public ImageView shamarsIcon;
    public View userInfo;

    public View share;
    public TextView report;
    public ImageView preview;
    public VideoView videoView;
    public ImageView playIcon;
    public View videoActions;
    public ImageView vote1;
    public ImageView vote2;
    public ImageView vote3;
    public ImageView vote4;
    public ImageView vote5;

    private Context context;
    /**
     * Last colour passed to showShamarsAmount, reused when a successful vote redraws the amount.
     */
    private String color;

    /**
     * Looks up every child view once, so rebinding through setVideoItem needs no further lookups.
     * The share button is hidden here and nothing in this class shows it again.
     */
    public VideoViewHolderItem(View view, Context context) {
        this.context = context;

        userImage = (ImageView) view.findViewById(R.id.iv_video_item_owner_image);
        userName = (TextView) view.findViewById(R.id.tv_video_item_owner_name);
        userLocation = (TextView) view.findViewById(R.id.tv_video_item_owner_location);
        time = (TextView) view.findViewById(R.id.tv_video_item_time);
        shamars = (TextView) view.findViewById(R.id.tv_video_item_shamars);
        shamarsIcon = (ImageView) view.findViewById(R.id.iv_video_item_shamars_icon);
        userInfo = view.findViewById(R.id.ll_video_item_owner);
        share = view.findViewById(R.id.bt_video_item_share);

        report = (TextView) view.findViewById(R.id.tv_video_item_report);
        // Instance field initialisers run before the constructor body, so reportListener and
        // voteListener are already non-null when they are attached here.
        report.setOnClickListener(reportListener);
        share.setVisibility(View.GONE);
        preview = (ImageView) view.findViewById(R.id.iv_video_item_preview);
        videoView = (VideoView) view.findViewById(R.id.vv_video_item_player);
        playIcon = (ImageView) view.findViewById(R.id.iv_video_item_play);
        videoActions = view.findViewById(R.id.rl_video_item_actions);
        // All five icons share one listener that reads the vote from the clicked icon's tag. Each
        // icon therefore needs a tag whose text parses as an integer, or the click throws
        // NumberFormatException.
        vote1 = (ImageView) view.findViewById(R.id.iv_video_item_vote_1);
        vote1.setOnClickListener(voteListener);
        vote2 = (ImageView) view.findViewById(R.id.iv_video_item_vote_2);
        vote2.setOnClickListener(voteListener);
        vote3 = (ImageView) view.findViewById(R.id.iv_video_item_vote_3);
        vote3.setOnClickListener(voteListener);
        vote4 = (ImageView) view.findViewById(R.id.iv_video_item_vote_4);
        vote4.setOnClickListener(voteListener);
        vote5 = (ImageView) view.findViewById(R.id.iv_video_item_vote_5);
        vote5.setOnClickListener(voteListener);
    }

    /**
     * Must be called before any click reaches this row, since both listeners dereference
     * videoItem. A VIDEO item refills the icons from its given shamars, which also clears fills
     * left by a recycled row. Other types hide the whole action area and leave the icons as they
     * were.
     */
    public void setVideoItem(VideoItem videoItem) {
        this.videoItem = videoItem;

        if (videoItem.getVideoItemType() == VideoItemType.VIDEO) {
            showVoteIcons(videoItem.getGivenShamars());

            videoActions.setVisibility(View.VISIBLE);
        } else {
            videoActions.setVisibility(View.GONE);
        }
    }

    /**
     * A positive total means the vote counted: the voted item keeps the vote, and a row still
     * showing it redraws the amount in the last colour passed to showShamarsAmount. Otherwise the
     * item's local vote goes back to 0 and a row still showing it empties all icons, undoing the
     * fill made on click.
     */
    private void onVoteFinish(VideoItem votedItem, int vote, int total) {
        if (total > 0) {
            if (votedItem == videoItem) {
                showShamarsAmount(total, this.color);
            }

            // The item is updated whether or not a row still shows it, so a later setVideoItem on
            // that item draws the confirmed vote. For example, vote 3 with total 42 sets local
            // vote 3, given shamars 3 and amount 42, and a row still bound shows "42 SHAMARS".
            votedItem.setLocalVote(vote);
            votedItem.setGivenShamars(vote);
            votedItem.setShamarsAmount(total);
        } else {
            // Only the local vote is reset here; given shamars keeps its earlier value. Rebinding
            // this item later therefore refills the icons from that earlier vote.
            votedItem.setLocalVote(0);
            if (votedItem == videoItem) {
                setEmptyIcons();
            }
        }
    }

    /**
     * Called by ReportTask with its outcome; a failure shows nothing. On success, a dialog is
     * built from the layout, and its close label dismisses it.
     */
    @Override
    public void onSendReportFinish(boolean success) {
        if (success) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View dialog = inflater.inflate(R.layout.alert_report_dialog_successful, null);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(dialog);

            final AlertDialog alertDialog = dialogBuilder.create();
            // Replaces the default dialog window background so that only the inflated layout is
            // visible.
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            alertDialog.show();

            // The close listener is attached after show; it needs only the final alertDialog
            // reference captured by the anonymous class.
            View closeButton = dialog.findViewById(R.id.tv_dialog_close);
            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                }
            });
        }
    }

    /**
     * Stores the colour for later redraws and renders the amount with the word SHAMARS in that
     * colour through simple HTML. For example, amount 12 and colour #ff0000 give the markup 12
     * <font color=#ff0000>SHAMARS</font>.
     */
    public void showShamarsAmount(int amount, String color) {
        this.color = color;
        String amountString = amount + " <font color=" + color + ">" + "SHAMARS" + "</font>";
        shamars.setVisibility(View.VISIBLE);
        shamarsIcon.setVisibility(View.VISIBLE);

        // Html.fromHtml turns the markup into styled text, and SPANNABLE keeps it as a buffer that
        // holds those spans.
        shamars.setText(Html.fromHtml(amountString), TextView.BufferType.SPANNABLE);
    }

    /**
     * Resets all five icons first, then fills icons 1 through index. For index 3 the switch enters
     * at case 3 and fills icons 3, 2 and 1. Any value outside 1 to 5, including 0, leaves all
     * icons empty.
     */
    private void showVoteIcons(int index) {
        setEmptyIcons();
        // Falls through to fill every icon up to the given vote
        switch (index) {
            case 5:
                vote5.setImageResource(R.drawable.ic_shamar_filled);
            case 4:
                vote4.setImageResource(R.drawable.ic_shamar_filled);
            case 3:
                vote3.setImageResource(R.drawable.ic_shamar_filled);
            case 2:
                vote2.setImageResource(R.drawable.ic_shamar_filled);
            case 1:
                vote1.setImageResource(R.drawable.ic_shamar_filled);
        }
    }

    /**
     * Used both to clear the icons before refilling and to undo an early fill after a failed vote.
     */
    private void setEmptyIcons() {
        vote1.setImageResource(R.drawable.ic_shamar_empty);
        vote2.setImageResource(R.drawable.ic_shamar_empty);
        vote3.setImageResource(R.drawable.ic_shamar_empty);
        vote4.setImageResource(R.drawable.ic_shamar_empty);
        vote5.setImageResource(R.drawable.ic_shamar_empty);
    }

    private View.OnClickListener voteListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Only a stored user may vote; otherwise the login dialog is shown and nothing is
            // sent.
            if (PreferencesUtil.getInstance(context).getUser() != null) {
                int vote = Integer.parseInt(view.getTag().toString());

                // The icons and the local vote change at once, before the server answers;
                // onVoteFinish later confirms or undoes them.
                showVoteIcons(vote);
                videoItem.setLocalVote(vote);

                // The same value goes into both shamars and given_shamars, and the video id comes
                // from the item bound at click time.
                VoteRequest request = new VoteRequest();
                request.setShamars(vote);
                request.setGiven_shamars(vote);
                request.setVideoId(videoItem.getVideoItemId());

                // Captured in a final local so the callback updates the item that was voted on,
                // even if setVideoItem later rebinds this row to another item.
                final VideoItem votedItem = videoItem;
                VoteTask voteTask = new VoteTask(context, new VoteTask.VoteListener() {
                    @Override
                    public void onVoteFinish(int vote, int total) {
                        VideoViewHolderItem.this.onVoteFinish(votedItem, vote, total);
                    }
                });
                // THREAD_POOL_EXECUTOR lets several vote tasks run at once instead of queueing on
                // AsyncTask's default serial executor.
                voteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
            } else {
                showLoginAlert();
            }
        }
    };

    /**
     * Reporting has no login check. The task receives only the bound item's id and calls back
     * onSendReportFinish on this holder.
     */
    private View.OnClickListener reportListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            ReportTask reportTask = new ReportTask(context, VideoViewHolderItem.this);
            reportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoItem.getVideoItemId());
        }
    };

    /**
     * Both options are wired after show. The first only closes the dialog; the second logs off
     * without dismissing the dialog itself.
     */
    private void showLoginAlert() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialog = inflater.inflate(R.layout.alert_two_options, null);

        TextView messageTextView = (TextView) dialog.findViewById(R.id.tv_dialog_message);
        messageTextView.setText(R.string.you_need_login);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setView(dialog);

        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        alertDialog.show();

        View option1 = dialog.findViewById(R.id.tv_dialog_option_1);
        option1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        View option2 = dialog.findViewById(R.id.tv_dialog_option_2);
        option2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                performLogoff();
            }
        });
    }

    /**
     * Clears the stored preferences and then sets the tutorial flag to false, before opening the
     * login screen.
     */
    private void performLogoff() {
        PreferencesUtil.getInstance(context).clear();
        PreferencesUtil.getInstance(context).setShowTutorial(false);

        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK starts the login screen in a fresh task and finishes every
        // activity already in it, so back cannot return to the screens left behind.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
