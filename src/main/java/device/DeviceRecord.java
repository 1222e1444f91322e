/*
 * One scan row: name, address and signal strength. Serializable so it can travel as an Intent
 * extra, as the tests read it under GET_DEVICE.
 */
package device;

import java.io.Serializable;

/**
 *      DeviceRecord ==> 掃描到的一個藍芽裝置（名稱、位址、訊號強度）
 */

public final class DeviceRecord implements Serializable {
    public String name;
    public String address;
    public int rssi;

    public DeviceRecord(String deviceName, String deviceAddress, int deviceRssi) {
        name = deviceName;
        address = deviceAddress;
        rssi = deviceRssi;
    }
}
