package cn.galvilio.icdevicemanager.manager.worker.base;

import cn.galvilio.icdevicemanager.notify.ICNotificationCenter;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.global.ICGPublishEvent;

import java.util.HashMap;

/**
 * OTA模块适配基类
 */
public class ICBaseOTAWorker extends ICBaseWorker {

    /**
     * 延时写数据: blocks the calling thread for delay ms, then writes.
     */
    public void writeData(byte[] data, String service, String characteristic, ICBlePWriteDataModel.ICBlePWriteDataType type, int delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        writeData(data, service, characteristic, type);
    }

    /**
     * 发全局事件
     */
    public void postGlobalEvent(ICGPublishEvent.ICGPublishEventType type, HashMap<String, Object> model) {
        ICNotificationCenter.post(ICGPublishEvent.create(type, model));
    }
}
