/*
 * Pairs a characteristic's identifier with the property bits reported for it.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.upload;

public class ICBleCharacteristicModel {
    public String characteristic;
    /**
     * Bit mask of ICBleUBaseModel.ICBleCharacteristicProperty values.
     */
    public Integer property;
}
