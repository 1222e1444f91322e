/*
 * Merges one scan result into the activity's shared device list under a lock, then hands a
 * snapshot to the UI thread for the adapter. For results A at -60, B at -70, then A at -40, the
 * list becomes [A -40, B -70]: a repeated address replaces its row in place, a new one is
 * appended.
 */
package handlers;

import android.annotation.SuppressLint;
import android.bluetooth.le.ScanResult;

import com.lorvoro.MainActivity;

import device.DeviceRecord;

import java.util.ArrayList;

/**
 *      ScanResultTask ==> 在自己的執行緒上把一筆掃描結果加入清單（同一位址只留一列），再交給 UI 執行緒更新畫面
 */

public final class ScanResultTask implements Runnable {
    public final MainActivity activity;
    public final ScanResult result;

    public ScanResultTask(MainActivity mainActivity, ScanResult scanResult) {
        activity = mainActivity;
        result = scanResult;
    }

    @Override
    @SuppressLint("MissingPermission")
    public final void run() {
        DeviceRecord device = new DeviceRecord(result.getDevice().getName(), result.getDevice().getAddress(), result.getRssi());
        ArrayList<DeviceRecord> list;
        synchronized (activity.devices) {
            int index = 0;
            // Linear search by address; index ends equal to size when the address is new.
            while (index < activity.devices.size() && !activity.devices.get(index).address.equals(device.address)) {
                index++;
            }
            if (index < activity.devices.size()) {
                activity.devices.set(index, device);
            } else {
                activity.devices.add(device);
            }
            // The copy is taken inside the lock so the UI thread never reads a list another task
            // is changing.
            list = new ArrayList<>(activity.devices);
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                activity.scanAdapter.devices = list;
                activity.scanAdapter.notifyDataSetChanged();
            }
        });
    }
}
