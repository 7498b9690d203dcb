/*
 * Reports notification setup for a characteristic in the named service.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.upload;

public class ICBleUSetNotifyModel extends ICBleUBaseModel {
    public String service;
    public ICBleCharacteristicModel characteristic;
}
