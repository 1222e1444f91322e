/*
 * Scans for Bluetooth LE devices and lists them. The constructor builds the Bluetooth-enable
 * launcher, the scan callback and the selection listener; registering there meets AndroidX's rule
 * that launchers be registered before the activity starts. onCreate requests location permissions,
 * plus the Bluetooth ones from API 31, and finishes if BLE or an adapter is missing. It then tries
 * to turn Bluetooth on and prompts for GPS. Only when Bluetooth is already on does it start a scan
 * and build the list and scan button. Each scan result goes to a ScanResultTask on its own thread;
 * onStart restarts scanning with empty lists and onStop stops it, keeping the scanning flag in
 * step.
 */
package com.lorvoro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import device.DeviceRecord;

import handlers.ScanButtonListener;
import handlers.ScanResultTask;

import app.scan.ScanListAdapter;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity{
    /**
     * A separate list from scanAdapter.devices; onStart clears both.
     */
    public ArrayList<DeviceRecord> devices;
    public ScanCallback scanCallback;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothLeScanner bluetoothLeScanner;
    public ScanListAdapter scanAdapter;
    /**
     * Set true when a scan starts in onCreate or onStart, and false in onStop.
     */
    public boolean scanning = false;
    public DeviceSelectionListener selectionListener;
    public ActivityResultLauncher<Intent> enableBluetoothLauncher;
    public final static int DEFAULT_RESULT_CODE = 0;

    public MainActivity() {
        this.bluetoothLeScanner = null;
        // Null on hardware without Bluetooth; onCreate checks for that before using it.
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.devices = new ArrayList<>();
        ActivityResultContracts.StartActivityForResult enableBluetoothContract = new ActivityResultContracts.StartActivityForResult();
        ActivityResultCallback<ActivityResult> enableBluetoothCallback = new ActivityResultCallback<ActivityResult>() {
            @Override
            public final void onActivityResult(ActivityResult result) {
                if (result == null) {
                    Toast.makeText(MainActivity.this, "open failed", Toast.LENGTH_SHORT).show();
                } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
                    // Declining the system enable prompt gives RESULT_CANCELED; a successful
                    // enable shows no message.
                    Toast.makeText(MainActivity.this, "用戶取消", Toast.LENGTH_SHORT).show();
                }
                int resultcode = result.getResultCode();
            }
        };

        this.enableBluetoothLauncher = registerForActivityResult(enableBluetoothContract, enableBluetoothCallback);
        this.scanCallback = new ScanCallback() {
            @Override
            public final void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                Log.d("BLE", "error");
            }

            @Override
            @SuppressLint("MissingPermission")
            public final void onScanResult(int callbackType, ScanResult result) {
                // Every advertisement starts a new thread, so the callback returns at once, and
                // these threads run in no fixed order relative to each other.
                new Thread(new ScanResultTask(MainActivity.this, result)).start();
            }
        };
        // Given this activity so DeviceClickListener can start DeviceInfoActivity from it.
        this.selectionListener = new DeviceSelectionListener(this);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Log.d("MainActivityMy", "Main 1");
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        // Makes the toolbar the action bar, which is where onCreateOptionsMenu inflates main_menu.
        this.getDelegate().setSupportActionBar(toolbar);
        Log.d("MainActivityMy", "Main 2");
        // Both flags start true and are cleared only by their own branch below when a check fails.
        boolean access4LocationPermissionGiven = true;
        boolean accessFileLocationPermissionGiven = true;
        //對大於SDK 30的手機需再要求<程式os>的蓝牙、定位權限
        int appSDK = Build.VERSION.SDK_INT;
        int accessFileLocationPermission = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION");
        // Greater than 30 means API 31 or later, where BLUETOOTH_SCAN and BLUETOOTH_CONNECT are
        // runtime permissions.
        if (appSDK > 30) {
            int accessCoarseLocationPermission = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION");
            if (accessFileLocationPermission != PackageManager.PERMISSION_GRANTED || accessCoarseLocationPermission != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED) {
                access4LocationPermissionGiven = false;
            }

            if (!access4LocationPermissionGiven) {
                Toast.makeText(this, "請開啟權限", Toast.LENGTH_SHORT).show();
                // Request code 200 is matched in onRequestPermissionsResult. The request does not
                // block, so the rest of onCreate runs before the user answers.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN"}, 200);
            }
        } else {
            int accessCoarseLocationPermission = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION");
            if (accessFileLocationPermission != PackageManager.PERMISSION_GRANTED || accessCoarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
                accessFileLocationPermissionGiven = false;
            }

            if (!accessFileLocationPermissionGiven) {
                Toast.makeText(this, "請開啟權限", Toast.LENGTH_SHORT).show();
                //PermissionRequest.request會回出一個權限視窗提供用戶選擇<程式os>是否同意 request permission
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 201);
            }
        }

        boolean BLEStatus = this.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le"); //bluetooth_le->指為BLE
        // Without the BLE feature the activity closes, and the return skips the rest of setup.
        if (!BLEStatus) {
            Toast.makeText(this, "當前手機不支持藍牙BLE", Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }

        // A null default adapter means the device has no Bluetooth at all.
        if (this.bluetoothAdapter == null) {
            Toast.makeText(this, "當前手機不支持藍牙", Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }

        if (!this.bluetoothAdapter.isEnabled()) {
            if (appSDK >= 31) {
                // From API 31 the enable-request intent is used otherwise, so this branch calls
                // enable() directly, once the connect permission asked for above is granted.
                if (ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED) {
                    // enable() only starts turning Bluetooth on, so the isEnabled check further
                    // down may still see it off during this onCreate.
                    this.bluetoothAdapter.enable();
                }
            } else {
                Intent enableBtIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                // The answer arrives later in the constructor's callback. This onCreate has
                // already gone on and skipped scan setup, and onStart returns early because the
                // scanner is still null.
                this.enableBluetoothLauncher.launch(enableBtIntent);
            }
        }

        //查詢當前<手機os>的GPS定位服務是否開啟
        //getSystemService()回應系統服務結果的返回值是一個Object類別變數，所以要強制轉換爲接近所回應系統定位服務的類別，本例爲LocationManager
        boolean isOpenGps = ((LocationManager) this.getSystemService("location")).isProviderEnabled("gps"); //"gps" GPS_PROVIDER
        // Opens the system location settings; startActivity does not wait for the user.
        if (!isOpenGps) {
            Toast.makeText(this, "請開啟「GPS 定位服務」", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
            this.startActivity(intent);
        }

        Log.d("MainActivityMy", "Main 3");
        // GPS is checked again right after the settings screen is launched, so with GPS still off
        // this dialog is also shown and is waiting when the user comes back.
        if (!((LocationManager) this.getSystemService("location")).isProviderEnabled("gps")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_location);
            builder.setTitle("位置服務");
            builder.setMessage("　　「GPS 定位服務」，需要開啟 !!");
            builder.setPositiveButton("確定", new DismissClickListener());
            builder.create().show();
        }

        if (!this.bluetoothAdapter.isEnabled()) {
            Toast.makeText(this, "藍牙尚未開啟", Toast.LENGTH_SHORT).show();
        } else {
            // From here on, the adapter is the one BluetoothManager returns, not the one taken in
            // the constructor.
            this.bluetoothAdapter = ((BluetoothManager) this.getSystemService("bluetooth")).getAdapter();
            if (appSDK > 30) {
                // On API 31 and later, starting a scan without BLUETOOTH_SCAN throws
                // SecurityException, so the activity finishes instead.
                if (ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "權限無法開啟，將無法正常工作！", Toast.LENGTH_SHORT).show();
                    this.finish();
                    return;
                }
            }

            // getBluetoothLeScanner returns null while Bluetooth is off; the isEnabled check above
            // keeps this branch to the on state.
            this.bluetoothLeScanner = this.bluetoothAdapter.getBluetoothLeScanner();
            this.bluetoothLeScanner.startScan(this.scanCallback);
            this.scanning = true;
            RecyclerView recyclerView = (RecyclerView) this.findViewById(R.id.recyclerView_ScannedList);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            this.scanAdapter = new ScanListAdapter();
            recyclerView.setAdapter(this.scanAdapter);
            Button scanButton = (Button) this.findViewById(R.id.button_Scan);
            // The scan button is wired only here, so with Bluetooth off it has no listener.
            scanButton.setOnClickListener(new ScanButtonListener(this, scanButton));
        }

        // When Bluetooth was off, scanAdapter is never created and there is no list to listen to.
        if (this.scanAdapter != null) {
            // Stored as an ItemSelectionListener; DeviceClickListener casts it back to
            // DeviceSelectionListener on each click.
            this.scanAdapter.listener = this.selectionListener;
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu show in the toolbar.
        this.getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_aboutUs:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The dialog supplies the view's parent, so the layout is inflated with a null
                // root.
                View layout = this.getLayoutInflater().inflate(R.layout.dialog_about, null);
                builder.setView(layout);
                builder.setPositiveButton("確定", new DismissClickListener());
                builder.create().show();
                return true;
            case R.id.menu_set:
                // The builder declared in the first case is in scope for the whole switch, so it
                // is reassigned here without a type.
                builder = new AlertDialog.Builder(this);
                builder.setTitle("操作設定");
                builder.setMessage("1.「藍牙」及「定位」需要開啟.\n\n2. 按壓模組「SET」按鈕１秒鐘，進入參數設定模式.");
                builder.setPositiveButton("確定", new DismissClickListener());
                builder.create().show();
                return true;
            default:
                // Ids not handled here go to the superclass.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Both cases only show a toast on refusal. Granting starts nothing, because onCreate's
            // scan setup has already run without waiting for this answer.
            case 200:
                // Every permission in the array is checked; a cancelled request has no results.
                if (!allGranted(grantResults)) {
                    Toast.makeText(this, "未開啟權限，請手動開啟權限！", Toast.LENGTH_SHORT).show();
                    return;
                }
                break;
            case 201:
                if (!allGranted(grantResults)) {
                    Toast.makeText(this, "未開啟定位權限，請手動開啟權限！", Toast.LENGTH_SHORT).show();
                    return;
                }
        }

    }

    /**
     * Returns true only for a non-empty array of PERMISSION_GRANTED (0) values. For example, {0,
     * 0} gives true, {0, -1} stops at the -1 and gives false, and {} gives false.
     */
    private static boolean allGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        // An empty array, as a cancelled request gives, counts as not granted.
        return grantResults.length > 0;
    }

    @Override
    @SuppressLint("MissingPermission")
    public final void onStart() {
        Log.d("MainActivityMy", "Main 4");
        super.onStart();
        // Without Bluetooth on at onCreate there is no scanner or list to restart.
        if (this.bluetoothLeScanner == null) {
            return;
        }
        Button scanButton = (Button) this.findViewById(R.id.button_Scan);
        // Scanning restarts on every return to the foreground with an empty list;
        // bluetoothLeScanner and scanAdapter are set by onCreate.
        this.scanning = true;
        scanButton.setText("停止掃描");
        // Clears the activity's list along with the adapter's list below, so results from before
        // the stop do not carry over.
        this.devices.clear();
        this.bluetoothLeScanner.startScan(this.scanCallback);
        this.scanAdapter.devices.clear();
        // The adapter's list was emptied without per-item notices, so a full data-set change is
        // needed for the RecyclerView to drop its old rows.
        this.scanAdapter.notifyDataSetChanged();
    }

    @Override
    @SuppressLint("MissingPermission")
    public final void onStop() {
        Log.d("MainActivityMy", "Main 5");
        super.onStop();
        // No scanner exists when Bluetooth was off in onCreate or when onCreate finished early, so
        // there is no scan to stop.
        if (this.bluetoothLeScanner == null) {
            return;
        }
        Button scanButton = (Button) this.findViewById(R.id.button_Scan);
        this.scanning = false;
        scanButton.setText("開始掃描");
        // stopScan identifies the scan by its callback object, which is why the same scanCallback
        // field is passed to every start and stop.
        this.bluetoothLeScanner.stopScan(this.scanCallback);
    }

}
