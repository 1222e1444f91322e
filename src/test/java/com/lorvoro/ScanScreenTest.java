/*
 * Checks the welcome and scan screens under Robolectric: launch routing, permission and Bluetooth
 * checks, the scan list and its button, menus, and opening a device. Scan results are fed straight
 * into the activity's scanCallback and the test polls until the list shows them, since the list is
 * updated through a posted UI task; scanScreen grants every permission first so onCreate reaches
 * the scanner.
 */
package com.lorvoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import device.DeviceRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanScreenTest {

    @Test
    public void welcomePageShowsOnFirstLaunchOnly() {
        WelcomeActivity first = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // First launch: pressing the start button opens MainActivity and finishes the welcome
        // screen.
        Screens.find(first.getWindow().getDecorView(), "開始").performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());

        // A second launch skips the page and goes straight to MainActivity as a fresh task,
        // NEW_TASK with CLEAR_TASK.
        WelcomeActivity later = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent main = shadowOf(later).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
    }

    @Test
    public void scanListsEachDeviceOnceAndTheButtonRestartsIt() throws Exception {
        MainActivity activity = scanScreen();
        scan(activity, "00:11:22:33:44:01", "GTW-A", -60);
        scan(activity, "00:11:22:33:44:02", "GTW-B", -70);
        // The repeat of 01 at -40 replaces its row in place, so two rows remain in first-seen
        // order.
        scan(activity, "00:11:22:33:44:01", "GTW-A", -40);
        String rows = rows(activity);
        assertEquals("GTW-A\n裝置位址：00:11:22:33:44:01\n訊號強度：-40\nGTW-B\n裝置位址：00:11:22:33:44:02\n訊號強度：-70\n", rows);

        Button scanButton = activity.findViewById(R.id.button_Scan);
        // setup already started a scan, so the first click stops it and removes its callback; the
        // second restarts with one callback and an emptied list.
        scanButton.performClick();
        assertEquals("開始掃描", scanButton.getText().toString());
        assertFalse(activity.scanning);
        assertTrue(shadowOf(activity.bluetoothLeScanner).getScanCallbacks().isEmpty());
        scanButton.performClick();
        assertEquals("停止掃描", scanButton.getText().toString());
        assertTrue(activity.scanning);
        assertEquals(1, shadowOf(activity.bluetoothLeScanner).getScanCallbacks().size());
        assertEquals("", rows(activity));
    }

    @Test
    public void deniedPermissionsAreRequestedAndReported() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Only create, with no permissions granted: the activity asks for them, toasts, finishes
        // and never gets a scanner.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(ShadowToast.showedToast("請開啟權限"));
        assertTrue(activity.isFinishing());
        assertNull(activity.bluetoothLeScanner);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        // 0 is PERMISSION_GRANTED and -1 PERMISSION_DENIED; one denial among four is enough for
        // the toast. An empty result array, as when the request is cancelled, gets the same toast.
        activity.onRequestPermissionsResult(200, request.requestedPermissions, new int[]{0, 0, 0, -1});
        assertEquals("未開啟權限，請手動開啟權限！", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        activity.onRequestPermissionsResult(200, request.requestedPermissions, new int[0]);
        assertEquals("未開啟權限，請手動開啟權限！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingOrSwitchedOffBluetoothLeavesTheScreenStanding() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity noRadio = Robolectric.buildActivity(MainActivity.class).create().get();
        // Support is restored at once so the second launch below and later tests see a radio.
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        assertEquals("當前手機不支持藍牙", ShadowToast.getTextOfLatestToast());
        assertTrue(noRadio.isFinishing());

        // First launch with Bluetooth off, while the connect permission is still being asked for.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(ShadowToast.showedToast("藍牙尚未開啟"));
        // Pausing and stopping must not fail while Bluetooth is off.
        controller.pause().stop();
    }

    @Test
    public void menuShowsAboutAndOperatingDialogs() {
        MainActivity activity = scanScreen();
        shadowOf(activity).clickMenuItem(R.id.menu_aboutUs);
        assertTrue(Screens.latestDialog().contains(activity.getString(R.string.app_name)));
        shadowOf(activity).clickMenuItem(R.id.menu_set);
        assertTrue(Screens.latestDialog().contains("操作設定\n1.「藍牙」及「定位」需要開啟."));
    }

    @Test
    public void clickingARowOpensThatDevice() throws Exception {
        MainActivity activity = scanScreen();
        scan(activity, "00:11:22:33:44:01", "GTW-A", -60);
        // Laying out the list is what creates the row view clicked below.
        rows(activity);
        RecyclerView list = activity.findViewById(R.id.recyclerView_ScannedList);
        list.getChildAt(0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceInfoActivity.class.getName(), opened.getComponent().getClassName());
        // The started Intent carries the clicked row's DeviceRecord under GET_DEVICE.
        assertEquals("00:11:22:33:44:01", ((DeviceRecord) opened.getSerializableExtra("GET_DEVICE")).address);
    }

    static MainActivity scanScreen() {
        // Grants the two location and two Bluetooth permissions and the BLE feature before setup,
        // so onCreate passes its checks and starts scanning.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** One advertisement heard by the scan, waited for until the list shows it. */
    static void scan(MainActivity activity, String address, String name, int rssi) throws InterruptedException {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // The result is delivered as if from the scanner; its row appears asynchronously, so the
        // loop below waits for it.
        activity.scanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, rssi, 0));
        // Up to 500 rounds of idle plus a 10 ms sleep, about five seconds; matching rssi as well
        // as address keeps an older row of the same device from ending the wait.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (DeviceRecord record : activity.scanAdapter.devices) {
                if (record.address.equals(address) && record.rssi == rssi) {
                    return;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("scan result not listed: " + address);
    }

    /** The texts of the list's rows as laid out on screen. */
    static String rows(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView_ScannedList);
        // A RecyclerView creates no row views until measured and laid out; 480 by 800 pixels
        // leaves room for the few rows these tests add.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return Screens.texts(list);
    }
}
