/*
 * Toggles scanning on the activity's shared scanner and flag, with the button text naming the next
 * action.
 */
package handlers;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.Button;

import com.lorvoro.MainActivity;

/**
 *      「開始掃描／停止掃描」按鈕監聽器，切換藍芽掃描
 */

public final class ScanButtonListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Button button;

    public ScanButtonListener(MainActivity mainActivity, Button scanButton) {
        activity = mainActivity;
        button = scanButton;
    }

    @Override
    @SuppressLint("MissingPermission")
    public final void onClick(View view) {
        // The same scanCallback object must be passed to stopScan as to startScan for the scan to
        // stop.
        if (activity.scanning) {
            activity.bluetoothLeScanner.stopScan(activity.scanCallback);
            activity.scanning = false;
            button.setText("開始掃描");
        } else {
            // Both lists are cleared because after any result the adapter holds its own copy from
            // ScanResultTask, not the activity's list.
            activity.devices.clear();
            activity.scanAdapter.devices.clear();
            activity.scanAdapter.notifyDataSetChanged();
            activity.bluetoothLeScanner.startScan(activity.scanCallback);
            activity.scanning = true;
            button.setText("停止掃描");
        }
    }
}
