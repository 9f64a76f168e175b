package com.wellenor.android.encoder;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

/**
 * Encodes the camera's NV21 preview frames to H.264: each frame is turned upright, cut to the
 * video size and queued as NV12 (YUV420SemiPlanar).
 */
public class MediaVideoEncoder extends MediaEncoder {

    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 25;
    private static final int I_FRAME_INTERVAL = 1;
    // bits per pixel and frame: about 1.4 Mbit/s for 480x480
    private static final float BPP = 0.25f;

    private int mWidth, mHeight;
    // the converted frame, reused for every frame
    private byte[] mFrame;

    public MediaVideoEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener, int width, int height) {
        super(muxer, listener);
        // the chroma takes one pair for each 2x2 block, so the sizes are even
        mWidth = width & ~1;
        mHeight = height & ~1;
        mFrame = new byte[mWidth * mHeight * 3 / 2];
    }

    @Override
    protected MediaFormat createFormat() {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, (int) (BPP * FRAME_RATE * mWidth * mHeight));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        return format;
    }

    /**
     * Takes one preview frame while recording. It is turned clockwise by rotation degrees; one at
     * least as large as the video is cut to the video around its centre, a smaller one is cut to
     * the video's aspect ratio and scaled up.
     */
    public void frameAvailable(byte[] nv21, int frameWidth, int frameHeight, int rotation) {
        if (!isRecording()) {
            return;
        }
        long presentationTimeUs = getPresentationTimeUs();
        synchronized (mFrame) {
            toNv12(nv21, frameWidth, frameHeight, rotation);
            encode(mFrame, 0, mFrame.length, presentationTimeUs);
        }
    }

    private void toNv12(byte[] nv21, int fw, int fh, int rotation) {
        boolean sideways = rotation == 90 || rotation == 270;
        // the upright frame, and the part of it that makes the video
        int dw = sideways ? fh : fw;
        int dh = sideways ? fw : fh;
        int[] part = cropSize(dw, dh, mWidth, mHeight);
        int cw = part[0];
        int ch = part[1];
        int left = (dw - cw) / 2;
        int top = (dh - ch) / 2;

        int out = 0;
        for (int y = 0; y < mHeight; y++) {
            for (int x = 0; x < mWidth; x++) {
                mFrame[out++] = nv21[source(left + x * cw / mWidth, top + y * ch / mHeight, fw, fh, rotation)];
            }
        }
        // NV21 holds a V,U pair for each 2x2 block, NV12 a U,V pair
        for (int y = 0; y < mHeight; y += 2) {
            for (int x = 0; x < mWidth; x += 2) {
                int pixel = source(left + x * cw / mWidth, top + y * ch / mHeight, fw, fh, rotation);
                int in = fw * fh + pixel / fw / 2 * fw + (pixel % fw & ~1);
                mFrame[out++] = nv21[in + 1];
                mFrame[out++] = nv21[in];
            }
        }
    }

    /**
     * The part of an upright frame that makes a video of the given size: the video size where the
     * frame covers it, else the largest part of the video's aspect ratio.
     */
    public static int[] cropSize(int frameWidth, int frameHeight, int width, int height) {
        if (frameWidth >= width && frameHeight >= height) {
            return new int[] {width, height};
        }
        if ((long) frameWidth * height > (long) frameHeight * width) {
            return new int[] {frameHeight * width / height, frameHeight};
        }
        return new int[] {frameWidth, frameWidth * height / width};
    }

    // the index in the frame as given of the upright frame's pixel (x, y)
    private static int source(int x, int y, int fw, int fh, int rotation) {
        switch (rotation) {
            case 90:
                return (fh - 1 - x) * fw + y;
            case 180:
                return (fh - 1 - y) * fw + fw - 1 - x;
            case 270:
                return x * fw + fw - 1 - y;
            default:
                return y * fw + x;
        }
    }
}
