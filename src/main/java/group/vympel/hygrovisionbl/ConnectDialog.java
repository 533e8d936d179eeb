/*
 * Lets the user pick a Bluetooth LE device and returns its MAC, name and auto-connect choice as
 * the activity result. onCreate checks for BLE support and gets the adapter. Each onStart clears
 * the device lists and the table, then starts a timed scan, asking the system to enable Bluetooth
 * if it is off. Scan results move to the UI thread, where addDevice skips addresses it has already
 * seen and adds a table row. Tapping a row highlights it through lastSelectedView, and the connect
 * button turns that row's index into the reply.
 */
package group.vympel.hygrovisionbl;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConnectDialog extends AppCompatActivity implements View.OnClickListener{

    /**
     * Sent with the enable request in onStart and matched in onActivityResult, which ignores other
     * request codes.
     */
    private final static int REQUEST_ENABLE_BT = 1;        // Код запроса Bluetooth адаптера в диалоге активити Android

    Button ButtonCon;
    Handler mHandler;
    CheckBox CheckBoxAuto;
    private boolean mScanning;
    /**
     * Milliseconds, so each scan started by scanLeDevice(true) is stopped after 10 seconds unless
     * stopped earlier.
     */
    private static final long SCAN_PERIOD = 10000;        // Период поиска Bluetooth устройств
    BluetoothAdapter bluetoothAdapter;
    /**
     * addDevice appends to deviceList, macDeviceArrayList, nameDeviceArrayList and mTableRows
     * together, so index i in each list refers to the same device; onClick relies on this when it
     * maps a row to a MAC.
     */
    List<BluetoothDevice> deviceList;
    /**
     * Keyed by device address and holds the latest RSSI seen, overwritten on every scan report.
     */
    Map<String, Integer> devRssiValues;
    ArrayList<String> macDeviceArrayList;
    ArrayList<String> nameDeviceArrayList;
    private TableLayout mTableLayout;
    private ArrayList<TableRow> mTableRows;
    /**
     * The highlighted row, or null when none is highlighted; ItemHighlighterListener sets it, and
     * it is reset on each onStart.
     */
    private TableRow lastSelectedView = null;

    Runnable stopScan = new Runnable() {
        @Override
        public void run() {
            mScanning = false;
            BluetoothAdapter.LeScanCallback stopCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] bytes) {}
            };
            bluetoothAdapter.stopLeScan(stopCallback);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connect_dialog);

        // Created on the main thread, so the delayed stop posted by scanLeDevice runs on the UI
        // thread.
        mHandler = new Handler();

        // Проверить, есть ли в системе модуль Bluetooth вообще
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "BLUETOOTH NOT support", Toast.LENGTH_SHORT).show();
            finish();
        }

        mTableLayout = findViewById(R.id.blDevicesTable);

        ButtonCon = findViewById(R.id.con_dev);             //Кнопка подключения к устройству Bluetooth
        ButtonCon.setOnClickListener(this);
        CheckBoxAuto = findViewById(R.id.checkBox);

        // Инициализируем Bluetooth адаптер через системный менеджер
        final BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Проверяем поддержку Bluetooth модуля на устройстве
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not supported on this hardware platform", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
    }

    /**
     * With true, posts a stop for SCAN_PERIOD later and then starts scanning with mLeScanCallback;
     * with false, stops at once. A stop posted by an earlier call stays queued, so onStart
     * followed by onActivityResult leaves two pending stops.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
        // Ставим таймер на остановку сканирования, если оно не будет остановленно раньше
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    bluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            }, SCAN_PERIOD);
            mScanning = true;
            bluetoothAdapter.startLeScan(mLeScanCallback);
        }
        else {
            mScanning = false;
            bluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                // Действие для обработки обнаруженных устройств
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
                    // onLeScan may be called off the main thread; posting addDevice to the UI
                    // thread means the lists and the table are only changed there.
                    ConnectDialog.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run(){
                            addDevice(device, rssi);
                        }
                    });
                }
            };

    private BluetoothAdapter.LeScanCallback mLeScanStopCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {}
            };

    @Override
    protected void onStart() {
        super.onStart();

        // Убеждаемся, что Bluetooth включен на устройстве
        if (!bluetoothAdapter.isEnabled())
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);

        // The lists and the table's rows are rebuilt each time the activity becomes visible, and
        // indices restart at 0.
        mTableLayout.removeAllViews();
        lastSelectedView = null;
        deviceList = new ArrayList<BluetoothDevice>();
        devRssiValues = new HashMap<String, Integer>();
        macDeviceArrayList = new ArrayList<>();
        nameDeviceArrayList = new ArrayList<>();
        mTableRows = new ArrayList<>();

        // The scan starts even while the enable request is still open; onActivityResult starts
        // another one if the user agrees.
        scanLeDevice(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the scan so its callback no longer fires after the activity is gone. Without an
        // adapter onCreate finished early and no scan was started.
        if (bluetoothAdapter != null) scanLeDevice(false);
    }

    /**
     * On RESULT_OK a new scan is started; any other result shows a message and closes the dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // User chose not to enable Bluetooth.
        if (requestCode == REQUEST_ENABLE_BT)
            if(resultCode == Activity.RESULT_OK)
                scanLeDevice(true);
            else {
                Toast.makeText(this, "BlueTooth не включён", Toast.LENGTH_SHORT).show();
                finish();
            }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.blDevicesTable:

                break;

            // position stays -1 unless a row is highlighted and still present in mTableRows.
            case R.id.con_dev:
                Intent intentResult = new Intent();
                int position = -1;

                if (lastSelectedView != null){
                    //выбираем то что подсвечено (кликнуты)
                    position = mTableRows.indexOf(lastSelectedView);
                }

                // The bounds checks turn -1 into a cancel. Example: the second row is highlighted,
                // so position is 1 and the MAC and name at index 1 are returned with RESULT_OK;
                // with no highlight the caller gets RESULT_CANCELED and an intent with no extras.
                if( (position >= 0) && (position < macDeviceArrayList.size()) && (position < nameDeviceArrayList.size()) ) {
                    intentResult.putExtra("MAC", macDeviceArrayList.get(position));
                    intentResult.putExtra("DEV_NAME", nameDeviceArrayList.get(position));
                    intentResult.putExtra("AUTO_CONNECT", CheckBoxAuto.isChecked());
                    setResult(RESULT_OK, intentResult);
                } else {
                    setResult(RESULT_CANCELED, intentResult);
                }

                // Stops the scan before finishing so no more results arrive for a closing
                // activity.
                scanLeDevice(false);

                finish();
                break;
        }
    }

    /**
     * Finds repeats by a linear search of deviceList on address. The RSSI is stored for every
     * report, but only a first sighting adds to the lists and the table. Nothing happens while
     * deviceList is null, that is, before the first onStart.
     */
    private void addDevice(BluetoothDevice device, int rssi) {
        boolean deviceFound = false;

        if (deviceList != null) {
            for (BluetoothDevice listDev : deviceList) {
                if (listDev.getAddress().equals(device.getAddress())) {
                    deviceFound = true;
                    break;
                }
            }

            LayoutInflater tableRowInflater = LayoutInflater.from(this);

            devRssiValues.put(device.getAddress(), rssi);

            if (!deviceFound){
                deviceList.add(device);

                macDeviceArrayList.add(device.getAddress());
                // getName may be null; the null is stored as it is, while the row below shows the
                // un_dev text instead.
                nameDeviceArrayList.add(device.getName());

                // Inflated without a parent; addView below attaches it to the table.
                TableRow tableRow = (TableRow) tableRowInflater.inflate(R.layout.bt_device_table_row, null);
                TextView blName = tableRow.findViewById(R.id.text_view_device_name);
                TextView blMac = tableRow.findViewById(R.id.text_view_device_mac);

                if ((device.getName() != null) && (device.getName().length() > 0)) {
                    blName.setText(device.getName());
                }  else {
                    blName.setText(getString(R.string.un_dev));
                }

                blMac.setText(device.getAddress());
                // Each row gets its own listener, but all of them share the selection through the
                // outer lastSelectedView.
                tableRow.setOnClickListener(new ItemHighlighterListener());
                mTableLayout.addView(tableRow);
                mTableRows.add(tableRow);
            }
        }
    }

    /**
     * Toggles single selection. Example: row A is highlighted; tapping A again resets its colour
     * and clears the selection, while tapping B resets A to colorPrimary2 and highlights B with
     * colorPrimary.
     */
    private class ItemHighlighterListener implements View.OnClickListener {
        public void clearSelection(){
            if (ConnectDialog.this.lastSelectedView != null){
                ConnectDialog.this.lastSelectedView.setBackgroundColor(
                        ConnectDialog.this.lastSelectedView.getResources().getColor(R.color.colorPrimary2));
            }
        }

        public void onClick(View v) {
            clearSelection();

            if (ConnectDialog.this.lastSelectedView != null && ConnectDialog.this.lastSelectedView.equals(v)){
                ConnectDialog.this.lastSelectedView = null;
            } else {
                ConnectDialog.this.lastSelectedView = (TableRow)v;
                v.setBackgroundColor(v.getResources().getColor(R.color.colorPrimary));
            }
        }
    }
}
