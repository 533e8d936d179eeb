/*
 * Shows developer details: the Modbus transmit and receive counters, and location fixes from the
 * GPS and network providers. onCreate gets the shared DataExchangeManager and registers this
 * activity as its callback under the layout ID. onStart loads the current counters and, if fine
 * location permission is already granted, asks for location updates. Later counter changes come in
 * through onNewInputData, and locationListener refreshes the location, provider state and status
 * text. onDestroy removes the callback and the location updates.
 */
package group.vympel.hygrovisionbl;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import group.vympel.hygrovisionbl.ExchangeManager.DataExchangeManager;

import java.util.Date;

public class ForDevelopersDialog extends AppCompatActivity implements View.OnClickListener, DataExchangeManager.ManagerCallback{
    private static final String LOG_TAG = "SettingsDialog";
    private Button mButtonClose;
    private TextView tx_text_view;
    private TextView rx_text_view;
    private TextView tvLocationGPS;
    private TextView tvLocationNet;
    private TextView tvEnabledGPS;
    private TextView tvEnabledNet;
    private TextView tvStatusGPS;
    private TextView tvStatusNet;

    private LocationManager locationManager;
    private String LocationGPS;
    private String LocationNet;

    /**
     * May be null; every use is guarded.
     */
    private DataExchangeManager BluetoothModbusClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fordevelopers_dialog);

        BluetoothModbusClient = App.getDataExchangeManager();

        mButtonClose = findViewById(R.id.buttonClose);
        mButtonClose.setOnClickListener(this);

        tx_text_view = findViewById(R.id.textViewTx_v);
        rx_text_view = findViewById(R.id.textViewRx_v);

        tvLocationGPS = findViewById(R.id.tvLocationGPS3);
        tvLocationNet = findViewById(R.id.tvLocationNet2);
        tvEnabledGPS = findViewById(R.id.tvEnabledGPS);
        tvEnabledNet = findViewById(R.id.tvEnabledNet2);
        tvStatusGPS = findViewById(R.id.tvStatusGPS2);
        tvStatusNet = findViewById(R.id.tvStatusNet2);

        if (BluetoothModbusClient != null) {
            // The layout id serves as the callback name, and delete_callback in onClick and
            // onDestroy must use the same key.
            BluetoothModbusClient.add_callback(this, String.valueOf(R.layout.fordevelopers_dialog));
        }

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void onStart() {
        super.onStart();

        // The permission is only checked here, never requested; without it no updates are
        // requested and the location fields keep their layout text.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            startGPS();
        }

        // When no statistic is available, the counter fields keep their current text.
        DataExchangeManager.ExchangeStatistic statistic = ProgramParametersAndState.getMbClientStatistic();

        if (statistic != null) {
            tx_text_view.setText(String.valueOf(statistic.mbTx));
            rx_text_view.setText(String.valueOf(statistic.mbRx));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Back ends the screen without onClick, so the callback and the updates that onStart
        // requested are released here.
        if (BluetoothModbusClient != null) {
            BluetoothModbusClient.delete_callback(String.valueOf(R.layout.fordevelopers_dialog));
        }
        locationManager.removeUpdates(locationListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonClose:
                if (BluetoothModbusClient != null) {
                    BluetoothModbusClient.delete_callback(String.valueOf(R.layout.fordevelopers_dialog));
                }

                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Only evt[0] is read, so evt must have at least one element. Both tx_data and rx_data refresh
     * both counters, since the statistic carries both; other events are ignored.
     */
    public void onNewInputData(DataExchangeManager.ExchangeStatistic statistic, String... evt) {
        switch (evt[0]) {
            case "tx_data":
                tx_text_view.setText(String.valueOf(statistic.mbTx));
                rx_text_view.setText(String.valueOf(statistic.mbRx));
                break;

            case "rx_data":
                tx_text_view.setText(String.valueOf(statistic.mbTx));
                rx_text_view.setText(String.valueOf(statistic.mbRx));
                break;

            default:
                break;
        }
    }

    /**
     * Queries both providers each time and updates both labels, whichever provider triggered the
     * call.
     */
    private void checkLocationEnabled() {
        boolean gpsLocationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkLocationEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        setLocationEnable(gpsLocationEnabled, networkLocationEnabled);
    }

    /**
     * Formats the fix, shows it in the provider's field and stores the text; providers other than
     * GPS and network are ignored.
     */
    public void setLocation(Location location) {
        if (location == null) return;

        if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            if (tvLocationGPS != null) {
                tvLocationGPS.setText(formatLocation(location));
            }

            LocationGPS = formatLocation(location);
        }
        else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            if (tvLocationNet != null) {
                tvLocationNet.setText(formatLocation(location));
            }

            LocationNet = formatLocation(location);
        }
    }

    /**
     * Does the same as setLocation; onLocationChanged calls both, and onProviderEnabled calls only
     * this one.
     */
    public void showLocation(Location location) {
        if(location == null) return;

        if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            if (tvLocationGPS != null) {
                tvLocationGPS.setText(formatLocation(location));
            }

            LocationGPS = formatLocation(location);
        }
        else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            if (tvLocationNet != null) {
                tvLocationNet.setText(formatLocation(location));
            }

            LocationNet = formatLocation(location);
        }
    }

    private String formatLocation(Location location) {
        if (location == null) return "";

        // Example: latitude 10.123456 becomes "10.1235". %tF and %tT print the fix time as an ISO
        // date and a 24-hour time. No locale is given, so the decimal separator follows the device
        // locale.
        return String.format("Coordinates: lat = %1$.4f, lon = %2$.4f, time = %3$tF %3$tT",
                location.getLatitude(), location.getLongitude(), new Date(location.getTime()));
    }

    public void setLocationEnable(boolean gpsLocationEnabled, boolean networkLocationEnabled) {
        if (tvEnabledGPS != null) {
            tvEnabledGPS.setText("Enabled: " + gpsLocationEnabled);
        }

        if (tvEnabledNet != null) {
            tvEnabledNet.setText("Enabled: " + networkLocationEnabled);
        }
    }

    /**
     * The status is shown as its raw integer code.
     */
    public void changeStatusGps(int status) {
        if (tvStatusGPS != null) {
            tvStatusGPS.setText("Status: " + String.valueOf(status));
        }
    }

    public void changeStatusNet(int status) {
        if (tvStatusNet != null) {
            tvStatusNet.setText("Status: " + String.valueOf(status));
        }
    }

    /**
     * One listener serves both providers and tells them apart by the provider name of each fix.
     */
    private LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            checkLocationEnabled();
            showLocation(location);
            setLocation(location);
        }

        public void onProviderDisabled(String provider) {
            checkLocationEnabled();
        }

        public void onProviderEnabled(String provider) {
            checkLocationEnabled();

            try {
                // getLastKnownLocation may return null, and showLocation then returns at once. A
                // SecurityException, thrown if the permission is missing, is logged and not
                // rethrown.
                showLocation(locationManager.getLastKnownLocation(provider));
            } catch (SecurityException e) {
                Log.e(LOG_TAG, "onProviderEnabled", e);
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                changeStatusGps(status);
            }
            else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                changeStatusNet(status);
                Log.d(LOG_TAG, "NETWORK_PROVIDER onStatusChanged");
            }
        }
    };

    // start geo tracking
    private void startGPS() {
        try {
            // GPS updates come at least 2000 ms and 1 m apart, and network updates at least 10000
            // ms and 10 m apart.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 1, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, locationListener);

            // Shows the providers' current on/off state at once, without waiting for a listener
            // callback.
            checkLocationEnabled();
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "startGPS ", e);
        }
    }
}
