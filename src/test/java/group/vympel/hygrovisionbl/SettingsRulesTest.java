/*
 * Checks, against real files in a temporary folder, how settings are read and repaired: ini files
 * chosen by a version line, Modbus parameters that fall back to defaults outside their ranges,
 * twelve subtitle flags, and a list of places matched by distance. Each test writes a file, builds
 * the class under test from its path, then asserts both the returned values and what was written
 * back to disk. The app's data exchange task is stopped after every test.
 */
package group.vympel.hygrovisionbl;

import android.os.Parcel;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the settings and places rest on: ini files, Modbus parameter ranges, subtitle flags, places. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    /**
     * A fresh folder for each test, so files written by one test never feed the next.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @After
    public void tearDown() {
        // Stops the data exchange task the app holds, so it does not keep running into the next
        // test.
        App.getDataExchangeManager().stopTask();
    }

    /**
     * Writes the text as UTF-8, replacing any file of that name, and returns the file so the class
     * under test can be built from its path.
     */
    private File write(String name, String text) throws Exception {
        File f = new File(dir.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void iniWritesDefaultRewritesOnVersionMismatchKeepsWithoutVersion() throws Exception {
        File fresh = new File(dir.getRoot(), "a.ini");
        // The file does not exist yet, so it is created from the default text byte for byte, and
        // values are read from it.
        IniManager ini = new IniManager(fresh.getPath(), "version=2\nk=default", 2);
        assertEquals("default", ini.getParam("k"));
        assertEquals("version=2\nk=default", read(fresh));

        // Version 1 in the file against version 2 expected: the default replaces the file and the
        // old value of k is lost.
        File old = write("b.ini", "version=1\nk=old");
        assertEquals("default", new IniManager(old.getPath(), "version=2\nk=default", 2).getParam("k"));
        assertTrue(read(old).contains("k=default"));

        // A file with no version line is kept, and its own value wins over the default.
        File plain = write("c.ini", "k=mine");
        assertEquals("mine", new IniManager(plain.getPath(), "version=2\nk=default", 2).getParam("k"));

        // With a null default there is nothing to rewrite with, so even an outdated version is
        // left untouched.
        File noDefault = write("d.ini", "version=1\nk=mine");
        assertEquals("mine", new IniManager(noDefault.getPath(), null, 2).getParam("k"));
        assertEquals("version=1\nk=mine", read(noDefault));
    }

    @Test
    public void dataViewerStartParamsComeBackFromAParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(new DataViewerStartParams(new String[]{"ttr_w", "zav_num"}), 0);
        // Rewinds to the start; otherwise reading would begin past the written data.
        parcel.setDataPosition(0);
        DataViewerStartParams back = parcel.readParcelable(DataViewerStartParams.class.getClassLoader());
        assertArrayEquals(new String[]{"ttr_w", "zav_num"}, back.ids);
    }

    @Test
    public void mbParamsFallBackAndKeepRanges() throws Exception {
        // Each value is bad in its own way: negative, too large, not a number, too small.
        File f = write("mb.ini", "rop=-5\naddress=300\ntimeout=x\ntimeout_b=5");
        MbParams params = new MbParams(f.getPath());
        // All four fall back to defaults (1000, 1, 400, 100), and the corrected address is written
        // back to the file.
        assertEquals(1000, params.getRop());
        assertEquals(1, params.getMbAdr());
        assertEquals(400, params.getTimeout());
        assertEquals(100, params.getTimeoutB());
        assertTrue(read(f).contains("address=1"));

        // The setters refuse 256 and 9 and keep the old values, but take 10 and 0.
        params.setMbAdr(256);
        params.setTimeout(9);
        params.setTimeoutB(10);
        params.setRop(0);
        assertEquals(1, params.getMbAdr());
        assertEquals(400, params.getTimeout());
        assertEquals(10, params.getTimeoutB());
        assertEquals(0, params.getRop());
        // A new reader of the same file sees 10, so an accepted setter value is saved.
        assertEquals(10, new MbParams(f.getPath()).getTimeoutB());
    }

    @Test
    public void subtitleFlagsNeedTwelveZerosOrOnes() throws Exception {
        // Only three flags are given, too few, so the state falls back to twelve ones.
        write("connect.ini", "sub_var_vis=1;1;1");
        ProgramParametersAndState state = new ProgramParametersAndState(dir.getRoot().getPath());
        assertEquals("1;1;1;1;1;1;1;1;1;1;1;1", state.getSubVarVis());

        state.setSubVarVis("0;1;0;1;0;1;0;1;0;1;0;1");
        // A flag of 2, a trailing separator and a space each make the setter throw and leave the
        // last good value in place.
        for (String bad : new String[]{"0;1;0;1;0;1;0;1;0;1;0;2", "0;1;0;1;0;1;0;1;0;1;0;1;", "0; 1;0;1;0;1;0;1;0;1;0;1"}) {
            try {
                state.setSubVarVis(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                assertEquals("0;1;0;1;0;1;0;1;0;1;0;1", state.getSubVarVis());
            }
        }
        // The accepted value is saved to connect.ini in the folder given to the constructor.
        assertTrue(read(new File(dir.getRoot(), "connect.ini")).contains("sub_var_vis=0;1;0;1;0;1;0;1;0;1;0;1"));
    }

    @Test
    public void placesParseOnlyWholeLinesAndPickTheNearestContainingPlace() throws Exception {
        // Only the first two lines count: attribute order is free, but a radius with a fraction,
        // an empty name or attributes with no space between them drop the line.
        File f = write("lc_list.txt",
                "latitude=\"55.75\" longitude=\"37.61\" radius=\"5000\" name=\"Поле\"\n"
                + "name=\"Куст\" radius=\"1000\" longitude=\"37.62\" latitude=\"55.76\"\n"
                + "latitude=\"55.7\" longitude=\"37.6\" radius=\"100.0\" name=\"Дробный\"\n"
                + "latitude=\"55.7\" longitude=\"37.6\" radius=\"100\" name=\"\"\n"
                + "latitude=\"1\"longitude=\"2\"radius=\"3\"name=\"x\"\n");
        LocationsList places = new LocationsList(f.getPath());
        assertEquals(2, places.size());

        // This point is about 13 m from the second centre and about 1.3 km from the first; both
        // places contain it, and the nearer one wins.
        assertEquals("Куст", places.findLocation(55.7601, 37.6201));
        // About 2.5 km from the second centre, outside its 1000 m radius, but within the first
        // place's 5000 m.
        assertEquals("Поле", places.findLocation(55.7401, 37.6001));
        // About 83 km north of both centres, so no place contains it and the result is null.
        assertNull(places.findLocation(56.5, 37.61));
        // 0.001 degree of latitude is about 111 m: a radius of 111 m does not reach it.
        LocationsList edge = new LocationsList(new String[]{"latitude=\"0.0\" longitude=\"0.0\" radius=\"111\" name=\"edge\""});
        // 0.001° of latitude is about 111.2 m, just past the radius; 0.00099° is about 110.1 m,
        // inside it.
        assertNull(edge.findLocation(0.001, 0));
        assertEquals("edge", edge.findLocation(0.00099, 0));

        // Rebuilding from the string form gives the same strings back, so both constructors accept
        // the same line format.
        LocationsList copy = new LocationsList(places.getLocationsString());
        assertArrayEquals(places.getLocationsString(), copy.getLocationsString());
    }
}
