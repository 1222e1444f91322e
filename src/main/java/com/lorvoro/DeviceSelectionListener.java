/*
 * Holds the MainActivity given at construction as a scan list selection listener, adding nothing
 * beyond that field.
 */
package com.lorvoro;

import app.scan.ScanListAdapter;

/**
 *      掃描清單的選取監聽器，DeviceClickListener 由它的 activity 開啟裝置資訊頁面
 */

public final class DeviceSelectionListener implements ScanListAdapter.ItemSelectionListener {
    public final MainActivity activity;

    public DeviceSelectionListener(MainActivity mainActivity) {
        activity = mainActivity;
    }
}
