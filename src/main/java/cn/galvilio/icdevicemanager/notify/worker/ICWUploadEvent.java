/*
 * Carries a worker's report about one device. The report is either a lifecycle change (connected,
 * disconnected, reconnect needed, worker finished) or uploaded data such as measurements, step
 * data, device information, history or signal strength. create copies its five arguments straight
 * into public fields. The class of model depends on type, and error can carry a failure alongside
 * the report.
 */
package cn.galvilio.icdevicemanager.notify.worker;

import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.notify.ICBaseEvent;

/**
 * Worker -> manager event.
 */
public class ICWUploadEvent extends ICBaseEvent {

    public enum ICWUploadEventType {
        ICWUploadEventTypeConnected,//已连接
        ICWUploadEventTypeDisConnected,//已断开
        ICWUploadEventTypeReConnect,//需重连
        ICWUploadEventTypeUploadData,//上报数据
        ICWUploadEventTypeUploadDataEx,//上报测量步骤数据
        ICWUploadEventTypeUploadDeviceInfo,//上报设备信息
        ICWUploadEventTypeUploadHistoryData,//上报历史数据
        ICWUploadEventTypeUploadRSSI,//上报rssi
        ICWUploadEventTypeWorkerOver,//worker结束
    }

    /**
     * Copies the arguments without checks, so any field may be null.
     */
    public static ICWUploadEvent create(ICWUploadEventType type, ICDevice device, String identifier, Object model, Exception error) {
        ICWUploadEvent event = new ICWUploadEvent();
        event.type = type;
        event.device = device;
        event.identifier = identifier;
        event.model = model;
        event.error = error;
        return event;
    }

    public ICWUploadEventType type;
    public ICDevice device;
    public String identifier;
    public Object model;
    public Exception error;
}
