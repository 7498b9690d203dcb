/*
 * Names a characteristic within a service and whether its notifications should be on.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.publish;

public class ICBlePSetNotifyModel extends ICBlePBaseModel {
    public String service;
    public String characteristic;
    public boolean enable;
}
