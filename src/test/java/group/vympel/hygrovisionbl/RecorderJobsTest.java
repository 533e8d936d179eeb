/*
 * Robolectric tests of Main's recorder tab, the .ass subtitle files written while recording, and
 * the list of videos on the third page. setUp builds Main, runs its loopers, calls
 * BackCamera.showTextures on the window's decor view and runs the loopers again before taking the
 * record button. Device values enter through rx, which calls Main.onNewInputData, and time moves
 * through later, which advances the main looper clock. Fields of the recorder's camera thread are
 * read by reflection under their private names, so renaming those fields breaks these tests.
 */
package group.vympel.hygrovisionbl;

import android.app.Application;
import android.content.Intent;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaRecorder;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import group.vympel.hygrovisionbl.ExchangeManager.DataExchangeManager;
import group.vympel.hygrovisionbl.stubs.BackCamera;
import group.vympel.hygrovisionbl.stubs.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10 (record video), 11 (subtitles) and 12 (videos list), through Main and its recorder tab. */
@RunWith(RobolectricTestRunner.class)
public class RecorderJobsTest {

    private Application app;
    private ActivityController<Main> controller;
    private Main main;
    private Button video;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Phone.setUp(app);
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        idle();
        BackCamera.showTextures(main.getWindow().getDecorView());
        idle();
        video = main.findViewById(R.id.video);
    }

    @After
    public void tearDown() {
        // Main is paused first, and then App's exchange task, which is shared across tests, is
        // stopped.
        controller.pause();
        App.getDataExchangeManager().stopTask();
    }

    // the camera's background thread, then the UI thread
    private static void idle() {
        // Two passes are needed because work that one looper posts to another during the first
        // pass only runs in the second.
        for (int i = 0; i < 2; i++)
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    }

    private void rx(String... pairs) {
        // For rx("cycle_num", "2") the array is {"rx_data", "cycle_num", "2"}: a tag at index 0,
        // followed by id/value pairs.
        String[] data = new String[pairs.length + 1];
        data[0] = "rx_data";
        System.arraycopy(pairs, 0, data, 1, pairs.length);
        // Each call passes a fresh ExchangeStatistic, and idle then lets both loopers handle the
        // data.
        main.onNewInputData(new DataExchangeManager.ExchangeStatistic(), data);
        idle();
    }

    private static void later(int seconds) {
        // Runs every main-looper task that falls due within this many seconds of looper time, with
        // no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private Object camera() {
        // Reads the recorder fragment's private mCameraThread field by name.
        return ReflectionHelpers.getField(main.videoRecorderFragment, "mCameraThread");
    }

    private File[] files(final String ext) {
        // Lists the external files directory through VideoPlayerFragment's MyFileNameFilter for
        // one extension.
        return app.getExternalFilesDir(null).listFiles(new VideoPlayerFragment.MyFileNameFilter(ext));
    }

    @Test
    public void recordShowsElapsedTimeAndRestartsOnNewCycle() throws Exception {
        video.performClick();
        idle();
        assertTrue(video.getText().toString().startsWith("Стоп"));

        // 65 s of looper time must show on the label as 0:01:05.
        later(65);
        // Polls for up to 3 s of real time, sleeping 50 ms and idling the loopers each round,
        // because the label can update after the first idle.
        long end = System.currentTimeMillis() + 3000;
        while (!video.getText().toString().equals("Стоп (0:01:05)") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("Стоп (0:01:05)", video.getText().toString());

        // A new cycle number closes one subtitle file while recording goes on.
        rx("cycle_num", "2");
        assertEquals(1, files(".ass").length);
        assertTrue(video.getText().toString().startsWith("Стоп"));

        video.performClick();
        idle();
        assertEquals("Запись", video.getText().toString());
        // Stopping closes a second .ass file and resets the button label.
        assertEquals(2, files(".ass").length);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Video saved: " + app.getExternalFilesDir(null)));
    }

    @Test
    public void applyClampsFocusStoresItAndRecordingUsesIt_pinchShowsZoom() throws Exception {
        main.findViewById(R.id.imageButtonSettings).performClick();
        // The settings button brings up the Apply panel.
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonApply).getVisibility());
        ((EditText) main.findViewById(R.id.editTextFocus)).setText("50");
        ((EditText) main.findViewById(R.id.editTextWhiteBalance)).setText("6600");
        main.findViewById(R.id.buttonApply).performClick();
        // On Apply, a focus of 50 is clamped to 10.0.
        assertEquals("10.0", ((EditText) main.findViewById(R.id.editTextFocus)).getText().toString());

        ((EditText) main.findViewById(R.id.editTextFocus)).setText("2.5");
        ((EditText) main.findViewById(R.id.editTextWhiteBalance)).setText("warm");
        main.findViewById(R.id.buttonApply).performClick();
        // The bad white balance gives the toast, yet camera.ini holds focus 2.5 beside the 6600
        // stored by the first Apply.
        assertEquals("Некорректный ввод.", ShadowToast.getTextOfLatestToast());
        String ini = new String(Files.readAllBytes(new File(HvUtils.getFilePath(app), "camera.ini").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(ini, ini.contains("focus=2.5") && ini.contains("whiteBalance=6600"));

        main.findViewById(R.id.imageButtonSettings).performClick();
        video.performClick();
        idle();
        // mBuilder is read from the camera thread after recording starts, to see the stored focus
        // and white balance in the capture request.
        CaptureRequest.Builder request = ReflectionHelpers.getField(camera(), "mBuilder");
        assertEquals(2.5f, request.get(CaptureRequest.LENS_FOCUS_DISTANCE), 0);
        assertEquals(HvUtils.colorTemperature(6600), request.get(CaptureRequest.COLOR_CORRECTION_GAINS));

        View texture = main.findViewById(R.id.texture);
        View scroll = main.findViewById(R.id.vrScrollView);
        // The pointer values go from 100 and 300 to 100 and 400, a spread growing from 200 to 300.
        // That ratio of 1.5 shows as 50 %, and the texture widens to 3/2 of the scroll view's
        // width.
        texture.dispatchTouchEvent(VideoRulesTest.touch(MotionEvent.ACTION_DOWN, 100));
        texture.dispatchTouchEvent(VideoRulesTest.touch(MotionEvent.ACTION_POINTER_DOWN, 100, 300));
        texture.dispatchTouchEvent(VideoRulesTest.touch(MotionEvent.ACTION_MOVE, 100, 400));
        TextView zoom = main.findViewById(R.id.textViewZoom);
        assertEquals("50 %", zoom.getText().toString());
        assertEquals(View.VISIBLE, zoom.getVisibility());
        // A zero width would let the next check pass trivially.
        assertTrue(scroll.getWidth() > 0);
        assertEquals(scroll.getWidth() * 3 / 2, texture.getLayoutParams().width);
    }

    // records with the device's values, then a new ttr_w 5 s in, stop 2 s later; gives NAME.ass
    private File record(boolean makeVideo) throws Exception {
        // ttr_w starts at 12.5 and changes to 13.0 five seconds in, and the stop comes at seven
        // seconds.
        rx("zav_num", "1234", "ttr_w", "12.5", "ttr_u", "3.0");
        video.performClick();
        idle();
        if (makeVideo) {
            // MediaRecorder under the host writes no file; make the one a phone's recorder would
            MediaRecorder recorder = ReflectionHelpers.getField(camera(), "mMediaRecorder");
            assertTrue(new File(shadowOf(recorder).getOutputPath()).createNewFile());
        }
        later(5);
        rx("ttr_w", "13.0");
        later(2);
        video.performClick();
        idle();
        // Only one recording is made, so its .ass file is at index 0.
        return files(".ass")[0];
    }

    @Test
    public void subtitlesHoldInfoHeadsAndOneLinePerChange() throws Exception {
        List<String> ass = Files.readAllLines(record(false).toPath(), StandardCharsets.UTF_8);
        // The lines before [Script Info] start with # and hold the device number, start and end
        // times, and DPw and DPch; DPw is 13.0, the value at stop, not 12.5.
        assertEquals("#HV-BL №1234", ass.get(0));
        assertTrue(ass.get(1), ass.get(1).matches("#Start Time: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(ass.get(2), ass.get(2).startsWith("#End Time: "));
        assertEquals("#DPw: 13.0", ass.get(3));
        assertEquals("#DPch: 3.0", ass.get(4));
        assertEquals("[Script Info]", ass.get(5));
        assertTrue(ass.contains("PlayResX: 1920") && ass.contains("PlayResY: 1080"));
        assertTrue(ass.contains("[V4+ Styles]") && ass.contains("[Events]"));
        String dialogues = String.join("\n", ass);
        // The first DPw line runs from 0 to about 5 s, and the second runs from there to the stop
        // at about 7 s.
        assertTrue(dialogues.matches("(?s).*Dialogue: 0,0:00:00\\.00,0:00:05\\.\\d\\d,Default,,0,1740,0,,DPw: 12\\.5 °C\n.*"));
        assertTrue(dialogues.matches("(?s).*Dialogue: 0,0:00:05\\.\\d\\d,0:00:07\\.\\d\\d,Default,,0,1740,0,,DPw: 13\\.0 °C.*"));
        // The device-number line spans the whole recording.
        assertTrue(dialogues.matches("(?s).*Dialogue: 0,0:00:00\\.00,0:00:07\\.\\d\\d,Default,,1755,0,0,,HV-BL №1234\n.*"));
        int dpw = 0;
        for (String line : ass) if (line.contains(",DPw: ")) dpw++;
        // Exactly two DPw lines, one for each value received.
        assertEquals(2, dpw);
    }

    @Test
    public void videosListRecordingWithItsInfoAndPlayIt() throws Exception {
        // Records with a video file, then switches the pager to index 2, where the list lives.
        record(true);
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(2);
        idle();
        ListView list = main.findViewById(R.id.videoList);
        // The single recording gives one row.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("HV-BL №1234", ((TextView) row.findViewById(R.id.zavNumView)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.startTimeView)).getText().toString().startsWith("Start Time: 20"));
        assertTrue(((TextView) row.findViewById(R.id.endTimeView)).getText().toString().startsWith("End Time: 20"));
        // The row shows DPw and DPch as they stand in the .ass header, which are the values at
        // stop time.
        assertEquals("DPw: 13.0 DPch: 3.0", ((TextView) row.findViewById(R.id.ttrView)).getText().toString());

        Button play = row.findViewById(R.id.playbutton);
        assertEquals("Rec1", play.getText().toString());
        play.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("video/*", intent.getType());
        assertEquals("content://group.vympel.hygrovisionbl.provider/videos/" + files(".mp4")[0].getName(),
                intent.getData().toString());

        // a video with no .ass, in a row recycled from the one above, shows none of its info
        assertTrue(new File(app.getExternalFilesDir(null), "bare.MP4").createNewFile());
        main.videoPlayerFragment.updateListView();
        idle();
        ListAdapter adapter = list.getAdapter();
        // The order of the items isn't fixed, so the index of bare.MP4 is found by its name.
        int bare = adapter.getItem(0).equals("bare.MP4") ? 0 : 1;
        // Passing the other row's view as convertView makes the adapter reuse it; the empty fields
        // show it clears what that view held.
        row = adapter.getView(bare, adapter.getView(1 - bare, null, list), list);
        assertEquals("", ((TextView) row.findViewById(R.id.zavNumView)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.ttrView)).getText().toString());

        // with the last video gone its rows go too
        for (File video : files(".mp4")) assertTrue(video.delete());
        main.videoPlayerFragment.updateListView();
        // No idle runs after updateListView, so the rows must be gone at once.
        assertEquals(0, list.getChildCount());
    }
}
