package com.wellenor.android.view;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.WindowManager;

import com.wellenor.android.encoder.MediaVideoEncoder;
import com.wellenor.android.util.PreferencesUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows the camera preview and hands its frames to the video encoder while one is set.
 *
 * The camera stored in PreferencesUtil (0 back, 1 front) is opened in onResume and released in
 * onPause, on the main thread. The renderer draws the preview from an OES texture, which exists
 * only once the GL surface does, so it is attached to the camera when it arrives.
 */
public class CameraGLView extends GLSurfaceView {

    // shows the part of the frame that the video encoder records; other modes stretch the frame
    public static final int SCALE_CROP_CENTER = 3;

    private static final int DEFAULT_VIDEO_SIZE = 480;

    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
            + "}\n";

    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    // a strip of two triangles over the viewport, and its texture corners
    private static final float[] QUAD_POSITIONS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] QUAD_CORNERS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    private CameraRenderer mRenderer;

    // read by the renderer on the GL thread
    private volatile int mScaleMode;
    private volatile int mVideoWidth = DEFAULT_VIDEO_SIZE, mVideoHeight = DEFAULT_VIDEO_SIZE;
    private volatile int mPreviewWidth, mPreviewHeight;
    // clockwise rotation, in degrees, that turns the camera's frames upright
    private volatile int mCameraRotation;

    // set from the encoder's threads
    private volatile MediaVideoEncoder mVideoEncoder;

    private Camera mCamera;
    private boolean mResumed;
    private SurfaceTexture mSurfaceTexture;

    public CameraGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRenderer = new CameraRenderer();
        setEGLContextClientVersion(2);
        setRenderer(mRenderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setScaleMode(int mode) {
        mScaleMode = mode;
        requestRender();
    }

    /**
     * The size of the video to record; the next camera opened gets a preview size for it.
     */
    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        requestRender();
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    /**
     * The encoder that gets every preview frame from now on, or null for none.
     */
    public void setVideoEncoder(MediaVideoEncoder encoder) {
        mVideoEncoder = encoder;
    }

    @Override
    public void onResume() {
        super.onResume();
        mResumed = true;
        openCamera();
    }

    @Override
    public void onPause() {
        mResumed = false;
        releaseCamera();
        // waits for the GL thread to pause, which loses the texture
        super.onPause();
        mRenderer.dropTexture();
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }

    /**
     * Toggles between the back (0) and front (1) camera, stores the choice and opens that camera.
     */
    public void switchCamera() {
        PreferencesUtil preferences = PreferencesUtil.getInstance(getContext());
        preferences.setSelectedCamera(preferences.getSelectedCamera() == 0 ? 1 : 0);
        restartCamera();
    }

    /**
     * Opens the camera again, with a preview size for the video size, unless the view is paused.
     */
    public void restartCamera() {
        releaseCamera();
        if (mResumed) {
            openCamera();
        }
    }

    private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            MediaVideoEncoder encoder = mVideoEncoder;
            if (encoder != null) {
                encoder.frameAvailable(data, mPreviewWidth, mPreviewHeight, mCameraRotation);
            }
        }
    };

    /**
     * Opens the stored camera and starts its preview. A camera that cannot be opened is logged and
     * left closed.
     */
    private void openCamera() {
        if (mCamera != null) {
            return;
        }
        int cameraId = PreferencesUtil.getInstance(getContext()).getSelectedCamera();
        Camera camera = null;
        try {
            camera = Camera.open(cameraId);
            setUpCamera(camera, cameraId);
            camera.setPreviewCallback(mPreviewCallback);
            if (mSurfaceTexture != null) {
                camera.setPreviewTexture(mSurfaceTexture);
            }
            camera.startPreview();
            mCamera = camera;
        } catch (IOException | RuntimeException e) {
            Log.e("", "openCamera:", e);
            if (camera != null) {
                camera.release();
            }
        }
    }

    private void releaseCamera() {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
        } catch (RuntimeException e) {
            Log.e("", "stopPreview:", e);
        }
        mCamera.release();
        mCamera = null;
    }

    /**
     * Sets the orientation, the preview size and format and the focus mode.
     */
    private void setUpCamera(Camera camera, int cameraId) {
        // the clockwise rotation of the screen from the device's natural orientation
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int degrees = windowManager.getDefaultDisplay().getRotation() * 90;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // the preview of the front camera is mirrored; the recorded frames are not
        int displayOrientation;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            mCameraRotation = (info.orientation + degrees) % 360;
            displayOrientation = (360 - mCameraRotation) % 360;
        } else {
            mCameraRotation = (info.orientation - degrees + 360) % 360;
            displayOrientation = mCameraRotation;
        }
        camera.setDisplayOrientation(displayOrientation);

        Camera.Parameters params = camera.getParameters();
        Camera.Size size = choosePreviewSize(params.getSupportedPreviewSizes());
        params.setPreviewSize(size.width, size.height);
        params.setPreviewFormat(ImageFormat.NV21);
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        camera.setParameters(params);

        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        mPreviewWidth = previewSize.width;
        mPreviewHeight = previewSize.height;
    }

    /**
     * The smallest size that, turned upright, covers the video size; if none does, the largest.
     */
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        boolean sideways = mCameraRotation == 90 || mCameraRotation == 270;
        Camera.Size covering = null;
        Camera.Size largest = null;
        for (Camera.Size size : sizes) {
            int width = sideways ? size.height : size.width;
            int height = sideways ? size.width : size.height;
            long area = (long) size.width * size.height;
            if (width >= mVideoWidth && height >= mVideoHeight
                    && (covering == null || area < (long) covering.width * covering.height)) {
                covering = size;
            }
            if (largest == null || area > (long) largest.width * largest.height) {
                largest = size;
            }
        }
        return covering != null ? covering : largest;
    }

    /**
     * Gives the renderer's new surface texture to the camera. Runs on the main thread.
     */
    private void attachSurfaceTexture(SurfaceTexture texture) {
        SurfaceTexture old = mSurfaceTexture;
        mSurfaceTexture = texture;
        if (mCamera != null) {
            try {
                // the preview target can only change while the preview is stopped
                mCamera.stopPreview();
                mCamera.setPreviewTexture(texture);
                mCamera.startPreview();
            } catch (IOException | RuntimeException e) {
                Log.e("", "setPreviewTexture:", e);
            }
        }
        if (old != null && old != texture) {
            old.release();
        }
    }

    /**
     * Draws the camera's frames from an OES texture. All but dropTexture and onFrameAvailable run
     * on the GL thread.
     */
    private class CameraRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

        private FloatBuffer mPositionBuffer = createFloatBuffer(QUAD_POSITIONS);
        private FloatBuffer mTexCoordBuffer = createFloatBuffer(QUAD_CORNERS);
        private float[] mTexCoords = new float[8];
        private float[] mTexMatrix = new float[16];

        private volatile SurfaceTexture mTexture;
        private int mTextureId;
        private int mProgram;
        private int mTexMatrixLoc, mPositionLoc, mTexCoordLoc;
        private int mViewWidth, mViewHeight;

        @Override
        public void onSurfaceCreated(GL10 unused, EGLConfig config) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            mTextureId = textures[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            mProgram = GLES20.glCreateProgram();
            GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
            GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
            GLES20.glLinkProgram(mProgram);
            mTexMatrixLoc = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
            mPositionLoc = GLES20.glGetAttribLocation(mProgram, "aPosition");
            mTexCoordLoc = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");

            SurfaceTexture texture = new SurfaceTexture(mTextureId);
            texture.setOnFrameAvailableListener(this);
            mTexture = texture;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    attachSurfaceTexture(texture);
                }
            });
        }

        @Override
        public void onSurfaceChanged(GL10 unused, int width, int height) {
            mViewWidth = width;
            mViewHeight = height;
        }

        @Override
        public void onDrawFrame(GL10 unused) {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            SurfaceTexture texture = mTexture;
            if (texture == null) {
                return;
            }
            texture.updateTexImage();
            texture.getTransformMatrix(mTexMatrix);
            int[] viewport = {0, 0, mViewWidth, mViewHeight};
            float[] crop = {1f, 1f};
            if (mScaleMode == SCALE_CROP_CENTER) {
                cropCenter(viewport, crop);
            }

            // the corners of the part of the frame to show, around its centre
            for (int i = 0; i < 8; i += 2) {
                mTexCoords[i] = 0.5f + (QUAD_CORNERS[i] - 0.5f) * crop[0];
                mTexCoords[i + 1] = 0.5f + (QUAD_CORNERS[i + 1] - 0.5f) * crop[1];
            }
            mTexCoordBuffer.put(mTexCoords).position(0);

            GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            GLES20.glUseProgram(mProgram);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
            GLES20.glUniformMatrix4fv(mTexMatrixLoc, 1, false, mTexMatrix, 0);
            GLES20.glEnableVertexAttribArray(mPositionLoc);
            GLES20.glVertexAttribPointer(mPositionLoc, 2, GLES20.GL_FLOAT, false, 8, mPositionBuffer);
            GLES20.glEnableVertexAttribArray(mTexCoordLoc);
            GLES20.glVertexAttribPointer(mTexCoordLoc, 2, GLES20.GL_FLOAT, false, 8, mTexCoordBuffer);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(mPositionLoc);
            GLES20.glDisableVertexAttribArray(mTexCoordLoc);
        }

        /**
         * The part of the upright frame that MediaVideoEncoder records (its share across and down
         * in crop), in the largest viewport of the video's aspect ratio, centred in the view.
         */
        private void cropCenter(int[] viewport, float[] crop) {
            boolean sideways = mCameraRotation == 90 || mCameraRotation == 270;
            int frameWidth = sideways ? mPreviewHeight : mPreviewWidth;
            int frameHeight = sideways ? mPreviewWidth : mPreviewHeight;
            int[] part = MediaVideoEncoder.cropSize(frameWidth, frameHeight, mVideoWidth, mVideoHeight);
            crop[0] = part[0] / (float) frameWidth;
            crop[1] = part[1] / (float) frameHeight;

            float aspect = mVideoWidth / (float) mVideoHeight;
            if (mViewWidth / (float) mViewHeight > aspect) {
                viewport[2] = Math.round(mViewHeight * aspect);
                viewport[0] = (mViewWidth - viewport[2]) / 2;
            } else {
                viewport[3] = Math.round(mViewWidth / aspect);
                viewport[1] = (mViewHeight - viewport[3]) / 2;
            }
        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            requestRender();
        }

        /**
         * Forgets the texture, whose GL context is gone. Called on the main thread once the GL
         * thread is paused.
         */
        void dropTexture() {
            mTexture = null;
        }

        private int loadShader(int type, String source) {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            return shader;
        }
    }

    private static FloatBuffer createFloatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
