/*
 * Utility helpers: finding the app's external files folder, joining several object or byte arrays
 * into one new array, and turning a colour temperature into red, green and blue channel gains. All
 * three are static and keep no state between calls, except the log tag used by the colour routine.
 */
package group.vympel.hygrovisionbl;

import android.content.Context;
import android.hardware.camera2.params.RggbChannelVector;
import android.util.Log;

import java.io.File;
import java.util.Arrays;

public final class HvUtils {
    private static final String TAG = "HvUtils";

    //возвращает путь к папке с файлами приложения
    public static String getFilePath (Context context){
        // Stays empty when there is no context or when getExternalFilesDir returns null, so
        // callers get "" rather than null.
        String path = "";
        if (context != null) {
            File pathFiles = context.getExternalFilesDir(null);
            if (pathFiles != null) path = pathFiles.getAbsolutePath();
        }
        return path;
    }

    public static <T> T[] concatAll(T[] first, T[]... rest) {
        int totalLength = first.length;
        for (T[] array : rest) {
            totalLength += array.length;
        }
        // Arrays.copyOf both copies the first array and makes room for the rest, keeping the
        // runtime component type of first; the loop then appends each further array at the running
        // offset.
        T[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;
        for (T[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    public static byte[] concatByte(byte[] first, byte[]... rest) {
        int totalLength = first.length;
        for (byte[] array : rest) {
            totalLength += array.length;
        }
        // Same scheme as concatAll, specialised for primitive bytes, which generics cannot cover.
        byte[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;
        for (byte[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }






    //Расчет color correction
    public static RggbChannelVector colorTemperature (int ct){
        // ct / 100 is integer division before widening to float, so 6550 and 6500 both give 65.0.
        float ctk = ct / 100;
        float red;
        float green;
        float blue;
        float tmp;

        //расчет красного
        if (ctk <= 66) red = 255;
        else {
            tmp = ctk - 60;
            tmp = (float) (329.698727446 * (Math.pow(tmp, -0.1332047592)));
            if (tmp < 0) tmp = 0;
            if (tmp > 255) tmp = 255;
            red = tmp;
        }

        //расчет зеленого
        if (ctk <= 66) {
            tmp = ctk;
            tmp = (float) (99.4708025861 * Math.log(tmp) - 161.1195681661);
            if (tmp < 0) tmp = 0;
            if (tmp > 255) tmp = 255;
            green = tmp;
        } else {
            tmp = ctk - 60;
            tmp = (float) (288.1221695283 * (Math.pow(tmp, -0.0755148492)));
            if (tmp < 0) tmp = 0;
            if (tmp > 255) tmp = 255;
            green = tmp;
        }

        //расчет синего
        if (ctk >= 66) blue = 255;
        else if (ctk <= 19) blue = 0;
        else {
            tmp = ctk - 10;
            tmp = (float) (138.5177312231 * Math.log(tmp) - 305.0447927307);
            if (tmp < 0) tmp = 0;
            if (tmp > 255) tmp = 255;
            blue = tmp;
        }

        Log.v(TAG, "red=" + red + ", green=" + green + ", blue=" + blue);
        // Worked example for ct = 6500: ctk 65 gives red 255, green about 254.1 (99.47*ln 65 -
        // 161.12) and blue about 250.0 (138.52*ln 55 - 305.04). The vector is then about (2.0,
        // 0.996, 0.996, 1.96), with red and blue in 0..2 and both greens in 0..1.
        return new RggbChannelVector(
                red / 255 * 2,
                green / 255,
                green / 255,
                blue / 255 * 2
        );
    }
}
