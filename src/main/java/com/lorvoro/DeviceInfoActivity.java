/*
 * Shows and edits the network and Modbus serial settings of one Bluetooth LE module through a
 * bound BluetoothLeService. onCreate reads the DeviceRecord from the intent, then
 * startBluetoothService binds the service and registers gattUpdateReceiver; once the service
 * initializes, serviceConnection connects to the record's address. Each command is sent the same
 * way: set targetCharacteristicUuid and the static BluetoothLeService.pendingCommand, then call
 * processServices. Replies arrive as ACTION_DATA_AVAILABLE broadcasts and are dispatched on their
 * leading tag. The status text "已連線" is set only after the AT+VER reply names the expected model
 * and version, and it gates the read, write and factory-reset buttons.
 */
package com.lorvoro;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import device.DeviceRecord;

import com.lorvoro.Module.Service.BluetoothLeService;

import java.util.ArrayList;
import java.util.List;

/**
 * All state lives in public fields shared by the lifecycle callbacks, the anonymous
 * ServiceConnection and BroadcastReceiver, and the button handlers, all of which run on the main
 * thread.
 */
public class DeviceInfoActivity extends AppCompatActivity {

    // 裝置資訊
    public DeviceRecord deviceInfo;
    /**
     * Null until serviceConnection.onServiceConnected runs, which happens some time after
     * bindService returns. Handlers that dereference it are reached only after a connection is
     * established, except startBluetoothService, which checks for null.
     */
    public BluetoothLeService bluetoothService;

    public String expectedHardwareVersion = "1.0.0.1"; // 支援的模組硬體版本號碼
    /**
     * processServices reads this field, so it must be set before each call. Every command path
     * sets the same UUID; only the first pass after service discovery uses a different one.
     */
    public String targetCharacteristicUuid = ""; // 目前要發送的 Characteristic UUID

    // UI 元件
    public TextView connectionState, deviceAddressView;
    /**
     * Text fields that both the READ+OK reply and the user fill. btnWrite_click reads them back,
     * trimmed, into the AT+SET command.
     */
    public EditText wifiSsid, wifiPassword, ipAddress, gateway, subnetMask, httpPort;
    public EditText tcpPort1, tcpPort2, tcpPort3, tcpPort4;
    public CheckBox dhcpCheckBox;
    /**
     * Selections are positional. The READ+OK handler picks positions computed from reply numbers,
     * and btnWrite_click maps the selected item's text back to codes, so reordering the spinner
     * entries breaks both directions.
     */
    public Spinner speedSpinner, dataBitsSpinner, paritySpinner, stopBitsSpinner;
    public RadioButton rtuRadio, asciiRadio;

    // DHCP 相關
    public String staticIp, staticGateway, staticMask;
    /**
     * Cached address sets from the READ+OK reply: the static trio (IP, gateway, mask) and this
     * DHCP trio. updateNetworkFields copies one trio into the three EditTexts based on the DHCP
     * checkbox. clearFields does not reset these caches, so toggling DHCP after a clear refills
     * the fields from the last reply.
     */
    public String dhcpIp, dhcpGateway, dhcpMask;

    /**
     * Must wire every view before startBluetoothService, because the broadcast receiver and button
     * handlers write to those fields as soon as replies arrive.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Log.d("DeviceInfoActivityMy", "Device 1");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_control);

        // 初始化 Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        getDelegate().setSupportActionBar(toolbar);
        // 顯示返回圖示
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // 去除標題
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // 不顯示標題列
        getSupportActionBar().hide();

        // 接收傳來的裝置資料
        deviceInfo = (DeviceRecord) getIntent().getSerializableExtra("GET_DEVICE");

        Log.d("DeviceInfoActivityMy", "Device 3");

        // 初始化 UI 元件
        deviceAddressView = findViewById(R.id.device_address);
        connectionState = findViewById(R.id.connection_state);
        // deviceInfo.address is the same string later passed to bluetoothService.connect, so the
        // address shown is the one being dialled.
        deviceAddressView.setText(deviceInfo.address);
        connectionState.setText("連線中...");

        // 初始化 EditText
        wifiSsid = (EditText) findViewById(R.id.editWiFi_SSID);
        wifiPassword = (EditText) findViewById(R.id.editWiFi_PW);
        dhcpCheckBox = (CheckBox) findViewById(R.id.checkDHCP);
        ipAddress = (EditText) findViewById(R.id.editIP);
        gateway = (EditText) findViewById(R.id.editGateway);
        subnetMask = (EditText) findViewById(R.id.editMask);
        httpPort = (EditText) findViewById(R.id.editHttp_port);
        tcpPort1 = (EditText) findViewById(R.id.editTCP1);
        tcpPort2 = (EditText) findViewById(R.id.editTCP2);
        tcpPort3 = (EditText) findViewById(R.id.editTCP3);
        tcpPort4 = (EditText) findViewById(R.id.editTCP4);

        // 初始化 Spinner
        speedSpinner = (Spinner) findViewById(R.id.spinnerModbus_Speed);
        dataBitsSpinner = (Spinner) findViewById(R.id.spinnerModbus_Data);
        paritySpinner = (Spinner) findViewById(R.id.spinnerModbus_Parity);
        stopBitsSpinner = (Spinner) findViewById(R.id.spinnerModbus_Stop);

        // 初始化 RadioButton
        RadioGroup radioGroup = findViewById(R.id.radioFormat);
        rtuRadio = findViewById(R.id.radioRTU);
        asciiRadio = findViewById(R.id.radioASCII);

        // 藍芽
        startBluetoothService();
    }

    /**
     * Handles the toolbar menu. Refresh tears down the Bluetooth link and rebuilds the activity,
     * delete only clears the form, about shows a static dialog, and home closes the screen.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_refresh:
                Log.d("DeviceInfoActivityMy", "Device 8");
                // 中斷所有藍芽連線
                if (bluetoothService != null) {
                    // Disconnects before unbinding, while the service reference is still usable.
                    // The null check skips both calls when the bind callback has not arrived yet.
                    bluetoothService.disconnect();
                    unbindService(serviceConnection);
                }
                clearFields(); // 清除 EditText 的資料
                // recreate() runs onStop, which unregisters gattUpdateReceiver, and then a fresh
                // onCreate, which binds and registers again. That keeps registration paired one to
                // one.
                recreate(); // 重建 Activity
                return true;

            case R.id.menu_delete:
                // Only resets the local form; nothing is sent to the module.
                clearFields(); // 清除 EditText 的資料
                return true;

            // The about dialog is built from the dialog_about layout, with a single confirm button
            // handled by DismissClickListener.
            case R.id.menu_aboutUs:
                // 創建 AlertDialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                // 取得佈局檔案
                View view1 = getLayoutInflater().inflate(R.layout.dialog_about, null);

                // 設定 AlertDialog 的佈局檔案
                builder.setView(view1);

                // 設定 AlertDialog 的確定按鈕
                builder.setPositiveButton("確定", new DismissClickListener());

                // Create and show the AlertDialog
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                return true;

            case android.R.id.home:
                // The Up arrow just finishes. onStop still runs and unregisters the receiver.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called from onCreate and onRestart. Each call is paired with the unregisterReceiver in
     * onStop, so calling it at any other time would register gattUpdateReceiver twice.
     */
    public final void startBluetoothService() {
        Log.d("DeviceInfoActivityMy", "Device 2");
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // The bind is asynchronous, so on the first call bluetoothService is still null here and
        // the connect below is skipped. onServiceConnected performs the connect instead.
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);

        // 註冊廣播接收器，以接收藍芽相關的廣播訊息
        IntentFilter gattIntentFilter = new IntentFilter();
        // The receiver reacts only to these four action strings, which must equal the ones the
        // service broadcasts.
        gattIntentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        gattIntentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        gattIntentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        gattIntentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        registerReceiver(gattUpdateReceiver, gattIntentFilter);

        // 確認 bluetoothService 不為 null 後，開始連接裝置
        if (bluetoothService != null) {
            // Runs only when a reference from an earlier bind is still held, as in onRestart. The
            // first connection is made in onServiceConnected.
            bluetoothService.connect(deviceInfo.address);
        }
    }

    /**
     * Resets every input to its blank or first-position state. It also re-enables the IP, gateway
     * and mask fields, since unchecking DHCP here does not go through updateNetworkFields.
     */
    public final void clearFields() {
        wifiSsid.setText("");
        wifiPassword.setText("");
        dhcpCheckBox.setChecked(false);
        ipAddress.setText("");
        ipAddress.setEnabled(true);
        gateway.setText("");
        gateway.setEnabled(true);
        subnetMask.setText("");
        subnetMask.setEnabled(true);
        httpPort.setText("");
        tcpPort1.setText("");
        tcpPort2.setText("");
        tcpPort3.setText("");
        tcpPort4.setText("");

        // RTU is the default framing after a clear, matching the write code, which emits "R," when
        // rtuRadio is checked.
        rtuRadio.setChecked(true);
        asciiRadio.setChecked(false);
        speedSpinner.setSelection(0);
        dataBitsSpinner.setSelection(0);
        paritySpinner.setSelection(0);
        stopBitsSpinner.setSelection(0);
    }

    // 定義ServiceConnection來管理服務的連接/斷開
    public ServiceConnection serviceConnection = new ServiceConnection() {
        // Delivered after bindService succeeds. It stores the service, initializes it, and starts
        // the GATT connection, whose progress then arrives as broadcasts.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("DeviceInfoActivityMy", "Device 4");
            // The cast holds only while the service runs in this process and returns its
            // LocalBinder.
            bluetoothService = ((BluetoothLeService.LocalBinder) service).getService();
            // 初始化藍牙服務
            if (!bluetoothService.initialize()) {
                // If initialize() reports false, the activity closes instead of trying to connect.
                finish();
                return;
            }
            // 開始藍牙連接
            bluetoothService.connect(deviceInfo.address);
        }

        // Android calls this when the bound service's process is lost, not after unbindService.
        // The method uses the reference stored at connect time.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Log.d("DeviceInfoActivityMy", "Device 5");
            bluetoothService.disconnect();
        }
    };
    /**
     * Drives the whole conversation with the module. Connect and disconnect only update the status
     * line, discovery starts the version check, and data is parsed by reply tag.
     */
    public final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            Log.d("DeviceInfoActivityMy", "Device 6");
            String action = intent.getAction();

            // Green "checking version" text. The buttons stay locked until the VER+OK reply
            // switches the text to "已連線".
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                Log.d("DeviceInfoActivityMy", "藍芽已連線");
                connectionState.setText("檢查模組版本...");
                connectionState.setTextColor(0xFF008000);

            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                // Any text other than "已連線" locks the read, write and reset buttons again.
                Log.d("DeviceInfoActivityMy", "藍芽已斷開");
                connectionState.setText("藍芽已斷開");
                connectionState.setTextColor(Color.BLUE);

            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Discovery triggers two passes over the same service list: an immediate one with
                // an empty command on the first UUID, then one a second later that sends AT+VER on
                // the command UUID.
                Log.d("DeviceInfoActivityMy", "已搜尋到 GATT 服務");
                targetCharacteristicUuid = "49535343-1e4d-4bd9-ba61-23c647249616";
                // Clears any leftover command so the first pass on this characteristic carries
                // none.
                BluetoothLeService.pendingCommand = "";
                List<BluetoothGattService> services = bluetoothService.getSupportedGattServices();
                processServices(services);

                // 一秒後查詢模組版本
                new Handler().postDelayed(new Runnable() {
                    // new Handler() binds to the main looper because onReceive runs on the main
                    // thread here. The captured services list is the one from discovery, not a
                    // fresh query.
                    @Override
                    public final void run() {
                        targetCharacteristicUuid = "49535343-8841-43f4-a8d4-ecbe34729bb3";
                        BluetoothLeService.pendingCommand = "AT+VER\r\n";
                        processServices(services);
                    }
                }, 1000);

            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                Log.d("DeviceInfoActivityMy", "接收到藍芽資訊");

                // The payload extra is expected in every ACTION_DATA_AVAILABLE broadcast; the code
                // below reads it without a check.
                byte[] receivedData = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                // Decoded with the platform default charset; the replies compared below are plain
                // ASCII tags.
                String receivedDataString = new String(receivedData);

                // Empty payloads are ignored. So is any reply whose tag is not one of the four
                // handled below, including an AT+LIST reply that does not start with READ+OK.
                if (receivedDataString.length() > 0) {
                    // Replies are matched on their leading tag, such as "VER+OK\r\n" with its
                    // CR LF, so a fragment or a reply shorter than a tag matches none of them and
                    // is passed over.
                    if (receivedDataString.startsWith("VER+OK\r\n")) {
                        // 驗證模組型號和版本
                        String allCMD = receivedDataString.substring(8, receivedDataString.length() - 2);
                        String[] parts = allCMD.split(",");
                        String module_type = parts[0];
                        String module_version = parts[1];

                        // The model is checked before the version, so a wrong model hides a wrong
                        // version. Only the exact match on both yields "已連線".
                        if (!module_type.equals("GTW-MTCP-Modbus")) {
                            connectionState.setText("模組的型號不正確 !!");
                            connectionState.setTextColor(Color.RED);
                        } else if (!module_version.equals(expectedHardwareVersion)) {
                            connectionState.setText("目前的硬體版本 " + module_version + " 不支援 !!");
                            connectionState.setTextColor(Color.RED);
                        } else {
                            connectionState.setText("已連線");
                        }
                        // Only the two mismatch texts turn red; "已連線" keeps the green set on
                        // connect.

                        return;
                    } else if (receivedDataString.startsWith("RST+OK\r\n")) {
                        // 恢復出廠設定結果
                        showMessageDialog("出廠預設值", "　　完成，模組請重新開機 !!", "info");
                        // After a factory reset the form is cleared, because the values shown no
                        // longer describe the module.
                        clearFields(); // 清除 EditText 的資料
                        return;
                    } else if (receivedDataString.startsWith("SET+OK\r\n")) {
                        // 設定參數結果
                        showMessageDialog("寫入參數", "　　參數，寫入完畢 !!", "info");
                        // A write acknowledgement only shows a dialog; the form keeps what the
                        // user typed.
                        return;
                    } else if (receivedDataString.startsWith("READ+OK\r\n")) {
                        // 讀取參數結果
                        String allCMD = receivedDataString.substring(9, receivedDataString.length() - 2);
                        // The 9-character "READ+OK\r\n" and the trailing CR LF are stripped, and
                        // the body is split on commas. Indices used: 0 SSID, 1 password, 2 DHCP
                        // flag ("1" means on), 3–5 static IP/gateway/mask, 6–8 DHCP
                        // IP/gateway/mask, 9 HTTP port, 11 framing, 12 speed, 13 data bits, 14
                        // parity, 17–20 the four Modbus TCP ports.
                        String[] parts = allCMD.split(",");

                        // 顯示 WiFi 設定
                        wifiSsid.setText(parts[0]);
                        wifiPassword.setText(parts[1]);

                        // 顯示網路設定
                        dhcpCheckBox.setChecked(parts[2].equals("1"));
                        // Both address trios are cached before updateNetworkFields, which picks
                        // the trio that matches the checkbox just set.
                        staticIp = parts[3];
                        staticGateway = parts[4];
                        staticMask = parts[5];
                        dhcpIp = parts[6];
                        dhcpGateway = parts[7];
                        dhcpMask = parts[8];
                        // Must run after the checkbox and the six cached strings are set; calling
                        // it earlier would show the previous reply's addresses.
                        updateNetworkFields();
                        httpPort.setText(parts[9]);

                        // 顯示 Modbus 設定
                        tcpPort1.setText(parts[17]);
                        tcpPort2.setText(parts[18]);
                        tcpPort3.setText(parts[19]);
                        tcpPort4.setText(parts[20]);

                        // RTU、ASCII
                        if (parts[11].equals("R")) {
                            // Only "R" selects RTU; any other value selects ASCII.
                            rtuRadio.setChecked(true);
                            asciiRadio.setChecked(false);
                        } else {
                            rtuRadio.setChecked(false);
                            asciiRadio.setChecked(true);
                        }

                        // 顯示「通訊速度」
                        int index1 = Integer.parseInt(parts[12]);
                        // The reply's speed code is used directly as the spinner position. It is
                        // the same number btnWrite_click sends, so 9600 is written as "4" and read
                        // back to position 4.
                        speedSpinner.setSelection(index1);

                        // 顯示「資料位元」
                        int index2 = Integer.parseInt(parts[13]) - 6;
                        // Subtracting 6 turns the data-bit count into a position: "7" selects
                        // position 1 and "8" selects position 2.
                        dataBitsSpinner.setSelection(index2);

                        // 顯示「同位元檢查」
                        switch (parts[14]) {
                            // n, o and e select positions 1, 2 and 3, the reverse of the write
                            // mapping. Any other letter leaves the spinner where it was. The
                            // stop-bit spinner below is always set to position 1, whatever the
                            // reply holds.
                            case "o": // 奇
                                paritySpinner.setSelection(2);
                                break;
                            case "e": // 偶
                                paritySpinner.setSelection(3);
                                break;
                            case "n": // 無
                                paritySpinner.setSelection(1);
                                break;
                        }

                        // 顯示「停止位元」
                        stopBitsSpinner.setSelection(1);

                        showMessageDialog("讀出參數", "　　參數讀取完畢 !!", "info");
                        return;
                    }
                }
            }
        }
    };

    /**
     * Sends AT+LIST on the command characteristic. The module's answer is handled by the READ+OK
     * branch of gattUpdateReceiver, which fills the form.
     */
    public void btnRead_click(View view1) {
        if (connectionState.getText().equals("已連線")) {
            targetCharacteristicUuid = "49535343-8841-43f4-a8d4-ecbe34729bb3";
            BluetoothLeService.pendingCommand = "AT+LIST\r\n";
            List<BluetoothGattService> services = bluetoothService.getSupportedGattServices();
            processServices(services);
        } else {
            Toast.makeText(this, "裝置尚未連線 !!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for confirmation, validates the form on confirm, and only if every check passes, builds
     * and sends AT+SET.
     */
    public void btnWrite_click(View view2) {
        if (connectionState.getText().equals("已連線")) {
            // 創建 AlertDialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // Not cancelable, so the dialog closes only through one of its two buttons.
            builder.setCancelable(false);            // 使用者按空白處，則對話視窗不關閉
            builder.setIcon(R.drawable.ic_info);   // AlertDialog 的圖標
            builder.setTitle("寫入參數");          // AlertDialog 的標題
            builder.setMessage("　　參數寫入模組 !!");   // AlertDialog 的顯示訊息

            // 設定 AlertDialog 的確定按鈕
            builder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int id) {
                    // 檢查有沒有輸入錯誤
                    boolean successState = true;

                    if (dhcpCheckBox.isChecked()) {
                        // 網路設定：DHCP
                    } else {
                        // 網路設定：IP位址
                        if (ipAddress.getText().toString().trim().equals("")) {
                            showMessageDialog("寫入網路參數", "　　「IP 位址」不可以空白 !!", "warn");
                            ipAddress.requestFocus();
                            successState = false;
                        } else if (!ipAddress.getText().toString().trim().matches("^([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}$")) {
                            showMessageDialog("寫入網路參數", "　　「IP 位址」輸入格式不正確 !!", "warn");
                            ipAddress.requestFocus();
                            successState = false;
                        }

                        // 網路設定：子網路遮罩
                        if (successState) {
                            // Each later check runs only while successState is still true, so only
                            // the first failing field, in the order IP, mask, gateway, ports,
                            // spinners, gets a warning and focus.
                            if (subnetMask.getText().toString().trim().equals("")) {
                                showMessageDialog("寫入網路參數", "　　「子網路遮罩」不可以空白 !!", "warn");
                                subnetMask.requestFocus();
                                successState = false;
                            } else if (!subnetMask.getText().toString().trim().matches("^([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}$")) {
                                showMessageDialog("寫入網路參數", "　　「子網路遮罩」輸入格式不正確 !!", "warn");
                                subnetMask.requestFocus();
                                successState = false;
                            }
                        }

                        // 網路設定：預設閘道
                        if (successState) {
                            if (gateway.getText().toString().trim().equals("")) {
                                showMessageDialog("寫入網路參數", "　　「預設閘道」不可以空白 !!", "warn");
                                gateway.requestFocus();
                                successState = false;
                            } else if (!gateway.getText().toString().trim().matches("^([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}$")) {
                                showMessageDialog("寫入網路參數", "　　「預設閘道」輸入格式不正確 !!", "warn");
                                gateway.requestFocus();
                                successState = false;
                            }
                        }
                    }

                    // 網路設定：網頁通訊埠
                    if (successState) {
                        // The HTTP port is checked whether or not DHCP is on.
                        if (httpPort.getText().toString().trim().equals("")) {
                            showMessageDialog("寫入網路參數", "　　「網頁通訊埠」不可以空白 !!", "warn");
                            httpPort.requestFocus();
                            successState = false;
                        } else {
                            // The trimmed text is parsed and must fall in 1–65535 inclusive; 0 and
                            // 65536 are both rejected.
                            int tmp = Integer.parseInt(httpPort.getText().toString().trim());
                            if (tmp > 65535 || tmp < 1) {
                                showMessageDialog("寫入網路參數", "　　「網頁通訊埠」輸入範圍 1~65535 !!", "warn");
                                httpPort.requestFocus();
                                successState = false;
                            }
                        }
                    }

                    // Modbus 設定：Modbus TCP Port 1
                    if (successState) {
                        // The four Modbus TCP ports use the same blank and 1–65535 rule as the
                        // HTTP port, checked in order 1 to 4.
                        if (tcpPort1.getText().toString().trim().equals("")) {
                            showMessageDialog("Modbus TCP Port 1", "　　「Modbus TCP Port 1」不可以空白 !!", "warn");
                            tcpPort1.requestFocus();
                            successState = false;
                        } else {
                            int tmp = Integer.parseInt(tcpPort1.getText().toString().trim());
                            if (tmp > 65535 || tmp < 1) {
                                showMessageDialog("Modbus TCP Port 1", "　　「Modbus TCP Port 1」輸入範圍 1~65535 !!", "warn");
                                tcpPort1.requestFocus();
                                successState = false;
                            }
                        }
                    }

                    // Modbus 設定：Modbus TCP Port 2
                    if (successState) {
                        if (tcpPort2.getText().toString().trim().equals("")) {
                            showMessageDialog("Modbus TCP Port 2", "　　「Modbus TCP Port 2」不可以空白 !!", "warn");
                            tcpPort2.requestFocus();
                            successState = false;
                        } else {
                            int tmp = Integer.parseInt(tcpPort2.getText().toString().trim());
                            if (tmp > 65535 || tmp < 1) {
                                showMessageDialog("Modbus TCP Port 2", "　　「Modbus TCP Port 2」輸入範圍 1~65535 !!", "warn");
                                tcpPort2.requestFocus();
                                successState = false;
                            }
                        }
                    }

                    // Modbus 設定：Modbus TCP Port 3
                    if (successState) {
                        if (tcpPort3.getText().toString().trim().equals("")) {
                            showMessageDialog("Modbus TCP Port 3", "　　「Modbus TCP Port 3」不可以空白 !!", "warn");
                            tcpPort3.requestFocus();
                            successState = false;
                        } else {
                            int tmp = Integer.parseInt(tcpPort3.getText().toString().trim());
                            if (tmp > 65535 || tmp < 1) {
                                showMessageDialog("Modbus TCP Port 3", "　　「Modbus TCP Port 3」輸入範圍 1~65535 !!", "warn");
                                tcpPort3.requestFocus();
                                successState = false;
                            }
                        }
                    }

                    // Modbus 設定：Modbus TCP Port 4
                    if (successState) {
                        if (tcpPort4.getText().toString().trim().equals("")) {
                            showMessageDialog("Modbus TCP Port 4", "　　「Modbus TCP Port 4」不可以空白 !!", "warn");
                            tcpPort4.requestFocus();
                            successState = false;
                        } else {
                            int tmp = Integer.parseInt(tcpPort4.getText().toString().trim());
                            if (tmp > 65535 || tmp < 1) {
                                showMessageDialog("Modbus TCP Port 4", "　　「Modbus TCP Port 4」輸入範圍 1~65535 !!", "warn");
                                tcpPort4.requestFocus();
                                successState = false;
                            }
                        }
                    }

                    // Modbus 設定：傳輸速度
                    if (successState) {
                        // These checks reject a selected item whose text is blank after trimming.
                        if (speedSpinner.getSelectedItem().toString().trim().equals("")) {
                            showMessageDialog("傳輸速度", "　　「傳輸速度」不可以空白 !!", "warn");
                            speedSpinner.requestFocus();
                            successState = false;
                        }
                    }

                    // Modbus 設定：資料位元
                    if (successState) {
                        if (dataBitsSpinner.getSelectedItem().toString().trim().equals("")) {
                            showMessageDialog("資料位元", "　　「資料位元」不可以空白 !!", "warn");
                            dataBitsSpinner.requestFocus();
                            successState = false;
                        }
                    }

                    // Modbus 設定：同位元檢查
                    if (successState) {
                        if (paritySpinner.getSelectedItem().toString().trim().equals("")) {
                            showMessageDialog("同位元檢查", "　　「同位元檢查」不可以空白 !!", "warn");
                            paritySpinner.requestFocus();
                            successState = false;
                        }
                    }

                    // Modbus 設定：停止位元
                    if (successState) {
                        if (stopBitsSpinner.getSelectedItem().toString().trim().equals("")) {
                            showMessageDialog("停止位元", "　　「停止位元」不可以空白 !!", "warn");
                            stopBitsSpinner.requestFocus();
                            successState = false;
                        }
                    }

                    if (successState) {
                        String tmpSet = "AT+SET\r\n";

                        // WiFi 設定：SSID、Password
                        tmpSet = tmpSet + wifiSsid.getText().toString().trim() + ",";
                        tmpSet = tmpSet + wifiPassword.getText().toString().trim() + ",";

                        // 網路設定：IP 位址取得方式、IP、Gateway、Mask、HTTP Port
                        tmpSet = dhcpCheckBox.isChecked() ? tmpSet + "1," : tmpSet + "0,";  // DHCP
                        // Field order is IP, gateway, mask, which is the same order as indices 3–5
                        // of the READ+OK reply. In DHCP mode these fields contain the DHCP values
                        // shown in the form.
                        tmpSet = tmpSet + ipAddress.getText().toString().trim() + ",";      // IP
                        tmpSet = tmpSet + gateway.getText().toString().trim() + ",";        // Gateway
                        tmpSet = tmpSet + subnetMask.getText().toString().trim() + ",";     // Mask
                        tmpSet = tmpSet + httpPort.getText().toString().trim() + ",";       // HTTP Port

                        // RTU or ASCII
                        if (rtuRadio.isChecked()) {
                            // Framing is sent as a single letter: R for RTU, A for ASCII.
                            tmpSet = tmpSet + "R,";
                        }
                        if (asciiRadio.isChecked()) {
                            tmpSet = tmpSet + "A,";
                        }

                        // 通訊速度
                        switch (speedSpinner.getSelectedItem().toString()) {
                            // Baud rates map to codes 1 through 8 in ascending order. An item text
                            // not listed here adds no field, which shifts every following field.
                            case "1200":
                                tmpSet = tmpSet + "1,";
                                break;
                            case "2400":
                                tmpSet = tmpSet + "2,";
                                break;
                            case "4800":
                                tmpSet = tmpSet + "3,";
                                break;
                            case "9600":
                                tmpSet = tmpSet + "4,";
                                break;
                            case "19200":
                                tmpSet = tmpSet + "5,";
                                break;
                            case "38400":
                                tmpSet = tmpSet + "6,";
                                break;
                            case "57600":
                                tmpSet = tmpSet + "7,";
                                break;
                            case "115200":
                                tmpSet = tmpSet + "8,";
                                break;
                        }

                        // 資料位元
                        switch (dataBitsSpinner.getSelectedItem().toString()) {
                            // Data bits are sent as the count itself, "7" or "8".
                            case "7":
                                tmpSet = tmpSet + "7,";
                                break;
                            case "8":
                                tmpSet = tmpSet + "8,";
                                break;
                        }

                        // 同位元檢查
                        switch (paritySpinner.getSelectedItem().toString()) {
                            // Parity is sent as a lowercase letter, matching the letters the
                            // READ+OK handler parses.
                            case "Odd":
                                tmpSet = tmpSet + "o,";
                                break;
                            case "Even":
                                tmpSet = tmpSet + "e,";
                                break;
                            case "None":
                                tmpSet = tmpSet + "n,";
                                break;
                        }

                        // Modbus Port 1、Port 2、Port 3、Port 4
                        tmpSet = tmpSet + tcpPort1.getText().toString().trim() + ",";       // Modbus TCP Port 1
                        tmpSet = tmpSet + tcpPort2.getText().toString().trim() + ",";       // Modbus TCP Port 2
                        tmpSet = tmpSet + tcpPort3.getText().toString().trim() + ",";       // Modbus TCP Port 3
                        // Only the last field ends in CR LF instead of a comma.
                        tmpSet = tmpSet + tcpPort4.getText().toString().trim() + "\r\n";    // Modbus TCP Port 4

                        // Like every command, the text is staged in the static pendingCommand
                        // before processServices hands the command characteristic to enableNotify.
                        targetCharacteristicUuid = "49535343-8841-43f4-a8d4-ecbe34729bb3";
                        BluetoothLeService.pendingCommand = tmpSet;
                        List<BluetoothGattService> services = bluetoothService.getSupportedGattServices();
                        processServices(services);

                        // 關閉 AlertDialog
                        dialog.dismiss();
                    }
                }
            });

            // Cancel sends nothing and leaves the form unchanged.
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // 關閉 AlertDialog
                    dialog.dismiss();
                }
            });

            // Create and show the AlertBox
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            Toast.makeText(this, "裝置尚未連線 !!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Re-applies the DHCP checkbox state to the three address fields from the cached reply values.
     */
    public void btnDHCP(View view3) {
        updateNetworkFields();
    }

    /**
     * Before any READ+OK reply the cached strings are null, which TextView.setText shows as empty.
     * The fields are disabled in DHCP mode so that only static values can be edited.
     */
    public final void updateNetworkFields() {
        boolean isDHCPChecked = dhcpCheckBox.isChecked();

        if (isDHCPChecked) {
            ipAddress.setText(dhcpIp);
            gateway.setText(dhcpGateway);
            subnetMask.setText(dhcpMask);
            ipAddress.setEnabled(false);
            gateway.setEnabled(false);
            subnetMask.setEnabled(false);
        } else {
            ipAddress.setText(staticIp);
            gateway.setText(staticGateway);
            subnetMask.setText(staticMask);
            ipAddress.setEnabled(true);
            gateway.setEnabled(true);
            subnetMask.setEnabled(true);
        }
    }

    /**
     * After confirmation, sends AT+RST. The RST+OK branch of gattUpdateReceiver then clears the
     * form.
     */
    public void btnDefault_click(View view4) {
        if (connectionState.getText().equals("已連線")) {
            // 創建 AlertDialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setCancelable(false);            // 使用者按空白處，則對話視窗不關閉
            builder.setIcon(R.drawable.ic_info);   // AlertDialog 的圖標
            builder.setTitle("恢復出廠預設值");         // AlertDialog 的標題
            builder.setMessage("　　完成後，模組請重新開機 !!");   // AlertDialog 的顯示訊息

            // 設定 AlertDialog 的確定按鈕
            builder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int id) {
                    // Same target UUID and staging as the other commands.
                    targetCharacteristicUuid = "49535343-8841-43f4-a8d4-ecbe34729bb3";
                    BluetoothLeService.pendingCommand = "AT+RST\r\n";
                    List<BluetoothGattService> services = bluetoothService.getSupportedGattServices();
                    processServices(services);

                    // 關閉 AlertDialog
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // 關閉 AlertDialog
                    dialog.dismiss();
                }
            });

            // Create and show the AlertBox
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            Toast.makeText(this, "裝置尚未連線 !!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Walks every service and characteristic from discovery, logging each UUID with its properties
     * and descriptors. Every characteristic whose UUID equals targetCharacteristicUuid is passed
     * to enableNotify. The call receives only the characteristic, so the command text comes from
     * the static pendingCommand set by the caller.
     */
    public final void processServices(List<BluetoothGattService> services) {
        Log.d("DeviceInfoActivityMy", "Device 7");
        for (BluetoothGattService service : services) {
            Log.d("DeviceInfoActivityMy", "Service: " + service.getUuid().toString());

            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                String logMessage = "\tCharacteristic: " + characteristic.getUuid().toString();
                int properties = characteristic.getProperties();
                // getReadableCharacteristicPermissions turns the property bit mask into names; the
                // result is used only in the log line.
                ArrayList<String> readablePermissions = bluetoothService.getReadableCharacteristicPermissions(properties);

                logMessage = logMessage + " ,Properties: " + readablePermissions;
                Log.d("DeviceInfoActivityMy", logMessage);

                // UUID.toString() yields lowercase hex, so the target strings must stay lowercase
                // to match.
                if (characteristic.getUuid().toString().equals(targetCharacteristicUuid)) {
                    // 寫入待送指令並啟用此 Characteristic 的通知
                    bluetoothService.enableNotify(characteristic);
                }

                for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                    Log.d("DeviceInfoActivityMy", "\t\tDescriptor: " + descriptor.getUuid().toString());
                }
            }
        }
    }

    /**
     * imageType "warn" or "info" selects the icon; any other value shows the dialog without one.
     */
    public final void showMessageDialog(String title, String textMessage, String imageType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (imageType.equals("warn")) {
            builder.setIcon(R.drawable.ic_warn);
        }
        if (imageType.equals("info")) {
            builder.setIcon(R.drawable.ic_info);
        }

        builder.setTitle(title);        // AlertDialog 的標題
        builder.setMessage(textMessage);  // AlertDialog 的顯示訊息

        // 設定 AlertDialog 的確定按鈕
        builder.setPositiveButton("確定", new DismissClickListener());

        // Create and show the AlertBox
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Unregisters the receiver on every stop. It does not unbind, so the service reference
     * survives until onRestart reuses it.
     */
    @Override
    public final void onStop() {
        Log.d("DeviceInfoActivityMy", "Device 9");
        // 註銷廣播接收器
        super.onStop();
        // Runs after super.onStop; it pairs with the registration made in onCreate or onRestart.
        unregisterReceiver(gattUpdateReceiver);
    }

    // 在 Activity 重新啟動時註冊廣播接收器和重新綁定服務
    @Override
    public final void onRestart() {
        // Registers the receiver again and binds again. If bluetoothService is still held,
        // startBluetoothService reconnects at once, and onServiceConnected connects again when the
        // new bind arrives.
        Log.d("DeviceInfoActivityMy", "Device 10");
        super.onRestart();
        startBluetoothService();
    }

    /**
     * Returning true makes the inflated device_menu visible.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // 使用菜單資源文件初始化菜單
        getMenuInflater().inflate(R.menu.device_menu, menu);
        return true;
    }
}
