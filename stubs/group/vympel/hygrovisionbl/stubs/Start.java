// The start: runs the app in its host, Robolectric, on the stand-in phone, with the stand-in
// device in reach. It creates the real App, launches the real Main and lets it run for
// start.seconds (5 by default). start.steps takes what a person would do, in order, each followed
// by start.seconds of running: connect or autoconnect (menu Connect, the device's row, auto-connect
// left clear or ticked, Connect), disconnect (menu Disconnect), record (the record button, which
// starts or stops), restart (Main closes, the app's process starts anew). start.values sets the device's
// registers by the ids of the app's register profile ("ttr_w=-12.5,zav_num=1234"). Then it prints
// what the screen holds and saves a PNG of the main screen to target/main-screen.png.
// Run: mvn test -Dtest=Start -Dstart.steps=connect -Dstart.values=ttr_w=-12.5,zav_num=1234
package group.vympel.hygrovisionbl.stubs;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import group.vympel.hygrovisionbl.App;
import group.vympel.hygrovisionbl.ConnectDialog;
import group.vympel.hygrovisionbl.Main;
import group.vympel.hygrovisionbl.R;
import group.vympel.hygrovisionbl.ExchangeManager.modbus.ModbusBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone.setUp(app);
        BleModbusDevice device = new BleModbusDevice("HV-BL", "00:15:83:00:4B:21", 1);
        device.install();
        ModbusBase base = App.getDataExchangeManager().getModbusBase();
        for (String value : System.getProperty("start.values", "ttr_w=-12.5,ttr_u=-20.3,zav_num=1234").split(",")) {
            String[] idValue = value.split("=");
            for (int i = 0; i < base.value_map.size(); i++) {
                ModbusBase.MbValue register = base.value_map.valueAt(i);
                if (!register.id.equals(idValue[0])) continue;
                if (register.reg_type == ModbusBase.Mb_reg_float) device.setFloat(register.adr / 2, Float.parseFloat(idValue[1]));
                else if (register.reg_type == ModbusBase.Mb_reg_uint32) device.setUint32(register.adr / 2, Long.parseLong(idValue[1]));
                else device.setUint16(register.adr / 2, Integer.parseInt(idValue[1]));
            }
        }

        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        BackCamera.showTextures(main.getWindow().getDecorView());
        GpsReceiver.status(app, LocationManager.GPS_PROVIDER, 2);
        GpsReceiver.fix(app, LocationManager.GPS_PROVIDER, 55.7512, 37.6184);
        run();
        for (String step : System.getProperty("start.steps", "").split(",")) {
            if (step.equals("connect") || step.equals("autoconnect")) {
                shadowOf(main).clickMenuItem(R.id.action_connect);
                Intent intent = shadowOf(main).getNextStartedActivity();
                ConnectDialog dialog = Robolectric.buildActivity(ConnectDialog.class, intent).setup().get();
                device.advertise();
                shadowOf(Looper.getMainLooper()).idle();
                ((TableLayout) dialog.findViewById(R.id.blDevicesTable)).getChildAt(0).performClick();
                ((CheckBox) dialog.findViewById(R.id.checkBox)).setChecked(step.equals("autoconnect"));
                dialog.findViewById(R.id.con_dev).performClick();
                shadowOf(main).receiveResult(intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
            } else if (step.equals("disconnect")) {
                shadowOf(main).clickMenuItem(R.id.action_disconnect);
            } else if (step.equals("record")) {
                main.findViewById(R.id.video).performClick();
            } else if (step.equals("restart")) {
                controller.pause().stop().destroy();
                app.onCreate();
                controller = Robolectric.buildActivity(Main.class).setup();
                main = controller.get();
                BackCamera.showTextures(main.getWindow().getDecorView());
            }
            run();
            System.out.println("After " + step + ": " + ((TextView) main.findViewById(R.id.textViewStatus)).getText());
        }

        System.out.println("Status: " + ((TextView) main.findViewById(R.id.textViewStatus)).getText());
        TabLayout tabs = main.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) System.out.println("Tab: " + tabs.getTabAt(i).getText());
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible()) System.out.println("Menu: " + menu.getItem(i).getTitle());
        TableLayout table = main.findViewById(R.id.tableTerminal);
        for (int i = 1; table != null && i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            System.out.println("Row: " + ((TextView) row.findViewById(R.id.text_view_description)).getText()
                    + " = " + ((TextView) row.findViewById(R.id.text_view_value)).getText());
        }
        System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());

        View screen = main.getWindow().getDecorView();
        try {
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: target/main-screen.png");
        } catch (RuntimeException | LinkageError e) {
            System.out.println("Screen: not drawn here (" + e + ")");
        }
    }

    // Lets the app run for start.seconds: its threads work and the main looper follows the clock.
    private static void run() throws InterruptedException {
        long end = System.currentTimeMillis() + 1000 * Long.getLong("start.seconds", 5);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
