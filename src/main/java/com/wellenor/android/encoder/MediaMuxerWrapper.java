package com.wellenor.android.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.text.TextUtils;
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
 * One recording: an MPEG-4 file and the video and audio encoders that fill it. Each instance writes
 * a new file, so a muxer is used for one recording only.
 *
 * The encoders drain on their own threads and call the package-level methods from there, so every
 * method that touches the muxer state is synchronized. The muxer starts once each registered
 * encoder has either added its track or ended without one, and it is stopped and released once
 * every registered encoder has ended.
 */
public class MediaMuxerWrapper {

    private static final String TAG = "MediaMuxerWrapper";
    private static final String DIR_NAME = "Wellenor";

    private final String mOutputPath;
    private final MediaMuxer mMediaMuxer;

    private MediaEncoder mVideoEncoder, mAudioEncoder;
    // encoders that added their track, and encoders that have ended for good
    private final Set<MediaEncoder> mStartedEncoders = new HashSet<>();
    private final Set<MediaEncoder> mEndedEncoders = new HashSet<>();
    private boolean mIsStarted, mIsReleased;

    /**
     * Creates a new, dated file under Movies/Wellenor/ in the shared storage and a muxer on it.
     *
     * @param extension file extension with its dot, for example ".mp4"
     * @throws IOException if the folder cannot be created or the muxer cannot open the file
     */
    public MediaMuxerWrapper(String extension) throws IOException {
        if (TextUtils.isEmpty(extension)) {
            extension = ".mp4";
        } else if (!extension.startsWith(".")) {
            extension = "." + extension;
        }
        mOutputPath = getCaptureFile(extension).getAbsolutePath();
        mMediaMuxer = new MediaMuxer(mOutputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public String getOutputPath() {
        return mOutputPath;
    }

    /**
     * Prepares the registered encoders: each one creates and starts its codec. The video encoder
     * hands itself to its listener from here, so the listener runs on the calling thread.
     */
    public void prepare() throws IOException {
        for (MediaEncoder encoder : getEncoders()) {
            encoder.prepare();
        }
    }

    /**
     * Starts the encoders' threads. An encoder that was not prepared does not start.
     */
    public void startRecording() {
        for (MediaEncoder encoder : getEncoders()) {
            encoder.startRecording();
        }
    }

    /**
     * Asks the encoders to stop. They finish on their own threads: the file is complete once each
     * of them has called its listener's onStopped.
     */
    public void stopRecording() {
        for (MediaEncoder encoder : getEncoders()) {
            encoder.stopRecording();
        }
    }

    /**
     * A copy of the registered encoders, so they are called without holding the muxer's lock.
     */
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

    //**********************************************************************
    // methods the encoders call
    //**********************************************************************

    /**
     * Registers an encoder. There is room for one video and one audio encoder.
     */
    synchronized void addEncoder(MediaEncoder encoder) {
        if (mIsStarted || mIsReleased) {
            throw new IllegalStateException("muxer already started");
        }
        if (encoder instanceof MediaVideoEncoder) {
            if (mVideoEncoder != null) {
                throw new IllegalArgumentException("video encoder already added");
            }
            mVideoEncoder = encoder;
        } else if (encoder instanceof MediaAudioEncoder) {
            if (mAudioEncoder != null) {
                throw new IllegalArgumentException("audio encoder already added");
            }
            mAudioEncoder = encoder;
        } else {
            throw new IllegalArgumentException("unsupported encoder");
        }
    }

    /**
     * Adds the track of an encoder whose codec has reported its output format.
     *
     * @return the track index to write its samples with
     */
    synchronized int addTrack(MediaFormat format) {
        if (mIsStarted || mIsReleased) {
            throw new IllegalStateException("muxer already started");
        }
        final int trackIndex = mMediaMuxer.addTrack(format);
        Log.i(TAG, "addTrack: track " + trackIndex + ", " + format.getString(MediaFormat.KEY_MIME));
        return trackIndex;
    }

    /**
     * Marks the encoder's track as added and starts the muxer once no other registered encoder
     * can still add one.
     *
     * @return whether the muxer has started
     */
    synchronized boolean start(MediaEncoder encoder) {
        mStartedEncoders.add(encoder);
        startIfReady();
        return mIsStarted;
    }

    /**
     * Waits up to timeoutMs for the muxer to start.
     *
     * @return whether the muxer has started and is still open
     */
    synchronized boolean awaitStart(long timeoutMs) {
        final long deadline = System.currentTimeMillis() + timeoutMs;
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

    /**
     * Writes one encoded sample. Samples that arrive before the muxer started or after it was
     * stopped are dropped.
     *
     * @return whether the sample was written
     */
    synchronized boolean writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        if (!mIsStarted || mIsReleased) {
            return false;
        }
        mMediaMuxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
        return true;
    }

    /**
     * Called once by each encoder when it has ended, whether or not it added a track. The last one
     * stops and releases the muxer, which completes the file.
     */
    synchronized void stop(MediaEncoder encoder) {
        mEndedEncoders.add(encoder);
        if (mIsReleased) {
            return;
        }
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
                // a track without samples makes stop fail; the file is still released below
                Log.e(TAG, "stop:", e);
            }
            mIsStarted = false;
        }
        mMediaMuxer.release();
        mIsReleased = true;
        notifyAll();
        Log.i(TAG, "stopped: " + mOutputPath);
    }

    private void startIfReady() {
        if (mIsStarted || mIsReleased || mStartedEncoders.isEmpty()) {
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
        Log.i(TAG, "started: " + mOutputPath);
    }

    /**
     * A new file named by the current date and time. A number is added to the name if a file of
     * that name exists already, as happens with two recordings in the same second.
     */
    private static File getCaptureFile(String extension) throws IOException {
        final File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), DIR_NAME);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        final String name = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date());
        File file = new File(dir, name + extension);
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, name + "-" + i + extension);
        }
        return file;
    }
}
