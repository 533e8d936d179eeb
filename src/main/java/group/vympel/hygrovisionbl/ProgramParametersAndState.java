/*
 * Keeps the program's shared settings and live state: the saved Bluetooth address, auto-connect
 * flag, device name and subtitle-visibility list from connect.ini, the Modbus settings from
 * mb_settings.ini, the connection state, and the latest GPS and network positions. Most live
 * values sit in static fields, so every instance and the static getters share them, and each
 * constructor call resets them. Position updates pass through updCurrentLocation, which turns GPS
 * data into a place name or coordinate text and pushes it to the device data under "gps". A
 * StatusBar, created by InitStatusBar and started by RunStatusBar, polls the connection state
 * every 100 ms on its own thread and redraws a status TextView on the UI thread.
 */
package group.vympel.hygrovisionbl;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import group.vympel.hygrovisionbl.ExchangeManager.DataExchangeManager;

import java.util.Locale;

//класс содержит параметры работы программы (к примеру расположение файлов и т.п.)
//используется для передачи данных между классами программы
public class ProgramParametersAndState
{
    public static final String LC_LIST_FILE  = "/lc_list.txt";

    /**
     * Connection states held in mConnectState; the status bar draws different text for each of
     * these four values.
     */
    public static final int CONNECT          = 0x00000002;
    public static final int CONNECTING       = 0x00000001;
    public static final int DISCONNECT       = 0x00000000;
    public static final int SET_ZAV_NUM      = 0x00000003;

    /**
     * Position source passed as LocType; any other value leaves both position records unchanged.
     */
    public static final int GPS  = 0x00000001;
    public static final int NET  = 0x00000002;

    public LocationsList pLocationsList;
    public MbParams                  pMbParams;

    private static final String BT_PARAM_FILE = "/connect.ini";
    private static final String MB_PARAM_FILE = "/mb_settings.ini";

    private static final String MAC_ADDRESS = "mac_adr";
    private static final String AUTO_CONNECT = "auto_con";
    private static final String DEV_NAME = "dev_name";
    private static final String SUB_VARIABLE_VISIBLE = "sub_var_vis";

    /**
     * Twelve 0/1 flags separated by semicolons, one per check box on the settings screen, in the
     * order SettingsDialog builds its list.
     */
    private static final String SUB_VARIABLE_VISIBLE_DEF_VALUE = "1;1;1;1;1;1;1;1;1;1;1;1";
    private static final String DEFAULT_CONNECT_INI = AUTO_CONNECT + "=false\n"
                                                    + MAC_ADDRESS + "=00\\:00\\:5E\\:00\\:53\\:01\n"
                                                    + SUB_VARIABLE_VISIBLE + "=1;1;1;1;1;1;1;1;1;1;1;1";

    private IniManager mSettings;
    private static DataExchangeManager.ExchangeStatistic mbClientStatistic;

    /**
     * Evaluated when the class is loaded, so App resources must already be available; the
     * constructor then replaces it with the "searching" text.
     */
    private static String    currentLocation =  App.getRes().getString(R.string.un_loc);
    private static String    currentConnect = "";
    private static String    currentZavNum = "";

    private String  mMacAdr;
    private Boolean mAutoConnect;
    private String  mSubVisList;

    private static LocationsParams gpsParams;
    private static LocationsParams netParams;

    /**
     * volatile because the status bar thread reads it while other threads call setConnectedState.
     */
    private volatile int  mConnectState = DISCONNECT;
    private boolean mCtrlNeedConnect = false;

    private static final String LOG_TAG = "ProgramParameters";

    public ProgramParametersAndState(String PrPath)
    {
        mSettings = new IniManager(PrPath + BT_PARAM_FILE, DEFAULT_CONNECT_INI, 0);

        // mMacAdr stays null when the file holds no address, so callers of getMacAdr must handle
        // null.
        mMacAdr = mSettings.getParam(MAC_ADDRESS, null);
        mAutoConnect = mSettings.getParam(AUTO_CONNECT, "false").equals("true");
        currentConnect = mSettings.getParam(DEV_NAME, "");
        mSubVisList = mSettings.getParam(SUB_VARIABLE_VISIBLE, SUB_VARIABLE_VISIBLE_DEF_VALUE);

        // A stored list that is not exactly twelve 0/1 flags is replaced by the all-ones default,
        // which is also written back to the file.
        if (!checkSubVarVis(mSubVisList))
            setSubVarVis(SUB_VARIABLE_VISIBLE_DEF_VALUE);

        gpsParams = new LocationsParams();
        netParams = new LocationsParams();

        pLocationsList = new LocationsList(PrPath + LC_LIST_FILE);
        // A fresh statistic object, so counters set before this constructor ran are dropped.
        mbClientStatistic = new DataExchangeManager.ExchangeStatistic();
        currentLocation =  App.getRes().getString(R.string.gps_find);

        pMbParams = new MbParams(PrPath + MB_PARAM_FILE);
    }

    public void setConnectedState(int ConnectState)
    {
        mConnectState = ConnectState;
        Log.d(LOG_TAG, "setConnectedState " + mConnectState);
    }

    public int  getConnectedState ()
    {  return mConnectState; }

    public String   getMacAdr ()
    { return mMacAdr; }

    public static DataExchangeManager.ExchangeStatistic getMbClientStatistic()
    { return mbClientStatistic; }

    public static String     getCurrentLocation()
    { return currentLocation; }

    /**
     * Returns a copy so callers cannot change the shared GPS record.
     */
    public static LocationsParams getGpsParams()
    { return new LocationsParams(gpsParams); }

    public void setMacAdr(String MacAdr)
    {
        if (MacAdr != null)
        {
            mMacAdr = MacAdr;
            mSettings.storeParam(MAC_ADDRESS, MacAdr);
        }
    }

    public static String    getDevName ()
    { return currentConnect; }

    public void setDevName (String Name)
    {
        if (Name != null)
        {
            currentConnect = Name;
            mSettings.storeParam(DEV_NAME, Name);
            // Also shown in the device data table under "device", when that table exists.
            if (App.getDeviceData() != null)
                App.getDeviceData().changeValue("device", currentConnect);
        }
    }

    //метод установки заводского номера устройства
    public void setZavNum(String ZavNum)
    {
        // Only stored: the status bar shows it when the state next changes to SET_ZAV_NUM, because
        // it redraws only on a state change.
        if (ZavNum != null)
            currentZavNum = ZavNum;
    }

    public void updateMbClientStatistic(int mbRx, int mbTx)
    {
        mbClientStatistic.mbRx = mbRx;
        mbClientStatistic.mbTx = mbTx;
    }

    public boolean getAutoConnect()
    { return mAutoConnect; }

    public void setAutoConnect(boolean flag)
    {
        mAutoConnect = flag;
        mSettings.storeParam(AUTO_CONNECT, mAutoConnect.toString());
    }

    public void setSubVarVis(String Data)
            throws IllegalArgumentException
    {
        // Example: "1;0;1;1;1;1;1;1;1;1;1;1" is saved; an eleven-flag string or null throws
        // IllegalArgumentException and leaves the stored list unchanged.
        if (Data == null || !checkSubVarVis(Data))
            throw new IllegalArgumentException("Не правильный формат для сохранения выводимых субтитров");

        mSubVisList = Data;
        mSettings.storeParam(SUB_VARIABLE_VISIBLE, mSubVisList);
    }

    private boolean checkSubVarVis(String SubVarVis)
    {
        Log.d(LOG_TAG, " checkSubVarVis var = " + SubVarVis);
        // matches() needs the whole string to fit, so extra text, spaces or a trailing semicolon
        // fail the check.
        return  SubVarVis.matches("[01];[01];[01];[01];[01];[01];[01];[01];[01];[01];[01];[01]");
    }

    public String getSubVarVis()
    { return mSubVisList; }

    public boolean getCtrlNeedConnect() {
        return mCtrlNeedConnect;
    }

    public void setCtrlNeedConnect(boolean CtrlNeedConnect) {
        mCtrlNeedConnect = CtrlNeedConnect;
    }

    /**
     * volatile so a running status bar loop sees a replacement made by InitStatusBar and stops.
     */
    private volatile StatusBar mStatusBar;

    public void InitStatusBar(Activity mActivity) {mStatusBar = new StatusBar(mActivity);}
    /**
     * InitStatusBar must run first, or this throws a NullPointerException. Every call starts
     * another thread, which ends once InitStatusBar has put a new status bar in its place.
     */
    public void RunStatusBar() {mStatusBar.StartStatusBarThread();}

    //методы для установки значений текущего местоположения устройства
    public void setCoordinats(double Latitude, double Longitude, int LocType)
    {
        // Both coordinates are stored before the update so the text never mixes an old and a new
        // value; for NET positions the update still shows only the GPS data.
        setLatitude(Latitude, LocType);
        setLongitude(Longitude, LocType);

        updCurrentLocation();
    }

    void setLatitude(double Latitude, int LocType) {
        if (LocType ==  GPS)
            gpsParams.Latitude = Latitude;
        if (LocType ==  NET)
            netParams.Latitude = Latitude;
    }

    void setLongitude(double Longitude, int LocType) {
        if (LocType ==  GPS)
            gpsParams.Longitude = Longitude;
        if (LocType ==  NET)
            netParams.Longitude = Longitude;
    }

    public void setLocationsStatus(int status, int LocType)
    {
        if (LocType ==  GPS)
            gpsParams.Status = status;
        if (LocType ==  NET)
            netParams.Status = status;

        updCurrentLocation();
    }

    public void setLocationsIsEnable(boolean IsEnable, int LocType)
    {
        boolean needUpd = false;
        if (LocType ==  GPS)
        {
            // Only a change of the GPS flag triggers an update; setting the same value again, or
            // any NET change, leaves the location text as it is.
            if (gpsParams.isEnable != IsEnable)
                needUpd = true;

            gpsParams.isEnable = IsEnable;
        }
        if (LocType ==  NET)
            netParams.isEnable = IsEnable;

        if (needUpd)
            updCurrentLocation();
    }

    //метод в котором происходит проверка на валидность координат
    //для определения текущего местоположения, а также определения 
    //названия места по координатам
    private void updCurrentLocation()
    {
        // Checks run in order: GPS off gives the "not enabled" text, status 0 gives the
        // "searching" text, and only otherwise are the coordinates used.
        if (!gpsParams.isEnable)
            currentLocation = App.getRes().getString(R.string.gps_not_enable);
        else if (gpsParams.Status == 0)
            currentLocation = App.getRes().getString(R.string.gps_find);
        else
        {
            String LocDescription =
                    pLocationsList.findLocation(gpsParams.Latitude, gpsParams.Longitude);
        
            // With no named place for the point, four-decimal coordinates are shown; Locale.US
            // keeps the dot as decimal mark, e.g. 55.75123, 37.61789 becomes "55.7512 ; 37.6179".
            if (LocDescription != null)
                currentLocation = LocDescription;
            else
                currentLocation =
                        String.format(Locale.US, "%1$.4f ; %2$.4f", gpsParams.Latitude, gpsParams.Longitude);
        }

        if (App.getDeviceData() != null)
            App.getDeviceData().changeValue("gps", currentLocation);
    }

    /**
     * An inner class, so its loop reads the outer instance's mConnectState and mStatusBar
     * directly.
     */
    public class StatusBar
    {
        private final Activity    mActivity;
        private final TextView    mTextViewNoConnect;
               final Animation    animAlpha;

        private int lConnectState = 0;
        private int lRx;
        private int lTx;
        private String lLocation;

        public StatusBar(Activity mActivity)
        {
            this.mActivity = mActivity;
            mTextViewNoConnect  = mActivity.findViewById(R.id.textViewStatus);
            animAlpha   		= AnimationUtils.loadAnimation(mActivity, R.anim.alpha);

            lRx = 0;
            lTx = 0;
            lLocation = App.getRes().getString(R.string.un_loc);
        }

        //Метод в котором высчитывается какой текст будет выведен
        //в строку состояния в зависимости от значения состояния подключения устройства
        public void StartStatusBarThread()
        {
            // 0x1000 matches none of the four states, so the first loop pass always differs from
            // mConnectState and draws the starting text.
            lConnectState = 0x00001000; //состояние как значение по умолчанию
            //что бы произошла секция в которой выводится началное табло

            Runnable StatusBarLoop = new Runnable()
            {
                @Override
                public void run()
                {
                    // The loop runs only while this object is the current status bar; after
                    // InitStatusBar creates a new one, the old thread exits within about 100 ms.
                    while (mStatusBar == StatusBar.this)
                    {
                        // Holding the Runnable's own monitor is required for wait(100), which
                        // serves as the 100 ms polling pause.
                        synchronized (this)
                        {
                            try
                            {
                                if (StatusBar.this.mActivity != null && lConnectState != mConnectState)
                                {
                                    // Recorded before posting, so the same state is not posted
                                    // again on the next pass.
                                    lConnectState = mConnectState;
                                    mActivity.runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // Runs later on the UI thread, since views may be
                                            // changed only there, and reads lConnectState as it is
                                            // at that moment.
                                            if (lConnectState == DISCONNECT)
                                            {
                                                // Disconnected: the text is shown with the blinking
                                                // alpha animation, which each of the other states
                                                // stops.
                                                mTextViewNoConnect.setVisibility(View.VISIBLE);
                                                mTextViewNoConnect.startAnimation(animAlpha);
                                                mTextViewNoConnect.setText(mActivity.getString(R.string.no_connect));
                                            }

                                            if (lConnectState == CONNECTING)
                                            {
                                                mTextViewNoConnect.clearAnimation();
                                                mTextViewNoConnect.setText(mActivity.getString(R.string.connecting));
                                            }

                                            if (lConnectState == CONNECT)
                                            {
                                                mTextViewNoConnect.clearAnimation();
                                                // Uses the device name as it stands when this state
                                                // is drawn; a later name change appears only after
                                                // the next state change.
                                                mTextViewNoConnect.setText(
                                                        mActivity.getString(R.string.connect_to, currentConnect));
                                                mTextViewNoConnect.setVisibility(View.VISIBLE);
                                            }

                                            if (lConnectState == SET_ZAV_NUM)
                                            {
                                                mTextViewNoConnect.clearAnimation();
                                                mTextViewNoConnect.setText(
                                                        mActivity.getString(R.string.dev_name, currentConnect, currentZavNum));
                                                mTextViewNoConnect.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });
                                }

                                if (StatusBar.this.mActivity != null &&
                                    (lRx != mbClientStatistic.mbRx || lTx != mbClientStatistic.mbTx))
                                {
                                    lRx = mbClientStatistic.mbRx;
                                    lTx = mbClientStatistic.mbTx;
                                }

                                if (StatusBar.this.mActivity != null &&
                                    (!lLocation.equals(currentLocation)))
                                {
                                    lLocation = currentLocation;
                                }

                                wait(100);
                            }
                            catch (Exception e)
                            {
                                // Any exception, including an interrupted wait, ends the thread
                                // for good; RunStatusBar must be called again to resume polling.
                                return;
                            }
                        }
                    }
                }
            };

            (new Thread(StatusBarLoop)).start();
        }
    }

    public static class LocationsParams
    {
        public double Latitude;
        public double Longitude;
        public int Status;
        public boolean isEnable;

        LocationsParams()
        {
            Latitude  = 0;
            Longitude = 0;
            Status    = 0;
            isEnable    = false;
        }

        /**
         * Copy constructor; null gives the same zeroed, disabled record as the default
         * constructor.
         */
        LocationsParams(LocationsParams lParam)
        {
            if (lParam != null)
            {
                Latitude  = lParam.Latitude;
                Longitude = lParam.Longitude;
                Status    = lParam.Status;
                isEnable    = lParam.isEnable;
            }
            else
            {
                Latitude  = 0;
                Longitude = 0;
                Status    = 0;
                isEnable    = false;
            }
        }
    }
}
