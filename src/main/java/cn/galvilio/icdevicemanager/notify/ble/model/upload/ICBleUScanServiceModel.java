/*
 * Lists the service identifiers that a device reported during discovery.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.upload;

import java.util.List;

public class ICBleUScanServiceModel extends ICBleUBaseModel {
    public List<String> services;
}
