/*
 * Records how chosen device values change while a video is captured and writes them as an .ass
 * subtitle file beside it. The constructor reads one placement per "tag" entry of an XML settings
 * file, keyed by its order in the file. The external file is used when it exists, and the bundled
 * resource otherwise. Calls must come in order: startSubGenerate opens a session and emits each
 * flagged value's current reading. onChangeValue, the DeviceData callback, closes that value's
 * previous element and starts a new one. releaseSubGenerate closes what is open and writes the
 * file; outside a session, changes are ignored.
 */
package group.vympel.hygrovisionbl;

import android.os.SystemClock;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SubtitleGenerator implements DeviceData.ManagerCallback {

    /**
     * Ties one configured value id to its index in settings order; mLastSubElem is the element now
     * shown for it, which the next change or the release closes.
     */
    public static class SubtitleValuePlacement {
        public int idx;
        public String value_id;
        public SubtitleElement mLastSubElem;

        public SubtitleValuePlacement(int i, String vid) {
            idx = i;
            value_id = vid;
        }
    }

    private final String TAG = KEY;

    public static final String KEY = "SubtitleGenerator";

    /**
     * When this file exists it overrides the bundled R.xml.sub_settings; each tag entry needs id,
     * left, top, prefix and postfix attributes.
     */
    public static final String SUBTITLE_XML_FILE_NAME = "/storage/emulated/0/hv-bl-andr/sub_settings.xml";
    private static final String subtitleHeader = "#Конфигурация субтитров\n" +
            "#tag1=ID(= modbus id)" +
            ";X" +
            ";Y" +
            ";prefix" +
            ";postfix";

    /**
     * One entry per settings tag, in file order; its idx is the key into the four sparse arrays
     * below.
     */
    private ArrayList<SubtitleValuePlacement> mPlacementList;
    /**
     * Every element recorded in the current session, in creation order, which is also the order of
     * the Dialogue lines.
     */
    private ArrayList<SubtitleElement> subtitleElementList;
    /**
     * Indexed by placement idx: the value's rank among the values flagged when the session
     * started, used to pick its screen position.
     */
    private int[] mVisibleSubElemIdx;

    /**
     * Left and top positions as percentages of the free width and height, keyed by placement
     * index; get returns 0 for a missing key.
     */
    private SparseIntArray DEFAULT_SUB_ORIENTATIONS_X;
    private SparseIntArray DEFAULT_SUB_ORIENTATIONS_Y;
    private SparseArray<String> PREFIX_ARRAY;
    private SparseArray<String> POSTFIX_ARRAY;

    /**
     * Uptime in ms at session start; every element time is stored relative to it, and release
     * resets it to 0.
     */
    private long startTime;

    /**
     * True between startSubGenerate and releaseSubGenerate; onChangeValue records nothing
     * otherwise.
     */
    private boolean genStart = false;
    private int mHeight;
    private int mWidth;
    /**
     * Yields minutes, seconds and milliseconds of an offset, which the element getters cut to
     * hundredths.
     */
    private SimpleDateFormat formatForDateNow = new SimpleDateFormat("mm:ss.SSS",
            Locale.getDefault());
    private SimpleDateFormat formatForHourNow;

    public SubtitleGenerator() {
        subtitleElementList = new ArrayList<>();
        mPlacementList = new ArrayList<>();
        DEFAULT_SUB_ORIENTATIONS_X = new SparseIntArray();
        DEFAULT_SUB_ORIENTATIONS_Y = new SparseIntArray();
        PREFIX_ARRAY = new SparseArray<>();
        POSTFIX_ARRAY = new SparseArray<>();

        // In UTC both formats read an offset in ms as hours, and minutes with seconds.
        formatForHourNow = new SimpleDateFormat("H", Locale.getDefault());
        formatForHourNow.setTimeZone(TimeZone.getTimeZone("UTC"));
        formatForDateNow.setTimeZone(TimeZone.getTimeZone("UTC"));

        // чтение файла конфигурации
        int i = 0;
        XmlPullParser xmlPullParser;
        FileInputStream is = null;
        // The counter i is shared by the placement and the four position and text arrays, so all
        // of them stay aligned by tag order.
        try {
            File settings_file = new File(SUBTITLE_XML_FILE_NAME);
            // Only the external file opens a stream; the resource parser needs no closing, so is
            // stays null then.
            if(settings_file.exists()){
                is = new FileInputStream(settings_file);
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                xmlPullParser = factory.newPullParser();
                xmlPullParser.setInput(new InputStreamReader(is));
            } else {
                xmlPullParser = App.getRes().getXml(R.xml.sub_settings);
            }

            // Walks every parser event; only start tags named tag, in any letter case, count, and
            // next() at the end of each pass advances.
            while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
                int eventType = xmlPullParser.getEventType();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (xmlPullParser.getName().equalsIgnoreCase("tag")) {
                            mPlacementList.add(new SubtitleValuePlacement(i, xmlPullParser.getAttributeValue(null, "id")));
                            // left and top must parse as integers, or Integer.valueOf throws
                            // NumberFormatException out of the constructor.
                            DEFAULT_SUB_ORIENTATIONS_X.append(i, Integer.valueOf(xmlPullParser.getAttributeValue(null, "left")));
                            DEFAULT_SUB_ORIENTATIONS_Y.append(i, Integer.valueOf(xmlPullParser.getAttributeValue(null, "top")));
                            PREFIX_ARRAY.put(i, xmlPullParser.getAttributeValue(null, "prefix"));
                            POSTFIX_ARRAY.put(i, xmlPullParser.getAttributeValue(null, "postfix"));
                            i++;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                xmlPullParser.next();
            }
        } catch (XmlPullParserException e) {
            // A read or parse error is only logged; placements read before it stay in use.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Sized after parsing, so there is one slot per placement even when parsing stopped early.
        mVisibleSubElemIdx = new int[mPlacementList.size()];
    }

    /**
     * Opens a session for a frame of the given size. Each placement whose value is flagged takes
     * the next rank, whether or not it has a value yet. Only those with a value get an opening
     * element at offset about 0. Example: three tags with the first and third flagged get ranks 0
     * and 1.
     */
    public void startSubGenerate(final int height, final int width) {
        // Drops the elements of the previous session, whose file was written on its release.
        subtitleElementList.clear();
        startTime = SystemClock.uptimeMillis();
        genStart = true;
        mWidth = width;
        mHeight = height;
        int counter = 0;
        for (SubtitleValuePlacement spv : mPlacementList) {
            if(App.getDeviceData().getSubFlag(spv.value_id)) {
                if (App.getDeviceData() != null && App.getDeviceData().getValue_f(spv.value_id) != null) {
                    spv.mLastSubElem = new SubtitleElement(spv.value_id,
                            App.getDeviceData().getValue_f(spv.value_id), SystemClock.uptimeMillis(), spv.idx);
                    subtitleElementList.add(spv.mLastSubElem);
                }
                mVisibleSubElemIdx[spv.idx] = counter++;
            }
        }
    }

    /**
     * Ends the session and writes path + ".ass"; without a running session it does nothing, so a
     * second call writes no file.
     */
    public void releaseSubGenerate(final String path) {
        if (genStart) {
            // Closes each value's still open element at the current uptime; this must run before
            // startTime is reset, since setEndTime subtracts it.
            for (SubtitleValuePlacement spv : mPlacementList) {
                if (spv.mLastSubElem!=null && !spv.mLastSubElem.isReady()) {
                    spv.mLastSubElem.setEndTime(SystemClock.uptimeMillis());
                }
            }
            startTime = 0;
            genStart = false;

            // Header lines for zav_num, start_time, end_time, ttr_w and ttr_u come before [Script
            // Info]; each is written only when DeviceData has that value.
            try (FileWriter fileWriter = new FileWriter(path + ".ass")) {

                // запись оглавления в строку субтитров
                if (App.getDeviceData().getValue_f("zav_num") != null)
                    fileWriter.write(App.getRes().getString(R.string.sub_zav_num,
                            App.getDeviceData().getValue_f("zav_num")) + "\n");
                if (App.getDeviceData().getValue_f("start_time") != null)
                    fileWriter.write(App.getRes().getString(R.string.sub_start_time, App.getDeviceData().getValue_f("start_time")) + "\n");
                if (App.getDeviceData().getValue_f("end_time") != null)
                    fileWriter.write(App.getRes().getString(R.string.sub_end_time,
                            App.getDeviceData().getValue_f("end_time")) + "\n");
                if (App.getDeviceData().getValue_f("ttr_w") != null)
                    fileWriter.write(App.getRes().getString(R.string.sub_ttr_w,
                            App.getDeviceData().getValue_f("ttr_w")) + "\n");
                if (App.getDeviceData().getValue_f("ttr_u") != null)
                    fileWriter.write(App.getRes().getString(R.string.sub_ttr_ch,
                            App.getDeviceData().getValue_f("ttr_u")) + "\n");

                fileWriter.write(ass_head);
                // PlayResX and PlayResY go between the two header parts so they fall inside
                // [Script Info] and set the coordinate space the margins use.
                fileWriter.write("PlayResX: " + mWidth + "\n");
                fileWriter.write("PlayResY: " + mHeight + "\n");
                fileWriter.write(ass_head2);
                // запись собранных идентификаторов и значений в строку субтитров
                for (SubtitleElement e : subtitleElementList) {
                    // формат элемента в файле
                    String subtitleText = PREFIX_ARRAY.get(e.getIdValuePlacement()) + e.getValue() + POSTFIX_ARRAY.get(e.getIdValuePlacement());
                    // Fields follow the Events Format line: layer 0, start, end, style Default,
                    // empty Name, three margins, empty Effect, then the text. The position is
                    // looked up by the value's rank, so the n-th flagged value uses the left and
                    // top of the n-th tag.
                    String line = "Dialogue: 0," + e.getElemStartTime() + ","
                            + e.getElemEndTime() + ",Default,"
                            + "," + getMargin(mVisibleSubElemIdx[e.getIdValuePlacement()], subtitleText.length())
                            + ",," + subtitleText + "\n";
                    fileWriter.write(line);
                }
                fileWriter.flush();
                fileWriter.close();
            } catch (Exception e) {
                // Any failure while writing is only logged, and the file may be left partly
                // written.
                e.printStackTrace();
            }
        }
    }

    /**
     * Script Info section up to the play resolution, which releaseSubGenerate writes right after
     * it.
     */
    private static final String ass_head =
            "[Script Info]\n" +
                    "Title: Default Hygrovision ass file\n" +
                    "ScriptType: v4.00+\n" +
                    "WrapStyle: 2\n" +
                    "Collisions: 1\n" +
                    "ScaledBorderAndShadow: yes\n" +
                    "YCbCr Matrix: None\n";

    /**
     * The single Default style uses Arial 30 with alignment 7, top left, so MarginL counts from
     * the left edge and MarginV from the top.
     */
    private static final String ass_head2 =
            "\n" +
            "[Aegisub Project Garbage]\n" +
            "Active Line: 2\n" +
            "\n" +
            "[V4+ Styles]\n" +
            "Format: Name, Fontname, Fontsize, PrimaryColour, SecondaryColour, OutlineColour," +
            " BackColour, Bold, Italic, Underline, StrikeOut, ScaleX, ScaleY, Spacing, Angle," +
            " BorderStyle, Outline, Shadow, Alignment, MarginL, MarginR, MarginV, Encoding\n" +
            "Style: Default,Arial,30,&H00FFFFFF,&H000000FF,&H00000000,&H00000000,-1," +
            "0,0,0,100,100,0,0,1,1,0,7,10,10,10,1\n" +
            "\n" +
            "[Events]\n" +
            "Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n";


    @Override // метод коллбек класс DeviceData для обработки события изменения данных
    public void onChangeValue(DeviceData.ValueCard valueCard) {
        // если для этой валуекарточки субтитры не разрешены
        if (!valueCard.getSubFlag()) return;

        if(mPlacementList==null||mPlacementList.isEmpty()) return;

        for (SubtitleValuePlacement spv : mPlacementList) {
            if (spv.value_id.equals(valueCard.getId()) && genStart) {
                if(spv.mLastSubElem!=null) {
                    spv.mLastSubElem.setEndTime(SystemClock.uptimeMillis());
                }
                spv.mLastSubElem = new SubtitleElement(valueCard.getId(),
                        valueCard.value_f, SystemClock.uptimeMillis(), spv.idx);
                subtitleElementList.add(spv.mLastSubElem);
            }
        }
    }

    private int idToIdx(String id) {
        if(mPlacementList!=null && !mPlacementList.isEmpty()) {
            for (SubtitleValuePlacement spv : mPlacementList) {
                if (spv.value_id.equals(id)) {
                    return spv.idx;
                }
            }
        }
        return -1;
    }

    /**
     * One shown reading: its text, its placement index, and start and end as offsets from the
     * session start, formatted for ASS.
     */
    public class SubtitleElement {

        private String idValue;
        private String value;
        private Date elemStartTime;
        private Date elemEndTime = null;
        private int idValuePlacement;

        public SubtitleElement(String id, String val, long st, int i) {

            // Outside a session startTime is also 0, so the start offset becomes 0.
            if (!genStart) st = 0;
            idValue = id;
            value = val;
            elemStartTime = new Date(st - startTime);
            idValuePlacement = i;
        }

        public String getValue() {
            return value;
        }

        public int getIdValuePlacement() {
            return idValuePlacement;
        }

        /**
         * et must be uptime in ms, the same clock as startTime.
         */
        public void setEndTime(long et) {
            elemEndTime = new Date(et - startTime);
        }

        public boolean isReady() {
            return elemEndTime != null;
        }

        /**
         * Builds H:MM:SS.CC from the hour of formatForHourNow and the first 8 characters of
         * mm:ss.SSS, dropping the last millisecond digit. Example: 3725678 ms gives "1" and
         * "02:05.67", so "1:02:05.67". H is the hour of day, so this holds for offsets below 24
         * hours.
         */
        public String getElemStartTime() {
            if (elemStartTime != null)
                return (formatForHourNow.format(elemStartTime) + ":"
                        + formatForDateNow.format(elemStartTime).substring(0, 8));
            else return "0:00:00.00";
        }

        /**
         * Same format for the end; an element never closed reads 0:00:00.00.
         */
        public String getElemEndTime() {
            if (elemEndTime != null)
                return (formatForHourNow.format(elemEndTime) + ":"
                        + formatForDateNow.format(elemEndTime).substring(0, 8));
            else return "0:00:00.00";
        }
    }

    /**
     * Returns "MarginL,MarginR,MarginV". size * 15 estimates the text width in pixels; the rest of
     * the width is split by the left percentage, and MarginV is the top percentage of the height
     * less 20. Example: width 1280, 12 characters and left 10 give 110 and 990; height 720 and top
     * 50 give 350.
     */
    public String getMargin(int idx, int size) {
        return(
                String.valueOf((int)((float)DEFAULT_SUB_ORIENTATIONS_X.get(idx)*(mWidth-size*15)/100.0))
                        +","+
                        String.valueOf((int)((float)(100.0-DEFAULT_SUB_ORIENTATIONS_X.get(idx))*(mWidth-size*15)/100.0))+
                        ","+
                        String.valueOf((int)((float)DEFAULT_SUB_ORIENTATIONS_Y.get(idx)/100.0*(mHeight-20)))
        );
    }
}
