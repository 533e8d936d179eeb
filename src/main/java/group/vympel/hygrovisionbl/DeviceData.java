/*
 * Keeps the current values reported by a device, keyed by string ID, as ValueCard entries. The
 * constructor adds four fixed cards, and loadValuesFromModbus adds one card per parameter in a
 * Modbus profile. changeValue updates a card, which rebuilds its display strings, and then passes
 * the card to every registered callback. Reads of an unknown ID return an empty string or false.
 * lock guards the constructor, profile loading and changeValue; the other methods do not take it.
 */
package group.vympel.hygrovisionbl;

import android.util.ArrayMap;

import group.vympel.hygrovisionbl.ExchangeManager.modbus.ModbusBase;

import java.util.HashMap;
import java.util.Locale;

public class DeviceData {
    private static final String LOG_TAG = "DataFromDevice";
    private static final int vrfParamsNum = 14;

    // Возможные ID для данных, которые могут получаться от устройства
    public static final String ID_P = "p";                              // Давление
    public static final String ID_TB = "Tb";
    public static final String ID_TTRU = "ttr_u";
    public static final String ID_TTRW = "ttr_w";
    public static final String ID_GPS = "gps";                          // Широта и долгота
    public static final String ID_MODE = "mode";                        // Режим работы ПЗ
    public static final String ID_ERR = "err";
    public static final String ID_CYCLE_NUM = "cycle_num";              // Номер цикла
    public static final String ID_U_HC = "u_hc";                        // Влажность в скважине вода?
    public static final String ID_U_WATER = "u_water";                  // Влажность на горизонте воды?
    public static final String ID_VELOCITY = "velocity";                // Скорость перемещения кабеля
    public static final String ID_ZAV_NUM = "zav_num";                  // Заводской номер устройства
    public static final String ID_DEVICE_NAME = "device";               // Имя устройства с прибором манометра
    public static final String ID_MEASURE_MODE = "measure_mode";        // Режим выполнения измерений ?
    public static final String ID_TEMPERATURE_SENSOR = "temperature_sensor";
    public static final String ID_START_TIME = "start_time";            // Время начала записи данных цикла
    public static final String ID_END_TIME = "end_time";                // Время окончания записи данных цикла

    /**
     * Holds the loop index i at which the profile's value_map has the cycle_num parameter, a
     * position in the profile and not in mDataMap; stays 0 if the profile has no such parameter.
     */
    public int cyclenumID;
    /**
     * Running counter that gives each card a sequential mIdInt: the constructor uses 0 to 3, so
     * the first profile parameter gets 4.
     */
    private int valuesCnt = 0;
    HashMap<String, ValueCard> mDataMap;
    private final Object lock = new Object();

    /**
     * Keyed by name: add_callback with a name already present replaces the earlier callback.
     */
    private ArrayMap<String, ManagerCallback> mManagerCallback = new ArrayMap<>(); // Список callback методов, которые нужно вызывать при получении данных

    //-------------------------------------------------------------------------------
    // Задание всех таких, никогда не менающихся значений и короткий формат DataCard
    //-------------------------------------------------------------------------------
    public DeviceData() {
        synchronized (lock) {
            mDataMap = new HashMap<>();

            // Добавляем координаты
            mDataMap.put(ID_GPS, new ValueCard(ID_GPS, "", "GPS", "", 0, 0, valuesCnt++));
            mDataMap.put(ID_DEVICE_NAME, new ValueCard(ID_DEVICE_NAME, "", "Имя устройства", "", 0, 0, valuesCnt++));
            mDataMap.put(ID_START_TIME, new ValueCard(ID_START_TIME, "", "Время начала записи", "", 0, 0, valuesCnt++));
            mDataMap.put(ID_END_TIME, new ValueCard(ID_END_TIME, "", "Время окончания записи", "", 0, 0, valuesCnt++));
        }
    }

    // Загрузка данных по всем датчикам
    public void loadValuesFromModbus(ModbusBase modbus_profile) {
        // Every card made here starts with an empty value. A parameter whose ID is already in the
        // map, such as one of the four fixed IDs, replaces that card, and calling this again makes
        // new cards with higher mIdInt numbers.
        synchronized (lock) {
            // сначала надо вытащить все-все параметры, описанные в профиле и добавить все в хранимую карту
            for (int i = 0; i < modbus_profile.value_map.size(); i++) {
                ModbusBase.MbValue modbus_par = modbus_profile.value_map.get(modbus_profile.value_map.keyAt(i));
                mDataMap.put(modbus_par.id, new ValueCard(modbus_par.id, "",
                        modbus_par.description, modbus_par.ed_izm, modbus_par.reg_type, modbus_par.flags,
                        valuesCnt++));
                // Запоминаем, какой параметр CycleNum
                if (modbus_par.id.equals(ID_CYCLE_NUM))
                    cyclenumID = i;
            }
        }
    }

    /**
     * An unknown ID is ignored and no callback runs. Callbacks are called on the caller's thread,
     * in ArrayMap order, while the lock is still held.
     */
    public void changeValue(String id, String value) {
        synchronized (lock) {
            if ((mDataMap != null) && (mDataMap.containsKey(id))) {
                mDataMap.get(id).setValue(value);
                for (int i = 0; i < mManagerCallback.size(); i++)
                    mManagerCallback.valueAt(i).onChangeValue(mDataMap.get(id));
            }
        }
    }

    public void changeSubFlag(String id, boolean flag) {
        if ((mDataMap != null) && (mDataMap.containsKey(id))) {
            mDataMap.get(id).sub_flag = flag;
        }
    }

    public void add_callback(ManagerCallback callback, String name) {
        mManagerCallback.put(name, callback);
    }

    public void delete_callback(String name) {
        mManagerCallback.remove(name);
    }

    // Получение данных
    public String getValue_f(String id) {
        // Returns the formatted value without a unit, or an empty string for an unknown ID.
        if ((mDataMap != null) && (mDataMap.containsKey(id)))
            return mDataMap.get(id).value_f;
        else
            return "";
    }

    /**
     * Returns the raw string last passed to changeValue.
     */
    public String getValue(String id) {
        if ((mDataMap != null) && (mDataMap.containsKey(id)))
            return mDataMap.get(id).value;
        else
            return "";
    }

    public boolean getSubFlag(String id) {
        if ((mDataMap != null) && (mDataMap.containsKey(id))) {
            return mDataMap.get(id).sub_flag;
        } else {
            return false;
        }
    }

    //Интерфейс для callback на обновление значений
    public interface ManagerCallback {
        void onChangeValue(ValueCard new_value);
    }

    // Класс данных для информации
    public static final class ValueCard {
        static final String ID = "id";
        static final String VALUE = "value";
        static final String VALUE_U = "value_u";
        static final String DESCRIPTION = "description";
        static final String ED_IZM = "ed_izm";
        /**
         * Read once from the App resources when ValueCard is first used, so those resources must
         * be available by then.
         */
        static final String NO = App.getRes().getString(R.string.no);

        private String id;
        private String description;
        private String ed_izm;
        /**
         * Taken from the profile's reg_type; only type 5 gets numeric parsing and formatting in
         * setValue.
         */
        private int v_type;
        String value;
        String value_f;
        String value_u;
        private boolean sub_flag;
        /**
         * The low four bits choose the number format in setValue.
         */
        private int flags;
        private int mIdInt;


        /**
         * All three value strings start equal to value, with no unit added until setValue runs.
         */
        public ValueCard(String id, String value, String description, String ed, int type, int flags, int idInt) {
            this.id = id;
            this.value = value;
            this.value_f = value;
            this.value_u = value;
            this.description = description;
            this.ed_izm = ed;
            this.v_type = type;
            this.flags = flags;
            this.mIdInt = idInt;
        }

        public String getId() {
            return id;
        }

        public int getIdInt() {
            return mIdInt;
        }

        public String getDescription() {
            return description;
        }

        public boolean getSubFlag() {
            return sub_flag;
        }

        // Формирует value_f и value_u по новому значению
        public void setValue(String value) {
            // For type 5 the text is parsed with Float.valueOf, so text that is not a number
            // throws NumberFormatException.
            this.value = value;
            if (v_type == 5) {
                // НЕТ ДАННЫХ
                if (Float.valueOf(value) == -200) {
                    value_f = this.value;
                    value_u = NO;
                }
                else {
                    // Values 8 to 15 mean a format is set, and n - 8 gives the number of decimals
                    // from 0 to 4; 13 to 15 fall to the default and keep the raw text. Example:
                    // flags 0x0A gives n 10, then 2, so "3.14159" becomes "3.14". Locale.US keeps
                    // a dot as the decimal separator.
                    int n = flags & 0x0F;        // Выделяем n, отвечающий за формат
                    if (n > 7) {    // Задействован флаг задания формата
                        n -= 8;
                        switch (n) {
                            case 0:
                                value_f = String.format(Locale.US,"%.0f", Float.valueOf(this.value));
                                break;
                            case 1:
                                value_f = String.format(Locale.US,"%.1f", Float.valueOf(this.value));
                                break;
                            case 2:
                                value_f = String.format(Locale.US,"%.2f", Float.valueOf(this.value));
                                break;
                            case 3:
                                value_f = String.format(Locale.US,"%.3f", Float.valueOf(this.value));
                                break;
                            case 4:
                                value_f = String.format(Locale.US,"%.4f", Float.valueOf(this.value));
                                break;
                            default:
                                value_f = this.value;
                                break;
                        }
                    }
                    else {
                        value_f = this.value;
                    }
                    // Long values put the unit on a new line. Example: "123.45" with unit "%" has
                    // 6 characters, giving "123.45\n%", while "3.14" gives "3.14%".
                    if ((value_f.length() > 5) && (!ed_izm.isEmpty()) )
                        value_u = value_f + '\n' + ed_izm;
                    else
                        value_u = value_f + ed_izm;
                }
            }
            else {
                // Other types are not parsed, and the unit is appended right after the raw text.
                value_f = this.value;
                value_u = value_f + ed_izm;
            }
        }
    }
}
