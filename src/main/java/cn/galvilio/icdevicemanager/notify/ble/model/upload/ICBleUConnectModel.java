/*
 * Bluetooth-layer report carrying a device's new connection state.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.upload;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

public class ICBleUConnectModel extends ICBleUBaseModel {
    public ICConstant.ICDeviceConnectState state;
}
