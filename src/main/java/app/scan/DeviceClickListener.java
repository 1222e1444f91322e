/*
 * Opens the information screen for the device that a scan-list row shows. Each bound row gets its
 * own listener, which holds the adapter and the row position. On click, it reads the device at
 * that position, casts the adapter's listener to DeviceSelectionListener, and starts
 * DeviceInfoActivity from that listener's activity with the device as the "GET_DEVICE" extra.
 */
package app.scan;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.lorvoro.DeviceInfoActivity;
import com.lorvoro.DeviceSelectionListener;

import device.DeviceRecord;

import java.util.Objects;

/**
 *      DeviceClickListener ==> 點選掃描到的裝置後，連接至裝置資訊頁面
 */

public final class DeviceClickListener implements View.OnClickListener{
    public final ScanListAdapter adapter;
    public final int position;

    public DeviceClickListener(ScanListAdapter scanListAdapter, int i){
        adapter = scanListAdapter;
        position = i;
    }

    @Override
    public final void onClick(View view){
        ScanListAdapter.ItemSelectionListener listener = adapter.listener;
        // The device is looked up at click time, not bind time, so the list's current contents
        // decide the result. If the list has shrunk below position, get throws
        // IndexOutOfBoundsException.
        DeviceRecord device = adapter.devices.get(position);
        DeviceSelectionListener selectionListener = (DeviceSelectionListener)listener;
        // A null listener passes the cast above, so an adapter whose listener was never assigned
        // fails here with NullPointerException.
        Objects.requireNonNull(selectionListener);
        Log.d("MainActivityMy", "Main 10");
        Intent devInfo = new Intent(selectionListener.activity, DeviceInfoActivity.class);
        devInfo.putExtra("GET_DEVICE", device);
        selectionListener.activity.startActivity(devInfo);
    }
}
