/*
 * Reports the local Bluetooth state, such as powered on or unauthorized.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.upload;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

public class ICBleUStateModel extends ICBleUBaseModel {
    public ICConstant.ICBleState state;
}
