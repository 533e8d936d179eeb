/*
 * Drives the recording screen. It shows the CameraThread preview on a texture view and live
 * DeviceData readings, applies pinch zoom from ZoomTouch, and edits focus and white balance kept
 * in camera.ini through IniManager. onViewCreated binds the views and loads the settings. onResume
 * and sizeChange hand the scroll view's size to the camera thread and resume it, and onPause
 * pauses it. The record button asks CameraThread to start or stop. CameraThread then calls
 * onStartRecording and onStopRecording, which stamp start and end times into DeviceData, drive the
 * subtitle generator and the elapsed-time timer, and call FragmentCallback.
 * registerFragmentCallback must run before a recording stops, because onStopRecording calls the
 * callback without a null check.
 */
package group.vympel.hygrovisionbl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class VideoRecorderFragment extends Fragment
        implements View.OnClickListener,
        DeviceData.ManagerCallback,
        CameraThread.CameraThreadCallback,
        ZoomTouch.ZoomCallback,
        CustomScrollView.CustomCallBack {

    /**
     * Upper bound for the focus value entered in the settings (see the buttonApply case in
     * onClick).
     */
    float minFocalDist;

    private static final String FOCUS_TAG = "focus";
    private static final String WHITE_BALANCE_TAG = "whiteBalance";

    /**
     * Contents used when camera.ini is created: one key=value per line, with focus 5.0 and white
     * balance 4000.
     */
    private static final String CAMERA_INI_DEFAULT =  FOCUS_TAG + "=5.0\n" + WHITE_BALANCE_TAG + "=4000";
    /**
     * Appended to the directory returned by HvUtils.getFilePath, so it starts with '/'.
     */
    private static final String CAMERA_PARAM_FILE = "/camera.ini";


    private static final String TAG = "VideoRecorderLogs";

    private TextView mTextViewErr;

    private TextView mTextViewU0;
    private TextView mTextViewU1;
    private TextView mTextViewU2;

    private TextView mTextViewDPw;
    private TextView mTextViewDPch;
    private TextView mTextViewTm;
    private TextView mTextViewTb;

    private TextView mTextViewManual;
    private EditText mEditTextFocus;
    private EditText mEditTextWhiteBalance;
    private TextView mTextViewFocus;
    private TextView mTextViewWhiteBalance;

    /**
     * Preview zoom in percent. onZoom keeps it within 0..100.
     */
    private float mTextureViewPercent = 0;
    /**
     * The last cycle number seen. setCycleNum restarts recording only when the number changes.
     */
    private int mCycleNum = 0;
    private Timer mTimer;
    private Timer mZoomTimer;
    private AutoFitTextureView mTextureView;
    private CameraThread mCameraThread;
    private Button mButtonVideo;
    private ImageButton mButtonSettings;

    private IniManager mCameraIni;

    /**
     * Loaded from camera.ini in onViewCreated and replaced by the Apply button.
     */
    float focusDist;
    int whiteBalance;

    private Button mButtonApply;

    /**
     * Formats elapsed milliseconds as minutes and seconds; the hour is formatted separately below.
     */
    private SimpleDateFormat formatForDateNow = new SimpleDateFormat("mm:ss", Locale.getDefault());
    private SimpleDateFormat formatForHourNow = new SimpleDateFormat("HH", Locale.getDefault());

    /**
     * Settings mode: while true, the focus and white-balance inputs are shown and the record
     * button is disabled.
     */
    private boolean isSettings;
    private RecordTimeTask mRecordTimeTask;
    private HideZoomTask mHideZoomTask;

    FragmentCallback fragmentCallback;
    private TextView mTextViewZoom;
    private CustomScrollView mScrollView;
    private ZoomTouch mZoomTouch;

    public VideoRecorderFragment() {
        // Created with the fragment, not the view, so the same thread object is reused when the
        // view is recreated. Its texture is set in onViewCreated.
        mCameraThread = new CameraThread(this);
        // Elapsed milliseconds, not clock time, are formatted through these as a Date. UTC keeps
        // the local offset out of the hour and minute counts (see RecordTimeTask).
        formatForHourNow.setTimeZone(TimeZone.getTimeZone("UTC"));
        formatForDateNow.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public void registerFragmentCallback(FragmentCallback fragmentCallback)
    {
        this.fragmentCallback = fragmentCallback;

    }

    /**
     * Called by CustomScrollView. Like onResume, it passes the height first, then the width, and
     * resumes the camera thread.
     */
    @Override
    public void sizeChange() {
        mCameraThread.setMinTextureViewSize(mScrollView.getHeight(),mScrollView.getWidth());
        mCameraThread.resume();
    }



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG,"onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG,"onCreateView");
        return inflater.inflate(R.layout.fragment_video_recorder, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mTextureView = view.findViewById(R.id.texture);

        mScrollView = view.findViewById(R.id.vrScrollView);

        // The measured sizes can still be zero here, before the first layout pass. onResume and
        // sizeChange read the size again.
        Log.d(TAG,"onViewCreated" +
                " mScrollView.getWidth = " + mScrollView.getMeasuredWidth() +
                " mScrollView.getHeight = " + mScrollView.getMeasuredHeight()
                );
        mButtonVideo = view.findViewById(R.id.video);
        mButtonVideo.setOnClickListener(this);

        mButtonSettings = view.findViewById(R.id.imageButtonSettings);
        mButtonSettings.setOnClickListener(this);

        mButtonApply = view.findViewById(R.id.buttonApply);
        mButtonApply.setOnClickListener(this);

        mTextViewU0 = view.findViewById(R.id.textViewU0);
        mTextViewU1 = view.findViewById(R.id.textViewU1);
        mTextViewU2 = view.findViewById(R.id.textViewU2);

        mTextViewDPw = view.findViewById(R.id.textViewDPw);
        mTextViewDPch = view.findViewById(R.id.textViewDPch);

        mTextViewErr = view.findViewById(R.id.textViewErr);

        mTextViewTm = view.findViewById(R.id.textViewTm);
        mTextViewTb = view.findViewById(R.id.textViewTb);

        mTextViewManual = view.findViewById(R.id.textViewMan);
        mEditTextFocus = view.findViewById(R.id.editTextFocus);
        mEditTextWhiteBalance = view.findViewById(R.id.editTextWhiteBalance);

        mTextViewFocus = view.findViewById(R.id.textViewFocus);
        mTextViewWhiteBalance = view.findViewById(R.id.textViewWhiteBalance);

        mTextViewGPS = view.findViewById(R.id.textViewVrGPS);
        mTextViewZoom = view.findViewById(R.id.textViewZoom);

        // Shows or hides the settings inputs to match isSettings, which survives view recreation
        // because it is a fragment field.
        updateSettingsViews();
        mButtonVideo.setEnabled(!isSettings);

        // The file is created from CAMERA_INI_DEFAULT when needed; the path is the app file
        // directory plus "/camera.ini".
        mCameraIni = new IniManager(HvUtils.getFilePath(getActivity()) + CAMERA_PARAM_FILE,CAMERA_INI_DEFAULT,0);

        // A stored value that is not a number makes Float.valueOf or Integer.valueOf throw
        // NumberFormatException, which is not caught here.
        focusDist = Float.valueOf(mCameraIni.getParam(FOCUS_TAG,"5.0"));
        whiteBalance = Integer.valueOf(mCameraIni.getParam(WHITE_BALANCE_TAG,"4000"));

        mCameraThread.setTexture(mTextureView);
        mCameraThread.registerCameraThreadCallback(this);

        mZoomTouch = new ZoomTouch();
        mZoomTouch.registerOnZoomCallback(this);
        // Touches on the preview go to ZoomTouch, which reports pinch changes back through onZoom.
        mTextureView.setOnTouchListener(mZoomTouch);
        mScrollView.registerCustomCallback(this);
    }

    @Override
    public void onZoom(float p) {
        Log.d(TAG,"onZoom percent add = " + p);

        // The value is accumulated and then clamped: 95 plus 10 gives 100, and 3 minus 8 gives 0.
        mTextureViewPercent += p;

        if (mTextureViewPercent < 0) mTextureViewPercent = 0;
        if (mTextureViewPercent > 100) mTextureViewPercent = 100;

        // Truncates for display: 42.7 shows as "42 %".
        mTextViewZoom.setText(String.format(Locale.US,"%d %%", (int) mTextureViewPercent));

        mCameraThread.setPercentTextureSize(mTextureViewPercent);
        mTextViewZoom.setVisibility(View.VISIBLE);

        // hide the zoom label two seconds after the last zoom
        if (mZoomTimer != null) mZoomTimer.cancel();
        // A cancelled java.util.Timer cannot take new tasks, so each zoom makes a fresh one.
        // Cancelling the previous timer drops its pending hide, so only the last zoom's task runs.
        mZoomTimer = new Timer();
        mHideZoomTask = new HideZoomTask();
        mZoomTimer.schedule(mHideZoomTask, 2000);
    }

    @Override
    public void onTEvent(MotionEvent event) {

    }

    /**
     * Runs on the Timer thread, so the view change is posted to the UI thread, unless the fragment
     * has left its activity by then.
     */
    class HideZoomTask extends TimerTask {
        @Override
        public void run() {
            Activity activity = getActivity();
            if (activity != null) activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTextViewZoom.setVisibility(View.INVISIBLE);
                }
            });
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        mCameraThread.setMinTextureViewSize(mScrollView.getHeight(),mScrollView.getWidth());
        mCameraThread.resume();


    }

    @Override
    public void onPause() {
        mCameraThread.pause();
        super.onPause();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
    }



    private void setVisibleDataTextView(boolean arg)
    {
        
    }

    /**
     * Settings inputs become INVISIBLE and keep their layout space, while the Apply button becomes
     * GONE and frees its space.
     */
    private void setVisibleSettingsView(boolean arg)
    {
        if (!arg)
        {
            mEditTextFocus.setVisibility(View.INVISIBLE);
            mEditTextWhiteBalance.setVisibility(View.INVISIBLE);
            mTextViewWhiteBalance.setVisibility(View.INVISIBLE);
            mTextViewFocus.setVisibility(View.INVISIBLE);
            mButtonApply.setVisibility(View.GONE);
        }
        else
        {
            mEditTextFocus.setVisibility(View.VISIBLE);
            mEditTextWhiteBalance.setVisibility(View.VISIBLE);
            mTextViewWhiteBalance.setVisibility(View.VISIBLE);
            mTextViewFocus.setVisibility(View.VISIBLE);
            mButtonApply.setVisibility(View.VISIBLE);
        }
    }

    private TextView mTextViewGPS;

    /**
     * Called for each changed DeviceData value; ids not listed are ignored. The catch covers
     * values that arrive before onViewCreated has bound the text views, or before the fragment is
     * attached, when getString throws.
     */
    @Override
    public void onChangeValue(DeviceData.ValueCard arg) {
        try {

            // Most ids format value_f into a string resource. Only "gps" shows the text value
            // value_u directly.
            switch (arg.getId()) {
                case "ttr_w": //vrf_ttr_w
                    mTextViewDPw.setText(getString(R.string.vrf_ttr_w, arg.value_f));
                    break;
                case "ttr_u": //vrf_ttr_ch
                    mTextViewDPch.setText(getString(R.string.vrf_ttr_ch, arg.value_f));
                    break;
                case "err":
                    mTextViewErr.setText(getString(R.string.vrf_err,arg.value_f));
                    break;
                case "temperature_sensor":
                    mTextViewTm.setText(getString(R.string.vrf_tm,arg.value_f));
                    break;
                case "Tb":
                    mTextViewTb.setText(getString(R.string.vrf_tb,arg.value_f));
                    break;
                case "u_water":
                    mTextViewU0.setText(getString(R.string.vrf_u_w,arg.value_f));
                    break;
                case "u_hc":
                    mTextViewU1.setText(getString(R.string.vrf_u_ch,arg.value_f));
                    break;
                case "gps":
                    mTextViewGPS.setText(arg.value_u);
                    break;
            }
        } catch (NullPointerException | IllegalStateException e)
        {
            Log.d(TAG,"onChangeValue: View not init");
        }

    }

    /**
     * Also writes the current values into the inputs; for example, String.valueOf(5.0f) gives
     * "5.0".
     */
    public void updateSettingsViews()
    {
        setVisibleSettingsView(isSettings);
        mEditTextFocus.setText(String.valueOf(focusDist));
        mEditTextWhiteBalance.setText(String.valueOf(whiteBalance));
    }

    public void setPermissionV(boolean arg)
    {
        mCameraThread.setPermissionV(arg);
    }

    public void setPermissionA(boolean arg)
    {
        mCameraThread.setPermissionA(arg);
    }

    /**
     * Calling again with the same number does nothing. Because mCycleNum starts at 0, a first call
     * with 0 does not restart recording.
     */
    public void setCycleNum(int num)
    {
        if (num != mCycleNum)
        {
            mCameraThread.restartRecording();
            mCycleNum = num;
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.video:
                // The button text changes later, in onStartRecording and onStopRecording, not
                // here.
                if (mCameraThread.isRecording()) {
                    mCameraThread.stopRecordingVideo();
                } else
                {
                    mCameraThread.startRecordingVideo();
                }
                break;
            case R.id.buttonApply:
                try
                {
                    // The focus value is clamped to 0..minFocalDist: "-1" becomes 0, and anything
                    // above minFocalDist becomes minFocalDist.
                    float f = Float.valueOf(mEditTextFocus.getText().toString());

                    if (f < 0) f =  0;
                    if (f > minFocalDist) f = minFocalDist;
                    focusDist = f;
                    // If the focus parses but this value does not, focusDist has already changed
                    // while whiteBalance keeps its old value.
                    whiteBalance = Integer.valueOf(mEditTextWhiteBalance.getText().toString());
                    updateSettingsViews();

                    if (mCameraIni != null) mCameraIni.storeParam(FOCUS_TAG, String.valueOf(focusDist));

                }
                catch (NumberFormatException e)
                {
                    Toast toast = Toast.makeText(getActivity(),
                            "Некорректный ввод.",
                            Toast.LENGTH_SHORT);
                    toast.show();
                }

                // Runs whether or not parsing failed. After bad input it writes back the previous
                // values, or the new focus with the old white balance.
                if (mCameraIni != null)
                {
                    mCameraIni.storeParam(FOCUS_TAG, String.valueOf(focusDist));
                    mCameraIni.storeParam(WHITE_BALANCE_TAG, String.valueOf(whiteBalance));
                }
                break;
            case R.id.imageButtonSettings:
                // Toggles settings mode. While settings are shown, the record button is disabled,
                // so recording cannot start.
                isSettings = !isSettings;
                updateSettingsViews();
                mButtonVideo.setEnabled(!isSettings);
                break;
        }
    }

    @Override
    public void onStopRecording(String outputFile) {

        mButtonVideo.setText(R.string.record);
        mButtonSettings.setVisibility(View.VISIBLE);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Calendar now = Calendar.getInstance();
        App.getDeviceData().changeValue("end_time",dateFormat.format(now.getTime()));

        if (App.getSubtitleGenerator() != null) App.getSubtitleGenerator().releaseSubGenerate(outputFile);

        // mTimer is null if no recording has started since the fragment was created.
        if (mTimer != null) mTimer.cancel();

        fragmentCallback.stopRecording();

        final Activity activity = getActivity();
        // The toast is skipped when the fragment is no longer attached to an activity.
        if (null != activity) {
            Toast.makeText(activity, "Video saved: " + outputFile,
                    Toast.LENGTH_SHORT).show();
            Log.d(TAG, "Video saved: " + outputFile);
        }
    }

    @Override
    public void onStartRecording() {


        // The work is posted to the UI thread because it changes views and starts the timer that
        // updates them.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                Calendar now = Calendar.getInstance();
                App.getDeviceData().changeValue("start_time",dateFormat.format(now.getTime()));

                mButtonVideo.setText(R.string.stop);
                mButtonSettings.setVisibility(View.GONE);

                if (App.getSubtitleGenerator() != null)
                    App.getSubtitleGenerator().startSubGenerate(mCameraThread.getVideoHeight(),mCameraThread.getVideoWidth());

                // A new Timer is made for each recording because onStopRecording cancels the
                // previous one.
                mTimer = new Timer();
                mRecordTimeTask = new RecordTimeTask();
                mRecordTimeTask.reset();
                // The first tick runs at once, then one runs every 1000 ms.
                mTimer.schedule(mRecordTimeTask, 0, 1000);
            }
        });
     }

    public interface FragmentCallback
    {
        void stopRecording();
    }

    class RecordTimeTask extends TimerTask {
        /**
         * SystemClock.uptimeMillis() at the start of the recording, set by reset.
         */
        long mTimerStart;

        public void reset()
        {
            mTimerStart = SystemClock.uptimeMillis();
        }

        @Override
        public void run() {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Elapsed milliseconds formatted with the UTC formats: 3,725,000 ms gives hour
                    // "01", shown as "1", plus "02:05", for "1:02:05". The hour comes from "HH",
                    // so it wraps to 0 after 24 hours.
                    Date rec_now = new Date((SystemClock.uptimeMillis() - mTimerStart));
                    String date = "0:00:00";
                    if (rec_now != null) date = String.valueOf(Integer.valueOf(formatForHourNow.format(rec_now))) + ":" + formatForDateNow.format(rec_now);
                    // A tick that lands after the recording has stopped leaves the record label
                    // alone.
                    if (mCameraThread.isRecording()) mButtonVideo.setText("Стоп (" + date + ")");

                }
            });
        }
    }

    /**
     * Shows a message passed through newInstance. Pressing OK finishes the host activity.
     */
    public static class ErrorDialog extends DialogFragment {

        private static final String ARG_MESSAGE = "message";

        public static ErrorDialog newInstance(String message) {
            ErrorDialog dialog = new ErrorDialog();
            Bundle args = new Bundle();
            // The message is kept in the arguments bundle, so it is still there when the system
            // recreates the dialog.
            args.putString(ARG_MESSAGE, message);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            return new AlertDialog.Builder(activity)
                    .setMessage(getArguments().getString(ARG_MESSAGE))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            activity.finish();
                        }
                    })
                    .create();
        }

    }
}
