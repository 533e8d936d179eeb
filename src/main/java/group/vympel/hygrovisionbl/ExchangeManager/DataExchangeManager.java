/*
 * Runs a Modbus polling loop over a BLE serial characteristic in a background task and reports
 * every event to named callbacks on the UI thread. connect() and disconnect() change the target
 * address and the GATT link under one lock. GattCallback brings the link up by discovering the
 * serial service and enabling notifications, and only then sets mSerial. doInBackground reconnects
 * when the link is down and the app still wants it; otherwise it calls poll(), which writes one
 * request, gathers notification chunks until the timeouts run out, and parses them. The
 * ModbusClient is guarded by its own monitor, separate from the lock over connection state and
 * received bytes.
 */
package group.vympel.hygrovisionbl.ExchangeManager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.AsyncTask;
import android.util.ArrayMap;
import android.util.Log;

import group.vympel.hygrovisionbl.App;
import group.vympel.hygrovisionbl.ExchangeManager.modbus.ModbusBase;
import group.vympel.hygrovisionbl.ExchangeManager.modbus.ModbusClient;
import group.vympel.hygrovisionbl.HvUtils;

import java.util.Arrays;
import java.util.UUID;

/**
 * Обмен с прибором по Modbus RTU поверх Bluetooth LE. Соединение GATT с последовательной
 * характеристикой FFE1 (сервис FFE0): запросы пишутся в неё, ответы приходят уведомлениями
 * кусками не больше 20 байт. Цикл опроса идёт в doInBackground, события доходят до callback'ов
 * в потоке UI через publishProgress.
 */
public class DataExchangeManager extends AsyncTask<Void, DataExchangeManager.Event, Void> {

    private static final String TAG = "DataExchangeManager";

    /**
     * Standard Bluetooth base UUID with the short ids FFE0 and FFE1; 2902 is the Client
     * Characteristic Configuration descriptor.
     */
    public static final UUID SERIAL_SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL_CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Register description file, placed under the app's file path.
     */
    private static final String MB_BASE_FILE = "/mb_base.xml";
    private static final long RECONNECT_PERIOD = 1000;     // пауза перед повторным подключением, мс
    private static final long IDLE_PERIOD = 100;           // ожидание без связи, мс

    private final ModbusBase mModbusBase;
    /**
     * Also guarded by synchronized(mModbusClient), since setMbClientParams may change it while
     * poll() uses it.
     */
    private final ModbusClient mModbusClient;
    /**
     * Counters for the whole life of the task; each event carries a copy.
     */
    private final ExchangeStatistic mStatistic = new ExchangeStatistic();
    /**
     * Keyed by name, so adding a callback under an existing name replaces the old one.
     */
    private final ArrayMap<String, ManagerCallback> mManagerCallback = new ArrayMap<>(); // вызываются в потоке UI

    // Состояние связи, всё под lock
    private final Object lock = new Object();
    /**
     * volatile so the loop sees stopTask() without the lock; the notifyAll there wakes any wait.
     */
    private volatile boolean mStop = false;
    private String mMac;                                // куда подключаться, null после disconnect()
    private BluetoothGatt mGatt;
    private GattCallback mGattCallback;                 // callback текущего соединения, чужие игнорируются
    private BluetoothGattCharacteristic mSerial;        // не null, пока связь поднята
    /**
     * Keeps the failed-connect message to one post; cleared by connect() and by linkUp.
     */
    private boolean mFailReported;
    /**
     * Earliest time, in now() milliseconds, for the loop's next reconnect.
     */
    private long mNextConnectTime;
    /**
     * Bytes gathered from notifications for the current request; emptied before each write.
     */
    private byte[] mRxData = new byte[0];
    /**
     * Time of the last chunk, which the gap timeout timeout_b counts from.
     */
    private long mLastRxTime;

    public static class ExchangeStatistic {
        public int mbTx;
        public int mbRx;
    }

    public interface ManagerCallback {
        void onNewInputData(ExchangeStatistic statistic, String... input_data);
    }

    // Событие со снимком счётчиков на момент, когда оно произошло
    static class Event {
        final ExchangeStatistic statistic = new ExchangeStatistic();
        final String[] data;

        /**
         * Copies the counters, so later increments do not change what this event reports.
         */
        Event(ExchangeStatistic stat, String[] data) {
            this.statistic.mbTx = stat.mbTx;
            this.statistic.mbRx = stat.mbRx;
            this.data = data;
        }
    }

    public DataExchangeManager() {
        mModbusBase = new ModbusBase(HvUtils.getFilePath(App.getInstance()) + MB_BASE_FILE);
        mModbusClient = new ModbusClient(mModbusBase);
    }

    public ModbusBase getModbusBase() {
        return mModbusBase;
    }

    public void setMbClientParams(ModbusClient.ClientParams params) {
        // Same monitor as poll(), so new params never land halfway through building or parsing a
        // request.
        synchronized (mModbusClient) {
            mModbusClient.setClientParams(params);
        }
    }

    public void add_callback(ManagerCallback callback, String name) {
        mManagerCallback.put(name, callback);
    }

    public void delete_callback(String name) {
        mManagerCallback.remove(name);
    }

    public void stopTask() {
        // notifyAll wakes the loop out of any waitLock, so it sees mStop at once.
        mStop = true;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public void connect(String mac) {
        synchronized (lock) {
            // Any earlier link is closed first; its callback is then ignored because mGattCallback
            // is replaced.
            closeGatt();
            mMac = mac;
            mFailReported = false;
            startGatt();
        }
    }

    public void disconnect() {
        synchronized (lock) {
            // A null address keeps the loop from reconnecting.
            mMac = null;
            closeGatt();
            publish("dis_con");
        }
    }

    //----------------------------------------------------------------------------------------------
    // Цикл опроса

    @Override
    protected Void doInBackground(Void... voids) {
        while (!mStop) {
            BluetoothGatt gatt;
            BluetoothGattCharacteristic serial;
            synchronized (lock) {
                // Связь пропала, а Main всё ещё хочет быть подключённым: подключаемся снова
                if (mGatt == null && mMac != null && App.getPrStManager() != null
                        && App.getPrStManager().getCtrlNeedConnect()
                        && now() >= mNextConnectTime) {
                    startGatt();
                }
                gatt = mGatt;
                serial = mSerial;
                // With no usable link the loop waits up to IDLE_PERIOD, or until notified, and
                // checks again.
                if (serial == null) {
                    waitLock(IDLE_PERIOD);
                    continue;
                }
            }
            // poll takes the lock only for its own steps, and its waits release it, so GATT
            // callbacks can deliver data meanwhile.
            long rop = poll(gatt, serial);
            // Pauses rop ms between requests, but wakes early when the link changes or a stop is
            // asked.
            waitWhileLinked(gatt, now() + rop);
        }
        synchronized (lock) {
            // The link is closed on the way out, so nothing stays connected after the task ends.
            closeGatt();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Event... events) {
        for (Event event : events) {
            // Copied to an array so that a callback may add or remove callbacks during the loop.
            ManagerCallback[] callbacks = mManagerCallback.values().toArray(new ManagerCallback[0]);
            for (ManagerCallback callback : callbacks) {
                callback.onNewInputData(event.statistic, event.data);
            }
        }
    }

    /**
     * Один запрос очередного диапазона и разбор ответа. Возвращает паузу до следующего запроса (rop).
     */
    private long poll(BluetoothGatt gatt, BluetoothGattCharacteristic serial) {
        byte[] request;
        long timeout, timeout_b, rop;
        synchronized (mModbusClient) {
            mModbusClient.CreateNextIrReqPackage();
            // The request bytes are copied out, so the client can be changed while the answer is
            // awaited.
            request = Arrays.copyOf(mModbusClient.outData.data, mModbusClient.outData.bytes);
            ModbusClient.ClientParams params = mModbusClient.getClientParams();
            timeout = params.timeout;
            timeout_b = params.timeout_b;
            rop = params.rop;
        }

        byte[] answer;
        synchronized (lock) {
            // The link was replaced after the loop read it: this round is skipped with no pause.
            if (gatt != mGatt) return 0;
            mRxData = new byte[0];
            serial.setValue(request);
            if (!gatt.writeCharacteristic(serial)) {
                Log.d(TAG, "write failed");
                // A failed write counts nothing and waits the usual rop.
                return rop;
            }
            mStatistic.mbTx++;
            publish("tx_data");

            // Ждём первый байт не дольше timeout, а после него - пока паузы меньше timeout_b
            long start = now();
            while (!mStop && gatt == mGatt) {
                // With timeout 500 and timeout_b 50: if nothing arrives, waiting ends 500 ms after
                // the write; if chunks come at 120 ms and 140 ms, it ends at 190 ms unless another
                // chunk comes.
                long left = (mRxData.length == 0) ? start + timeout : mLastRxTime + timeout_b;
                left -= now();
                if (left <= 0) break;
                waitLock(left);
            }
            answer = mRxData;
            // The buffer is emptied so that late chunks do not join the next answer.
            mRxData = new byte[0];
        }

        String[] values = null;
        synchronized (mModbusClient) {
            // The raw bytes, which may be empty or partial, go to the client; only a parse result
            // of Mb_Err_Ok yields values.
            ModbusClient.bufData in = mModbusClient.new bufData(answer);
            in.bytes = answer.length;
            mModbusClient.inData = in;
            if (mModbusClient.ParseInData() == ModbusClient.Mb_Err_Ok) {
                values = mModbusClient.getValuesInLastReqPackage();
            }
        }
        synchronized (lock) {
            // ответ, собранный до отключения, уже не показываем
            if (values != null && gatt == mGatt) {
                mStatistic.mbRx++;
                // Event layout: "rx_data" first, then the values one per slot.
                String[] event = new String[values.length + 1];
                event[0] = "rx_data";
                System.arraycopy(values, 0, event, 1, values.length);
                publish(event);
            }
        }
        return rop;
    }

    private void waitWhileLinked(BluetoothGatt gatt, long until) {
        synchronized (lock) {
            long left;
            while (!mStop && gatt == mGatt && (left = until - now()) > 0) {
                waitLock(left);
            }
        }
    }

    // Вызывать только под lock
    private void waitLock(long ms) {
        try {
            lock.wait(ms);
        } catch (InterruptedException e) {
            // An interrupt ends the loop rather than retrying the wait.
            mStop = true;
        }
    }

    // Монотонное время в мс
    private static long now() {
        return System.nanoTime() / 1000000;
    }

    private void publish(String... data) {
        // publishProgress hands the event to onProgressUpdate on the UI thread.
        publishProgress(new Event(mStatistic, data));
    }

    //----------------------------------------------------------------------------------------------
    // Bluetooth LE, методы ниже - только под lock

    private void startGatt() {
        publish("connecting");
        // A new callback object for each attempt, so events from older connections fail the
        // identity check.
        mGattCallback = new GattCallback();
        // With autoConnect false this is one direct attempt; a failure arrives as a disconnected
        // state change.
        mGatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mMac)
                .connectGatt(App.getInstance(), false, mGattCallback);
    }

    private void closeGatt() {
        BluetoothGatt gatt = mGatt;
        mGattCallback = null;       // события старого соединения больше не нужны
        mGatt = null;
        mSerial = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        // Wakes poll and waitWhileLinked, whose loops end once mGatt no longer matches their gatt.
        lock.notifyAll();
    }

    private void linkUp(BluetoothGattCharacteristic serial) {
        mSerial = serial;
        mFailReported = false;
        publish("con");
        lock.notifyAll();
    }

    private void linkDown(String reason) {
        // The reason is posted only when the link never came up and no message was posted since
        // the last connect or link-up.
        if (mSerial == null && !mFailReported) {
            mFailReported = true;
            publish("msg", reason);
        }
        closeGatt();
        // The next reconnect waits RECONNECT_PERIOD from now.
        mNextConnectTime = now() + RECONNECT_PERIOD;
        publish("dis_con");
    }

    private class GattCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            synchronized (lock) {
                // Events from a replaced connection are dropped.
                if (this != mGattCallback) return;
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    // Discovery goes on in onServicesDiscovered; a refused start counts as a
                    // failed connect.
                    if (!gatt.discoverServices()) linkDown("Не удалось подключиться к " + mMac);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    linkDown("Не удалось подключиться к " + mMac);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            synchronized (lock) {
                if (this != mGattCallback) return;
                BluetoothGattService service = gatt.getService(SERIAL_SERVICE_UUID);
                BluetoothGattCharacteristic serial =
                        (service == null) ? null : service.getCharacteristic(SERIAL_CHARACTERISTIC_UUID);
                if (status != BluetoothGatt.GATT_SUCCESS || serial == null
                        || !gatt.setCharacteristicNotification(serial, true)) {
                    linkDown("Устройство " + mMac + " не поддерживает обмен данными");
                    return;
                }
                // Уведомления включаются и на стороне прибора, записью дескриптора 0x2902
                BluetoothGattDescriptor config = serial.getDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID);
                // Without the descriptor the link is treated as up at once.
                if (config == null) {
                    linkUp(serial);
                } else {
                    config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (!gatt.writeDescriptor(config))
                        linkDown("Устройство " + mMac + " не поддерживает обмен данными");
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            synchronized (lock) {
                if (this != mGattCallback) return;
                // Only a successful descriptor write brings the link up.
                if (status == BluetoothGatt.GATT_SUCCESS)
                    linkUp(descriptor.getCharacteristic());
                else
                    linkDown("Устройство " + mMac + " не поддерживает обмен данными");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The value is read before the lock is taken.
            byte[] chunk = characteristic.getValue();
            synchronized (lock) {
                if (this != mGattCallback || chunk == null) return;
                // Chunks are appended in arrival order, and notifyAll wakes poll to restart its
                // gap timer.
                mRxData = HvUtils.concatByte(mRxData, chunk);
                mLastRxTime = now();
                lock.notifyAll();
            }
        }
    }
}
