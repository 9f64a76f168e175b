package com.wellenor.android.encoder;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

/**
 * Encodes the camera's preview frames to H.264. The frames come as NV21 byte arrays from the
 * camera view through frameAvailable(), are turned upright, cut to the video size and queued to the
 * codec as NV12 (YUV420SemiPlanar) byte buffers.
 */
public class MediaVideoEncoder extends MediaEncoder {

    private static final String TAG = "MediaVideoEncoder";

    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 25;
    private static final int I_FRAME_INTERVAL = 1;
    /**
     * Bits per pixel and frame: 0.25 gives about 1.4 Mbit/s for 480x480 at 25 frames a second.
     */
    private static final float BPP = 0.25f;

    private final int mWidth, mHeight;
    /**
     * The converted frame, reused for every frame. Guarded by itself.
     */
    private final byte[] mFrame;

    /**
     * @param width  width of the video; an odd size is cut to the even size below it
     * @param height height of the video, likewise
     */
    public MediaVideoEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener, int width, int height) {
        super(muxer, listener);
        mWidth = Math.max(2, width & ~1);
        mHeight = Math.max(2, height & ~1);
        mFrame = new byte[mWidth * mHeight * 3 / 2];
    }

    @Override
    protected MediaFormat createFormat() {
        final MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, (int) (BPP * FRAME_RATE * mWidth * mHeight));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        return format;
    }

    /**
     * Takes one preview frame. Frames that come before the recording started or after it was asked
     * to stop are ignored, as are frames of an odd size or whose array is too short for their size.
     *
     * The frame is first turned upright by rotating it clockwise by rotation degrees. A frame at
     * least as large as the video on both sides is then cut to the video size around its centre; a
     * smaller one is cut around its centre to the video's aspect ratio and scaled to the video size
     * (nearest neighbour).
     *
     * @param nv21        the frame in NV21, as the camera gives it
     * @param frameWidth  width of the frame as the camera gives it
     * @param frameHeight height of the frame as the camera gives it
     * @param rotation    0, 90, 180 or 270: the camera's orientation
     * @return whether the frame was queued to the codec
     */
    public boolean frameAvailable(byte[] nv21, int frameWidth, int frameHeight, int rotation) {
        if (nv21 == null || frameWidth < 2 || frameHeight < 2 || (frameWidth & 1) != 0 || (frameHeight & 1) != 0
                || nv21.length < frameWidth * frameHeight * 3 / 2 || !isRecording()) {
            return false;
        }
        final long presentationTimeUs = getPresentationTimeUs();
        synchronized (mFrame) {
            toNv12(nv21, frameWidth, frameHeight, rotation);
            return encode(mFrame, 0, mFrame.length, presentationTimeUs);
        }
    }

    /**
     * Fills mFrame from the NV21 frame. Each video pixel (x, y) is taken from the pixel (ux, uy) of
     * the upright frame, and that one from the pixel (sx, sy) of the frame as given:
     * sx = a0 + ax * ux + ay * uy, sy = b0 + bx * ux + by * uy.
     */
    private void toNv12(byte[] nv21, int fw, int fh, int rotation) {
        final boolean sideways = rotation == 90 || rotation == 270;
        // size of the upright frame
        final int dw = sideways ? fh : fw;
        final int dh = sideways ? fw : fh;

        // the part of the upright frame that makes the video
        int cw, ch;
        if (dw >= mWidth && dh >= mHeight) {
            cw = mWidth;
            ch = mHeight;
        } else if ((long) dw * mHeight > (long) dh * mWidth) {
            // wider than the video
            ch = dh;
            cw = Math.max(1, dh * mWidth / mHeight);
        } else {
            cw = dw;
            ch = Math.max(1, dw * mHeight / mWidth);
        }
        final int left = (dw - cw) / 2;
        final int top = (dh - ch) / 2;

        int a0, ax, ay, b0, bx, by;
        switch (rotation) {
            case 90:
                a0 = 0; ax = 0; ay = 1;
                b0 = fh - 1; bx = -1; by = 0;
                break;
            case 180:
                a0 = fw - 1; ax = -1; ay = 0;
                b0 = fh - 1; bx = 0; by = -1;
                break;
            case 270:
                a0 = fw - 1; ax = 0; ay = -1;
                b0 = 0; bx = 1; by = 0;
                break;
            default:
                a0 = 0; ax = 1; ay = 0;
                b0 = 0; bx = 0; by = 1;
                break;
        }

        // luma: one byte a pixel
        int out = 0;
        for (int y = 0; y < mHeight; y++) {
            final int uy = top + y * ch / mHeight;
            for (int x = 0; x < mWidth; x++) {
                final int ux = left + x * cw / mWidth;
                final int sx = a0 + ax * ux + ay * uy;
                final int sy = b0 + bx * ux + by * uy;
                mFrame[out++] = nv21[sy * fw + sx];
            }
        }

        // chroma: one V,U pair (NV21) or U,V pair (NV12) for each 2x2 block
        final int chroma = fw * fh;
        for (int y = 0; y < mHeight; y += 2) {
            final int uy = top + y * ch / mHeight;
            for (int x = 0; x < mWidth; x += 2) {
                final int ux = left + x * cw / mWidth;
                final int sx = a0 + ax * ux + ay * uy;
                final int sy = b0 + bx * ux + by * uy;
                final int in = chroma + (sy >> 1) * fw + (sx & ~1);
                mFrame[out++] = nv21[in + 1];
                mFrame[out++] = nv21[in];
            }
        }
    }
}
