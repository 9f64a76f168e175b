/*
 * Records a video from the camera preview, plays it back, and uploads it with a chosen category. A
 * record tap may first show the terms dialog. startRecording then plays a countdown sound and runs
 * a 3-second countdown. After it, StartRecordingTask creates a muxer with video and audio encoders
 * on a background thread, while a 60-second handler post and a progress timer drive the auto-stop
 * through run(). Stopping clears mMuxer under the activity lock and switches to the play layout,
 * where outputFilePath feeds the VideoView. Upload builds an UploadVideoRequest for
 * UploadVideoTask, whose listener is attached only while the activity is resumed.
 */
package com.wellenor.android.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.joooonho.SelectableRoundedImageView;
import com.wellenor.android.R;
import com.wellenor.android.adapter.CategoriesListAdapter;
import com.wellenor.android.encoder.MediaAudioEncoder;
import com.wellenor.android.encoder.MediaEncoder;
import com.wellenor.android.encoder.MediaMuxerWrapper;
import com.wellenor.android.encoder.MediaVideoEncoder;
import com.wellenor.android.entity.Category;
import com.wellenor.android.entity.UploadVideoRequest;
import com.wellenor.android.request.MediaRequest;
import com.wellenor.android.task.UploadVideoTask;
import com.wellenor.android.util.PreferencesUtil;
import com.wellenor.android.view.CameraGLView;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;

public class UploadVideoActivity extends DrawerActivity implements Runnable, UploadVideoTask.UploadVideoListener {

    /**
     * Request code sent with requestPermissions in onCreate and matched in
     * onRequestPermissionsResult.
     */
    private final int REQUEST_PERMISSION_CODE = 1001;

    private UploadVideoTask uploadVideoTask;
    /**
     * Non-null from the moment StartRecordingTask creates it until stopRecording clears it; both
     * read and write it while holding the activity's lock.
     */
    private MediaMuxerWrapper mMuxer;
    /**
     * Plays the countdown sound; any previous instance is released before a new one is created,
     * and the last one is released in onDestroy.
     */
    private MediaPlayer player;

    // for camera preview display
    private CameraGLView mCameraView;
    private VideoView mVideoView;
    private ProgressBar progressBar;
    private TextView counterDown;
    private ImageView recordButton, playButton, changeCameraButton;
    private Spinner category;
    private CategoriesListAdapter categoriesAdapter;
    /**
     * Path of the latest recording, assigned on the background thread of StartRecordingTask and
     * read by the play and upload buttons.
     */
    private String outputFilePath;
    /**
     * isRecording is true from the end of the countdown until a stop; videoAlreadyUploaded blocks
     * a second upload of the same file and is cleared by each new stop.
     */
    private boolean isRecording, videoAlreadyUploaded;
    /**
     * Playback position saved when a touch pauses the preview; onPlayVideoClick seeks to it once.
     */
    private int videoCurrentPosition;
    Dialog termsDialog;

    /**
     * Counts ticks of the 500 ms progress timer, feeds the progress bar and the remaining-seconds
     * label, and is reset to 0 on stop.
     */
    private int progressStatus = 0;
    /**
     * Carries the delayed post of this activity as a Runnable, which is the 60-second auto-stop;
     * every removeCallbacksAndMessages(null) drops it.
     */
    private Handler handler;
    private CountDownTimer timerProgress;

    /**
     * callback methods from encoder
     */
    private final MediaEncoder.MediaEncoderListener mMediaEncoderListener = new MediaEncoder.MediaEncoderListener() {

        @Override
        public void onPrepared(final MediaEncoder encoder) {
            // Only the video encoder is handed to the camera view, which feeds it frames; the
            // audio encoder needs no view.
            if (encoder instanceof MediaVideoEncoder) {
                mCameraView.setVideoEncoder((MediaVideoEncoder) encoder);
            }
        }

        @Override
        public void onStopped(final MediaEncoder encoder) {
            // Detaches the stopped video encoder so the camera view stops feeding it.
            if (encoder instanceof MediaVideoEncoder) {
                mCameraView.setVideoEncoder(null);
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_video);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        initDrawer();

        // initialize some variables
        isRecording = false;
        videoAlreadyUploaded = false;

        // initialize camera view components
        mCameraView = (CameraGLView) findViewById(R.id.camera_view);
        mCameraView.setScaleMode(CameraGLView.SCALE_CROP_CENTER);
        mCameraView.setZOrderOnTop(false);
        ViewTreeObserver vto = mCameraView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removes itself first so the size is set only once, after the first layout, when
                // the width is known; the width is passed for both sides.
                mCameraView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mCameraView.setVideoSize(mCameraView.getWidth(), mCameraView.getWidth());
            }
        });

        // initalize video view
        mVideoView = (VideoView) findViewById(R.id.vv_preview);
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only pauses a playing preview and shows the play button again; returning false
                // leaves the event unconsumed.
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                    playButton.setVisibility(View.VISIBLE);
                    videoCurrentPosition = mVideoView.getCurrentPosition();
                }
                return false;
            }
        });

        playButton = (ImageView) findViewById(R.id.iv_play);

        // initialize recordButton
        recordButton = (ImageView) findViewById(R.id.iv_record_videos_record);
        // Idle image of the record button, the same one onRecordClick restores after a stop.
        recordButton.setImageResource(R.drawable.ic_action_record_stop);

        // initialize the category selection
        category = (Spinner) findViewById(R.id.sp_videos_category);
        // Position 0 of this spinner counts as no selection in onUploadVideoClick.
        categoriesAdapter = new CategoriesListAdapter(this, R.string.genre);
        category.setAdapter(categoriesAdapter);

        // initialize the progres bar and counter down
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        progressBar.setMax(118);
        counterDown = (TextView)findViewById(R.id.tv_counter_down);

        // initialize camera change button
        changeCameraButton = (ImageView) findViewById(R.id.iv_change_camera);
        // With a camera view the switch happens in place. Otherwise the other camera index is
        // stored in preferences and the screen restarts, with pending posts such as the auto-stop
        // dropped first.
        changeCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mCameraView != null){
                    if(PreferencesUtil.getInstance(UploadVideoActivity.this).getSelectedCamera() == 0){
                        mCameraView.switchCamera();
                    }else{
                        mCameraView.switchCamera();
                    }
                }else{
                    if(PreferencesUtil.getInstance(UploadVideoActivity.this).getSelectedCamera() == 0){
                        handler.removeCallbacksAndMessages(null);
                        PreferencesUtil.getInstance(UploadVideoActivity.this).setSelectedCamera(1);
                        startActivity(new Intent(UploadVideoActivity.this, UploadVideoActivity.class));
                        finish();
                    }else{
                        handler.removeCallbacksAndMessages(null);
                        PreferencesUtil.getInstance(UploadVideoActivity.this).setSelectedCamera(0);
                        startActivity(new Intent(UploadVideoActivity.this, UploadVideoActivity.class));
                        finish();
                    }
                }
            }
        });

        // check for permissions
        handler = new Handler();
        // From API 23 on, all four permissions are requested together if any is missing, and the
        // record layout is then shown from onRequestPermissionsResult; older versions show it at
        // once.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)){
            requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION_CODE);
        }else{
            showRecordLayout();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(categoriesAdapter.getCount() == 0){
        }
        mCameraView.onResume();

        // register receiver
        registerReceiver(receiver, new IntentFilter("UPDATE_IMAGE"));

        // An upload that ran or ended while paused reports here again.
        if(uploadVideoTask != null){
            uploadVideoTask.setListener(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends any recording in progress as a stop tap does, so the muxer is not
        // left writing while the camera is paused and no timer or auto-stop of it fires later.
        if (isRecording) {
            // onRecordClick with isRecording true takes its stop branch, which cancels the timer,
            // drops the auto-stop post and stops the muxer.
            onRecordClick(null);
        }
        // stopRecording returns at once when mMuxer is already null, so this second call is
        // harmless after the stop above.
        stopRecording();
        mCameraView.onPause();

        try{
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the catch keeps that from ending onPause.
            unregisterReceiver(receiver);
        }catch (Exception e){
            // do nothing
        }

        // Detaches the upload callback, so a task that finishes while paused does not update this
        // activity until it resumes.
        if(uploadVideoTask != null){
            uploadVideoTask.setListener(null);
        }
    }

    @Override
    protected void getVideos() {}

    @Override
    protected void initializeControlVariables() {}

    @Override
    protected void initDrawerComponents() {
        // Binds the inherited drawer header fields; the receiver later updates userImage.
        userImage = (SelectableRoundedImageView)findViewById(R.id.iv_drawer_image);
        userName = (TextView)findViewById(R.id.tv_drawer_name);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The first denied result shows an alert whose OK closes this screen and opens
        // MainActivity; break stops the loop there, and showRecordLayout runs after the loop
        // either way.
        if(requestCode == REQUEST_PERMISSION_CODE){
            for (int result : grantResults){
                if(result != PackageManager.PERMISSION_GRANTED){
                    showAlert(R.string.permissions_warn, new DialogClickListener() {
                        @Override
                        public void onButtonOKClick() {
                            finish();
                            startActivity(new Intent(UploadVideoActivity.this, MainActivity.class));
                        }

                        @Override
                        public void onButtonCancelClick() {}
                    });
                    break;
                }
            }

            showRecordLayout();
        }
    }

    @Override
    public void onUploadVideoFinish(boolean success) {
        // Cleared first so a later onResume does not reattach a finished task.
        uploadVideoTask = null;
        cancelProgress();

        if(success){
            // On success the screen restarts with no transition animation, leaving a fresh
            // recording state; on failure the recording stays and the upload can be retried.
            videoAlreadyUploaded = true;
            showToast(getString(R.string.upload_success));
            startActivity(new Intent(this, UploadVideoActivity.class));
            overridePendingTransition(0, 0);
            finish();
        }else{
            showAlert(getString(R.string.upload_fail));
        }
    }

    @Override
    public void run() {
        // Posted 60000 ms after recording starts; isRecording is then true, so onRecordClick stops
        // the recording.
        onRecordClick(null);
    }

    /**
     * button callback method
     * @param view
     */
    public void onUploadVideoClick(View view) {
        File file = null;
        if(TextUtils.isEmpty(outputFilePath)){
            file = null;
        }else{
            file = new File(outputFilePath);
        }

        if(file == null || !file.exists() || file.length() == 0){
            showToast(getString(R.string.record_first));
        }else{
            if(isRecording){
                showToast(getString(R.string.wait_finish_record));
            }else if(category.getSelectedItemPosition() == 0){
                showToast(getString(R.string.select_genre));
            }else if(videoAlreadyUploaded){
                showToast(getString(R.string.video_already_uploaded));
            }else{
                UploadVideoRequest request = new UploadVideoRequest();
                // FilenameUtils splits the path, so for example ".../clip.mp4" gives the name
                // "clip" and the type "mp4".
                request.setFilename(FilenameUtils.getBaseName(outputFilePath));
                request.setFileType(FilenameUtils.getExtension(outputFilePath));
                request.setFilePath(outputFilePath);

                Category category = (Category)this.category.getSelectedItem();
                request.setCategory(category.getId());
                showProgress(getString(R.string.uploading_wait));
                uploadVideoTask = new UploadVideoTask(this, this);
                // The thread pool executor runs the upload beside other AsyncTasks instead of
                // queueing it on the serial default.
                uploadVideoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
            }
        }
    }

    /**
     * Starts playback when a path is set and nothing is playing; otherwise pauses. The file itself
     * is not checked here.
     */
    public void onPlayVideoClick(View view) {
        File file = null;
        if(TextUtils.isEmpty(outputFilePath)){
            file = null;
        }else{
            file = new File(outputFilePath);
        }

        if (file != null && !mVideoView.isPlaying()) {
            prepareVideoPreview();
            // Resumes from the position stored when playback was paused by touch. That position is
            // used once, so a replay or a new recording starts from 0.
            mVideoView.seekTo(videoCurrentPosition);
            videoCurrentPosition = 0;
            mVideoView.start();
            mVideoView.requestFocus();
            mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // When playback ends the play button returns, so the clip can be replayed from
                    // 0.
                    showPlayLayout();
                }
            });
        }else{
            mVideoView.pause();
        }
    }

    public void onCancelClick(View view){
        // Relaunches this screen, dropping the current recording and its state.
        startActivity(new Intent(this, UploadVideoActivity.class));
        finish();
    }

    public void onRecordClick(View view){
        // Toggles: a running recording is stopped here; otherwise recording starts, after the
        // terms dialog if it is still due.
        if (isRecording) {
            if (timerProgress != null) {
                timerProgress.cancel();
            }
            progressBar.setProgress(0);
            counterDown.setText("");

            progressStatus = 0;
            // Drops the pending 60-second auto-stop, so a manual stop is not followed by a second
            // onRecordClick.
            handler.removeCallbacksAndMessages(null);
            stopRecording();
            recordButton.setImageResource(R.drawable.ic_action_record_stop);
            isRecording = false;
            // A new recording is a new file, so it may be uploaded even if the previous one was.
            videoAlreadyUploaded = false;
            showPlayLayout();
        }else{
            if(PreferencesUtil.getInstance(this).showUploadTerms()){
                // show the upload terms first; accepting them starts the record
                onUploadInfoClick(null);
            }else{
                // start countdown and then start the record
                startRecording();
            }
        }
    }

    /**
     * Shows the camera, restarts it, runs the countdown and plays the countdown sound; the muxer
     * starts only when the countdown ends.
     */
    private void startRecording(){
        showRecordLayout();

        // restart camera so that each recording process is independent
        mCameraView.restartCamera();
        // A tap during the countdown starts no second one.
        recordButton.setEnabled(false);

        // 4000 ms with 1000 ms ticks. Integer division picks the image, so for example 2995 ms
        // gives 2 and shows "two"; other quotients leave the image as it is.
        new CountDownTimer(4000, 1000) {
           public void onTick(long millisUntilFinished) {
               if(millisUntilFinished / 1000 == 3){
                   recordButton.setImageResource(R.drawable.three);
               }else if(millisUntilFinished / 1000 == 2){
                   recordButton.setImageResource(R.drawable.two);
               }else if(millisUntilFinished / 1000 == 1){
                   recordButton.setImageResource(R.drawable.one);
               }
           }

           // Clears any leftover progress, starts the muxer task, and marks the recording as
           // running before scheduling its auto-stop.
           public void onFinish() {
               progressBar.setProgress(0);
               counterDown.setText("");
               startRecordingTask();
               recordButton.setImageResource(R.drawable.ic_action_recording);
               recordButton.setEnabled(true);
               isRecording = true;

               // run() fires after 60000 ms and stops the recording; a manual stop removes this
               // post.
               handler.postDelayed(UploadVideoActivity.this, 60000);

               timerProgress = new CountDownTimer(60000, 500) {
                   public void onTick(long millisUntilFinished) {
                       // Post-increment: the bar gets the old value and the label uses the new
                       // one.
                       progressBar.setProgress(progressStatus++);
                       // For example, progressStatus 1 gives (119 * 60) / 120 = 59, shown as
                       // "0:59", and progressStatus 111 gives 540 / 120 = 4, shown as "0:04".
                       int secsRemaining = (120 - progressStatus) * 60 / 120;
                       if(secsRemaining == 60){
                           counterDown.setText("1:00");
                       }else{
                           counterDown.setText(secsRemaining >= 10 ? "0:" + secsRemaining : "0:0" + secsRemaining);
                       }
                   }
                   // Only clears the display; the recording itself is stopped by the handler post.
                   public void onFinish() {
                       progressBar.setProgress(0);
                       counterDown.setText("");
                   }
               };

               timerProgress.start();
           }
        }.start();

        if (player != null) {
            // Releases the previous sound player, so a repeated countdown does not leave one
            // behind.
            player.release();
        }
        player = MediaPlayer.create(this, R.raw.countdown_sound);
        player.start();
    }

    private void showRecordLayout(){
        // Camera shown and resumed; preview and play button hidden.
        mCameraView.onResume();
        mCameraView.setVisibility(View.VISIBLE);
        mVideoView.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
    }

    private void showPlayLayout(){
        // Camera paused and INVISIBLE, so it keeps its layout space; the video view is GONE until
        // play is tapped.
        mCameraView.onPause();
        mCameraView.setVisibility(View.INVISIBLE);
        mVideoView.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
    }

    private boolean prepareVideoPreview(){
        mCameraView.onPause();
        mCameraView.setVisibility(View.INVISIBLE);
        mVideoView.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.GONE);
        // The preview reads the file at outputFilePath and keeps the screen on while it is shown.
        mVideoView.setVideoPath(outputFilePath);
        mVideoView.setKeepScreenOn(true);
        mVideoView.requestFocus();
        return true;
    }

    /**
     * Called with null from onRecordClick, it shows accept and decline buttons; called from a
     * view, both buttons are hidden and the dialog only shows the terms.
     */
    public void onUploadInfoClick(View view){
        termsDialog = new Dialog(this);
        termsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        termsDialog.setContentView(R.layout.dialog_terms);
        termsDialog
                .getWindow()
                .setBackgroundDrawable(
                        new ColorDrawable(android.graphics.Color.TRANSPARENT));
        final Dialog dialog = termsDialog;
        Button acceptBtn = (Button) termsDialog.findViewById(R.id.acceptBtn);
        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                // Accepting stores that the terms need not be shown again, then starts recording
                // at once.
                PreferencesUtil.getInstance(UploadVideoActivity.this).showUploadTerms(false);
                startRecording();
            }
        });

        Button declinedBtn = (Button) termsDialog.findViewById(R.id.declinedBtn);
        declinedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

        if(view != null){
            acceptBtn.setVisibility(View.GONE);
            declinedBtn.setVisibility(View.GONE);
        }

        termsDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the countdown sound player, stopping it first if it is still playing.
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the "UPDATE_IMAGE" action is handled; its path replaces the drawer image only
            // when it equals the signed-in account's avatar path.
            switch(intent.getAction()){
                case "UPDATE_IMAGE":
                    String imagePath = intent.getExtras().getString("UPDATE_IMAGE");
                    if(imagePath != null && account != null && imagePath.equals(account.getAvatarPath())){
                        userImage.setImageBitmap(new MediaRequest(UploadVideoActivity.this).getLocalImage(imagePath));
                    }
                    break;
            }
        }
    };

    /**
     * AsyncTask for start recording
     */
    private class StartRecordingTask extends AsyncTask<Integer, Integer, Boolean> {
        /**
         * params[0] and params[1] become the video encoder's size. Both encoders attach to the new
         * muxer, whose listener callbacks link the video encoder to the camera view.
         */
        @Override
        protected Boolean doInBackground(Integer... params) {
            // get save path
            // Holds the activity's lock, as stopRecording does, so mMuxer is not cleared between
            // its check and its use.
            synchronized (UploadVideoActivity.this) {
                try {
                    // A new muxer, and with it a new output file, is created only after
                    // stopRecording has cleared mMuxer. outputFilePath is assigned here on the
                    // background thread.
                    if (mMuxer == null) {
                        mMuxer = new MediaMuxerWrapper(".mp4");
                        outputFilePath = mMuxer.getOutputPath();

                        // for video capturing
                        new MediaVideoEncoder(mMuxer, mMediaEncoderListener, params[0], params[1]);
                        // for audio capturing
                        new MediaAudioEncoder(mMuxer, mMediaEncoderListener);
                    }
                    // Runs for each start. If the check above found a muxer still set, it is
                    // prepared and started again.
                    mMuxer.prepare();
                    mMuxer.startRecording();
                } catch (final IOException e) {
                    // Failures are only logged, and the task still returns true.
                    Log.e("", "startCapture:", e);
                }
            }
            return true;
        }
    }

    private void startRecordingTask() {
        // The camera view's video width is passed for both size params.
        new StartRecordingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mCameraView.getVideoWidth(), mCameraView.getVideoWidth());
    }

    /**
     * request stop recording
     */
    private synchronized void stopRecording() {
        if (mMuxer != null) {
            mMuxer.stopRecording();
            mMuxer = null;
        }
    }
}
