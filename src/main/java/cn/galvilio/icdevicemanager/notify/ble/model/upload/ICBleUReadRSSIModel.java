/*
 * Reports one signal-strength reading, as answered to an RSSI read.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.upload;

public class ICBleUReadRSSIModel extends ICBleUBaseModel {
    public int rssi;
}
