/*
 * Drives the back camera for video: a live preview on the texture view and, on request, an H.264
 * MPEG-4 recording whose path, without its extension, goes back through CameraThreadCallback when
 * it stops. resume() starts a handler thread and opens the camera once the texture is available.
 * The camera's onOpened callback then starts a preview session, and startRecordingVideo() replaces
 * that session with one that feeds both the preview surface and the MediaRecorder surface. Camera
 * and session callbacks run on the background handler, while starting the recorder and
 * onStartRecording run on the UI thread. A semaphore keeps openCamera and closeCamera from
 * overlapping, and pause() stops any recording before it closes the camera and the thread.
 */
package group.vympel.hygrovisionbl;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Camera of VideoRecorderFragment: camera2 preview of the back camera on an AutoFitTextureView and
 * MediaRecorder recording into an .mp4 in the app's external files dir. Camera and session
 * callbacks run on its own background thread, between resume() and pause().
 */
public class CameraThread {

    private static final String TAG = "CameraThreadLogs";

    // наибольший размер видео, который берется из списка камеры
    private static final int MAX_VIDEO_WIDTH = 1920;
    private static final int MAX_VIDEO_HEIGHT = 1080;

    /**
     * onStartRecording runs on the UI thread after the recorder has started; onStopRecording gets
     * the output path with its ".mp4" ending cut off.
     */
    public interface CameraThreadCallback {
        void onStartRecording();
        void onStopRecording(String mOutputFile);
    }

    // Фрагмент дает активити, а также настройки фокуса и баланса белого
    private final VideoRecorderFragment mFragment;
    /**
     * Must be registered before any recording starts, because both recorder paths call it without
     * a null check.
     */
    private CameraThreadCallback mCallback;
    private AutoFitTextureView mTextureView;

    /**
     * Set in onOpened and cleared on close, disconnect or error; a non-null value means the camera
     * is open, which openCamera, startPreview and startRecordingVideo all check.
     */
    private CameraDevice mCameraDevice;
    /**
     * The current capture session, either preview-only or preview plus recorder; it is closed
     * before each new session is made.
     */
    private CameraCaptureSession mSession;
    /**
     * Rebuilt from the preview or record template for each session and filled by
     * setUpCaptureRequestBuilder before it repeats.
     */
    private CaptureRequest.Builder mBuilder;
    /**
     * Created in openCamera before the camera opens, reset after each recording so it can be
     * configured again, and released in closeCamera.
     */
    private MediaRecorder mMediaRecorder;
    /**
     * Chosen once per openCamera; it sets the texture buffer size, the view's aspect ratio and the
     * recorder's video size.
     */
    private Size mVideoSize;
    /**
     * Degrees read from the camera characteristics; they pick which CameraHelper table gives the
     * recorder's orientation hint.
     */
    private Integer mSensorOrientation;
    /**
     * Absolute path of the file being recorded; null when no recording is set up.
     */
    private String mNextVideoAbsolutePath;
    /**
     * Set on the UI thread just before the recorder starts, and cleared first thing in
     * stopRecorder.
     */
    private boolean mIsRecordingVideo;

    /**
     * Camera permission; without it openCamera returns before touching the camera.
     */
    private boolean mPermissionV;
    /**
     * Microphone permission; it decides whether an audio source and an audio encoder are set on
     * the recorder.
     */
    private boolean mPermissionA;

    // границы окна прокрутки и добавка масштаба в процентах
    private int mMinHeight;
    private int mMinWidth;
    private float mPercent;

    /**
     * Looper thread for the camera callbacks; startBackgroundThread makes one only when none
     * exists.
     */
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;

    /**
     * Held from openCamera until the camera has opened, so pause() does not close a camera that is
     * still opening.
     */
    private final Semaphore mCameraOpenCloseLock = new Semaphore(1);

    public CameraThread(VideoRecorderFragment fragment) {
        mFragment = fragment;
    }

    public void registerCameraThreadCallback(CameraThreadCallback callback) {
        mCallback = callback;
    }

    /**
     * Must be set before resume(), setMinTextureViewSize or setPercentTextureSize, because all of
     * them use the view.
     */
    public void setTexture(AutoFitTextureView textureView) {
        mTextureView = textureView;
    }

    /**
     * Read when the camera is opened, so a grant given after resume() only takes effect at the
     * next openCamera call.
     */
    public void setPermissionV(boolean arg) {
        mPermissionV = arg;
    }

    public void setPermissionA(boolean arg) {
        mPermissionA = arg;
    }

    public boolean isRecording() {
        return mIsRecordingVideo;
    }

    /**
     * Valid only after openCamera has chosen a size.
     */
    public int getVideoWidth() {
        return mVideoSize.getWidth();
    }

    public int getVideoHeight() {
        return mVideoSize.getHeight();
    }

    /**
     * Note the height-then-width order of the arguments; the layout is recomputed at once.
     */
    public void setMinTextureViewSize(int height, int width) {
        mMinHeight = height;
        mMinWidth = width;
        setTextureSize();
    }

    /**
     * The percent is added on top of 100, so 0 keeps the scroll bounds and 50 makes the view one
     * and a half times their size.
     */
    public void setPercentTextureSize(float percent) {
        mPercent = percent;
        setTextureSize();
    }

    // Окно превью - границы окна прокрутки, увеличенные на mPercent процентов; пропорции потом
    // подгоняет AutoFitTextureView
    private void setTextureSize() {
        ViewGroup.LayoutParams lp = mTextureView.getLayoutParams();
        // Example: bounds of 1000x600 with mPercent 20 give 1000*120/100 = 1200 by 600*120/100 =
        // 720; the float result is truncated to int.
        lp.width = (int) (mMinWidth * (100 + mPercent) / 100);
        lp.height = (int) (mMinHeight * (100 + mPercent) / 100);
        mTextureView.setLayoutParams(lp);
    }

    /**
     * Called from onResume and on every size change of the scroll view, so an open camera is left
     * as it is.
     */
    public void resume() {
        // The thread must exist before openCamera, because the camera callbacks are posted to its
        // handler.
        startBackgroundThread();
        // If the surface is not ready yet, opening waits for onSurfaceTextureAvailable.
        if (mTextureView.isAvailable()) {
            openCamera();
        } else {
            mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        }
    }

    public void pause() {
        // Идущая запись завершается, чтобы файл и субтитры были записаны
        if (mIsRecordingVideo) stopRecorder();
        // The camera is closed before its callback thread is stopped and joined.
        closeCamera();
        stopBackgroundThread();
    }

    private final TextureView.SurfaceTextureListener mSurfaceTextureListener
            = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            // Opening waits for the surface because startPreview needs the SurfaceTexture.
            openCamera();
        }

        // Nothing is done here: the preview buffer size comes from mVideoSize, not from the view.
        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(@NonNull CameraDevice cameraDevice) {
            // The device must be set before startPreview, which returns early while it is null.
            mCameraDevice = cameraDevice;
            Log.d(TAG, "Open camera with id:" + cameraDevice.getId());
            startPreview();
            // Released only after the preview session has been requested; this ends the hold taken
            // in openCamera.
            mCameraOpenCloseLock.release();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice cameraDevice) {
            closeDevice(cameraDevice);
        }

        @Override
        public void onError(@NonNull CameraDevice cameraDevice, int error) {
            Log.e(TAG, "error! camera id:" + cameraDevice.getId() + " error:" + error);
            closeDevice(cameraDevice);
        }

        // Если это случилось при открытии, открытие на этом закончено
        private void closeDevice(CameraDevice cameraDevice) {
            // mCameraDevice is still null only when this comes before onOpened, and then the
            // permit taken in openCamera is still held; after onOpened it was already released.
            if (mCameraDevice == null) mCameraOpenCloseLock.release();
            cameraDevice.close();
            mCameraDevice = null;
        }
    };

    private void startBackgroundThread() {
        // Lets resume() be called again without making a second thread.
        if (mBackgroundThread != null) return;
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        // quitSafely lets already posted messages finish before the looper ends, and join waits
        // for the thread to exit.
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the back camera once camera permission is given. Its characteristics give the video
     * size, the sensor orientation and the fragment's minFocalDist.
     */
    private void openCamera() {
        // With the permission missing no camera is opened; a later resume() tries again.
        if (!mPermissionV) return;
        final Activity activity = mFragment.getActivity();
        // Занят - камера уже открывается
        if (!mCameraOpenCloseLock.tryAcquire()) return;
        // The camera is already open, for example on a resume after a size change: the permit is
        // given back and nothing else happens.
        if (mCameraDevice != null) {
            mCameraOpenCloseLock.release();
            return;
        }
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = null;
            // Takes the first camera id whose lens faces back.
            for (String id : manager.getCameraIdList()) {
                if (manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)
                        == CameraCharacteristics.LENS_FACING_BACK) {
                    cameraId = id;
                    break;
                }
            }
            // With no back camera the permit is returned, so closeCamera will not block on it.
            if (cameraId == null) {
                Log.e(TAG, "No back camera");
                mCameraOpenCloseLock.release();
                return;
            }

            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            mSensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // Фокусное расстояние в диоптриях: 0 - бесконечность, минимум фокусировки - наибольшее
            Float minFocus = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            // Overwritten only when the camera reports a value; otherwise the fragment keeps its
            // own.
            if (minFocus != null) mFragment.minFocalDist = minFocus;

            // Only sizes offered for MediaRecorder output are considered, so the chosen size can
            // be recorded as well as previewed.
            mVideoSize = chooseVideoSize(map.getOutputSizes(MediaRecorder.class));
            Log.d(TAG, "Video size " + mVideoSize);

            // In portrait the sides are swapped, so a 1920x1080 video gives the view a 1080:1920
            // ratio.
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mTextureView.setAspectRatio(mVideoSize.getWidth(), mVideoSize.getHeight());
            } else {
                mTextureView.setAspectRatio(mVideoSize.getHeight(), mVideoSize.getWidth());
            }

            // A fresh recorder for each opening; closeCamera releases it.
            mMediaRecorder = new MediaRecorder();
            // Opening is asynchronous: the permit stays held until onOpened or closeDevice runs on
            // the background handler.
            manager.openCamera(cameraId, mStateCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            // Each failure path returns the permit, so a later open or close does not block.
            Log.e(TAG, "Cannot access the camera", e);
            mCameraOpenCloseLock.release();
        } catch (SecurityException e) {
            Log.e(TAG, "OpenCamera security err", e);
            mCameraOpenCloseLock.release();
        }
    }

    private void closeCamera() {
        try {
            // Blocks while an open is in progress, so a camera that is still opening is not
            // closed.
            mCameraOpenCloseLock.acquire();
            closeSession();
            if (null != mCameraDevice) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
            if (null != mMediaRecorder) {
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            // The finally block gives the permit back for the next openCamera, even when closing
            // threw.
            mCameraOpenCloseLock.release();
        }
    }

    // Largest size within 1920x1080
    private static Size chooseVideoSize(Size[] choices) {
        // Picks by pixel count. From 1920x1080, 1440x1080 and 3840x2160, the last is skipped as
        // too big and 1920x1080 wins with 2073600 pixels. The result is null when no size fits.
        Size best = null;
        for (Size size : choices) {
            if (size.getWidth() <= MAX_VIDEO_WIDTH && size.getHeight() <= MAX_VIDEO_HEIGHT
                    && (best == null || size.getWidth() * size.getHeight() > best.getWidth() * best.getHeight())) {
                best = size;
            }
        }
        return best;
    }

    private void startPreview() {
        // Returns without effect when the camera is closed or the surface is gone.
        if (null == mCameraDevice || !mTextureView.isAvailable()) return;
        try {
            // The old session is closed before a new one is made, for example after recording
            // stops.
            closeSession();
            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            // The buffer gets the video size so that the preview shows the same frame size as the
            // recording.
            texture.setDefaultBufferSize(mVideoSize.getWidth(), mVideoSize.getHeight());
            Surface previewSurface = new Surface(texture);

            mBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mBuilder.addTarget(previewSurface);

            mCameraDevice.createCaptureSession(Collections.singletonList(previewSurface),
                    new CameraCaptureSession.StateCallback() {

                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession session) {
                            mSession = session;
                            // The repeating request starts only once the session is configured.
                            updatePreview();
                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                            // On failure no preview runs and mSession stays null.
                            Log.d(TAG, "Preview CaptureSessionConfigure failed");
                        }
                    }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void updatePreview() {
        // Skips when the camera was closed before the session finished configuring.
        if (null == mCameraDevice) return;
        try {
            setUpCaptureRequestBuilder(mBuilder);
            // The same request repeats for every frame, with no capture listener.
            mSession.setRepeatingRequest(mBuilder.build(), null, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Manual focus and white balance from the fragment's settings (camera.ini): focusDist in
     * diopters, whiteBalance in kelvin turned into colour-correction gains.
     */
    private void setUpCaptureRequestBuilder(CaptureRequest.Builder builder) {
        // CONTROL_MODE_AUTO keeps the automatic routines running, while AF and AWB are each
        // switched off so that the manual lens distance and colour gains apply.
        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
        // focusDist is in the same diopter units as minFocalDist: 0 is infinity and larger values
        // focus closer.
        builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, mFragment.focusDist);
        builder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_OFF);
        // The colour-correction gains take effect only in transform-matrix mode with AWB off.
        builder.set(CaptureRequest.COLOR_CORRECTION_MODE, CameraMetadata.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX);
        builder.set(CaptureRequest.COLOR_CORRECTION_GAINS, HvUtils.colorTemperature(mFragment.whiteBalance));
    }

    private void closeSession() {
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
    }

    /**
     * MediaRecorder needs this call order: sources, then output format, then file and encoding
     * settings, then encoders, then prepare(). Any other order makes it throw
     * IllegalStateException.
     */
    private void setUpMediaRecorder() throws IOException {
        final Activity activity = mFragment.getActivity();
        // Звук пишется только с разрешением на микрофон
        if (mPermissionA) mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // Имя файла - время начала записи в миллисекундах
        mNextVideoAbsolutePath = HvUtils.getFilePath(activity) + "/" + System.currentTimeMillis() + ".mp4";
        mMediaRecorder.setOutputFile(mNextVideoAbsolutePath);
        // 10 Mbit/s at 30 frames per second.
        mMediaRecorder.setVideoEncodingBitRate(10000000);
        mMediaRecorder.setVideoFrameRate(30);
        mMediaRecorder.setVideoSize(mVideoSize.getWidth(), mVideoSize.getHeight());
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (mPermissionA) mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // The display rotation picks the entry from CameraHelper's table for the sensor
        // orientation; any other sensor orientation sets no hint.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (mSensorOrientation) {
            case CameraHelper.SENSOR_ORIENTATION_DEFAULT_DEGREES:
                mMediaRecorder.setOrientationHint(CameraHelper.DEFAULT_ORIENTATIONS.get(rotation));
                break;
            case CameraHelper.SENSOR_ORIENTATION_INVERSE_DEGREES:
                mMediaRecorder.setOrientationHint(CameraHelper.INVERSE_ORIENTATIONS.get(rotation));
                break;
        }
        // prepare() must come before getSurface() is called in startRecordingVideo.
        mMediaRecorder.prepare();
    }

    /**
     * The recorder starts once the session sends frames to its surface; onStartRecording follows
     * on the UI thread.
     */
    public void startRecordingVideo() {
        // Recording needs an open camera and a live preview surface; otherwise the call is
        // ignored.
        if (null == mCameraDevice || !mTextureView.isAvailable()) return;
        try {
            // The preview session is closed first, because the new one adds the recorder surface.
            closeSession();
            setUpMediaRecorder();
            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            texture.setDefaultBufferSize(mVideoSize.getWidth(), mVideoSize.getHeight());
            mBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            List<Surface> surfaces = new ArrayList<>();

            Surface previewSurface = new Surface(texture);
            surfaces.add(previewSurface);
            // Both surfaces are targets of the same request, so every frame goes to the screen and
            // to the file.
            mBuilder.addTarget(previewSurface);

            Surface recorderSurface = mMediaRecorder.getSurface();
            surfaces.add(recorderSurface);
            mBuilder.addTarget(recorderSurface);

            mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    mSession = session;
                    updatePreview();
                    // The recorder is started on the UI thread, and mIsRecordingVideo turns true
                    // there rather than when this method returns.
                    mFragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mIsRecordingVideo = true;
                            mMediaRecorder.start();
                            mCallback.onStartRecording();
                        }
                    });
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    // On failure the recorder stays prepared but unstarted, and mIsRecordingVideo
                    // stays false.
                    Log.d(TAG, "Record CaptureSessionConfigure failed");
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException | IOException e) {
            e.printStackTrace();
        }
    }

    public void stopRecordingVideo() {
        // The recorder is stopped first, and startPreview then replaces the recording session with
        // a preview-only one.
        stopRecorder();
        startPreview();
    }

    /**
     * A new cycle goes into a new file; does nothing while not recording.
     */
    public void restartRecording() {
        if (mIsRecordingVideo) {
            stopRecorder();
            // The recorder, reset by stopRecorder, is configured again, and the new file name
            // comes from the current time.
            startRecordingVideo();
        }
    }

    private void stopRecorder() {
        // Cleared first, so isRecording() is already false when the callback runs.
        mIsRecordingVideo = false;
        mMediaRecorder.stop();
        // reset() returns the recorder to its idle state so setUpMediaRecorder can configure it
        // again.
        mMediaRecorder.reset();
        Log.d(TAG, "Video saved: " + mNextVideoAbsolutePath);
        // Имя записи без ".mp4": SubtitleGenerator допишет ".ass", а список видео ищет NAME.ass
        // для NAME.mp4
        mCallback.onStopRecording(mNextVideoAbsolutePath.substring(0, mNextVideoAbsolutePath.length() - ".mp4".length()));
        // For example ".../123.mp4" was passed on as ".../123"; the path is then cleared until the
        // next setup.
        mNextVideoAbsolutePath = null;
    }
}
