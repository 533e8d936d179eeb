/*
 * Drives one camera2 device: it opens the camera once the SurfaceView's surface exists, shows a
 * continuous-autofocus preview on that surface, and can switch to a record session that feeds both
 * that surface and a MediaRecorder writing 640x480 H.264/AAC MP4 files. setSurfaceView registers
 * this object as the holder callback, surfaceCreated stores the surface and calls openCamera, and
 * onOpened in mCameraCallback starts the preview. startRecording swaps the preview session for a
 * record session whose onConfigured starts the recorder on the UI thread, and stopRecording stops
 * it and rebuilds the preview. closeCamera releases the recorder, the record session and the
 * device.
 */
package group.vympel.hygrovisionbl;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class CameraHelper implements SurfaceHolder.Callback {

    private static final String LOG_TAG ="CameraHelperLogs";

    private CameraManager mCameraManager = null;
    private CameraDevice mCameraDevice = null;
    private String mCameraID = null;

    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private Surface mCameraSurface = null;

    Surface mImageSurface;

    private CameraCaptureSession mPreviewSession;

    private ImageReader mImageReader;

    private MediaRecorder mMediaRecorder;
    private String mNextVideoAbsolutePath;

    private Size mVideoSize;
    private CaptureRequest.Builder mPreviewBuilder;
    private CameraCaptureSession mCaptureSession;
    private Integer mSensorOrientation;
    static final SparseIntArray DEFAULT_ORIENTATIONS = new SparseIntArray();
    static final SparseIntArray INVERSE_ORIENTATIONS = new SparseIntArray();
    static final int SENSOR_ORIENTATION_DEFAULT_DEGREES = 90;
    static final int SENSOR_ORIENTATION_INVERSE_DEGREES = 270;

    private final Activity mActivity;

    static {
        // Map a display rotation to degrees: DEFAULT_ORIENTATIONS for a sensor mounted at 90
        // degrees, INVERSE_ORIENTATIONS for one at 270; for example ROTATION_90 maps to 0 and 180
        // respectively.
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_0, 90);
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_90, 0);
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_180, 270);
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_270, 180);

        INVERSE_ORIENTATIONS.append(Surface.ROTATION_0, 270);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_90, 180);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_180, 90);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_270, 0);
    }


    /**
     * RecorderErr follows a recorder setup that threw, RecorderStart follows recorder start on the
     * UI thread, and RecorderStop follows a stop.
     */
    public interface onRecorderChangeState {
        void RecorderErr();
        void RecorderStart();
        void RecorderStop();
    }

    onRecorderChangeState RecorderEventListen;

    /**
     * Set true on the UI thread right before the recorder starts, and false at the start of
     * stopRecording.
     */
    private boolean mIsRecordingVideo;



    public CameraHelper(@NonNull CameraManager cameraManager, @NonNull String cameraID, Activity activity) {
        mCameraManager = cameraManager;
        mCameraID = cameraID;
        mActivity=activity;

        // A 640x480 YUV reader that holds at most two images at once; with a null handler its
        // callback runs on the calling thread's Looper.
        mImageReader = ImageReader.newInstance(640, 480, ImageFormat.YUV_420_888
                , /*maxImages*/2);
        mImageReader.setOnImageAvailableListener( mOnImageAvailableListener, null);
    }


    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener
            = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(android.media.ImageReader reader) {
            Log.d(LOG_TAG, "I'm an image frame!");
            // Each of the three planes is copied into its own array; the image is then closed,
            // which frees a slot so the reader, limited to two images, can deliver more.
            android.media.Image image = reader.acquireNextImage();
            byte[] Y = null;
            byte[] U = null;
            byte[] V = null;
            ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
            Y = new byte[yBuffer.remaining()];
            yBuffer.get(Y);


            ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
            U = new byte[uBuffer.remaining()];
            uBuffer.get(U);

            ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();
            V = new byte[vBuffer.remaining()];
            vBuffer.get(V);

            for (int i=0; i < Y.length/4; i++) {
                Y[i] = 82; //'R'
                U[i] = 90; //'Z'
                V[i] = (byte)0xF0;
            }

            if (image != null) {
                image.close();
            }
        }
    };

    /**
     * Must be set before recording, since the recorder callbacks call this listener without a null
     * check.
     */
    public void registerCallBack(onRecorderChangeState statechanger) {
        RecorderEventListen = statechanger;
    }



    /**
     * Starts the open chain: the holder calls surfaceCreated once the surface exists, and that
     * opens the camera.
     */
    public void setSurfaceView(SurfaceView surfaceView) {
        mSurfaceView=surfaceView;
        mSurfaceHolder=mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(this);
    }

    /**
     * onOpened starts the preview, which needs mCameraSurface already set; the other two callbacks
     * close the device and null the field so isOpen returns false.
     */
    private CameraDevice.StateCallback mCameraCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            mCameraDevice = cameraDevice;
            Log.d(LOG_TAG,"Open camera  with id:"+mCameraDevice.getId());
            startPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            mCameraDevice.close();
            Log.i(LOG_TAG, "disconnect camera  with id:" + mCameraDevice.getId());
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            Log.i(LOG_TAG, "error! camera id:" + cameraDevice.getId() + " error:" + error);
            cameraDevice.close();
            mCameraDevice = null;
        }
    };

    /**
     * Returns silently without an open device or a view. The preview session is closed first, and
     * the recorder is prepared before the record session is built, because
     * createCameraRecordSession reads mMediaRecorder.getSurface(), which is only usable after
     * prepare.
     */
    public void startRecording() {
        if (null == mCameraDevice||null == mSurfaceView) {
            return;
        }

        try {
            stopPreviewSession();
            setUpMediaRecorder();
            createCameraRecordSession();
        } catch (IOException e) {
            e.printStackTrace();
            // The preview stopped above comes back, and the listener learns that no recording
            // started.
            startPreviewSession();
            RecorderEventListen.RecorderErr();
        }
    }

    /**
     * reset returns the recorder to its initial state so setUpMediaRecorder can configure it
     * again, and clearing the path makes the next recording get a new timestamped file; building
     * the preview session then replaces the record session on the device.
     */
    public void stopRecording() {
        mIsRecordingVideo = false;

        // Stop recording
        mMediaRecorder.stop();
        mMediaRecorder.reset();
        Log.d(LOG_TAG, "Video saved: " + mNextVideoAbsolutePath);
        mNextVideoAbsolutePath = null;
        RecorderEventListen.RecorderStop();
        createCameraPreviewSession();

    }

    public boolean isOpen() {
        if (mCameraDevice == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Called only from the record session's onConfigured, so mCaptureSession is set; it turns on
     * automatic control mode and repeats the record request on both targets.
     */
    private void updatePreview() {
        if (null == mCameraDevice) {
            return;
        }
        try {
            setUpCaptureRequestBuilder(mPreviewBuilder);
            mCaptureSession.setRepeatingRequest(mPreviewBuilder.build(), null, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void setUpCaptureRequestBuilder(CaptureRequest.Builder builder) {
        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
    }

    /**
     * Only builds a session when a preview surface exists; once configured it repeats a preview
     * request with continuous-picture autofocus aimed at that surface alone.
     */
    private void createCameraPreviewSession() {
        List<Surface> surfaces = new ArrayList<Surface>();
        surfaces.add(mCameraSurface);
        if (mCameraSurface != null) {
            try {
                mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                        Log.d(LOG_TAG, "CaptureSessionConfigure failed");
                    }

                    @Override
                    public void onConfigured(@NonNull CameraCaptureSession session) {
                        Log.d(LOG_TAG, "CaptureSessionConfigure onConfigured" );
                        mPreviewSession = session;

                            try {
                                CaptureRequest.Builder builder =
                                        mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                builder.addTarget(mCameraSurface);
                                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

                                mPreviewSession.setRepeatingRequest(builder.build(), null, null);
                            } catch (CameraAccessException e) {
                                Log.d(LOG_TAG, "setting up preview failed");
                                e.printStackTrace();
                            }
                    }
                }, null);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Every target added to the request builder must also be in the session's surface list, so the
     * recorder surface and, if present, the preview surface are added to both. The session is only
     * created with an Activity, which is needed to start the recorder on the UI thread after the
     * repeating request is set.
     */
    private void createCameraRecordSession() {

        List<Surface> surfaces = new ArrayList<Surface>();
        try {
            mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return;
        }
        Surface recorderSurface = mMediaRecorder.getSurface();
        surfaces.add(recorderSurface);
        mPreviewBuilder.addTarget(recorderSurface);

        if (null != mCameraSurface) {
            surfaces.add(mCameraSurface);
            mPreviewBuilder.addTarget(mCameraSurface);
        }
        if(null != mActivity) {
            try {
                mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                        Log.d(LOG_TAG, "CaptureSessionConfigure failed");
                    }

                    @Override
                    public void onConfigured(@NonNull CameraCaptureSession session) {
                        Log.d(LOG_TAG, "CaptureSessionConfigure onConfigured" );
                        mCaptureSession = session;
                        updatePreview();

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mIsRecordingVideo = true;
                                RecorderEventListen.RecorderStart();
                                mMediaRecorder.start();
                            }
                        });
                    }
                }, null);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The result arrives later in mCameraCallback; a missing camera permission or access error is
     * only logged, so the device stays null and isOpen stays false.
     */
    public void openCamera() {
        try {
            try {
                mCameraManager.openCamera(mCameraID, mCameraCallback, null);
            } catch (SecurityException err) {
                Log.e(LOG_TAG,"OpenCamera security err:"+err.getMessage());
            }
        } catch (CameraAccessException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * The recorder is released first, then the record session is stopped and closed; the device is
     * closed in finally so it still closes if closing the session throws.
     */
    public void closeCamera() {
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        try {
            if (mCaptureSession != null) {
                mCaptureSession.stopRepeating();
                mCaptureSession.close();
                mCaptureSession = null;
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } finally {
            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
                mCaptureSession = null;
            }
        }
    }

    /**
     * MediaRecorder needs this order: sources, then output format, then file and encoder settings,
     * then prepare. The path is kept when already set, since it is cleared only in stopRecording,
     * so a retry after a failed setup reuses it. Video runs at 10 Mbit/s and 30 fps.
     */
    private void setUpMediaRecorder() throws IOException {
        if (null == mActivity) {
            Log.d(LOG_TAG,"mMediarecorder == null");
            return;

        }
        if (mMediaRecorder == null) { mMediaRecorder = new MediaRecorder(); }
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        if (mNextVideoAbsolutePath == null || mNextVideoAbsolutePath.isEmpty()) {
            mNextVideoAbsolutePath = getVideoFilePath(mActivity);
        }
        mMediaRecorder.setOutputFile(mNextVideoAbsolutePath);
        mMediaRecorder.setVideoEncodingBitRate(10000000);
        mMediaRecorder.setVideoFrameRate(30);
        mMediaRecorder.setVideoSize(640,480);
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mMediaRecorder.prepare();
    }

    /**
     * Gives the app's external files directory plus the current time in milliseconds, such as
     * dir/123456.mp4; when the directory is unavailable the bare name is returned.
     */
    private String getVideoFilePath(Context context) {
        final File dir = context.getExternalFilesDir(null);
        return (dir == null ? "" : (dir.getAbsolutePath() + "/"))
                + System.currentTimeMillis() + ".mp4";
    }

    /**
     * Needs both a preview surface and an open device; any old preview session is closed before a
     * new one is built.
     */
    public void startPreviewSession() {
        if (null != mCameraSurface && isOpen()) {
            stopPreviewSession();
            createCameraPreviewSession();
        }
    }

    /**
     * Both exceptions are only printed; the field is nulled only when stopping and closing
     * succeed.
     */
    public void stopPreviewSession() {
        try {
            if (mPreviewSession != null) {

                mPreviewSession.stopRepeating();
                mPreviewSession.close();
                mPreviewSession = null;
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * The surface is stored before the camera opens so onOpened can start the preview on it.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        mCameraSurface = holder.getSurface();
        Log.d(LOG_TAG, "surfaceCreated");
        if (!isOpen()) {
            openCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Only the stored surface is refreshed; a running session is not rebuilt here.
        mCameraSurface = holder.getSurface();
        Log.d(LOG_TAG,"surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
}
