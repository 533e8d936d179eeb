/*
 * Robolectric tests that drive Main and its dialogs against a BleModbusDevice installed with
 * Phone.setUp. They check the status text, the terminal rows, the saved settings and the exchange
 * counters. Each test starts with a device whose registers hold known float and integer values and
 * with client params already set, and ends by stopping the exchange task and powering the device
 * off. The exchange runs in a background task, so the checks go through await(), which sleeps and
 * drains the main looper until a condition holds.
 */
package group.vympel.hygrovisionbl;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import group.vympel.hygrovisionbl.ExchangeManager.modbus.ModbusClient;
import group.vympel.hygrovisionbl.stubs.BleModbusDevice;
import group.vympel.hygrovisionbl.stubs.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 (connect), 3 (auto-connect), 4 (poll and show), 5 (disconnect), 9 (for developers), with the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeJobsTest {

    private static final String MAC = "00:15:83:00:4B:01";
    private BleModbusDevice device;

    @Before
    public void setUp() {
        Phone.setUp(RuntimeEnvironment.getApplication());
        // Register values the terminal rows are checked against; the 70001 in register 20 is the
        // number shown in the status text.
        device = new BleModbusDevice("HV-BL", MAC, 1)
                .setFloat(0, 12.5f).setFloat(8, 0.25f).setFloat(10, -200f).setFloat(14, 1.5f)
                .setUint16(16, 3).setUint16(19, 7).setUint32(20, 70001);
        device.install();
        // as Settings OK hands them over: address 1, rop 20 ms, timeouts 500 and 50 ms
        App.getDataExchangeManager().setMbClientParams(new ModbusClient.ClientParams(1, 20, 500, 50));
    }

    @After
    public void tearDown() {
        // The task is stopped first, so its loop does not poll a device that is powered off.
        App.getDataExchangeManager().stopTask();
        device.powerOff();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Up to 250 tries 20 ms apart, about 5 s; the main looper is idled each time so that
        // published events reach the views.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The final check fails the test if the condition never held.
        assertTrue(condition.call());
    }

    private static Callable<Boolean> status(final Main main, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) main.findViewById(R.id.textViewStatus)).getText().toString().equals(text);
            }
        };
    }

    private static String row(Main main, String description) {
        // Finds a terminal row by its description text; null when no such row exists yet.
        TableLayout table = main.findViewById(R.id.tableTerminal);
        for (int i = 0; i < table.getChildCount(); i++) {
            TextView name = table.getChildAt(i).findViewById(R.id.text_view_description);
            if (name != null && name.getText().toString().equals(description))
                return ((TextView) table.getChildAt(i).findViewById(R.id.text_view_value)).getText().toString();
        }
        return null;
    }

    /** Main as the connect dialog leaves it after a row was picked. */
    private Main connectedMain() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertTrue(main.onOptionsItemSelected(menu(main, R.id.action_connect)));
        Intent picked = new Intent().putExtra("MAC", MAC).putExtra("DEV_NAME", "HV-BL").putExtra("AUTO_CONNECT", false);
        // Delivers the picked row as the connect dialog's result without running the dialog.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        // The status shows the name and number only after data has come back.
        await(status(main, "HV-BL №70001"));
        return main;
    }

    private static MenuItem menu(Main main, int id) {
        // Idles first so that the toolbar menu has been inflated and updated.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private ActivityController<ConnectDialog> openConnectDialog(Main main) {
        assertTrue(main.onOptionsItemSelected(menu(main, R.id.action_connect)));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The dialog is built from the intent Main started, so its result can be handed back with
        // that intent.
        return Robolectric.buildActivity(ConnectDialog.class, started.intent).setup();
    }

    @Test
    public void connectDialogListsTheDeviceAndMainConnectsToThePickedRow() throws Exception {
        // without an adapter the dialog finishes in onCreate and goes without a scan to stop
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertTrue(Robolectric.buildActivity(ConnectDialog.class).create().destroy().get().isFinishing());
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        // Connect pressed with no row picked: nothing comes back and Main says so
        ConnectDialog dialog = openConnectDialog(main).get();
        dialog.findViewById(R.id.con_dev).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
        shadowOf(main).receiveResult(dialog.getIntent(), shadowOf(dialog).getResultCode(), null);
        assertEquals("Устройство не выбрано ", ShadowToast.getTextOfLatestToast());
        assertEquals(0, App.getPrStManager().getConnectedState());

        ActivityController<ConnectDialog> controller = openConnectDialog(main);
        dialog = controller.get();
        assertEquals(1, device.advertise());
        // left and come back to: the scan starts anew on an empty table
        controller.pause().stop().restart().resume();
        assertEquals(1, device.advertise());
        TableLayout table = dialog.findViewById(R.id.blDevicesTable);
        // Still one row after the restart: the table was cleared rather than appended to.
        assertEquals(1, table.getChildCount());
        TableRow row = (TableRow) table.getChildAt(0);
        assertEquals("HV-BL", ((TextView) row.findViewById(R.id.text_view_device_name)).getText().toString());
        assertEquals(MAC, ((TextView) row.findViewById(R.id.text_view_device_mac)).getText().toString());
        row.performClick();
        // The checkbox is the auto-connect option, saved below as auto_con=true.
        dialog.findViewById(R.id.checkBox).performClick();
        dialog.findViewById(R.id.con_dev).performClick();
        shadowOf(main).receiveResult(dialog.getIntent(), shadowOf(dialog).getResultCode(),
                shadowOf(dialog).getResultIntent());

        Properties saved = new Properties();
        // The dialog saves the pick to connect.ini under the app file path.
        try (FileInputStream in = new FileInputStream(new File(HvUtils.getFilePath(dialog), "connect.ini"))) {
            saved.load(in);
        }
        assertEquals(MAC, saved.getProperty("mac_adr"));
        assertEquals("HV-BL", saved.getProperty("dev_name"));
        assertEquals("true", saved.getProperty("auto_con"));
        await(status(main, "HV-BL №70001"));
        assertTrue(device.isConnected());
    }

    @Test
    public void savedDeviceIsConnectedAtStartAndAgainWhenTheLinkDrops() throws Exception {
        // Settings as an earlier session would have saved them, with auto-connect on.
        App.getPrStManager().setMacAdr(MAC);
        App.getPrStManager().setDevName("HV-BL");
        App.getPrStManager().setAutoConnect(true);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        await(status(main, "HV-BL №70001"));

        // dropLink ends the link from the device side; the manager must reconnect with no user
        // action.
        device.dropLink();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The state must drop below 2 first, proving the loss was seen before the
                // reconnect is checked.
                return App.getPrStManager().getConnectedState() < 2;
            }
        });
        await(new Callable<Boolean>() {
            public Boolean call() {
                return device.isConnected() && App.getPrStManager().getConnectedState() == 3;
            }
        });
    }

    @Test
    public void pollShowsEveryValueInTheTerminalAndCounts() throws Exception {
        final Main main = connectedMain();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until a poll answer has filled the table.
                return row(main, "Номер цикла") != null;
            }
        });
        assertEquals("12.5°C", row(main, "ТТР по влаге"));
        assertEquals("0.25МПа", row(main, "Давление"));
        assertEquals("нет", row(main, "Влажность по воде"));
        assertEquals("1.50м/с", row(main, "Скорость кабеля"));
        assertEquals("3", row(main, "Ошибка"));
        assertEquals("7", row(main, "Номер цикла"));
        assertEquals("70001", row(main, "Заводской номер"));

        // A changed register must show up on a later poll, which proves the loop keeps running.
        device.setFloat(0, -7.5f);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "-7.5°C".equals(row(main, "ТТР по влаге"));
            }
        });
        int tx = ProgramParametersAndState.getMbClientStatistic().mbTx;
        int rx = ProgramParametersAndState.getMbClientStatistic().mbRx;
        // At least five answers, and never more answers than requests.
        assertTrue(rx >= 5 && tx >= rx);
    }

    @Test
    public void disconnectDropsTheLinkAndBackStopsTheExchange() throws Exception {
        Main main = connectedMain();
        // The connect item is hidden while linked.
        assertFalse(menu(main, R.id.action_connect).isVisible());

        assertTrue(main.onOptionsItemSelected(menu(main, R.id.action_disconnect)));
        await(status(main, "Нет подключения"));
        assertFalse(device.isConnected());
        assertFalse(App.getPrStManager().getCtrlNeedConnect());
        assertTrue(menu(main, R.id.action_connect).isVisible());
        // Once disconnected, the request count must not change for 200 ms: no polling and no
        // reconnecting.
        int requests = device.getRequests();
        Thread.sleep(200);
        assertEquals(requests, device.getRequests());

        main.onBackPressed();
        // Main stays open after Back, yet the exchange task must reach FINISHED.
        assertFalse(main.isFinishing());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return App.getDataExchangeManager().getStatus() == AsyncTask.Status.FINISHED;
            }
        });
    }

    @Test
    public void forDevelopersShowsLiveCountersAndLocationState() throws Exception {
        Main main = connectedMain();
        assertTrue(main.onOptionsItemSelected(menu(main, R.id.action_dev)));
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<ForDevelopersDialog> controller = Robolectric.buildActivity(ForDevelopersDialog.class, intent).setup();
        final ForDevelopersDialog dialog = controller.get();
        final TextView tx = dialog.findViewById(R.id.textViewTx_v);
        // The tx counter must climb by more than two while the dialog is shown.
        final int first = Integer.parseInt(tx.getText().toString());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return Integer.parseInt(tx.getText().toString()) > first + 2;
            }
        });
        assertTrue(Integer.parseInt(((TextView) dialog.findViewById(R.id.textViewRx_v)).getText().toString()) > 0);
        assertEquals("Enabled: true", ((TextView) dialog.findViewById(R.id.tvEnabledGPS)).getText().toString());

        dialog.findViewById(R.id.buttonClose).performClick();
        assertTrue(dialog.isFinishing());
        // After Close the counter must stay frozen, so the dialog no longer updates it.
        String frozen = tx.getText().toString();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(frozen, tx.getText().toString());
        controller.pause().stop().destroy();
        // After the dialog is destroyed, exactly one location listener is left registered.
        assertEquals(1, shadowOf(App.getLocationManager()).getLocationUpdateListeners().size());
    }
}
