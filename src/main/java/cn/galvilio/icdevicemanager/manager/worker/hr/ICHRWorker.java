/*
 * Connects to a heart-rate device over BLE and turns each notified packet into an upload event
 * carrying the beat rate. Callbacks drive the setup in order: connecting triggers service
 * discovery, then characteristic discovery on service 0x180D, then enabling notifications on
 * characteristic 0x2A37. A failure at any of these steps cancels the connection. _isConnected
 * makes the Connected event go out once and decides how setting commands are answered. A queue of
 * write batches with a packet cursor sends packets one at a time to characteristic 0xFFB1.
 */
package cn.galvilio.icdevicemanager.manager.worker.hr;

import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ICHRWorker extends ICBaseWorker {

    private static final String SERVICE_UUID = "0000180D-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_NOTIFY_UUID = "00002A37-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_UUID = "0000FFB1-0000-1000-8000-00805F9B34FB";

    /**
     * Set only after notifications are first enabled; until then every setting command is answered
     * as failed.
     */
    boolean _isConnected;
    /**
     * Index of the next packet to send within the batch at the head of _writeDatas; it is reset to
     * 0 whenever that head batch is finished or the queue drains.
     */
    private int _writeIndex;
    private ArrayList<ICBleWriteDataObject> _writeDatas;
    private ICTimer _delayTimer;
    private boolean _isWriting;
    @Override
    public void initWorker() {
        _isConnected = false;
        _isWriting = false;
        _writeDatas = new ArrayList<ICBleWriteDataObject>();
        _writeIndex = 0;
        this.connect();
    }

    @Override
    public void dealloc() {
        if(_delayTimer != null) {
            _delayTimer.stop();
            _delayTimer = null;
        }
        super.dealloc();
    }

    /**
     * Wraps a packet list in a batch with event id 0 and queues it.
     */
    private void addWriteDatasNoEventId(List<byte[]> datas) {
        ICBleWriteDataObject batch = new ICBleWriteDataObject();
        batch.eventId = 0;
        batch.datas = datas;
        addWriteDatas(batch);
    }

    /**
     * Starts sending only when the queue was empty and no write is in progress; otherwise the
     * batch waits until writeNext reaches it. An empty or null batch is logged and dropped.
     */
    private void addWriteDatas(ICBleWriteDataObject batch) {
        if(batch == null || batch.datas.size() == 0) {
            ICLoggerHandler.logWarn(device.macAddr, "write data is empty");
            return;
        }
        int oldSize = _writeDatas.size();
        _writeDatas.add(batch);
        if(!_isWriting && oldSize == 0){
            _writeIndex = 0;
            List<byte[]> datas = _writeDatas.get(0).datas;
            _isWriting = true;
            this.writeData(datas.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * Advances the cursor in the head batch, and moves to the next batch once the current one is
     * used up. Example: one batch of two packets: packet 0 goes out first; the first call here
     * sends packet 1; the second call finds index 2 >= 2, removes the batch, finds the queue empty
     * and leaves _isWriting false.
     */
    private void writeNext(){
        int size = _writeDatas.size();
        if (size == 0) {
            _writeIndex = 0;
            _isWriting = false;
            return;
        }

        _writeIndex += 1;
        // Cleared before choosing the next packet so that it stays false when nothing is left to
        // send.
        _isWriting = false;

        List<byte[]> data = _writeDatas.get(0).datas;
        if (_writeIndex >= data.size()) {
            _writeIndex = 0;
            _writeDatas.remove(0);
            if (_writeDatas.size() != 0) {
                data = _writeDatas.get(0).datas;
            } else {
                data = null;
            }
        }
        if (data != null) {
            _isWriting = true;
            this.writeData(data.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }
    @Override
    public void onWriteResult(String service, ICBleCharacteristicModel characteristic, Exception e) {

    }

    /**
     * Reads the value from a 0x2A37 measurement. {0x00, 0x48} reads byte 1 and gives 72, a
     * one-byte packet {0x9C} gives 156 after masking, and an empty packet gives 0.
     */
    private void handlePacketData(byte[] data, String characteristic) {
        // a single byte is the value itself, otherwise the value follows the flags byte
        int heartRate = data.length == 1 ? data[0] : (data.length >= 2 ? data[1] : 0);
        // Java bytes are signed, so without the mask any rate above 127 would come out negative.
        heartRate = heartRate & 0xff;
        HashMap<String, Object> reading = new HashMap<>();
        reading.put("hr", heartRate);
        reading.put("type", 0x180D);
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, reading);
    }

    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        this.postWorkerOver();
    }

    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState state, Exception exception) {
        if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected)
        {
            this.discoverServices();
        }
        else
        {
            // The delay timer is stopped here as well as in dealloc, so it cannot fire after the
            // link is gone.
            if (_delayTimer != null) {
                _delayTimer.stop();
                _delayTimer = null;
            }
            this.postWorkerOver();
            this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    @Override
    public void onDiscoverServices(List<String> services, Exception exception) {
        // A discovery error or a null service list ends the connection attempt instead of going on
        // to characteristic discovery.
        if(exception != null || services == null) {
            cancelConnect();
            return;
        }
        discoverCharacteristics(SERVICE_UUID);
    }

    @Override
    public void onDiscoverCharacteristics(String service, List<ICBleCharacteristicModel> characteristics, Exception exception) {
        if(exception != null) {
            cancelConnect();
            return;
        }

        setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
    }

    @Override
    public void onUpdateNotificationState(String service, ICBleCharacteristicModel characteristic, Exception exception) {
        super.onUpdateNotificationState(service, characteristic, exception);
        if(exception != null) {
            cancelConnect();
            return;
        }

        // Later notification-state updates return here, so the Connected event is posted only
        // once.
        if(_isConnected) {
            return;
        }
        _isConnected = true;
        this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);

    }

    @Override
    public void onUploadData(byte[] data, String service, ICBleCharacteristicModel characteristic, Exception exception) {
        // The service UUID is compared without regard to case, so upper- and lower-case forms of
        // 0x180D both match.
        if(service.equalsIgnoreCase(SERVICE_UUID)) {
            this.handlePacketData(data, characteristic.characteristic);
        }
    }

    @Override
    public void onSettingCmdEvent(Integer eventCode, ICSettingPublishEvent.ICSettingPublishCode type, Object data) {
        if(_isConnected == false) {
            this.postFeedBackSettingEvent(eventCode, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
            return;
        }

        // Once connected, every setting type is reported as unsupported.
        this.postFeedBackSettingEvent(eventCode, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
    }

    @Override
    public void stop() {
        // In broadcast mode there is no connection to tear down, so the worker stops scanning and
        // finishes without calling the base stop.
        if(scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            bStop = true;
            stopScan();
            postWorkerOver();
        } else {
            if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
                // Notifications are disabled only while connected.
                setNotify(false, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
            }

            try {
                // Blocks the calling thread for 150 ms between disabling notifications and the
                // base stop.
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            super.stop();
        }
    }
}
