/*
 * Wraps one GATT connection for a bound client. The client gets the service through LocalBinder,
 * calls initialize, then connect, and once services are discovered calls enableNotify on a
 * characteristic. The GATT callback turns connection changes, discovered services and
 * notifications into broadcasts, with notified bytes carried as an extra, so the client learns of
 * every event by receiving intents. The adapter and the current connection sit in public fields
 * shared with those callers.
 */
package com.lorvoro.Module.Service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 *      BluetoothLeService ==> 以 BluetoothGatt 連接模組，並以廣播把連線狀態及模組回傳的資料交給 DeviceInfoActivity
 */

@SuppressLint("MissingPermission")
public class BluetoothLeService extends Service {

    // 下一次 enableNotify 要寫入 Characteristic 的指令，空白則只啟用通知
    public static String pendingCommand = "";

    public BluetoothAdapter bluetoothAdapter;
    public BluetoothGatt bluetoothGatt;
    public final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Returns false when the system has no Bluetooth manager or adapter; a caller must get true
     * here before connect, which dereferences bluetoothAdapter.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return false;
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter != null;
    }

    public void connect(String address) {
        // autoConnect is false, so this is a direct connection attempt; the outcome arrives
        // through gattCallback, not as a return value.
        bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
    }

    public void disconnect() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Only meaningful after ACTION_GATT_SERVICES_DISCOVERED; before connect, bluetoothGatt is
        // null.
        return bluetoothGatt.getServices();
    }

    public ArrayList<String> getReadableCharacteristicPermissions(int properties) {
        ArrayList<String> names = new ArrayList<>();
        // flags and flagNames are parallel arrays in bit order. For properties 0x12 (READ 0x02
        // plus NOTIFY 0x10) the loop yields [READ, NOTIFY]; 0 yields an empty list.
        int[] flags = {BluetoothGattCharacteristic.PROPERTY_BROADCAST, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE, BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS};
        String[] flagNames = {"BROADCAST", "READ", "WRITE_NO_RESPONSE", "WRITE", "NOTIFY", "INDICATE", "SIGNED_WRITE", "EXTENDED_PROPS"};
        for (int i = 0; i < flags.length; i++) {
            if ((properties & flags[i]) != 0) {
                names.add(flagNames[i]);
            }
        }
        return names;
    }

    public void enableNotify(BluetoothGattCharacteristic characteristic) {
        // pendingCommand is written first, as its bytes in the platform default charset, and is
        // not reset here, so every later call writes it again until a caller changes it.
        if (!pendingCommand.isEmpty()) {
            characteristic.setValue(pendingCommand.getBytes());
            bluetoothGatt.writeCharacteristic(characteristic);
        }
        // Enabling locally only routes notifications to gattCallback; the module sends them once
        // the CCCD below is written with ENABLE_NOTIFICATION_VALUE. A characteristic without that
        // descriptor gets local enabling only.
        bluetoothGatt.setCharacteristicNotification(characteristic, true);
        // Client Characteristic Configuration 描述元
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public void broadcastUpdate(String action, byte[] data) {
        Intent intent = new Intent(action);
        // The extra is present only when data is non-null, so the connection and discovery
        // broadcasts carry no EXTRA_DATA.
        if (data != null) {
            intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", data);
        }
        sendBroadcast(intent);
    }

    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Service discovery starts right after the connected broadcast; intermediate states
            // such as connecting broadcast nothing.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_CONNECTED", null);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED", null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery broadcasts nothing, so the client hears no further event.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED", null);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The payload is the value held on the characteristic object at callback time.
            broadcastUpdate("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic.getValue());
        }
    };
}
