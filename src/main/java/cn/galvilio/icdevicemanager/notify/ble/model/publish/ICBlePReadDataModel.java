/*
 * Names the service and characteristic whose value a read command asks for.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.publish;

public class ICBlePReadDataModel extends ICBlePBaseModel {
    public String service;
    public String characteristic;
}
