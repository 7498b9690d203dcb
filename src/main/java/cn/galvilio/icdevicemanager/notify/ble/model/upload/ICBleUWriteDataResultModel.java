/*
 * Reports the result of a write to a characteristic in the named service.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.upload;

public class ICBleUWriteDataResultModel extends ICBleUBaseModel {
    public String service;
    public ICBleCharacteristicModel characteristic;
}
