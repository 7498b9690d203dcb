package cn.galvilio.icdevicemanager.notify.ble.model;

import cn.galvilio.icdevicemanager.notify.ICBaseEvent;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUBaseModel;

public class ICBleUploadEvent extends ICBaseEvent {
    /**
     * All upload kinds share one class, so one subscription receives every kind and must branch on
     * type.
     */
    public enum ICBleUploadEventType {
        ICBleUploadEventTypeStateChanged,
        ICBleUploadEventTypeScanDevice,
        ICBleUploadEventTypeSearch,
        ICBleUploadEventTypeConnectChanged,
        ICBleUploadEventTypeDiscoverService,
        ICBleUploadEventTypeDiscoverCharacteristic,
        ICBleUploadEventTypeSetNotify,
        ICBleUploadEventTypeReadData,
        ICBleUploadEventTypeWriteData,
        ICBleUploadEventTypeReadRSSI,
        ICBleUploadEventTypeRequestMTU,
    }

    /**
     * Copies the arguments without checks, so any field, including error and model, may be null.
     */
    public static ICBleUploadEvent create(ICBleUploadEventType type, String identifier, ICBleUBaseModel model, Exception error) {
        ICBleUploadEvent event = new ICBleUploadEvent();
        event.error = error;
        event.type = type;
        event.model = model;
        event.identifier = identifier;
        return event;
    }

    public ICBleUploadEventType type;
    public String identifier;
    public ICBleUBaseModel model;
    public Exception error;
}
