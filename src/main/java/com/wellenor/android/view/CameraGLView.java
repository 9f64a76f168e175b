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
import android.view.Surface;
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
 * The camera (android.hardware.Camera, the one stored in PreferencesUtil: 0 back, 1 front) is
 * opened in onResume and released in onPause, on the calling thread, which is the main thread; its
 * preview callbacks come on that thread too. The preview is drawn by the renderer from an external
 * OES texture. That texture only exists once the GL surface does, so it is attached to the camera
 * when it arrives: the camera opens and starts its preview without it.
 *
 * The screen that uses this view is portrait only; the frames are turned upright for the display
 * rotation the view has when the camera opens.
 */
public class CameraGLView extends GLSurfaceView {

    private static final String TAG = "CameraGLView";

    /**
     * Scale modes of setScaleMode().
     * SCALE_STRETCH_FIT: the whole frame fills the whole view, aspect ratio ignored.
     * SCALE_KEEP_ASPECT_VIEWPORT: the whole frame, as large as fits, centred in the view.
     * SCALE_KEEP_ASPECT: the frame fills the view, its overflow cut off around the centre.
     * SCALE_CROP_CENTER: the part of the frame that the video encoder records, as large as fits.
     */
    private static final int SCALE_STRETCH_FIT = 0;
    private static final int SCALE_KEEP_ASPECT_VIEWPORT = 1;
    private static final int SCALE_KEEP_ASPECT = 2;
    private static final int SCALE_CROP_CENTER = 3;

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

    /**
     * A quad of two triangles (a strip) over the whole viewport, and its texture corners.
     */
    private static final float[] QUAD_POSITIONS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] QUAD_CORNERS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final CameraRenderer mRenderer;

    // read by the renderer on the GL thread
    private volatile int mScaleMode = SCALE_STRETCH_FIT;
    private volatile int mVideoWidth = DEFAULT_VIDEO_SIZE, mVideoHeight = DEFAULT_VIDEO_SIZE;
    private volatile int mPreviewWidth, mPreviewHeight;
    /**
     * Clockwise rotation, in degrees, that turns the camera's frames upright (not mirrored).
     */
    private volatile int mCameraRotation;

    // set from the encoder's threads
    private volatile MediaVideoEncoder mVideoEncoder;

    // used on the main thread only
    private Camera mCamera;
    private boolean mResumed;
    private SurfaceTexture mSurfaceTexture;

    public CameraGLView(Context context) {
        this(context, null);
    }

    public CameraGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRenderer = new CameraRenderer();
        setEGLContextClientVersion(2);
        setRenderer(mRenderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * @param mode 0 to 3, see SCALE_STRETCH_FIT to SCALE_CROP_CENTER; other values act as 0
     */
    public void setScaleMode(int mode) {
        mScaleMode = mode;
        requestRender();
    }

    /**
     * Sets the size of the video to record, which the preview size is chosen for the next time the
     * camera opens. Sizes that are not positive are ignored.
     */
    public void setVideoSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        mVideoWidth = width;
        mVideoHeight = height;
        requestRender();
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    /**
     * Sets the encoder that gets every preview frame from now on, or null for none. Safe to call
     * from any thread.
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
        // waits for the GL thread to pause, which loses the GL context and the texture with it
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
        final PreferencesUtil preferences = PreferencesUtil.getInstance(getContext());
        preferences.setSelectedCamera(preferences.getSelectedCamera() == 0 ? 1 : 0);
        restartCamera();
    }

    /**
     * Releases the camera and opens it again, with a preview size for the current video size. While
     * the view is paused the camera stays closed.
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
            final MediaVideoEncoder encoder = mVideoEncoder;
            if (encoder != null && data != null) {
                encoder.frameAvailable(data, mPreviewWidth, mPreviewHeight, mCameraRotation);
            }
        }
    };

    /**
     * Opens the stored camera, or camera 0 if this device has no camera of that id, and starts its
     * preview. A camera that cannot be opened is logged and left closed.
     */
    private void openCamera() {
        if (mCamera != null) {
            return;
        }
        int cameraId = PreferencesUtil.getInstance(getContext()).getSelectedCamera();
        if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras()) {
            cameraId = 0;
        }
        Camera camera = null;
        try {
            camera = Camera.open(cameraId);
            if (camera == null) {
                throw new RuntimeException("no camera " + cameraId);
            }
            setUpCamera(camera, cameraId);
            camera.setPreviewCallback(mPreviewCallback);
            if (mSurfaceTexture != null) {
                camera.setPreviewTexture(mSurfaceTexture);
            }
            camera.startPreview();
            mCamera = camera;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot open camera " + cameraId, e);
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
            Log.w(TAG, "stopPreview:", e);
        }
        mCamera.release();
        mCamera = null;
    }

    /**
     * Sets the orientation, the preview size and format and the focus mode.
     */
    private void setUpCamera(Camera camera, int cameraId) {
        // the clockwise rotation of the screen from the device's natural orientation
        int degrees = 0;
        final WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            switch (windowManager.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    break;
            }
        }
        int orientation = 0;
        boolean front = cameraId == 1;
        try {
            final Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            orientation = ((info.orientation % 360) + 360) % 360 / 90 * 90;
            front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        } catch (RuntimeException e) {
            Log.w(TAG, "no camera info for camera " + cameraId, e);
        }
        // The preview of the front camera is mirrored, as in a mirror; the recorded frames are not.
        final int displayOrientation;
        if (front) {
            mCameraRotation = (orientation + degrees) % 360;
            displayOrientation = (360 - mCameraRotation) % 360;
        } else {
            mCameraRotation = (orientation - degrees + 360) % 360;
            displayOrientation = mCameraRotation;
        }
        camera.setDisplayOrientation(displayOrientation);

        final Camera.Parameters params = camera.getParameters();
        final Camera.Size size = choosePreviewSize(params.getSupportedPreviewSizes());
        if (size != null) {
            params.setPreviewSize(size.width, size.height);
        }
        params.setPreviewFormat(ImageFormat.NV21);
        final List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        camera.setParameters(params);

        final Camera.Size previewSize = camera.getParameters().getPreviewSize();
        mPreviewWidth = previewSize.width;
        mPreviewHeight = previewSize.height;
        Log.i(TAG, "camera " + cameraId + ": preview " + mPreviewWidth + "x" + mPreviewHeight
                + ", rotation " + mCameraRotation);
    }

    /**
     * The smallest size that, turned upright, covers the video size; if none does, the largest.
     */
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        final boolean sideways = mCameraRotation == 90 || mCameraRotation == 270;
        Camera.Size covering = null, largest = null;
        for (Camera.Size size : sizes) {
            final int width = sideways ? size.height : size.width;
            final int height = sideways ? size.width : size.height;
            final long area = (long) size.width * size.height;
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
        final SurfaceTexture old = mSurfaceTexture;
        mSurfaceTexture = texture;
        if (mCamera != null) {
            try {
                // the preview target can only change while the preview is stopped
                mCamera.stopPreview();
                mCamera.setPreviewTexture(texture);
                mCamera.startPreview();
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "setPreviewTexture:", e);
            }
        }
        if (old != null && old != texture) {
            old.release();
        }
    }

    /**
     * Draws the camera's frames from an external OES texture. All its methods but dropTexture and
     * onFrameAvailable run on the GL thread.
     */
    private class CameraRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

        private final FloatBuffer mPositionBuffer = createFloatBuffer(QUAD_POSITIONS);
        private final FloatBuffer mTexCoordBuffer = createFloatBuffer(QUAD_CORNERS);
        private final float[] mTexCoords = new float[8];
        private final float[] mTexMatrix = new float[16];

        private volatile SurfaceTexture mTexture;
        private int mTextureId;
        private int mProgram;
        private int mTexMatrixLoc, mPositionLoc, mTexCoordLoc;
        private int mViewWidth, mViewHeight;

        @Override
        public void onSurfaceCreated(GL10 unused, EGLConfig config) {
            final int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            mTextureId = textures[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            mProgram = createProgram();
            mTexMatrixLoc = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
            mPositionLoc = GLES20.glGetAttribLocation(mProgram, "aPosition");
            mTexCoordLoc = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");

            final SurfaceTexture texture = new SurfaceTexture(mTextureId);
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
            final SurfaceTexture texture = mTexture;
            if (texture == null || mProgram == 0) {
                return;
            }
            try {
                texture.updateTexImage();
            } catch (RuntimeException e) {
                // the texture was released with the camera view's pause
                Log.w(TAG, "updateTexImage:", e);
                return;
            }
            texture.getTransformMatrix(mTexMatrix);
            final int[] viewport = new int[4];
            final float[] crop = new float[2];
            computeLayout(viewport, crop);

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
         * The viewport (x, y, width, height) and the share of the upright frame to show across and
         * down, for the scale mode.
         */
        private void computeLayout(int[] viewport, float[] crop) {
            final int viewWidth = mViewWidth, viewHeight = mViewHeight;
            viewport[0] = 0;
            viewport[1] = 0;
            viewport[2] = viewWidth;
            viewport[3] = viewHeight;
            crop[0] = 1f;
            crop[1] = 1f;
            final boolean sideways = mCameraRotation == 90 || mCameraRotation == 270;
            final int frameWidth = sideways ? mPreviewHeight : mPreviewWidth;
            final int frameHeight = sideways ? mPreviewWidth : mPreviewHeight;
            if (frameWidth <= 0 || frameHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
                return;
            }
            final float frameAspect = frameWidth / (float) frameHeight;
            final float viewAspect = viewWidth / (float) viewHeight;
            switch (mScaleMode) {
                case SCALE_KEEP_ASPECT_VIEWPORT:
                    fitViewport(viewport, viewWidth, viewHeight, frameAspect);
                    break;
                case SCALE_KEEP_ASPECT:
                    if (frameAspect > viewAspect) {
                        crop[0] = viewAspect / frameAspect;
                    } else {
                        crop[1] = frameAspect / viewAspect;
                    }
                    break;
                case SCALE_CROP_CENTER: {
                    // the same part as MediaVideoEncoder records
                    final int videoWidth = mVideoWidth, videoHeight = mVideoHeight;
                    int partWidth, partHeight;
                    if (frameWidth >= videoWidth && frameHeight >= videoHeight) {
                        partWidth = videoWidth;
                        partHeight = videoHeight;
                    } else if ((long) frameWidth * videoHeight > (long) frameHeight * videoWidth) {
                        partHeight = frameHeight;
                        partWidth = frameHeight * videoWidth / videoHeight;
                    } else {
                        partWidth = frameWidth;
                        partHeight = frameWidth * videoHeight / videoWidth;
                    }
                    crop[0] = partWidth / (float) frameWidth;
                    crop[1] = partHeight / (float) frameHeight;
                    fitViewport(viewport, viewWidth, viewHeight, videoWidth / (float) videoHeight);
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * The largest viewport of the given aspect ratio, centred in the view.
         */
        private void fitViewport(int[] viewport, int viewWidth, int viewHeight, float aspect) {
            if (viewWidth / (float) viewHeight > aspect) {
                final int width = Math.round(viewHeight * aspect);
                viewport[0] = (viewWidth - width) / 2;
                viewport[2] = width;
            } else {
                final int height = Math.round(viewWidth / aspect);
                viewport[1] = (viewHeight - height) / 2;
                viewport[3] = height;
            }
        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            requestRender();
        }

        /**
         * Forgets the texture, whose GL context is gone. Called on the main thread once the GL
         * thread is paused; the view releases the texture itself.
         */
        void dropTexture() {
            mTexture = null;
        }

        private int createProgram() {
            final int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
            final int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
            if (vertexShader == 0 || fragmentShader == 0) {
                return 0;
            }
            int program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);
            GLES20.glLinkProgram(program);
            final int[] status = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
            if (status[0] != GLES20.GL_TRUE) {
                Log.e(TAG, "cannot link program: " + GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
            // the program keeps them while it lives
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            return program;
        }

        private int loadShader(int type, String source) {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            final int[] status = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
            if (status[0] == 0) {
                Log.e(TAG, "cannot compile shader: " + GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
            return shader;
        }
    }

    private static FloatBuffer createFloatBuffer(float[] values) {
        final FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
