/*
 * Checks, one at a time, the pieces recording rests on: the subtitle generator's .ass output
 * driven by device values and a faked clock, reading an .ass file's tagged lines, fitting the
 * preview to an aspect ratio, turning a two-finger spread into zoom, and white-balance gains from
 * a colour temperature. Subtitle timing comes from idling the main looper, so no real time passes.
 * After each test the app's data exchange task is stopped.
 */
package group.vympel.hygrovisionbl;

import android.app.Application;
import android.hardware.camera2.params.RggbChannelVector;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The rules recording rests on: subtitle lines, .ass header reading, preview fitting, pinch, white balance. */
@RunWith(RobolectricTestRunner.class)
public class VideoRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        App.getDataExchangeManager().stopTask();
    }

    @Test
    public void subtitlesSkipHiddenValuesInRanksAndIgnoreReadingsOutsideRecording() throws Exception {
        // The generator adds the .ass extension to this path in the app's file folder.
        String path = HvUtils.getFilePath(app) + "/rec";
        SubtitleGenerator generator = App.getSubtitleGenerator();
        // Releasing before any start writes no file: readings outside a recording leave nothing.
        generator.releaseSubGenerate(path);
        assertFalse(new File(path + ".ass").exists());

        // Hides ttr_w from the subtitles before its value arrives.
        App.getDeviceData().changeSubFlag("ttr_w", false);
        App.getDeviceData().changeValue("ttr_w", "1.0");
        App.getDeviceData().changeValue("ttr_u", "2.0");
        generator.startSubGenerate(1080, 1920);
        // 3601234 ms is 3600 s plus 1.234 s, which the .ass times show as 1:00:01.23, cut to
        // hundredths.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3601234));
        // A change at the very end gives a line that starts and ends at 1:00:01.23.
        App.getDeviceData().changeValue("ttr_u", "2.5");
        generator.releaseSubGenerate(path);

        List<String> ass = Files.readAllLines(new File(path + ".ass").toPath(), StandardCharsets.UTF_8);
        // hidden ttr_w has no line and no slot: ttr_u takes the first one (left 0, top 0)
        assertTrue(ass.contains("Dialogue: 0,0:00:00.00,1:00:01.23,Default,,0,1740,0,,DPch: 2.0 °C"));
        assertTrue(ass.contains("Dialogue: 0,1:00:01.23,1:00:01.23,Default,,0,1740,0,,DPch: 2.5 °C"));
        // and zav_num, third configured, takes the second slot (left 0, top 8)
        assertTrue(ass.contains("Dialogue: 0,0:00:00.00,1:00:01.23,Default,,0,1815,84,,HV-BL №"));
        // Only the two ttr_u lines carry DPch and none carries DPw, so the hidden value left no
        // line.
        int lines = 0;
        for (String line : ass) if (line.contains(",DPw: ") || line.contains(",DPch: ")) lines++;
        assertEquals(2, lines);
    }

    @Test
    public void videoInfoTakesTaggedLinesUntilAllFiveAreFound() throws Exception {
        File f = new File(HvUtils.getFilePath(app), "v.ass");
        // The tags are mixed: DPw appears three times, the last one after all five kinds have been
        // seen.
        Files.write(f.toPath(), ("#DPw: 1\n#HV-BL №7\n#DPw: 2\n#Start Time: a\n#End Time: b\n#DPch: 3\n#DPw: 4\n")
                .getBytes(StandardCharsets.UTF_8));
        VideoInfo info = new VideoInfo(f.getPath());
        // A later tag replaces an earlier one until all five are found (DPw: 2 over DPw: 1), so
        // DPw: 4 is ignored; the leading # is dropped.
        assertEquals(Arrays.asList("HV-BL №7", "Start Time: a", "End Time: b", "DPw: 2", "DPch: 3"),
                Arrays.asList(info.mZavNum, info.mStartTime, info.mEndTime, info.mDpw, info.mDpch));

        // A file that does not exist leaves the fields null instead of throwing.
        VideoInfo none = new VideoInfo(f.getPath() + ".none");
        assertNull(none.mZavNum);
        assertNull(none.mDpw);
    }

    private static void measure(View view, int width, int height) {
        // EXACTLY specs force the given size on the view, as a full-screen parent would.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }

    @Test
    public void autoFitShrinksOneSideToTheRatioAndKeepsTheHeightInItsParams() {
        ConstraintLayout parent = new ConstraintLayout(app);
        AutoFitTextureView view = new AutoFitTextureView(app);
        // Zero-size params, so the measured size and the written height come only from onMeasure.
        parent.addView(view, new ConstraintLayout.LayoutParams(0, 0));
        view.setAspectRatio(640, 480);
        // The width of 1080 is kept and the height becomes 1080 × 480 / 640 = 810; the same 810 is
        // written into the layout params.
        measure(view, 1080, 1920);
        assertEquals(Arrays.asList(1080, 810, 810),
                Arrays.asList(view.getMeasuredWidth(), view.getMeasuredHeight(), view.getLayoutParams().height));
        // In landscape the height of 1080 is kept and the width becomes 1080 × 640 / 480 = 1440.
        measure(view, 1920, 1080);
        assertEquals(Arrays.asList(1440, 1080), Arrays.asList(view.getMeasuredWidth(), view.getMeasuredHeight()));

        // A zero side turns fitting off, and the view takes the full given size.
        view.setAspectRatio(0, 3);
        measure(view, 1080, 1920);
        assertEquals(Arrays.asList(1080, 1920), Arrays.asList(view.getMeasuredWidth(), view.getMeasuredHeight()));
        try {
            // A negative side is refused with an exception.
            view.setAspectRatio(-4, 3);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    // pointers 0.. at the given x, y 100; action for pointer index 1 when two are given
    static MotionEvent touch(int action, float... xs) {
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = xs[i];
            c[i].y = 100;
        }
        // A second pointer going down or up needs its index (1) in the action bits; moves carry
        // all pointers and no index.
        if (action != MotionEvent.ACTION_MOVE && xs.length == 2) action |= 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        return MotionEvent.obtain(0, 0, action, xs.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchReportsHalfTheSpreadSinceItsStartOnlyWhileTwoFingersAreDown() {
        final List<Float> zooms = new ArrayList<>();
        // The callback only records each reported percent; raw touch events are ignored.
        ZoomTouch zoomTouch = new ZoomTouch();
        zoomTouch.registerOnZoomCallback(new ZoomTouch.ZoomCallback() {
            @Override
            public void onZoom(float percent) {
                zooms.add(percent);
            }

            @Override
            public void onTEvent(MotionEvent mTEvent) {
            }
        });
        // A single finger moving gives no zoom.
        zoomTouch.onTouch(null, touch(MotionEvent.ACTION_DOWN, 100));
        zoomTouch.onTouch(null, touch(MotionEvent.ACTION_MOVE, 150));
        // The second finger starts the pinch with a spread of 200.
        zoomTouch.onTouch(null, touch(MotionEvent.ACTION_POINTER_DOWN, 100, 300));
        // A spread of 300 is 100 more than at the start; half of that is 50.
        zoomTouch.onTouch(null, touch(MotionEvent.ACTION_MOVE, 100, 400));
        // A spread of 400 gives 100, measured from the start of the pinch and not from the last
        // move.
        zoomTouch.onTouch(null, touch(MotionEvent.ACTION_MOVE, 100, 500));
        // A spread of 100 is 100 less than at the start, giving -50.
        zoomTouch.onTouch(null, touch(MotionEvent.ACTION_MOVE, 100, 200));
        zoomTouch.onTouch(null, touch(MotionEvent.ACTION_POINTER_UP, 100, 200));
        // Once the second finger lifts, moves report nothing.
        zoomTouch.onTouch(null, touch(MotionEvent.ACTION_MOVE, 100, 600));
        assertEquals(Arrays.asList(50f, 100f, -50f), zooms);
    }

    /**
     * Both green channels must equal the one expected green.
     */
    private static void assertGains(RggbChannelVector v, double red, double green, double blue) {
        assertEquals(red, v.getRed(), 0.01);
        assertEquals(green, v.getGreenEven(), 0.01);
        assertEquals(green, v.getGreenOdd(), 0.01);
        assertEquals(blue, v.getBlue(), 0.01);
    }

    @Test
    public void colorTemperatureGainsGoByWholeHundredsOfKelvin() {
        // At 6600 K red and blue are both 2 and green is 1.
        assertGains(HvUtils.colorTemperature(6600), 2, 1, 2);
        assertGains(HvUtils.colorTemperature(6500), 2, 0.996, 1.96);
        // Temperatures within the same hundred give the same gains: 6599 K gives what 6500 K
        // gives.
        assertEquals(HvUtils.colorTemperature(6500), HvUtils.colorTemperature(6599));
        // At 1900 K blue drops to 0; at 10000 K red falls below 2 while blue stays at 2.
        assertGains(HvUtils.colorTemperature(1900), 2, 0.517, 0);
        assertGains(HvUtils.colorTemperature(10000), 1.582, 0.855, 2);
    }
}
