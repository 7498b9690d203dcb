/*
 * Payload of a write command: the bytes, the target service and characteristic, and whether the
 * write waits for the device's response.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.publish;

public class ICBlePWriteDataModel extends ICBlePBaseModel {
    public enum ICBlePWriteDataType {
        ICBlePWriteDataTypeWriteWithResponse,
        ICBlePWriteDataTypeWriteWithoutResponse,
    }

    public String service;
    public String characteristic;
    public byte[] data;
    public ICBlePWriteDataType type;
}
