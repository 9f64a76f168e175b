/*
 * Drives the video upload screen under Robolectric with fake cameras, a microphone source that
 * fills its buffers with a marker byte at real-time pace, and pass-through encoders. Because of
 * this, the file the muxer writes can be read back as a sequence of recognisable samples. open
 * sets all of this up and reaches the screen from the main screen's drawer. The tests then cover
 * permission handling and camera switching, the terms dialog and countdown, recording frames into
 * the file, the sixty-second limit, leaving during a recording, and the upload with its failure
 * and success paths. Private fields of the screen and its muxer are read by reflection to tell
 * when recording has started and when the file is closed.
 */
package com.wellenor.android;

import android.Manifest;
import android.app.Dialog;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellenor.android.activity.MainActivity;
import com.wellenor.android.activity.UploadVideoActivity;
import com.wellenor.android.entity.Category;
import com.wellenor.android.util.Wrapper;
import com.wellenor.android.view.CameraGLView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static org.robolectric.util.ReflectionHelpers.getField;

/** The upload screen's camera, the recording into the muxer's file, the upload. */
public class RecordTest extends AppTestCase {

    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    /**
     * The fill value of every audio buffer; recorded() tells sound runs from frame runs by this
     * value, so frame fill values must be different from it.
     */
    private static final byte SOUND = 1;

    /**
     * The screen under test; open sets it and every helper reads it.
     */
    private UploadVideoActivity upload;

    /** Cameras, codecs, a paced microphone; the upload screen from the artist's drawer. */
    private ActivityController<UploadVideoActivity> open(boolean granted) throws Exception {
        // Registers two cameras: facing is set to the id and orientation to 90 + 180 * id, so id 0
        // faces back at 90 degrees and id 1 faces front at 270.
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id; // back, front
            info.orientation = 90 + 180 * id;
            ShadowCamera.addCameraInfo(id, info);
        }
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int length, boolean blocking) {
                // Sleeps for as long as the bytes would take at 88200 bytes a second, so a
                // 4096-byte read takes about 46 ms and audio arrives at a steady pace instead of
                // all at once.
                LockSupport.parkNanos(length * 1000000000L / 88200); // 44.1 kHz, 16 bits
                Arrays.fill(buffer, offset, offset + length, SOUND);
                return length;
            }
        });
        // When permissions are not granted, the screen's request stays unanswered until the test
        // answers it itself.
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        }
        MainActivity main = logIn("nora.vale@example.com", "nora-pass-1");
        // The screen is opened only after categories are loaded.
        waitFor(() -> !Wrapper.getInstance().getCategories().isEmpty());
        // The drawer's record entry starts the upload screen; its intent is taken from the main
        // screen and used to build the screen under Robolectric's lifecycle control.
        main.onDrawerRecordClick(null);
        ActivityController<UploadVideoActivity> controller =
                Robolectric.buildActivity(UploadVideoActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        upload = controller.get();
        idleMainLooper();
        // The encoders are added after setup because frameSize reads its size from the started
        // screen's camera view; each encoder copies input to output unchanged, so the file holds
        // the raw fill bytes.
        ShadowMediaCodec.addEncoder("video/avc", new CodecConfig(frameSize(), frameSize(), (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        return controller;
    }

    private CameraGLView view() {
        return (CameraGLView) upload.findViewById(R.id.camera_view);
    }

    /**
     * The byte length of one video sample: it is the video encoder's buffer size and the run
     * length recorded() expects for a frame.
     */
    private int frameSize() {
        return view().getVideoWidth() * view().getVideoWidth() * 3 / 2;
    }

    private Camera camera() {
        return getField(view(), "mCamera");
    }

    private int recordImage() {
        return shadowOf(((ImageView) upload.findViewById(R.id.iv_record_videos_record)).getDrawable()).getCreatedFromResId();
    }

    private void tapRecord() {
        upload.onRecordClick(upload.findViewById(R.id.iv_record_videos_record));
    }

    private void awaitStart() throws Exception {
        // Recording counts as started only when the muxer field exists and its private started
        // flag is true; frames are sent only after this holds.
        waitFor(() -> getField(upload, "mMuxer") != null && Boolean.TRUE.equals(getField(getField(upload, "mMuxer"), "mIsStarted")));
    }

    /** Taps record again and waits until the muxer has closed the file. */
    private void stop() throws Exception {
        // The muxer is read before the tap, so the wait follows the instance that was recording
        // even if the tap changes the field.
        Object muxer = getField(upload, "mMuxer");
        tapRecord();
        waitFor(() -> getField(muxer, "mIsReleased"));
    }

    /** A camera frame all of the given value, then waits until the file holds it and some sound. */
    private void frame(int value) throws Exception {
        // A preview frame of 640 by 480 at one and a half bytes per pixel, with every byte set to
        // the given value.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) value);
        shadowOf(camera()).invokePreviewCallback(frame);
        // The wait needs both this frame's value and at least one sound sample in the file;
        // frames() depends on that sound being there.
        waitFor(() -> recorded().containsAll(Arrays.asList(value, (int) SOUND)));
    }

    /** The samples in the file, in order, by their fill value; one still being written counts. */
    private List<Integer> recorded() throws Exception {
        // The whole file is read again on each call, since the muxer may still be adding to it.
        byte[] bytes = Files.readAllBytes(new File(getField(upload, "outputFilePath").toString()).toPath());
        List<Integer> samples = new ArrayList<>();
        for (int at = 0; at < bytes.length; ) {
            byte value = bytes[at];
            // A run is 2048 bytes for sound and frameSize() bytes otherwise, cut at the end of the
            // file; each byte in a run must equal the first. For example, 2048 bytes of 1 followed
            // by a full frame of 10 gives [1, 10].
            for (int end = Math.min(bytes.length, at + (value == SOUND ? 2048 : frameSize())); at < end; at++) {
                assertEquals(value, bytes[at]);
            }
            samples.add((int) value);
        }
        return samples;
    }

    /** The frames recorded, once there is sound too. */
    private List<Integer> frames() throws Exception {
        List<Integer> samples = recorded();
        // removeAll returns true only if it removed something, so this assert also requires sound
        // in the file.
        assertTrue(samples.removeAll(Collections.singleton((int) SOUND)));
        return samples;
    }

    @Test
    public void permissionsOnEntryCameraOnResumeAndSwitch() throws Exception {
        ActivityController<UploadVideoActivity> controller = open(false);
        ShadowActivity.PermissionsRequest request = shadowOf(upload).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        // A zero-filled array means every permission is PERMISSION_GRANTED, so no warning dialog
        // appears.
        int[] results = new int[4];
        upload.onRequestPermissionsResult(1001, PERMISSIONS, results);
        assertNull(dialogMessage());

        // The back camera (id 0) opens first and previews; pausing releases it, and resuming opens
        // a new Camera object.
        Camera back = camera();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(back).isPreviewing());
        controller.pause();
        assertTrue(shadowOf(back).isReleased());
        controller.resume();
        Camera again = camera();
        assertNotSame(back, again);
        // Each tap on the switch button opens the other camera, first 1 and then 0, and stores
        // that choice in preferences; the camera opened on resume has been released by the end of
        // the loop.
        for (int id : new int[] {1, 0}) {
            click(upload, R.id.iv_change_camera);
            assertEquals(id, ShadowCamera.getLastOpenedCameraId());
            assertEquals(id, preferences().getSelectedCamera());
        }
        assertTrue(shadowOf(again).isReleased());

        // refusing all: one warning, whose OK goes back to one feed
        Arrays.fill(results, -1);
        // Every result is now -1, PERMISSION_DENIED; the dialog count is taken first so the test
        // can check that exactly one warning is added.
        int shown = ShadowDialog.getShownDialogs().size();
        upload.onRequestPermissionsResult(1001, PERMISSIONS, results);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(upload.getString(R.string.permissions_warn), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's posted click handling run before the test checks that the
        // screen is finishing.
        idleMainLooper();
        assertTrue(upload.isFinishing());
        follow(upload, MainActivity.class);
    }

    @Test
    public void recordThroughTheEncodersIntoTheFile() throws Exception {
        open(true);
        // the terms come first: declining closes them, accepting stores that and starts
        tapRecord();
        // Declining closes the terms but leaves the show flag set, so the next tap shows them
        // again; accepting clears the flag and starts the countdown.
        Dialog terms = ShadowDialog.getLatestDialog();
        terms.findViewById(R.id.declinedBtn).performClick();
        assertFalse(terms.isShowing());
        assertTrue(preferences().showUploadTerms());
        tapRecord();
        ShadowDialog.getLatestDialog().findViewById(R.id.acceptBtn).performClick();
        assertFalse(preferences().showUploadTerms());

        MediaPlayer sound = getField(upload, "player");
        assertEquals(R.raw.countdown_sound, shadowOf(sound).getSourceResId());
        assertTrue(sound.isPlaying());
        // Each second of main-looper time moves the record image along: three, two, one, then the
        // recording icon.
        for (int image : new int[] {R.drawable.three, R.drawable.two, R.drawable.one, R.drawable.ic_action_recording}) {
            idleMainLooper(1000, MILLISECONDS);
            assertEquals(image, recordImage());
        }
        awaitStart();
        frame(10);
        // One second after the first frame, the time left reads 0:58 and the progress bar reads 2.
        idleMainLooper(1000, MILLISECONDS);
        TextView timeLeft = (TextView) upload.findViewById(R.id.tv_counter_down);
        assertEquals("0:58", timeLeft.getText().toString());
        assertEquals(2, ((ProgressBar) upload.findViewById(R.id.progressBar)).getProgress());
        frame(11);
        frame(12);
        // Stopping clears the time left and shows the stop icon; the file holds frames 10, 11 and
        // 12 in order, with sound in between.
        stop();
        assertEquals("", timeLeft.getText().toString());
        assertEquals(R.drawable.ic_action_record_stop, recordImage());
        assertEquals(Arrays.asList(10, 11, 12), frames());

        // The preview plays the recorded file from its output path.
        upload.onPlayVideoClick(upload.findViewById(R.id.iv_play));
        VideoView video = (VideoView) upload.findViewById(R.id.vv_preview);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(getField(upload, "outputFilePath"), shadowOf(video).getVideoPath());
        assertTrue(video.isPlaying());

        // Cancelling finishes this screen and starts a new upload screen.
        upload.onCancelClick(null);
        assertTrue(upload.isFinishing());
        follow(upload, UploadVideoActivity.class);
    }

    @Test
    public void recordingStopsAfterSixtySeconds() throws Exception {
        // Turning the terms off lets the first tap start the countdown directly.
        preferences().showUploadTerms(false);
        open(true);
        tapRecord();
        // 4000 ms covers the four one-second countdown steps seen in the previous test.
        idleMainLooper(4000, MILLISECONDS);
        awaitStart();
        Object muxer = getField(upload, "mMuxer");
        frame(20);
        // With no tap, sixty seconds of looper time end the recording: the muxer is released, the
        // stop icon shows, and only frame 20 was recorded.
        idleMainLooper(60000, MILLISECONDS);
        waitFor(() -> getField(muxer, "mIsReleased"));
        assertEquals(R.drawable.ic_action_record_stop, recordImage());
        assertEquals(Arrays.asList(20), frames());
    }

    @Test
    public void aTapInTheCountdownStartsNoOtherAndLeavingEndsTheRecording() throws Exception {
        preferences().showUploadTerms(false);
        ActivityController<UploadVideoActivity> controller = open(true);
        tapRecord();
        MediaPlayer sound = getField(upload, "player");
        View button = upload.findViewById(R.id.iv_record_videos_record);
        // A raw touch down and up during the countdown leaves the same player object in place, so
        // no second countdown starts.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idleMainLooper();
        assertSame(sound, getField(upload, "player"));
        idleMainLooper(4000, MILLISECONDS);
        awaitStart();
        Object muxer = getField(upload, "mMuxer");

        // back on the screen, a tap starts a new countdown
        controller.pause();
        // Pausing on its own releases the muxer; after resuming, a tap starts a fresh countdown
        // whose first image, one second later, is three.
        waitFor(() -> getField(muxer, "mIsReleased"));
        controller.resume();
        tapRecord();
        idleMainLooper(1000, MILLISECONDS);
        assertEquals(R.drawable.three, recordImage());
    }

    @Test
    public void uploadTheRecording() throws Exception {
        preferences().showUploadTerms(false);
        ActivityController<UploadVideoActivity> controller = open(true);
        // Each refusal has its own toast: record_first before any recording, wait_finish_record
        // while recording, and select_genre after stopping without a genre.
        upload.onUploadVideoClick(null);
        assertEquals(upload.getString(R.string.record_first), ShadowToast.getTextOfLatestToast());
        tapRecord();
        idleMainLooper(4000, MILLISECONDS);
        awaitStart();
        frame(30);
        upload.onUploadVideoClick(null);
        assertEquals(upload.getString(R.string.wait_finish_record), ShadowToast.getTextOfLatestToast());
        stop();
        upload.onUploadVideoClick(null);
        assertEquals(upload.getString(R.string.select_genre), ShadowToast.getTextOfLatestToast());

        Spinner genre = (Spinner) upload.findViewById(R.id.sp_videos_category);
        genre.setSelection(2);
        String token = preferences().getHeaderToken();
        // A bad token combined with a tap made while the screen is away makes the failure dialog
        // appear after the screen returns.
        preferences().setHeaderToken("expired");
        awayAndBack(controller, () -> upload.onUploadVideoClick(null));
        waitFor(() -> upload.getString(R.string.upload_fail).equals(dialogMessage()));
        ShadowDialog.getLatestDialog().dismiss();

        preferences().setHeaderToken(token.substring(4));
        upload.onUploadVideoClick(null);
        waitFor(() -> upload.getString(R.string.upload_success).equals(ShadowToast.getTextOfLatestToast()));
        // the artist's fourth video, alone on the second page of their list
        URL list = new URL(server.getBaseUrl() + "/api/users/u01/videos?page=2");
        JsonObject video = JsonParser.parseReader(new InputStreamReader(list.openStream())).getAsJsonObject()
                .getAsJsonArray("data").get(0).getAsJsonObject();
        File file = new File(getField(upload, "outputFilePath").toString());
        assertEquals(file.getName(), video.get("original_name").getAsString() + ".mp4");
        assertEquals(((Category) genre.getSelectedItem()).getId(), video.getAsJsonObject("category").get("id").getAsString());
        String location = server.getBaseUrl() + "/files/videos/" + video.get("key").getAsString() + ".mp4";
        assertArrayEquals(Files.readAllBytes(file.toPath()), server.getFile(location));
        assertTrue(upload.isFinishing());
        follow(upload, UploadVideoActivity.class);

        // The screen instance that uploaded now refuses a second upload of the same recording.
        upload.onUploadVideoClick(null);
        assertEquals(upload.getString(R.string.video_already_uploaded), ShadowToast.getTextOfLatestToast());
    }
}
