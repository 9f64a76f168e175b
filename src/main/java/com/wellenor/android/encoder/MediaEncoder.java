package com.wellenor.android.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Base of the video and audio encoders: one MediaCodec, used synchronously, whose output a drain
 * thread writes to the muxer.
 *
 * Life cycle: the constructor registers the encoder with the muxer; prepare() creates and starts
 * the codec; startRecording() starts the drain thread; stopRecording() makes the drain thread queue
 * the end of stream, and on reaching it the codec is released, the muxer is told and the listener's
 * onStopped is called. An encoder is used for one recording only.
 *
 * Input is queued from the subclass's thread (the camera's preview callback, the audio capture
 * thread) through encode(). All access to the codec's input side and to the state goes through
 * mSync, so input is never queued to a released codec.
 */
public abstract class MediaEncoder {

    private static final String TAG = "MediaEncoder";

    /**
     * How long one dequeue of an input or output buffer may block, in microseconds.
     */
    protected static final long TIMEOUT_USEC = 10000;
    /**
     * How long a sample waits for the other encoder's track before it is dropped, in milliseconds.
     */
    private static final long START_WAIT_MS = 100;
    /**
     * How long the end of stream may take after a stop request before the codec is given up, in
     * milliseconds.
     */
    private static final long END_OF_STREAM_TIMEOUT_MS = 3000;

    /**
     * Callbacks of an encoder. onPrepared is called on the thread that prepares the muxer;
     * onStopped on the encoder's drain thread, or on the stopping thread if it never started.
     */
    public interface MediaEncoderListener {
        void onPrepared(MediaEncoder encoder);

        void onStopped(MediaEncoder encoder);
    }

    protected final MediaMuxerWrapper mMuxer;
    private final MediaEncoderListener mListener;
    private final Object mSync = new Object();

    // guarded by mSync
    private MediaCodec mMediaCodec;
    private boolean mIsCapturing, mRequestStop, mEndOfStreamQueued, mIsEnded;
    private long mStopRequestTime;
    private long mLastInputPtsUs;

    // used by the drain thread only
    private int mTrackIndex = -1;

    protected MediaEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        if (muxer == null) {
            throw new NullPointerException("muxer");
        }
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        mMuxer = muxer;
        mListener = listener;
        muxer.addEncoder(this);
    }

    /**
     * The format the codec is configured with; its MIME type picks the encoder.
     */
    protected abstract MediaFormat createFormat();

    private MediaCodec createCodec() throws IOException {
        final MediaFormat format = createFormat();
        final String mime = format.getString(MediaFormat.KEY_MIME);
        final MediaCodec codec = MediaCodec.createEncoderByType(mime);
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (RuntimeException e) {
            codec.release();
            throw new IOException("cannot start " + mime + " encoder for " + format, e);
        }
        return codec;
    }

    /**
     * Called once the drain thread runs, for the subclass to start its input.
     */
    protected void onStartRecording() {
    }

    /**
     * Creates and starts the codec, then calls the listener's onPrepared. Does nothing if the
     * encoder is prepared already or has ended.
     */
    void prepare() throws IOException {
        synchronized (mSync) {
            if (mMediaCodec != null || mIsEnded) {
                return;
            }
        }
        final MediaCodec codec = createCodec();
        synchronized (mSync) {
            if (mIsEnded) {
                // stopped while the codec was being created
                releaseCodec(codec);
                return;
            }
            mMediaCodec = codec;
        }
        mListener.onPrepared(this);
    }

    /**
     * Starts the drain thread. Does nothing unless the encoder is prepared and not started yet.
     */
    void startRecording() {
        synchronized (mSync) {
            if (mMediaCodec == null || mIsCapturing || mIsEnded) {
                return;
            }
            mIsCapturing = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    drain();
                }
            }, getClass().getSimpleName()).start();
        }
        onStartRecording();
    }

    /**
     * Requests the end of the recording. A started encoder ends on its drain thread once the codec
     * has given back the end of stream; one that never started ends here.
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

    /**
     * Whether input is wanted: the drain thread runs and no stop was requested.
     */
    protected boolean isRecording() {
        synchronized (mSync) {
            return mIsCapturing && !mRequestStop;
        }
    }

    /**
     * Queues data to the codec with its presentation time in microseconds. Data larger than one
     * input buffer is spread over several buffers with the same time.
     *
     * @return false if the encoder is not recording or no input buffer became free in time, in
     * which case (the rest of) the data is dropped
     */
    protected boolean encode(byte[] data, int offset, int length, long presentationTimeUs) {
        synchronized (mSync) {
            if (!mIsCapturing || mRequestStop || mMediaCodec == null) {
                return false;
            }
            if (presentationTimeUs > mLastInputPtsUs) {
                mLastInputPtsUs = presentationTimeUs;
            }
            int end = offset + length;
            while (offset < end) {
                final int index = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
                if (index < 0) {
                    Log.w(TAG, getClass().getSimpleName() + ": no input buffer, input dropped");
                    return false;
                }
                final ByteBuffer buffer = mMediaCodec.getInputBuffer(index);
                buffer.clear();
                final int size = Math.min(end - offset, buffer.remaining());
                buffer.put(data, offset, size);
                mMediaCodec.queueInputBuffer(index, 0, size, presentationTimeUs, 0);
                offset += size;
            }
            return true;
        }
    }

    /**
     * A presentation time from the monotonic clock, later than any queued before.
     */
    protected long getPresentationTimeUs() {
        synchronized (mSync) {
            long now = System.nanoTime() / 1000L;
            if (now <= mLastInputPtsUs) {
                now = mLastInputPtsUs + 1;
            }
            return now;
        }
    }

    /**
     * The drain thread: moves encoded output to the muxer until the codec gives back the end of
     * stream, then ends the encoder.
     */
    private void drain() {
        final MediaCodec codec;
        synchronized (mSync) {
            codec = mMediaCodec;
        }
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (true) {
                synchronized (mSync) {
                    if (mRequestStop) {
                        if (!mEndOfStreamQueued) {
                            queueEndOfStream();
                        }
                        if (System.currentTimeMillis() - mStopRequestTime > END_OF_STREAM_TIMEOUT_MS) {
                            Log.w(TAG, getClass().getSimpleName() + ": no end of stream, giving up");
                            break;
                        }
                    }
                }
                final int index = codec.dequeueOutputBuffer(info, TIMEOUT_USEC);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // comes once, before the first sample, with the codec's csd
                    if (mTrackIndex >= 0) {
                        Log.w(TAG, getClass().getSimpleName() + ": format changed twice");
                        continue;
                    }
                    final MediaFormat format = codec.getOutputFormat();
                    mTrackIndex = mMuxer.addTrack(format);
                    mMuxer.start(this);
                    continue;
                }
                if (index < 0) {
                    // INFO_TRY_AGAIN_LATER, or INFO_OUTPUT_BUFFERS_CHANGED which getOutputBuffer makes moot
                    continue;
                }
                writeSample(codec.getOutputBuffer(index), info);
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, getClass().getSimpleName() + ": drain:", e);
        } finally {
            end();
        }
    }

    private void writeSample(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            // the codec config went to the muxer with the output format already
            return;
        }
        if (info.size <= 0 || buffer == null || mTrackIndex < 0) {
            return;
        }
        if (!mMuxer.awaitStart(START_WAIT_MS)) {
            // the other track is not there yet
            return;
        }
        buffer.position(info.offset);
        buffer.limit(info.offset + info.size);
        mMuxer.writeSampleData(mTrackIndex, buffer, info);
    }

    /**
     * Queues an empty input buffer flagged as the end of stream. Called with mSync held; if no
     * input buffer is free the drain thread tries again on its next round.
     */
    private void queueEndOfStream() {
        final int index = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
        if (index >= 0) {
            mMediaCodec.queueInputBuffer(index, 0, 0, getPresentationTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            mEndOfStreamQueued = true;
        }
    }

    /**
     * Releases the codec, tells the muxer and then the listener. Runs once.
     */
    private void end() {
        synchronized (mSync) {
            if (mIsEnded) {
                return;
            }
            mIsEnded = true;
            mIsCapturing = false;
            if (mMediaCodec != null) {
                releaseCodec(mMediaCodec);
                mMediaCodec = null;
            }
        }
        try {
            mMuxer.stop(this);
        } finally {
            mListener.onStopped(this);
        }
    }

    private static void releaseCodec(MediaCodec codec) {
        try {
            codec.stop();
        } catch (RuntimeException e) {
            Log.w(TAG, "codec stop:", e);
        }
        codec.release();
    }
}
