/*
 * Full-screen activity linking the shared App singletons with three pager pages (terminal, video
 * recorder, video player) and the toolbar dialogs for settings, connecting, locations and
 * developers. onCreate builds the fragments and registers them, and itself, as callbacks keyed by
 * layout id strings. onStart asks to turn Bluetooth on, requests missing permissions and may
 * auto-connect to the stored device. The exchange manager reports events to onNewInputData as
 * string arrays whose first element names the event; these drive the connection state in
 * psManager, the connect and disconnect menu items and the device data values. Location fixes
 * reach the terminal fragment and psManager through locationListener, and both back press and
 * onDestroy stop a running exchange task.
 */
package group.vympel.hygrovisionbl;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import group.vympel.hygrovisionbl.ExchangeManager.DataExchangeManager;

public class Main extends AppCompatActivity
        implements VideoRecorderFragment.FragmentCallback,
        DataExchangeManager.ManagerCallback {
    //Настройка приложения
    private static final boolean D = false;

    //Общее
    private static final String LOG_TAG = "MAIN_LOG";

    //Переменные статуса программы
    private ProgramParametersAndState psManager;

    /**
     * Bundle keys for the connection state and the need-connect flag, written in
     * onSaveInstanceState and read back in onCreate.
     */
    static final String KEY_MENU_CONNECT = "KEY_MENU_CONNECT";
    static final String KEY_CTRL_CONNECT = "KEY_CTRL_CONNECT";

    //Запросы к системе
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Request codes that tell onActivityResult which launched activity is answering.
     */
    private static final int REQUEST_CONNECT_DIALOG_BT = 2;
    private static final int LOCATIONS_MANAGER_DIALOG = 3;
    private static final int REQUEST_SETTINGS_DIALOG = 4;
    private static final int FOR_DEVELOPERS_DIALOG = 5;

    /**
     * Code matched in onRequestPermissionsResult for the batch sent by checkAllPermission.
     */
    static final int MY_PERMISSIONS_REQUEST = 1242;

    //Данные меню
    private Menu menu;

    //Фрагменты
    TerminalFragment terminalFragment;
    /**
     * Built once in onCreate; the pager adapter hands out these same instances rather than new
     * ones.
     */
    VideoRecorderFragment videoRecorderFragment;
    VideoPlayerFragment videoPlayerFragment;
    ForDevelopersDialog forDevelopersDialog;

    //----------------------------------------------------------------------------------------------

    //GPS
    private LocationListener locationListener = new LocationListener() {
        // Every fix refreshes the provider flags and is shown on the terminal, but only a GPS fix
        // is stored in psManager. The terminal then gets
        // ProgramParametersAndState.getCurrentLocation, which is read after the new coordinates
        // are set.
        @Override
        public void onLocationChanged(Location location) {
            checkLocationEnabled();
            terminalFragment.showLocation(location);
            if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                psManager.setCoordinats(location.getLatitude(), location.getLongitude(), ProgramParametersAndState.GPS);
                terminalFragment.setLocation(ProgramParametersAndState.getCurrentLocation());
            }
        }

        @Override
        public void onProviderDisabled(String str) {
            checkLocationEnabled();
        }

        @Override
        public void onProviderEnabled(String str) {
            checkLocationEnabled();
        }

        // Only GPS status changes reach psManager; network ones are only logged.
        @Override
        public void onStatusChanged(String str, int status, Bundle extras) {
            if (str.equals(LocationManager.GPS_PROVIDER)) {
                Log.d(LOG_TAG, "GPS_PROVIDER onStatusChanged");
                psManager.setLocationsStatus(status, ProgramParametersAndState.GPS);
            } else if (str.equals(LocationManager.NETWORK_PROVIDER)) {
                Log.d(LOG_TAG, "NETWORK_PROVIDER onStatusChanged");
            }
        }
    };

//----------------------------------------------------------------------------------------------
//----------------------------------------------------------------------------------------------


    @Override
    public void stopRecording() {videoPlayerFragment.updateListView();}



    //----------------------------------------------------------------------------------------------
    //---------------------------Основные--------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragment manager gets no saved state, so it restores no earlier fragments in place of
        // the ones made below.
        super.onCreate(null);
        // Window features must be requested before setContentView adds content, otherwise Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.main);

        // This check and the Bluetooth check below both finish the activity and return, so no
        // fragment or callback is set up when the backend isn't initialized or the device has no
        // Bluetooth.
        if ((!App.isAppInit()))
        {
            Toast.makeText(this, "Backend часть не проинициализирована", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)){
            Toast.makeText(this, "Блютуз не поддерживается", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Fragments register with device data under their layout id as a string key. Main
        // registers with the exchange manager under R.layout.main, the key onDestroy uses to
        // unregister.
        terminalFragment = new TerminalFragment();
        App.getDeviceData().add_callback(terminalFragment, String.valueOf(R.layout.fragment_terminal));
        videoRecorderFragment = new VideoRecorderFragment();
        App.getDeviceData().add_callback(videoRecorderFragment, String.valueOf(R.layout.fragment_video_recorder));
        videoPlayerFragment = new VideoPlayerFragment();
        forDevelopersDialog = new ForDevelopersDialog();

        videoRecorderFragment.registerFragmentCallback(this);
        App.getDataExchangeManager().add_callback(this, String.valueOf(R.layout.main));

        psManager = App.getPrStManager();

        // super received null, but this bundle is still read here, so only the connection state
        // and the need-connect flag carry over a recreation.
        if (savedInstanceState != null) {
            psManager.setConnectedState(savedInstanceState.getInt(KEY_MENU_CONNECT, ProgramParametersAndState.DISCONNECT));
            psManager.setCtrlNeedConnect(savedInstanceState.getBoolean(KEY_CTRL_CONNECT, false));
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Listeners in both directions keep the selected tab and the pager page in step.
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tabs);
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));
    }


    @Override
    protected void onStart() {
        super.onStart();

        App.getPrStManager().InitStatusBar(this);
        App.getPrStManager().RunStatusBar();

        // Opens the system prompt to turn Bluetooth on; refusing it closes the activity in
        // onActivityResult.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        // Runs on every start, so permissions already granted are applied again and missing ones
        // are requested again.
        checkAllPermission();

        // Auto-connects only from DISCONNECT, with auto-connect on and a MAC stored. The
        // need-connect flag is set before connect, as in the connect-dialog path.
        if ((psManager.getConnectedState() == ProgramParametersAndState.DISCONNECT) && psManager.getAutoConnect() && (psManager.getMacAdr() != null)) {
            psManager.setCtrlNeedConnect(true);
            App.getDataExchangeManager().connect(psManager.getMacAdr());
        }
    }


    /**
     * Location updates are removed and main's callback is unregistered. A running task is then
     * disconnected and stopped, with need-connect cleared first.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
        App.getLocationManager().removeUpdates(locationListener);
        if (App.getDataExchangeManager() != null) {
            App.getDataExchangeManager().delete_callback(String.valueOf(R.layout.main));
            if (App.getDataExchangeManager().getStatus() == AsyncTask.Status.RUNNING) {
                if (psManager != null) psManager.setCtrlNeedConnect(false);
                App.getDataExchangeManager().disconnect();
                App.getDataExchangeManager().stopTask();
            }
        }
    }


    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Kept for upDateMenu, which does nothing until this has run.
        this.menu = menu;

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent;

        if (id == R.id.action_settings) {
            intent = new Intent(this, SettingsDialog.class);
            // The current Modbus parameters go as extras when present. After RESULT_OK,
            // onActivityResult sends psManager.pMbParams.getMbClParams to the exchange manager.
            if ((psManager != null)&&(psManager.pMbParams != null)) {
                intent.putExtra("rop", psManager.pMbParams.getRop());
                intent.putExtra("timeout", psManager.pMbParams.getTimeout());
                intent.putExtra("address", psManager.pMbParams.getMbAdr());
                intent.putExtra("timeout_b", psManager.pMbParams.getTimeoutB());
            }
            startActivityForResult(intent, REQUEST_SETTINGS_DIALOG);
            return true;
        }
        if (id == R.id.action_connect) {
            startActivityForResult(new Intent(this, ConnectDialog.class), REQUEST_CONNECT_DIALOG_BT);
            return true;
        }
        if (id == R.id.action_disconnect) {
            // need-connect is cleared before disconnect, the same order as the other disconnect
            // paths in this class.
            if (psManager != null) psManager.setCtrlNeedConnect(false);
            App.getDataExchangeManager().disconnect();
            return true;
        }
        if (id == R.id.action_dev) {
            startActivityForResult(new Intent(this, ForDevelopersDialog.class), FOR_DEVELOPERS_DIALOG);
            return true;
        }
        if (id == R.id.action_locations) {
            intent = new Intent(this, LocationsExplorer.class);
            // The list goes as the "locations" extra only when it is non-empty. The edited array
            // returns under the same key and replaces the list through updateLocations, which also
            // rewrites its file.
            if (!psManager.pLocationsList.isEmpty())
                intent.putExtra("locations", psManager.pLocationsList.getLocationsString());

            startActivityForResult(intent, LOCATIONS_MANAGER_DIALOG);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void upDateMenu(){
        // menu is null until onCreateOptionsMenu has run. Connect is shown only while
        // disconnected, and disconnect in every other state.
        if (menu != null && psManager != null) {
            MenuItem item_con = menu.findItem(R.id.action_connect);
            MenuItem item_dis = menu.findItem(R.id.action_disconnect);

            item_con.setVisible(psManager.getConnectedState() == ProgramParametersAndState.DISCONNECT);
            item_dis.setVisible(psManager.getConnectedState() != ProgramParametersAndState.DISCONNECT);
        }
    }

    /**
     * The state is stored first because upDateMenu reads it back from psManager.
     */
    public void changeConnectedState(int newState) {
        psManager.setConnectedState(newState);
        upDateMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Same visibility rule as upDateMenu, applied by the framework before the menu is shown.
        if (psManager != null) {
            MenuItem item_con = menu.findItem(R.id.action_connect);
            MenuItem item_dis = menu.findItem(R.id.action_disconnect);

            item_con.setVisible(psManager.getConnectedState() == ProgramParametersAndState.DISCONNECT);
            item_dis.setVisible(psManager.getConnectedState() != ProgramParametersAndState.DISCONNECT);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (psManager != null) {
            savedInstanceState.putInt(KEY_MENU_CONNECT, psManager.getConnectedState());
            savedInstanceState.putBoolean(KEY_CTRL_CONNECT, psManager.getCtrlNeedConnect());
        }
    }

    //----------------------------------------------------------------------------------------------
    //----------------------------------ViewPage--------------------------------------------------

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        private SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Positions 0 to 2 map to the three fragments built in onCreate; getCount of 3 keeps other
         * positions from being requested.
         */
        @Override public Fragment getItem(int position) {
            switch (position) {
                case 0: {
                    return terminalFragment;
                }
                case 1: {
                    return videoRecorderFragment;
                }
                case 2: {
                    return videoPlayerFragment;
                }

            }
            return null;
        }

        @Override public int getCount() {
            return 3;
        }
    }

    private ViewPager mViewPager;

    //----------------------------------------------------------------------------------------------
    //MODBUS
    public void updateMbClientStatistic(int mbTx, int mbRx){
        // psManager receives the received count first, then the transmitted one.
        if (psManager != null) psManager.updateMbClientStatistic(mbRx, mbTx);
    }

    //----------------------------------------------------------------------------------------------
    //----------------------------------Permissions-----------------------------------------------

    private void checkAllPermission() {
        // Four slots, one for each permission checked below, so numNeedPerm reaches at most 4.
        // Granted permissions take effect at once: camera and audio flags on the recorder, and
        // location starts GPS and refreshes the provider state. A granted storage permission needs
        // no action. Missing ones are copied into an array of exact length and requested together;
        // with camera and audio missing, the request is [CAMERA, RECORD_AUDIO].
        String[] need_permissions = new String[4]; //возможно строчку стоит расширить
        int numNeedPerm = 0;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            videoRecorderFragment.setPermissionV(true);
        } else {
            need_permissions[numNeedPerm++] = Manifest.permission.CAMERA;
        }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            App.startGPS(locationListener);
            checkLocationEnabled();
        } else {
            need_permissions[numNeedPerm++] = Manifest.permission.ACCESS_FINE_LOCATION;
        }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            videoRecorderFragment.setPermissionA(true);
        } else {
            need_permissions[numNeedPerm++] = Manifest.permission.RECORD_AUDIO;
        }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            need_permissions[numNeedPerm++] = Manifest.permission.READ_EXTERNAL_STORAGE;
        }

        if (numNeedPerm > 0) {
            String[] output = new String[numNeedPerm];
            System.arraycopy(need_permissions, 0, output, 0, numNeedPerm);
            ActivityCompat.requestPermissions(this, output, MY_PERMISSIONS_REQUEST);
            Toast.makeText(getApplicationContext(),
                    "Запрос разрешений",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                // Answers are matched to permissions by index. No case handles
                // READ_EXTERNAL_STORAGE, so its answer changes nothing here, and an empty
                // permissions array makes the loop do nothing.
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    switch (permission){
                        case Manifest.permission.CAMERA: {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                videoRecorderFragment.setPermissionV(true);
                            }
                            break;
                        }
                        case Manifest.permission.ACCESS_FINE_LOCATION: {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                App.startGPS(locationListener);
                            }
                            // The provider state is refreshed even on denial, so the terminal
                            // shows current flags either way.
                            checkLocationEnabled();
                            break;
                        }
                        case Manifest.permission.RECORD_AUDIO: {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                videoRecorderFragment.setPermissionA(true);
                            }
                            break;
                        }
                    }
                }
                break;
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    //----------------------------------ActivityResult--------------------------------------------


    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any answer but RESULT_OK to the Bluetooth enable request closes the activity.
        if ((requestCode == REQUEST_ENABLE_BT) && (resultCode != RESULT_OK)) {
            Toast.makeText(this, "BlueTooth не включён", Toast.LENGTH_SHORT).show();
            finish();
        }
        // The connect dialog returns MAC, DEV_NAME and AUTO_CONNECT extras. They are stored before
        // connecting, so onStart can later auto-connect to the same MAC.
        if (requestCode == REQUEST_CONNECT_DIALOG_BT) {
            if (resultCode == RESULT_OK) {
                if (data == null) Toast.makeText(this, "Устройство не выбрано", Toast.LENGTH_SHORT).show();
                else if (psManager != null) {
                    psManager.setMacAdr(data.getStringExtra("MAC"));
                    psManager.setDevName(data.getStringExtra("DEV_NAME"));
                    psManager.setAutoConnect(data.getBooleanExtra("AUTO_CONNECT", false));

                    psManager.setCtrlNeedConnect(true);
                    App.getDataExchangeManager().connect(psManager.getMacAdr());
                }
            } else {
                Toast.makeText(this, "Устройство не выбрано ", Toast.LENGTH_SHORT).show();
            }
        }
        if (requestCode == LOCATIONS_MANAGER_DIALOG){
            if (resultCode == RESULT_OK && psManager != null && data != null) {
                psManager.pLocationsList.updateLocations(data.getStringArrayExtra("locations"));
            }
        }
        if (requestCode == REQUEST_SETTINGS_DIALOG){
            if (resultCode == RESULT_OK && psManager != null && App.getDataExchangeManager()!=null) {
                App.getDataExchangeManager().setMbClientParams(psManager.pMbParams.getMbClParams());
            }
        }
    }

    public void ShowMessage(String Message) {
        Toast.makeText(this, Message, Toast.LENGTH_SHORT).show();
    }

    //------------------------------------------------------------------------------------------
    //----------------------------------LocationsService----------------------------------------
    private void checkLocationEnabled(){
        // The terminal gets both the GPS and the network flags; psManager gets only the GPS one.
        terminalFragment.setLocationEnable(
                App.getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER),
                App.getLocationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER));

        psManager.setLocationsIsEnable(
                App.getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER),
                ProgramParametersAndState.GPS);
    }

    @Override
    public void onNewInputData(DataExchangeManager.ExchangeStatistic statistic, String... input_data) {
        // input_data[0] names the event, and unknown names are ignored. "msg" carries its text in
        // input_data[1].
        switch (input_data[0]){
            case "con":{
                changeConnectedState(ProgramParametersAndState.CONNECT);
                break;
            }

            case "tx_data":{
                updateMbClientStatistic(statistic.mbTx, statistic.mbRx);
                break;
            }
            case "rx_data":{
                //MODBUS
                DeviceData deviceData = App.getDeviceData();
                updateMbClientStatistic(statistic.mbTx, statistic.mbRx);

                // For rx_data the rest of the array is id/value pairs. Example: ["rx_data",
                // "cycle_num", "7", "zav_num", "123"] has length 5, so i takes 1 and 3. A trailing
                // id without a value is skipped because i must stay below length-1. A cycle_num
                // value is also passed to the recorder as an int.
                for (int i = 1; i < input_data.length-1; i=i+2) {
                    String id = input_data[i];
                    deviceData.changeValue(id, input_data[i+1]);
                    if (videoRecorderFragment != null) {
                        if (id.equals("cycle_num")) {
                            videoRecorderFragment.setCycleNum(Integer.valueOf(input_data[i + 1]));
                        }
                    }
                }

                // The state moves to SET_ZAV_NUM the first time zav_num is non-empty. While the
                // state stays SET_ZAV_NUM, later packets don't set it again, until a con or
                // dis_con event changes the state.
                if ((psManager.getConnectedState()!=ProgramParametersAndState.SET_ZAV_NUM)&&
                        (!deviceData.getValue_f("zav_num").isEmpty()))
                {
                    //if connected
                    psManager.setZavNum(deviceData.getValue("zav_num"));
                    changeConnectedState(ProgramParametersAndState.SET_ZAV_NUM);
                }

                if (terminalFragment != null){
                    terminalFragment.updateListView();
                }

                break;
            }
            case "dis_con":{
                changeConnectedState(ProgramParametersAndState.DISCONNECT);
                break;
            }
            case "connecting":{
                changeConnectedState(ProgramParametersAndState.CONNECTING);
                break;
            }
            case "msg":{
                ShowMessage(input_data[1]);
                break;
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        // Back leaves the activity only when no exchange task is running. Otherwise the press
        // disconnects and stops the task instead.
        boolean noTaskRunning = !(App.getDataExchangeManager() != null && App.getDataExchangeManager().getStatus() == AsyncTask.Status.RUNNING);

        // The running check is taken once, before stopping, so the press that stops the task
        // doesn't also close the activity. A later press leaves once getStatus no longer reports
        // RUNNING.
        if (!noTaskRunning)
        {
            if (psManager != null) psManager.setCtrlNeedConnect(false);
            App.getDataExchangeManager().disconnect();
            App.getDataExchangeManager().stopTask();
        }

        if (noTaskRunning)
        {
            super.onBackPressed();
        }
    }
}
