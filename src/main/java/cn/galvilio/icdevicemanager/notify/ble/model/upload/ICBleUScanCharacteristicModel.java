/*
 * Lists the characteristics discovered in one service, with an MTU size that may be null because
 * it is boxed.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.upload;

import java.util.List;

public class ICBleUScanCharacteristicModel extends ICBleUBaseModel {
    public String service;
    public List<ICBleCharacteristicModel> characteristics;
    public Integer mtuSize;
}
