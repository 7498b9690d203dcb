/*
 * Empty base type that marks an object as a Bluetooth command payload.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.publish;

public class ICBlePBaseModel {
}
