package com.wellenor.android.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * One recording: a new MPEG-4 file and the video and audio encoders that fill it.
 *
 * The encoders call in from their own threads. The muxer starts once every encoder has added its
 * track or ended without one, and is released once every encoder has ended.
 */
public class MediaMuxerWrapper {

    private String mOutputPath;
    private MediaMuxer mMediaMuxer;

    private MediaEncoder mVideoEncoder, mAudioEncoder;
    private Set<MediaEncoder> mStartedEncoders = new HashSet<>();
    private Set<MediaEncoder> mEndedEncoders = new HashSet<>();
    private boolean mIsStarted, mIsReleased;

    /**
     * Creates a file under Movies/Wellenor/ named by the date and time.
     */
    public MediaMuxerWrapper(String extension) throws IOException {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Wellenor");
        dir.mkdirs();
        String name = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date());
        mOutputPath = new File(dir, name + extension).getAbsolutePath();
        mMediaMuxer = new MediaMuxer(mOutputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public String getOutputPath() {
        return mOutputPath;
    }

    /**
     * Each encoder creates and starts its codec.
     */
    public void prepare() throws IOException {
        for (MediaEncoder encoder : getEncoders()) {
            encoder.prepare();
        }
    }

    public void startRecording() {
        for (MediaEncoder encoder : getEncoders()) {
            encoder.startRecording();
        }
    }

    /**
     * The encoders end on their own threads; the file is complete once each has called onStopped.
     */
    public void stopRecording() {
        for (MediaEncoder encoder : getEncoders()) {
            encoder.stopRecording();
        }
    }

    // a copy, so the encoders are called without the muxer's lock
    private synchronized List<MediaEncoder> getEncoders() {
        List<MediaEncoder> encoders = new ArrayList<>(2);
        if (mVideoEncoder != null) {
            encoders.add(mVideoEncoder);
        }
        if (mAudioEncoder != null) {
            encoders.add(mAudioEncoder);
        }
        return encoders;
    }

    synchronized void addEncoder(MediaEncoder encoder) {
        if (encoder instanceof MediaVideoEncoder) {
            mVideoEncoder = encoder;
        } else {
            mAudioEncoder = encoder;
        }
    }

    synchronized int addTrack(MediaFormat format) {
        return mMediaMuxer.addTrack(format);
    }

    /**
     * The encoder's track is added; the muxer starts if no other encoder can still add one.
     */
    synchronized void start(MediaEncoder encoder) {
        mStartedEncoders.add(encoder);
        startIfReady();
    }

    /**
     * Waits up to timeoutMs; returns whether the muxer has started and is still open.
     */
    synchronized boolean awaitStart(long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        long left = timeoutMs;
        while (!mIsStarted && !mIsReleased && left > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            left = deadline - System.currentTimeMillis();
        }
        return mIsStarted && !mIsReleased;
    }

    synchronized void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        mMediaMuxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
    }

    /**
     * Called once by each encoder when it has ended. The last one completes the file.
     */
    synchronized void stop(MediaEncoder encoder) {
        mEndedEncoders.add(encoder);
        // an encoder that ended without a track no longer holds back the others
        startIfReady();
        for (MediaEncoder registered : getEncoders()) {
            if (!mEndedEncoders.contains(registered)) {
                return;
            }
        }
        if (mIsStarted) {
            try {
                mMediaMuxer.stop();
            } catch (RuntimeException e) {
                // a track without samples makes stop fail; the file is still released
                Log.e("", "stop:", e);
            }
            mIsStarted = false;
        }
        mMediaMuxer.release();
        mIsReleased = true;
        notifyAll();
    }

    private void startIfReady() {
        if (mIsStarted || mStartedEncoders.isEmpty()) {
            return;
        }
        for (MediaEncoder registered : getEncoders()) {
            if (!mStartedEncoders.contains(registered) && !mEndedEncoders.contains(registered)) {
                return;
            }
        }
        mMediaMuxer.start();
        mIsStarted = true;
        notifyAll();
    }
}
