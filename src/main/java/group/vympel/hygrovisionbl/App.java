package group.vympel.hygrovisionbl;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

import group.vympel.hygrovisionbl.ExchangeManager.DataExchangeManager;

/**
 * Process-wide holder of the shared objects. Every static getter returns null until onCreate has
 * run.
 */
public class App extends Application {

    private static final String LOG_TAG="APP_LOG";
    private static App sInstance;
    private static Resources sRes;
    private static SubtitleGenerator sSubtitleGenerator;
    private static DataExchangeManager sBluetoothModbusClient; // глобальный класс обмена данными с кабелем
    private static DeviceData sDeviceData;
    private static ProgramParametersAndState sPrStManager;      // глобальный класс хранения настроечных параметров программы
    private static boolean sInit=false;
    private static LocationManager sLocationManager;

    public static boolean isAppInit() {
        return sInit;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        sRes = getResources();

        //Загружаем настроечные параметры программы и состояния ее элеменов
        sPrStManager=new ProgramParametersAndState(HvUtils.getFilePath(this));

        sLocationManager=(LocationManager) getSystemService(Context.LOCATION_SERVICE);
        //Запускаем одтельным потом обмен данными по Modbus
        sBluetoothModbusClient=new DataExchangeManager();
        // DataExchangeManager is created before DeviceData because DeviceData reads through the
        // client's Modbus base, and the client parameters come from the settings already loaded
        // from the file above.
        sBluetoothModbusClient.setMbClientParams(sPrStManager.pMbParams.getMbClParams());

        //надо сначала установить параметры клиента (setMbClientParams) и только потом запускать асинхронную таску
        sBluetoothModbusClient.execute();

        //загружаем параметры устройства (также запускаем опрос кабельного модема)
        sDeviceData=new DeviceData();
        sDeviceData.loadValuesFromModbus(sBluetoothModbusClient.getModbusBase()); // Загрузка параметров кабельного модема

        //настраиваем генератор субтитров, чтобы он работал синхронно с загрузкой новых значений из модбас
        sSubtitleGenerator =new SubtitleGenerator();
        sDeviceData.add_callback(sSubtitleGenerator,"SubtitleGenerator");

        //Восстанавливаем настройки подписей в соответсвии с состоянием программы.
        String[] predParams=sPrStManager.getSubVarVis().split(";");
        //если в файле был корректный вектор из двенадцати флагов видимости, то переходим к восстановлению состояния из него
        if (predParams.length==12) {
            // Positions 0 to 11 of the saved string must stay in this order to match these flag
            // names. Any value other than exactly "1", including empty or spaces, clears the flag.
            sDeviceData.changeSubFlag("ttr_w",predParams[0].equals("1")); //todo переделать на цикл со списком

            sDeviceData.changeSubFlag("ttr_u",predParams[1].equals("1"));
            sDeviceData.changeSubFlag("zav_num",predParams[2].equals("1"));
            sDeviceData.changeSubFlag("device",predParams[3].equals("1"));
            sDeviceData.changeSubFlag("gps",predParams[4].equals("1"));
            sDeviceData.changeSubFlag("err",predParams[5].equals("1"));
            sDeviceData.changeSubFlag("temperature_sensor",predParams[6].equals("1"));
            sDeviceData.changeSubFlag("Tb",predParams[7].equals("1"));
            sDeviceData.changeSubFlag("u_water",predParams[8].equals("1"));
            sDeviceData.changeSubFlag("u_hc",predParams[9].equals("1"));
            sDeviceData.changeSubFlag("velocity",predParams[10].equals("1"));
            sDeviceData.changeSubFlag("p",predParams[11].equals("1"));
        }

        // Set only as the last step, so isAppInit() returning true means every static getter below
        // holds a built object.
        sInit=true;
    }

    public static App getInstance() {
        return sInstance;
    }

    public static SubtitleGenerator getSubtitleGenerator() {
        return sSubtitleGenerator;
    }

    public static Resources getRes() {
        return sRes;
    }

    public static DataExchangeManager getDataExchangeManager() {
        return sBluetoothModbusClient;
    }

    public static ProgramParametersAndState getPrStManager() {
        return sPrStManager;
    }

    public static DeviceData getDeviceData() {return sDeviceData;}


    public static LocationManager getLocationManager() {
        return sLocationManager;
    }

    public static void startGPS(LocationListener locationListener) {
        try {
            // GPS reports at most every 2000 ms or 1 m of movement, the network provider every 10
            // s or 10 m. Both feed the same listener. Without location permission the
            // SecurityException is logged and no updates arrive.
            sLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 1l, locationListener);
            sLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10*1000l, 10l, locationListener);
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "startGPS ", e);
        }
    }


}
