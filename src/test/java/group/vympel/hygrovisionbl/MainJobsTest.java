/*
 * Robolectric tests that drive Main and the SettingsDialog and LocationsExplorer screens it
 * starts, then check views, files under HvUtils.getFilePath and the state held behind App's static
 * getters. Each test builds its own Main after setUp has fetched the Application and run
 * Phone.setUp. A child screen is reached by clicking a menu item, taking Main's next started
 * intent and building the child from it. Its result then goes back to Main through receiveResult,
 * and checks on stored values come only after that hand-back.
 */
package group.vympel.hygrovisionbl;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import group.vympel.hygrovisionbl.stubs.GpsReceiver;
import group.vympel.hygrovisionbl.stubs.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 (start), 6 (settings), 7 (places) and 8 (where am I), from App and Main as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Phone.setUp(app);
    }

    @After
    public void tearDown() {
        // App's exchange manager is reached through a static getter and so outlives a single test;
        // @After stops its task even when the test failed.
        App.getDataExchangeManager().stopTask();
    }

    /**
     * The real 300 ms sleep gives work running off the main looper time to post its results, and
     * idle then runs everything posted there; without the sleep those posts may not be queued yet
     * when idle runs.
     */
    private static void settle() throws InterruptedException {
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Files.readAllBytes throws when the file is absent, so a missing file fails the test instead
     * of reading as empty text.
     */
    private String file(String name) throws Exception {
        return new String(Files.readAllBytes(new File(HvUtils.getFilePath(app), name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Child 0 of tableTerminal is never searched. From child 1 on, each child is cast to TableRow,
     * and the value text of the first row whose description matches exactly is returned, or null
     * when none matches.
     */
    private static String rowValue(Main main, String description) {
        TableLayout table = main.findViewById(R.id.tableTerminal);
        for (int i = 1; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            if (((TextView) row.findViewById(R.id.text_view_description)).getText().toString().equals(description))
                return ((TextView) row.findViewById(R.id.text_view_value)).getText().toString();
        }
        return null;
    }

    @Test
    public void startShowsTabsMenuAndBlinkingNoConnectionAndStartsGps() throws Exception {
        // App is already initialised before any activity is built.
        assertTrue(App.isAppInit());
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // settle runs here so the status text, its animation and the location listener are in
        // place before they are checked.
        settle();

        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        TextView status = main.findViewById(R.id.textViewStatus);
        assertEquals(app.getString(R.string.no_connect), status.getText().toString());
        // A non-null animation on the status view is what the blinking in the test name rests on.
        assertNotNull(status.getAnimation());
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_connect).isVisible());
        assertFalse(menu.findItem(R.id.action_disconnect).isVisible());
        LocationManager locationManager = App.getLocationManager();
        // With permissions granted, at least one listener must be registered on App's
        // LocationManager once Main is up.
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        assertTrue(new File(HvUtils.getFilePath(app), "connect.ini").exists());
    }

    @Test
    public void startAsksForMissingPermissions() {
        // Only these two are denied; Main must then ask for exactly these two, in this order, and
        // register no location listener.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertTrue(shadowOf(App.getLocationManager()).getLocationUpdateListeners().isEmpty());
    }

    /**
     * Kept from openSettings because receiveResult matches a result to its request by the very
     * intent Main started.
     */
    private Intent settingsIntent;

    /**
     * getNextStartedActivity takes the intent off the started queue, so each call to this helper
     * needs its own menu click first.
     */
    private SettingsDialog openSettings(Main main) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        settingsIntent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsDialog.class, settingsIntent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Address 7, Rop 500 and byte timeout 300 are stored as typed, while timeout 5 is refused and
     * the timeout stays at 1000.
     */
    @Test
    public void settingsOkStoresValuesKeepsOutOfRangeAndFollowsEachBox() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        SettingsDialog dialog = openSettings(main);
        assertEquals("1", ((EditText) dialog.findViewById(R.id.editTextMbAdr)).getText().toString());

        type(dialog, R.id.editTextMbAdr, "7");
        type(dialog, R.id.editTextRop, "500");
        type(dialog, R.id.editTextTimeout, "5");
        type(dialog, R.id.editTextTimeoutByte, "300");
        ((CheckBox) dialog.findViewById(R.id.ss_ts)).setChecked(false);
        dialog.findViewById(R.id.buttonOk).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_OK, null);

        MbParams params = App.getPrStManager().pMbParams;
        assertEquals(7, params.getMbAdr());
        assertEquals(500, params.getRop());
        assertEquals(1000, params.getTimeout());
        assertEquals(300, params.getTimeoutB());
        assertTrue(file("mb_settings.ini").contains("address=7"));
        // Twelve semicolon-separated flags, one per box; only the unchecked ss_ts gives a 0.
        assertTrue(file("connect.ini").contains("sub_var_vis=1;1;1;1;1;1;0;1;1;1;1;1"));
        // Position 6 (ss_ts) is the temperature_sensor flag that App restores; position 7 (ss_tb) is Tb.
        assertFalse(App.getDeviceData().getSubFlag("temperature_sensor"));
        assertTrue(App.getDeviceData().getSubFlag("Tb"));
    }

    /**
     * OK with a non-number in Rop shows a toast and stores nothing, so Rop stays at 1000.
     */
    @Test
    public void settingsNonNumberShowsToastAndCancelStoresNothing() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        SettingsDialog dialog = openSettings(main);
        type(dialog, R.id.editTextRop, "abc");
        dialog.findViewById(R.id.buttonOk).performClick();
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertEquals(1000, App.getPrStManager().pMbParams.getRop());
        // The snapshot is taken after the refused OK, so equality later proves that Cancel wrote
        // nothing either.
        String before = file("mb_settings.ini");

        // A second dialog from the same Main overwrites settingsIntent; the first dialog's result
        // is never handed back.
        dialog = openSettings(main);
        type(dialog, R.id.editTextRop, "300");
        ((CheckBox) dialog.findViewById(R.id.ss_p)).setChecked(false);
        dialog.findViewById(R.id.buttonCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
        assertEquals(before, file("mb_settings.ini"));
        // Unchecking ss_p and then pressing Cancel leaves the p flag on.
        assertTrue(App.getDeviceData().getSubFlag("p"));
    }

    @Test
    public void placesAddEditDeleteRefreshAndSave() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_locations);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Main starts the explorer with no "locations" extra.
        assertNull(intent.getStringArrayExtra("locations"));
        ActivityController<LocationsExplorer> controller = Robolectric.buildActivity(LocationsExplorer.class, intent).setup();
        LocationsExplorer explorer = controller.get();
        ListView list = explorer.findViewById(R.id.locations_list);
        View add = explorer.findViewById(R.id.buttonAdd);

        type(explorer, R.id.editTextName, "Скважина 1");
        type(explorer, R.id.editTextLocation, "55.75;37.61;100");
        // The second click repeats the name, so the list keeps one entry and the toast for the
        // repeated name shows.
        add.performClick();
        add.performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Такое имя уже добавлено", ShadowToast.getTextOfLatestToast());
        type(explorer, R.id.editTextName, "Скважина 2");
        // A location with only two fields, and then one with a non-numeric field, are each
        // refused, leaving one entry.
        type(explorer, R.id.editTextLocation, "55.75;37.61");
        add.performClick();
        type(explorer, R.id.editTextLocation, "55.75;north;10");
        add.performClick();
        assertEquals(1, list.getAdapter().getCount());

        // Idle delivers the GPS status and the fix at 56.5, 38.25 before the update button is
        // pressed, which fills the location box with the fix and a radius of 10.
        GpsReceiver.status(app, LocationManager.GPS_PROVIDER, 2);
        GpsReceiver.fix(app, LocationManager.GPS_PROVIDER, 56.5, 38.25);
        shadowOf(Looper.getMainLooper()).idle();
        explorer.findViewById(R.id.imageButtonUpd).performClick();
        assertEquals("56.5;38.25;10", ((EditText) explorer.findViewById(R.id.editTextLocation)).getText().toString());
        add.performClick();
        assertEquals(2, list.getAdapter().getCount());

        // Runs the list's posted refresh so the item click lands on the current rows.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).performItemClick(0);
        assertEquals("Скважина 1", ((EditText) explorer.findViewById(R.id.editTextName)).getText().toString());
        // Adding under the name of the selected entry replaces it instead of adding a third; after
        // the delete below only one entry remains.
        type(explorer, R.id.editTextLocation, "55.75;37.61;500");
        add.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The saved file keeps Скважина 1 and drops Скважина 2, so after the edit the entry at
        // position 0 is Скважина 2.
        shadowOf(list).performItemClick(0);
        explorer.findViewById(R.id.buttonDel).performClick();
        assertEquals(1, list.getAdapter().getCount());

        explorer.findViewById(R.id.buttonOk).performClick();
        // Main gets the explorer's result intent, and lc_list.txt is read only after this
        // hand-back.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(explorer).getResultIntent());
        String saved = file("lc_list.txt");
        // The box's lat;lon;radius fields come out as attributes: 55.75;37.61;500 gives latitude
        // 55.75, longitude 37.61, radius 500.
        assertTrue(saved, saved.contains("latitude=\"55.75\" longitude=\"37.61\" radius=\"500\" name=\"Скважина 1\""));
        assertFalse(saved.contains("Скважина 2"));
        // Exactly one listener remains once the explorer is destroyed, so the explorer's own
        // location listening ends with it.
        controller.pause().stop().destroy();
        assertEquals(1, shadowOf(App.getLocationManager()).getLocationUpdateListeners().size());
    }

    @Test
    public void whereAmIShowsNearestPlaceElseCoordinatesAlsoAfterRecreate() throws Exception {
        // recreate destroys the first Main and builds a new one, which is the one kept here.
        Main main = Robolectric.buildActivity(Main.class).setup().recreate().get();
        // the Main that recreate destroyed listens no more
        assertEquals(1, shadowOf(App.getLocationManager()).getLocationUpdateListeners().size());
        // The fix below lies inside both places, about 25 m from Куст 7 (radius 1000) and about
        // 150 m from Поле (radius 5000), so the nearer Куст 7 is the one shown.
        App.getPrStManager().pLocationsList.updateLocations(new String[]{
                "latitude=\"55.75\" longitude=\"37.61\" radius=\"5000\" name=\"Поле\"",
                "latitude=\"55.751\" longitude=\"37.611\" radius=\"1000\" name=\"Куст 7\""});

        GpsReceiver.status(app, LocationManager.GPS_PROVIDER, 2);
        GpsReceiver.fix(app, LocationManager.GPS_PROVIDER, 55.7512, 37.6112);
        settle();
        // The name shows both in the GPS table row and on the textViewVrGPS overlay.
        assertEquals("Куст 7", rowValue(main, "GPS"));
        TextView overlay = main.findViewById(R.id.textViewVrGPS);
        assertEquals("Куст 7", overlay.getText().toString());

        // Moves the main looper clock on 3 s before the next fix. That fix, at 10, 20, lies in no
        // place, so the row falls back to the coordinates with four decimals.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        GpsReceiver.fix(app, LocationManager.GPS_PROVIDER, 10, 20);
        settle();
        assertEquals("10.0000 ; 20.0000", rowValue(main, "GPS"));
    }
}
