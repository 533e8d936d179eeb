/*
 * Keeps a list of named circular areas, each a center in degrees of latitude and longitude with a
 * radius in meters, and tells which area a point lies in. Entries are parsed from text lines of
 * the form latitude="…" longitude="…" radius="…" name="…", read from a file or from a string
 * array. getLocationsString and saveLocations write that same format, so lines can be read back.
 * updateLocations replaces the whole list and rewrites the file opened by the path constructor.
 * findLocation takes the haversine distance from the point to each center and returns the name of
 * the nearest area whose radius contains it.
 */
package group.vympel.hygrovisionbl;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import static java.lang.Math.PI;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

public class LocationsList {

    private static final String LOG_TAG = "ProgramParameters";

    //save_locations
    private ArrayList<SavedLocation> mLocationsList = new ArrayList<>();

    /**
     * Set only by the path constructor and kept so saveLocations can rewrite the same file; when
     * the list is built from an array it stays null and nothing is ever saved.
     */
    File file;
    BufferedReader reader;


    /**
     * Each non-null line goes through the private parser, so lines that don't parse are dropped.
     * On a missing file or a read error the stack trace is printed and the list keeps the lines
     * parsed so far. If opening fails, reader stays null, which is why finally checks it before
     * closing.
     */
    LocationsList(String pathToFile){
        try {
            file = new File(pathToFile);
            reader = new BufferedReader(new FileReader(file));

            String str ="";

            do{
                str = reader.readLine();
                if (str != null) addLocation(str);
            }while (str != null);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * A null array leaves the list empty.
     */
    LocationsList(String[] strings){
        if (strings!=null) {
            for (int i = 0; i< strings.length; i++)
                addLocation(strings[i]);
        }
    }

    public boolean isEmpty(){
        if (mLocationsList!=null) return mLocationsList.isEmpty();
        else return false;
    }

    public int size(){
        return mLocationsList.size();
    }

    /**
     * Indices outside 0..size-1 are ignored; removing the only entry leaves an empty list either
     * way.
     */
    public void deleteLocation(int i){
        if ((mLocationsList.size()>i)&&(i>=0)) {
            if (mLocationsList.size()==1) mLocationsList.clear();
            else mLocationsList.remove(i);
        }
    }

    /**
     * Indices at or beyond size give null; negative ones go on to ArrayList.get.
     */
    public  SavedLocation getSavedLocations(int i){
        return (i<mLocationsList.size() ? mLocationsList.get(i) : null);
    }

    /**
     * Lines of 43 characters or fewer are skipped without parsing. All four attributes must be
     * present and non-empty, and a value that isn't a number throws NumberFormatException, which
     * is logged and drops the line. Example: latitude="55.7" longitude="37.6" radius="500"
     * name="Home" is 57 characters long and adds SavedLocation(55.7, 37.6, "Home", 500);
     * radius="500.5" drops the line because Integer.valueOf rejects it.
     */
    private void addLocation(String str) {
        if (str.length()>43) {
            try {
                //  <location latitude="..." longitude="..." radius="..." name="..."/>
                if ((getTagValue(str,"latitude") != null)&&
                        (getTagValue(str,"longitude") != null)&&
                        (getTagValue(str,"name") != null)&&
                        (getTagValue(str,"radius") != null)){
                    double lat = Double.valueOf(getTagValue(str,"latitude"));
                    double lon = Double.valueOf(getTagValue(str,"longitude"));
                    int rad = Integer.valueOf(getTagValue(str,"radius"));
                    mLocationsList.add(new SavedLocation(lat, lon, getTagValue(str,"name"), rad));
                }
            }catch (NumberFormatException e) {Log.d(LOG_TAG,"addLocation parse err");}
        }
    }

    /**
     * Adds to memory only; the file changes only through updateLocations.
     */
    public void addLocation(double lat, double lon, String name, int radius){
        mLocationsList.add(new SavedLocation(lat, lon, name, radius));
    }

    /**
     * A null array leaves both the list and the file as they are. Otherwise the list is rebuilt
     * from the strings, with bad lines dropped, and then saved. If every line is dropped, the list
     * ends up empty and saveLocations writes nothing, so the file keeps its previous contents.
     */
    public void updateLocations(String[] latLon){
        if (latLon!=null) {
            mLocationsList.clear();

            for (int i = 0; i< latLon.length; i++)
                addLocation(latLon[i]);

            saveLocations();
        }
    }


    /**
     * Returns null for an empty list. Each string is one entry in the parser's format ending in a
     * newline, so the array can be fed back to updateLocations.
     */
    public String[] getLocationsString(){
        if (!isEmpty()) {
            String[] strings = new String[mLocationsList.size()];

            for (int i = 0; i < strings.length; i++) {
                strings[i] = mLocationsList.get(i).getLatitudeTagString()+" "+
                        mLocationsList.get(i).getLongitudeTagString()+" "+
                        mLocationsList.get(i).getRadiusTagString()+" "+
                        mLocationsList.get(i).getNameTag()+"\n";
            }

            return strings;
        }else return null;
    }


    /**
     * FileWriter without append truncates the file, so afterwards it holds exactly one line per
     * current entry.
     */
    private void saveLocations(){
        if (!mLocationsList.isEmpty() &&
                file != null) {
            try (BufferedWriter wr = new BufferedWriter(new FileWriter(file))) {
                for (SavedLocation loc : mLocationsList) {
                    wr.write(loc.getLatitudeTagString());
                    wr.write(" "+loc.getLongitudeTagString());
                    wr.write(" "+loc.getRadiusTagString());
                    wr.write(" "+loc.getNameTag()+"\n");
                }
                wr.flush();
                wr.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each entry's distance is computed once and reused for the radius test. result_delta starts
     * at -1 to mean no match yet, and the strict < keeps the earlier entry on a tie. Example: A
     * with radius 500 and B with radius 2000, and a point 300 m from A and 1500 m from B. Both
     * contain it, A is taken first and 1500 doesn't beat 300, so A's name is returned. No
     * containing area, or an empty list, gives null.
     */
    public String findLocation(double lat, double lon){
        String locationName = null;
        double delta = -1;
        double result_delta = -1;
        if (!mLocationsList.isEmpty()) {
            for (SavedLocation loc : mLocationsList) {
                delta = loc.delta(lat, lon);
                if (loc.isInLocation(delta)){
                    if ((result_delta < 0)||(delta < result_delta)) {
                        locationName = loc.getName();
                        result_delta = delta;
                    }
                }
            }
        }
        return locationName;
    }

    /**
     * Uses the first occurrence of the tag text anywhere in the line, requires =" right after it
     * and collects characters up to the next quote. Example: in name="Home" the tag is at index 0,
     * the value starts at 6 and the quote at 10 ends it, giving "Home". An absent tag, an empty
     * value or a missing closing quote all give null.
     */
    private String getTagValue(String str, String tag) {
        String tmpString = "";
        char tmpChar;
        int track = str.indexOf(tag);
        if (track>-1){
            track = track + tag.length();
            if ((str.charAt(track)=='=')&&(str.charAt(track+1)=='"')) {
                track += 2;
                int start = track;
                while (track < str.length()) {
                    tmpChar = str.charAt(track);
                    if (tmpChar=='"') {
                        // an empty value counts as missing
                        if (track != start) return tmpString;
                        else return null;
                    }
                    tmpString += tmpChar;
                    track++;
                }
            }
        }
        return null;
    }



    public class SavedLocation{
        private double Latitude;
        private double Longitude;
        private int Radius;
        private String Name;
        /**
         * Center latitude in radians, computed once in the constructor for the cosine term in
         * delta.
         */
        private double LatitudeR;

        public final static String LAT ="latitude";
        public final static String LON ="longitude";
        public final static String RAD ="radius";
        public final static String NAME ="name";

        /**
         * Mean Earth radius in meters, so delta returns meters and Radius is compared in meters.
         */
        private final static int EarthRadiusM = 6371000;

        SavedLocation(double lat, double lon, String name, int radius){
            Latitude = lat;
            Longitude = lon;
            Name = name;
            Radius = radius;
            LatitudeR = degreesToRadians(Latitude);
        }

        public boolean isInLocation(double lat, double lon){
            return delta(lat, lon) < Radius;
        }
        /**
         * Takes a distance already computed by delta; a point exactly at Radius counts as outside.
         */
        public boolean isInLocation(double delta){return delta < Radius; }
        public double delta(double lat, double lon){
            double dLat = degreesToRadians(lat - Latitude);
            double dLon = degreesToRadians(lon - Longitude);
            double latR = degreesToRadians(lat);

            // Теорема гаверсинусов
            double a = sin(dLat / 2) * sin(dLat / 2) + sin(dLon / 2) * sin(dLon / 2) * cos(latR) * cos(LatitudeR);
            // c is the central angle in radians. For two points 0.001° of latitude apart on one
            // meridian it is about 1.745e-5, which times EarthRadiusM gives about 111 m.
            double c = 2 * atan2(sqrt(a), sqrt(1 - a));

            return EarthRadiusM * c;
        }
        public boolean checkName(String name){return Name.equals(name);}

        public String getLatitudeString(){
            return String.valueOf(Latitude);
        }
        public String getLongitudeString(){
            return String.valueOf(Longitude);
        }
        public String getRadiusString(){
            return String.valueOf(Radius);
        }
        public String getName(){
            return Name;
        }
        /**
         * These four builders produce the attribute="value" pieces that getTagValue reads back.
         */
        public String getLatitudeTagString(){
            return LAT+"=\""+String.valueOf(Latitude)+"\"";
        }
        public String getLongitudeTagString(){
            return LON+"=\""+String.valueOf(Longitude)+"\"";
        }
        public String getRadiusTagString(){
            return RAD+"=\""+String.valueOf(Radius)+"\"";
        }
        public String getNameTag(){
            return NAME+"=\""+Name+"\"";
        }


        private double degreesToRadians(double degrees) {
            return degrees * PI / 180;
        }

    }

}
