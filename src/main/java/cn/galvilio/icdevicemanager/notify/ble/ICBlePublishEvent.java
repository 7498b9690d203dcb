/*
 * Describes one command for the Bluetooth layer: the action, the device identifier it concerns,
 * and the data it needs. create fills all three public fields at once without checks. The class of
 * model follows from the type, so model has to be read as the class its type implies.
 */
package cn.galvilio.icdevicemanager.notify.ble;

import cn.galvilio.icdevicemanager.notify.ICBaseEvent;

/**
 * Worker -> BLE command event.
 */
public class ICBlePublishEvent extends ICBaseEvent {

    public enum ICBlePublishEventType {
        ICBlePublishEventTypeStartScan,//开始扫描
        ICBlePublishEventTypeStopScan,//停止扫描
        ICBlePublishEventTypeConnect,//连接
        ICBlePublishEventTypeDisconnect,//断开连接
        ICBlePublishEventTypeDiscoverService,//获取Service
        ICBlePublishEventTypeDiscoverCharacteristic,//获取特征
        ICBlePublishEventTypeSetNotify,//配置通知
        ICBlePublishEventTypeWriteValue,//写数据
        ICBlePublishEventTypeReadValue,//读数据
        ICBlePublishEventTypeReadRSSI,//读rssi
        ICBlePublishEventTypeRequestMTU,//设置MTU
        ICBlePublishEventTypePostAdv,//发广播
    }

    /**
     * The model is untyped: an ICBlePBaseModel, an Integer (MTU), a byte[] (advertisement) or null.
     */
    public static ICBlePublishEvent create(ICBlePublishEventType type, String identifier, Object model) {
        ICBlePublishEvent event = new ICBlePublishEvent();
        event.type = type;
        event.identifier = identifier;
        event.model = model;
        return event;
    }

    public ICBlePublishEventType type;
    public String identifier;
    public Object model;
}
