// Stand-in for the measuring device on the host (Robolectric): a Bluetooth LE peripheral with a
// serial service (FFE0, characteristic FFE1, notifications through 0x2902) behind which sits a
// Modbus RTU slave. It answers the app's LE scan with its name and MAC, accepts the GATT
// connection, and answers each function-04 request for its own address from its own input
// register table, whose values its caller sets; the answer is built from the request's start and
// count, gets its CRC and goes back as notifications of at most 20 bytes. A request for another
// address or with a bad CRC gets no answer. GATT events come from the device's own "radio" thread.
package group.vympel.hygrovisionbl.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public final class BleModbusDevice {

    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int MTU_PAYLOAD = 20;     // bytes in one notification
    private static final long CONNECT_MS = 20;     // time to set up the link
    private static final long ANSWER_MS = 5;       // time from request to the first answer byte
    private static final long CHUNK_GAP_MS = 2;    // pause between notifications
    private static final int RSSI = -60;

    private final String name;
    private final String mac;
    private final int slaveAddress;
    private final int[] registers = new int[0x10000];
    private final ExecutorService radio = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "BleModbusDevice radio");
            t.setDaemon(true);
            return t;
        }
    });

    private BluetoothDevice device;
    private volatile BluetoothGatt gatt;
    private volatile boolean notifying;
    private volatile int requests;
    private volatile int answers;

    public BleModbusDevice(String name, String mac, int slaveAddress) {
        this.name = name;
        this.mac = mac;
        this.slaveAddress = slaveAddress;
    }

    /** A float in two registers, the low word first (register, register + 1). */
    public synchronized BleModbusDevice setFloat(int register, float value) {
        return setUint32(register, Float.floatToIntBits(value) & 0xFFFFFFFFL);
    }

    public synchronized BleModbusDevice setUint16(int register, int value) {
        registers[register] = value & 0xFFFF;
        return this;
    }

    /** An unsigned 32-bit value in two registers, the low word first. */
    public synchronized BleModbusDevice setUint32(int register, long value) {
        registers[register] = (int) (value & 0xFFFF);
        registers[register + 1] = (int) ((value >>> 16) & 0xFFFF);
        return this;
    }

    /**
     * Gives the adapter's BluetoothDevice for this MAC (the one getRemoteDevice returns) the
     * device's name and lets it accept GATT connections. Call after Phone.setUp, in each test.
     */
    public BluetoothDevice install() {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt newGatt) {
                accept(newGatt);
            }
        });
        return device;
    }

    /** Answers every LE scan the app has running now; returns how many scans heard it. */
    public int advertise() {
        List<BluetoothAdapter.LeScanCallback> scans =
                new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[5 + nameBytes.length];
        record[0] = 2;                              // flags: LE general discoverable, no BR/EDR
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (nameBytes.length + 1);  // complete local name
        record[4] = 0x09;
        System.arraycopy(nameBytes, 0, record, 5, nameBytes.length);
        for (BluetoothAdapter.LeScanCallback scan : scans) {
            scan.onLeScan(device, RSSI, record);
        }
        return scans.size();
    }

    /** The device drops the link by itself (out of range, power dip). */
    public void dropLink() {
        radio.execute(new Runnable() {
            @Override
            public void run() {
                BluetoothGatt current = gatt;
                if (current != null && shadowOf(current).isConnected()) {
                    notifying = false;
                    shadowOf(current).notifyDisconnection(mac);
                }
            }
        });
    }

    /** Stops the radio: nothing more is sent. */
    public void powerOff() {
        radio.shutdownNow();
    }

    public boolean isConnected() {
        BluetoothGatt current = gatt;
        return current != null && shadowOf(current).isConnected();
    }

    /** Requests heard for any address. */
    public int getRequests() {
        return requests;
    }

    /** Answers sent. */
    public int getAnswers() {
        return answers;
    }

    // The app called connectGatt: expose the serial service, watch its writes, then connect.
    private void accept(final BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        serial.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(serial);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(serial);

        final BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                if (descriptor.getUuid().equals(CLIENT_CONFIG)) {
                    notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                app.onCharacteristicWrite(g, ch, status);
                if (ch == serial) {
                    received(newGatt, app, serial, ch.getValue().clone());
                }
            }
        });

        gatt = newGatt;
        notifying = false;
        radio.execute(new Runnable() {
            @Override
            public void run() {
                if (pause(CONNECT_MS) && gatt == newGatt && !shadow.isClosed()) {
                    shadow.notifyConnection(mac);
                }
            }
        });
    }

    // One frame written by the app; the answer goes out on the radio thread.
    private void received(final BluetoothGatt g, final BluetoothGattCallback app,
                          final BluetoothGattCharacteristic serial, byte[] request) {
        requests++;
        final byte[] answer = answer(request);
        if (answer == null) {
            return;
        }
        radio.execute(new Runnable() {
            @Override
            public void run() {
                if (!pause(ANSWER_MS)) {
                    return;
                }
                for (int off = 0; off < answer.length; off += MTU_PAYLOAD) {
                    if (!notifying || gatt != g || !shadowOf(g).isConnected()) {
                        return;
                    }
                    serial.setValue(Arrays.copyOfRange(answer, off, Math.min(answer.length, off + MTU_PAYLOAD)));
                    app.onCharacteristicChanged(g, serial);
                    if (!pause(CHUNK_GAP_MS)) {
                        return;
                    }
                }
                answers++;
            }
        });
    }

    // The slave's side of Modbus RTU: null means silence.
    private synchronized byte[] answer(byte[] request) {
        int n = request.length;
        if (n < 4 || (request[0] & 0xFF) != slaveAddress
                || crc(request, n - 2) != ((request[n - 2] & 0xFF) | (request[n - 1] & 0xFF) << 8)) {
            return null;
        }
        int function = request[1] & 0xFF;
        int start = n < 8 ? 0 : (request[2] & 0xFF) << 8 | (request[3] & 0xFF);
        int count = n < 8 ? 0 : (request[4] & 0xFF) << 8 | (request[5] & 0xFF);
        byte[] frame;
        if (function != 0x04) {
            frame = new byte[]{(byte) slaveAddress, (byte) (function | 0x80), 0x01, 0, 0};        // illegal function
        } else if (n != 8 || count < 1 || count > 125 || start + count > registers.length) {
            frame = new byte[]{(byte) slaveAddress, (byte) (function | 0x80), 0x03, 0, 0};        // illegal data value
        } else {
            frame = new byte[5 + 2 * count];
            frame[0] = (byte) slaveAddress;
            frame[1] = 0x04;
            frame[2] = (byte) (2 * count);
            for (int i = 0; i < count; i++) {
                frame[3 + 2 * i] = (byte) (registers[start + i] >> 8);
                frame[4 + 2 * i] = (byte) registers[start + i];
            }
        }
        int c = crc(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) c;
        frame[frame.length - 1] = (byte) (c >> 8);
        return frame;
    }

    // CRC-16/MODBUS: init 0xFFFF, reflected polynomial 0xA001, sent low byte first.
    private static int crc(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    // false once powerOff interrupted the radio
    private static boolean pause(long ms) {
        try {
            TimeUnit.MILLISECONDS.sleep(ms);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }
}
