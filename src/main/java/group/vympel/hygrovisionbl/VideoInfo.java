/*
 * Reads a text header file line by line and keeps five values from lines that start with "#HV-BL",
 * "#Start Time", "#End Time", "#DPw" or "#DPch". If the file is missing or cannot be read, the
 * stack trace is printed and any value not yet found stays null.
 */
package group.vympel.hygrovisionbl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class VideoInfo {
    public String mStartTime;
    public String mEndTime;
    public String mDpw;
    public String mDpch;
    public String mZavNum;

    public VideoInfo(String fileName)
    {
        try (BufferedReader br = new BufferedReader(new FileReader(new File(fileName)))) {

            String line;
            while ((line = br.readLine()) != null)
            {
                // Reading stops once all five are set. Until then, a later matching line replaces
                // an earlier one.
                if ( mZavNum != null && mStartTime != null && mEndTime != null && mDpw != null && mDpch != null ) break;

                // Each value is the whole line minus its leading '#', so "#DPw 3" is stored as
                // "DPw 3".
                if (line.startsWith("#HV-BL")) mZavNum = line.substring(1);
                if (line.startsWith("#Start Time")) mStartTime = line.substring(1);
                if (line.startsWith("#End Time")) mEndTime = line.substring(1);
                if (line.startsWith("#DPw")) mDpw = line.substring(1);
                if (line.startsWith("#DPch")) mDpch = line.substring(1);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
