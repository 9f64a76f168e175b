package com.wellenor.android.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Base of the video and audio encoders: one MediaCodec whose output a drain thread writes to the
 * muxer. Used for one recording only.
 *
 * prepare() starts the codec, startRecording() the drain thread; after stopRecording() the drain
 * thread queues the end of stream and, on reaching it, releases the codec and tells the muxer and
 * the listener. Input and state go through mSync, so no input reaches a released codec.
 */
public abstract class MediaEncoder {

    protected static final long TIMEOUT_USEC = 10000;
    // how long a sample waits for the other encoder's track before it is dropped
    private static final long START_WAIT_MS = 100;
    // how long the end of stream may take before the codec is given up
    private static final long END_OF_STREAM_TIMEOUT_MS = 3000;

    public interface MediaEncoderListener {
        void onPrepared(MediaEncoder encoder);

        void onStopped(MediaEncoder encoder);
    }

    protected MediaMuxerWrapper mMuxer;
    private MediaEncoderListener mListener;
    private Object mSync = new Object();

    private MediaCodec mMediaCodec;
    private boolean mIsCapturing, mRequestStop, mEndOfStreamQueued, mIsEnded;
    private long mStopRequestTime;
    private long mLastInputPtsUs;
    // used by the drain thread only
    private int mTrackIndex = -1;

    protected MediaEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        mMuxer = muxer;
        mListener = listener;
        muxer.addEncoder(this);
    }

    /**
     * The format the codec is configured with; its MIME type picks the encoder.
     */
    protected abstract MediaFormat createFormat();

    /**
     * Called once the drain thread runs, for the subclass to start its input.
     */
    protected void onStartRecording() {
    }

    void prepare() throws IOException {
        MediaFormat format = createFormat();
        MediaCodec codec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        synchronized (mSync) {
            mMediaCodec = codec;
        }
        mListener.onPrepared(this);
    }

    void startRecording() {
        synchronized (mSync) {
            mIsCapturing = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                drain();
            }
        }, getClass().getSimpleName()).start();
        onStartRecording();
    }

    /**
     * A started encoder ends on its drain thread once the codec gives back the end of stream; one
     * that never started ends here.
     */
    void stopRecording() {
        synchronized (mSync) {
            if (mIsEnded || mRequestStop) {
                return;
            }
            mRequestStop = true;
            mStopRequestTime = System.currentTimeMillis();
            if (mIsCapturing) {
                return;
            }
        }
        end();
    }

    protected boolean isRecording() {
        synchronized (mSync) {
            return mIsCapturing && !mRequestStop;
        }
    }

    /**
     * Queues data to the codec, spread over several input buffers if it needs them. While not
     * recording, or if no input buffer is free in time, the data is dropped.
     */
    protected void encode(byte[] data, int offset, int length, long presentationTimeUs) {
        synchronized (mSync) {
            if (!mIsCapturing || mRequestStop) {
                return;
            }
            mLastInputPtsUs = Math.max(mLastInputPtsUs, presentationTimeUs);
            int end = offset + length;
            while (offset < end) {
                int index = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
                if (index < 0) {
                    return;
                }
                ByteBuffer buffer = mMediaCodec.getInputBuffer(index);
                buffer.clear();
                int size = Math.min(end - offset, buffer.remaining());
                buffer.put(data, offset, size);
                mMediaCodec.queueInputBuffer(index, 0, size, presentationTimeUs, 0);
                offset += size;
            }
        }
    }

    /**
     * A presentation time from the monotonic clock, later than any queued before.
     */
    protected long getPresentationTimeUs() {
        synchronized (mSync) {
            return Math.max(System.nanoTime() / 1000L, mLastInputPtsUs + 1);
        }
    }

    private void drain() {
        MediaCodec codec;
        synchronized (mSync) {
            codec = mMediaCodec;
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (true) {
                synchronized (mSync) {
                    if (mRequestStop) {
                        if (!mEndOfStreamQueued) {
                            queueEndOfStream();
                        }
                        if (System.currentTimeMillis() - mStopRequestTime > END_OF_STREAM_TIMEOUT_MS) {
                            break;
                        }
                    }
                }
                int index = codec.dequeueOutputBuffer(info, TIMEOUT_USEC);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // comes once, before the first sample
                    mTrackIndex = mMuxer.addTrack(codec.getOutputFormat());
                    mMuxer.start(this);
                } else if (index >= 0) {
                    writeSample(codec.getOutputBuffer(index), info);
                    codec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        } catch (RuntimeException e) {
            Log.e("", "drain:", e);
        } finally {
            end();
        }
    }

    private void writeSample(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        // the codec config went to the muxer with the output format
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 || info.size <= 0) {
            return;
        }
        // dropped if the other track is not there yet
        if (mMuxer.awaitStart(START_WAIT_MS)) {
            buffer.position(info.offset);
            buffer.limit(info.offset + info.size);
            mMuxer.writeSampleData(mTrackIndex, buffer, info);
        }
    }

    // with mSync held; without a free input buffer the drain thread tries again
    private void queueEndOfStream() {
        int index = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
        if (index >= 0) {
            mMediaCodec.queueInputBuffer(index, 0, 0, getPresentationTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            mEndOfStreamQueued = true;
        }
    }

    // releases the codec, then tells the muxer and the listener; runs once
    private void end() {
        synchronized (mSync) {
            if (mIsEnded) {
                return;
            }
            mIsEnded = true;
            mIsCapturing = false;
            if (mMediaCodec != null) {
                try {
                    mMediaCodec.stop();
                } catch (RuntimeException e) {
                    Log.e("", "codec stop:", e);
                }
                mMediaCodec.release();
                mMediaCodec = null;
            }
        }
        try {
            mMuxer.stop(this);
        } finally {
            mListener.onStopped(this);
        }
    }
}
