/*
 * Bytes received from a characteristic, with the service and characteristic they came from.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.upload;

public class ICBleUReadDataModel extends ICBleUBaseModel {
    public byte[] data;
    public String service;
    public ICBleCharacteristicModel characteristic;
}
