package gtw;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;

/**
 * Stand-in for the GTW-MTCP-Modbus gateway module, a device that can't be had here: a Robolectric
 * shadow of BluetoothGatt that plays the module on the other end of the app's GATT connection. It
 * accepts the connection, offers the module's service and answers the AT commands written to it
 * with notifications, from settings it keeps (factory settings until SET or RST changes them).
 * It is not the module's firmware; registered for every run in robolectric.properties.
 */
@Implements(BluetoothGatt.class)
public class ShadowGtwModule extends ShadowBluetoothGatt {
    public static final UUID SERVICE = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    public static final UUID NOTIFY = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    public static final UUID WRITE = UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** 0 SSID, 1 password, 2 DHCP, 3-5 static IP/gateway/mask, 6-8 the DHCP-given set, 9 HTTP port,
     *  10 unused, 11 R/A, 12 speed code, 13 data bits, 14 parity, 15 stop bits, 16 unused, 17-20 TCP ports. */
    public static final String[] FACTORY = {"GTW-MTCP", "12345678", "1", "192.168.1.100", "192.168.1.1",
            "255.255.255.0", "192.168.1.57", "192.168.1.254", "255.255.255.0", "80", "0", "R", "4", "8", "n",
            "1", "0", "502", "503", "504", "505"};
    public static String[] settings;
    public static String type;
    public static String version;

    static {
        factoryReset();
    }

    @RealObject public BluetoothGatt gatt;
    public final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    public final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    public final Handler radio = new Handler(Looper.getMainLooper());

    /** Back to factory settings, type and version: the module as it leaves the box. */
    public static void factoryReset() {
        settings = FACTORY.clone();
        type = "GTW-MTCP-Modbus";
        version = "1.0.0.1";
    }

    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        // The module accepts the connection a moment later, as a radio answers.
        radio.post(() -> notifyConnection(gatt.getDevice().getAddress()));
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        if (service.getCharacteristics().isEmpty()) {
            notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            service.addCharacteristic(notify);
            service.addCharacteristic(write);
            allowCharacteristicNotification(notify);
            allowCharacteristicNotification(write);
            addDiscoverableService(service);
        }
        return super.discoverServices();
    }

    @Override
    public boolean writeIncomingCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean written = super.writeIncomingCharacteristic(characteristic);
        if (written && characteristic.getUuid().equals(WRITE)) {
            String reply = answer(new String(characteristic.getValue()));
            if (reply != null) {
                byte[] value = reply.getBytes();
                radio.post(() -> {
                    notify.setValue(value);
                    getGattCallback().onCharacteristicChanged(gatt, notify, value);
                });
            }
        }
        return written;
    }

    /** The module's reply to one AT command, or null where it has none. */
    public static String answer(String command) {
        if (command.equals("AT+VER\r\n")) {
            return "VER+OK\r\n" + type + "," + version + "\r\n";
        }
        if (command.equals("AT+LIST\r\n")) {
            return "READ+OK\r\n" + String.join(",", settings) + "\r\n";
        }
        if (command.equals("AT+RST\r\n")) {
            settings = FACTORY.clone();
            return "RST+OK\r\n";
        }
        if (command.startsWith("AT+SET\r\n") && command.endsWith("\r\n")) {
            String[] fields = command.substring(8, command.length() - 2).split(",", -1);
            if (fields.length != 15) {
                return null;
            }
            // SSID, password, DHCP, IP, gateway, mask, HTTP port, R/A, speed, data bits, parity, 4 TCP ports
            int[] slots = {0, 1, 2, 3, 4, 5, 9, 11, 12, 13, 14, 17, 18, 19, 20};
            String[] next = settings.clone();
            for (int i = 0; i < slots.length; i++) {
                next[slots[i]] = fields[i];
            }
            settings = next;
            return "SET+OK\r\n";
        }
        return null;
    }
}
