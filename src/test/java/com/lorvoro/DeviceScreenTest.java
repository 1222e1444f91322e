/*
 * Drives the device screen against the shadowed module: each test opens DeviceInfoActivity with a
 * DeviceRecord extra, lets the main looper run the posted connection and version exchange, then
 * presses buttons by label and checks fields, dialogs and the module's stored settings. The
 * module's settings, type and version are static, so they are restored and the service is bound
 * again before every test.
 */
package com.lorvoro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import device.DeviceRecord;

import gtw.AppStart;
import gtw.ShadowGtwModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DeviceScreenTest {
    static final String MODULE = "00:11:22:33:44:55";

    ActivityController<DeviceInfoActivity> controller;

    @Before
    public void moduleInTheBox() {
        ShadowGtwModule.factoryReset();
        // The activity's bind is answered by the real service only once this has run.
        AppStart.bindLeService();
    }

    DeviceInfoActivity open() {
        Intent intent = new Intent().putExtra("GET_DEVICE", new DeviceRecord("GTW", MODULE, -50));
        // setup runs create through resume; the connection itself is only posted to the main
        // looper and has not happened yet.
        controller = Robolectric.buildActivity(DeviceInfoActivity.class, intent).setup();
        return controller.get();
    }

    static String state(DeviceInfoActivity activity) {
        return activity.connectionState.getText().toString();
    }

    /** Opens the screen and waits out the connection and the one-second version query. */
    DeviceInfoActivity connected() {
        DeviceInfoActivity activity = open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    static void press(DeviceInfoActivity activity, String button) {
        Screens.find(activity.getWindow().getDecorView(), button).performClick();
        // Idling runs whatever the click posted, such as writes and the module's replies.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the positive button of the latest confirmation dialog, then runs what it posted.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectChecksTheModulesTypeAndVersion() {
        DeviceInfoActivity activity = open();
        // After only pending tasks run, the connection is up but the version query waits one more
        // second, so the label shows the checking text.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("檢查模組版本...", state(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("已連線", state(activity));
        // 0xFF008000 is opaque ARGB green.
        assertEquals(0xFF008000, activity.connectionState.getCurrentTextColor());

        // Changing the static version or type affects only the next connection, which connected()
        // opens as a new screen.
        ShadowGtwModule.version = "2.0.0.0";
        assertEquals("目前的硬體版本 2.0.0.0 不支援 !!", state(connected()));
        ShadowGtwModule.type = "GTW-OTHER";
        assertEquals("模組的型號不正確 !!", state(connected()));
    }

    @Test
    public void readShowsTheModulesSettings() {
        DeviceInfoActivity activity = connected();
        press(activity, "讀取");
        assertTrue(Screens.latestDialog().contains("參數讀取完畢"));
        assertEquals("GTW-MTCP", activity.wifiSsid.getText().toString());
        assertTrue(activity.dhcpCheckBox.isChecked());
        assertEquals("192.168.1.57", activity.ipAddress.getText().toString());
        assertFalse(activity.ipAddress.isEnabled());
        assertEquals("80", activity.httpPort.getText().toString());
        assertEquals("505", activity.tcpPort4.getText().toString());
        assertTrue(activity.rtuRadio.isChecked());
        assertEquals("9600", activity.speedSpinner.getSelectedItem());
        assertEquals("8", activity.dataBitsSpinner.getSelectedItem());
        assertEquals("None", activity.paritySpinner.getSelectedItem());
    }

    @Test
    public void writeSendsTheFormAndAReadShowsIt() {
        DeviceInfoActivity activity = connected();
        press(activity, "讀取");
        activity.wifiSsid.setText("Plant-2");
        // This press turns DHCP off, so the written DHCP field is 0 and the static address set is
        // sent.
        press(activity, "DHCP");
        activity.ipAddress.setText("192.168.5.20");
        // The trailing space must be gone in the stored gateway, so the form trims before writing.
        activity.gateway.setText("192.168.5.1 ");
        activity.httpPort.setText("8080");
        activity.tcpPort1.setText("1502");
        activity.asciiRadio.setChecked(true);
        // Speed position 8 is stored as code 8 and read back as 115200; data bits position 1
        // becomes 7 and parity position 3 becomes e.
        activity.speedSpinner.setSelection(8);
        activity.dataBitsSpinner.setSelection(1);
        activity.paritySpinner.setSelection(3);
        press(activity, "寫入");
        confirm();
        assertTrue(Screens.latestDialog().contains("參數，寫入完畢"));
        // Slots 1, 6 to 8, 10, 15 and 16 lie outside SET and keep factory values; TCP ports 2 to 4
        // are resent unchanged.
        assertArrayEquals(new String[]{"Plant-2", "12345678", "0", "192.168.5.20", "192.168.5.1", "255.255.255.0",
                "192.168.1.57", "192.168.1.254", "255.255.255.0", "8080", "0", "A", "8", "7", "e", "1", "0", "1502", "503",
                "504", "505"}, ShadowGtwModule.settings);

        // Clearing the form first proves that the following read refills it from the module.
        activity.clearFields();
        press(activity, "讀取");
        assertFalse(activity.dhcpCheckBox.isChecked());
        assertEquals("192.168.5.20", activity.ipAddress.getText().toString());
        assertTrue(activity.ipAddress.isEnabled());
        assertEquals("1502", activity.tcpPort1.getText().toString());
        assertTrue(activity.asciiRadio.isChecked());
        assertEquals("115200", activity.speedSpinner.getSelectedItem());
    }

    @Test
    public void writeRefusesAnInvalidForm() {
        DeviceInfoActivity activity = connected();
        press(activity, "讀取");
        // With DHCP off the IP field is required; toggling DHCP back on before the next write
        // restores the DHCP-given set, so the port range check is what fails.
        press(activity, "DHCP");
        activity.ipAddress.setText("");
        press(activity, "寫入");
        confirm();
        assertTrue(Screens.latestDialog().contains("「IP 位址」不可以空白 !!"));

        press(activity, "DHCP");
        activity.tcpPort2.setText("65536");
        press(activity, "寫入");
        confirm();
        assertTrue(Screens.latestDialog().contains("「Modbus TCP Port 2」輸入範圍 1~65535 !!"));
        // Neither refused write reached the module.
        assertArrayEquals(ShadowGtwModule.FACTORY, ShadowGtwModule.settings);
    }

    @Test
    public void factoryResetRestoresTheModuleAndClearsTheForm() {
        // Changes the module's settings directly with a SET before connecting, so the reset has
        // something to undo.
        ShadowGtwModule.answer("AT+SET\r\nOffice,pw,0,10.1.1.2,10.1.1.1,255.0.0.0,81,A,5,7,o,1,2,3,4\r\n");
        DeviceInfoActivity activity = connected();
        press(activity, "讀取");
        press(activity, "出廠預設值");
        confirm();
        assertTrue(Screens.latestDialog().contains("完成，模組請重新開機 !!"));
        // RST restores FACTORY in the module and the screen clears its fields, speed back to
        // position 0.
        assertArrayEquals(ShadowGtwModule.FACTORY, ShadowGtwModule.settings);
        assertEquals("", activity.wifiSsid.getText().toString());
        assertEquals(0, activity.speedSpinner.getSelectedItemPosition());
    }

    @Test
    public void buttonsWaitForTheConnection() {
        // Without idling, the posted connection has not happened, so each button must refuse with
        // a toast; the label serves as the assertion message.
        DeviceInfoActivity activity = open();
        for (String button : new String[]{"讀取", "寫入", "出廠預設值"}) {
            ShadowToast.reset();
            press(activity, button);
            assertEquals(button, "裝置尚未連線 !!", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void dhcpBoxSwitchesTheAddressSet() {
        DeviceInfoActivity activity = connected();
        press(activity, "讀取");
        press(activity, "DHCP");
        assertEquals("192.168.1.100", activity.ipAddress.getText().toString());
        assertTrue(activity.gateway.isEnabled());
        press(activity, "DHCP");
        assertEquals("192.168.1.254", activity.gateway.getText().toString());
        assertFalse(activity.subnetMask.isEnabled());
    }

    @Test
    public void deviceMenuClearsReconnectsAndShowsAbout() {
        DeviceInfoActivity activity = connected();
        press(activity, "讀取");
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        assertEquals("", activity.httpPort.getText().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_aboutUs);
        assertTrue(Screens.latestDialog().contains(activity.getString(R.string.app_name)));

        // menu_refresh recreates the activity, so controller.get() returns a new instance that
        // connects again after the one-second wait.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        shadowOf(Looper.getMainLooper()).idle();
        DeviceInfoActivity again = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(again != activity);
        assertEquals("已連線", state(again));
    }

    @Test
    public void aReplyShorterThanItsTagLeavesTheScreenAsItIs() {
        DeviceInfoActivity activity = connected();
        // Shadow.extract reaches the module behind the service's GATT handle so a notification can
        // be injected directly.
        ShadowGtwModule module = Shadow.extract(activity.bluetoothService.bluetoothGatt);
        // A four-byte reply, shorter than the reply tags, must leave the label at connected.
        module.notify.setValue("OK\r\n".getBytes());
        module.getGattCallback().onCharacteristicChanged(module.gatt, module.notify, module.notify.getValue());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已連線", state(activity));
    }

    @Test
    public void moduleDroppingTheLinkIsShown() {
        DeviceInfoActivity activity = connected();
        ShadowGtwModule module = Shadow.extract(activity.bluetoothService.bluetoothGatt);
        // A disconnection from the module reaches the screen as the service's disconnected
        // broadcast.
        module.notifyDisconnection(MODULE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("藍芽已斷開", state(activity));
    }
}
