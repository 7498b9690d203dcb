/*
 * Talks to a body-composition scale over a BLE connection, sends it the user's profile and turns
 * the one measurement frame it notifies back into a comma-separated result. After connecting, the
 * callback chain goes from service discovery to characteristic discovery to enabling
 * notifications, and then on to updateUser, which queues a 12-byte user frame. Outgoing frames
 * wait in a FIFO that is drained one packet per write result. Incoming notifications are
 * reassembled in a shared buffer until the length announced in the header has arrived. The buffer
 * is then parsed and uploaded, and a 2 s timer ends the connection.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale;

import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICStreamBuffer;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;
import cn.galvilio.icdevicemanager.notify.worker.model.upload.ICWUUploadDataExModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ICInbodyH20Worker extends ICBaseWorker {

    /**
     * Stops the pending disconnect timer before base teardown, so its callback cannot call
     * cancelConnect on a released worker.
     */
    public void dealloc() {
        if (_timer != null) {
            _timer.stop();
            _timer = null;
        }
        super.dealloc();
    }

    /**
     * Resets the write queue and reassembly state before connecting. Everything after this is
     * driven by the connection callbacks.
     */
    public void initWorker() {
        _isWriteWithResp = true;
        _isWriting = false;
        _writeDatas = new ArrayList<>();
        _writeIndex = 0;
        _alldata = new byte[280];
        _alldataLen = 0;
        _readLen = 0;

        connect();
    }

    /**
     * Wraps a packet list in a write object with event id 0 and queues it.
     */
    private void addWriteDatasNoEventId(List<byte[]> list) {
        ICBleWriteDataObject writeDataObject = new ICBleWriteDataObject();
        writeDataObject.eventId = 0;
        writeDataObject.datas = list;

        addWriteDatas(writeDataObject);
    }

    /**
     * Queues the entry. In with-response mode, sending starts only when the queue was empty and no
     * write is in flight; later entries wait for onWriteResult to reach writeNext. Without
     * response, the first packet of the head entry is written at once.
     */
    private void addWriteDatas(ICBleWriteDataObject writeDataObject) {
        if (writeDataObject == null || writeDataObject.datas.size() == 0) {
            ICLoggerHandler.logWarn(device.macAddr, "write data is empty");
            return;
        }

        // The size is taken before the add, so a zero here means the new entry is the only one
        // queued.
        int writeCount = _writeDatas.size();

        _writeDatas.add(writeDataObject);

        if(_isWriteWithResp && !_isWriting && writeCount == 0){
            _writeIndex = 0;
            List<byte[]> list = _writeDatas.get(0).datas;
            _isWriting = true;

            writeData(list.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
        else if(!_isWriteWithResp){
            byte[] data = _writeDatas.get(0).datas.get(0);
            writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Advances through the packets of the head entry and drops the entry once all its packets are
     * sent. For example, with queue [A (2 packets), B (1 packet)], the result for A[0] moves to
     * index 1 and writes A[1]. The result for A[1] reaches index 2, which removes A and writes
     * B[0]. The result for B[0] removes B, and _isWriting stays false.
     */
    private void writeNext() {
        if (_writeDatas.size() == 0) {
            _writeIndex = 0;
            _isWriting = false;
            return;
        }
        _writeIndex++;
        _isWriting = false;
        List<byte[]> list = _writeDatas.get(0).datas;
        if (_writeIndex >= list.size()) {
            _writeIndex = 0;
            _writeDatas.remove(0);
            if (_writeDatas.size() != 0) {
                list = _writeDatas.get(0).datas;
            } else {
                list = null;
            }
        }

        if (list != null) {
            _isWriting = true;
            writeData(list.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * Wraps a measure step and its payload in the extended upload model and posts it as
     * UploadDataEx.
     */
    private void postUploadData(ICConstant.ICMeasureStep step, Object data) {
        ICWUUploadDataExModel model = new ICWUUploadDataExModel();
        model.step = step;
        model.model = data;
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadDataEx, model);
    }

    private static final String SERVICE_UUID = "6E400001-B5A3-F393-E0A9-E50E24DCCA9E";
    private static final String CHARACTERISTICS_WRITE_UUID = "6E400002-B5A3-F393-E0A9-E50E24DCCA9E";
    private static final String CHARACTERISTICS_NOTIFY_UUID = "6E400003-B5A3-F393-E0A9-E50E24DCCA9E";


    /**
     * Disconnect timer, armed after a complete measurement has been uploaded.
     */
    ICTimer _timer;

    private void handlePacketData(byte[] data, String characteristic) {

        if (data == null) {
            return;
        }
        // A packet starting with 0x02 0x48 begins a new frame. Bytes 2 and 3 each carry six bits
        // offset by 0x0a, low part first, and 4 is added. For example, 0x14 and 0x0c give 10 + (2
        // << 6) + 4 = 142 expected bytes.
        if (data.length >= 4 && data[0] == (byte) 0x02 && data[1] == (byte) 0x48) {
            _alldataLen = ((data[2] - 0x0a) & 0x3f) + (((data[3] - 0x0a) & 0x3f) << 6) + 4;
            _alldata = new byte[248];
            _readLen = 0;
            // A header packet larger than the buffer zeroes the expected length, so the
            // continuation check below then ignores the rest of that frame.
            if (data.length > _alldata.length) {
                _alldataLen = 0;
                return;
            }
            System.arraycopy(data, 0, _alldata, 0, data.length);
            _readLen += data.length;
            ICLoggerHandler.logError(getClass().getSimpleName(), "readlen=" + _readLen + ", all_len=" + _alldataLen);
        } else {
            // Continuation packets count only after a header has announced more than 100 bytes.
            // Stray packets after a reset (length 0) are dropped here.
            if (_alldataLen <= 100) {
                return;
            }
            // A packet that would run past the buffer discards the partial frame instead of
            // overflowing arraycopy.
            if (_readLen < 0 || _readLen + data.length > _alldata.length) {
                _alldataLen = 0;
                _readLen = 0;
                return;
            }
            System.arraycopy(data, 0, _alldata, _readLen, data.length);
            _readLen += data.length;
            ICLoggerHandler.logError(getClass().getSimpleName(), "readlen=" + _readLen + ", all_len=" + _alldataLen);
            if (_readLen >= _alldataLen) {
                ICStreamBuffer stream = ICStreamBuffer.createWithData(_alldata);
                stream.SetLittleEndian(true);
                // Skips the first 6 bytes, then reads little-endian shorts scaled by 1/10. Height
                // is truncated to int, so raw 1705 gives 170. The last field is two bytes read as
                // tens and units, so 3 then 5 gives 35.
                stream.Skip(6);
                int height = (int) (stream.ReadShort() / 10.0);
                double weight = stream.ReadShort() / 10.0;
                double intracellular = stream.ReadShort() / 10.0;
                double extracellular = stream.ReadShort() / 10.0;
                double age = stream.ReadByte() * 10 + stream.ReadByte();

                // The fields come in this order: height, weight, the user's sex ordinal, the
                // user's age, intracellular, extracellular and the two-byte value, then entries 31
                // to 40 of the list below. Every field, including the last, ends with a comma.
                StringBuffer buffer = new StringBuffer();
                buffer.append(height + ",");
                buffer.append(weight + ",");
                buffer.append(userInfo.sex.ordinal() + ",");
                buffer.append(userInfo.age + ",");
                buffer.append(intracellular + ",");
                buffer.append(extracellular + ",");
                buffer.append(age + ",");

                // Reads 41 shorts. Indexes 16 to 20 are divided by 1000, index 3 by 100 and all
                // others by 10, so raw 1234 at index 17 becomes 1.234.
                List<Double> list = new ArrayList<>();
                for (int i = 0; i < 41; i++) {
                    int raw = stream.ReadShort();
                    double value;
                    if (i == 16 || i == 17 || i == 18 || i == 19 || i == 20) {
                        value = raw / 1000.0;
                    } else if (i == 3) {
                        value = raw / 100.0;
                    } else {
                        value = raw / 10.0;
                    }
                    list.add(value);
                }

                double _data5 = list.get(31);
                double _data6 = list.get(32);
                double _data7 = list.get(33);
                double _data8 = list.get(34);
                double _data9 = list.get(35);
                double _data10 = list.get(36);
                double _data11 = list.get(37);
                double _data12 = list.get(38);
                double _data17 = list.get(39);
                double _sub2 = list.get(40);
                buffer.append(_data5 + ",");
                buffer.append(_data6 + ",");
                buffer.append(_data7 + ",");
                buffer.append(_data8 + ",");
                buffer.append(_data9 + ",");
                buffer.append(_data10 + ",");
                buffer.append(_data11 + ",");
                buffer.append(_data12 + ",");
                buffer.append(_data17 + ",");
                buffer.append(_sub2 + ",");

                ICLoggerHandler.logError(getClass().getSimpleName(), "upload data: " + buffer.toString());

                HashMap<String, Object> ret = new HashMap<>();
                ret.put("data", buffer.toString());
                ret.put("type", 1048576);

                // Reassembly state is cleared before posting, so the next header starts from an
                // empty buffer.
                _alldataLen = 0;
                _readLen = 0;
                _alldata = new byte[248];

                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, ret);

                // Any earlier timer is stopped first, so only one is pending. Two seconds after
                // the upload it stops itself and cancels the connection.
                if (_timer != null) {
                    _timer.stop();
                    _timer = null;
                }
                _timer = ICTimer.create(2000, new ICTimer.ICTimerCallBack() {
                    @Override
                    public void onCallBack() {
                        _timer.stop();
                        cancelConnect();
                    }
                });
                _timer.start();
            }

        }
    }

    /**
     * A connect leads to service discovery. Any other state ends the worker and reports a
     * disconnect.
     */
    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState state, Exception error) {
        if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
        } else {
            postWorkerOver();
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        postWorkerOver();
    }

    /**
     * The discovered list and any error are ignored, and discovery always goes on to the
     * characteristics of SERVICE_UUID.
     */
    @Override
    public void onDiscoverServices(final List<String> services, final Exception error) {
        discoverCharacteristics(SERVICE_UUID);
    }

    @Override
    public void onDiscoverCharacteristics(final String serviceUUID, final List<ICBleCharacteristicModel> characteristics, final Exception error) {
        setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
    }

    /**
     * Every write result, success or failure, advances the queue. Without this call, queued frames
     * after the first would never be sent.
     */
    @Override
    public void onWriteResult(final String serviceUUID, final ICBleCharacteristicModel characteristic, final Exception error) {
        writeNext();
    }

    /**
     * Every notification goes to reassembly, whichever characteristic it came from.
     */
    @Override
    public void onUploadData(final byte[] data, final String serviceUUID, final ICBleCharacteristicModel characteristic, final Exception error) {
        handlePacketData(data, characteristic.characteristic);
    }

    /**
     * Acts only once notifications are confirmed on the notify characteristic of this service. It
     * blocks the callback thread for 160 ms before queuing the user frame, then reports the device
     * as connected.
     */
    @Override
    public void onUpdateNotificationState(final String serviceUUID, final ICBleCharacteristicModel characteristic, final Exception error) {
        if (!serviceUUID.equalsIgnoreCase(SERVICE_UUID)) {
            return;
        }
        if (!characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_NOTIFY_UUID)) {
            return;
        }

        _isWriteWithResp = true;

        try {
            Thread.sleep(160);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        updateUser();

        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
    }

    /**
     * Builds a 12-byte frame. Bytes 0 and 1 repeat the header that incoming frames use. Bytes 2 to
     * 5 are fixed, byte 6 is 1 for male and 0 otherwise, and byte 7 is the age. Bytes 8 and 9 hold
     * the height in mm, high byte first: 170 cm gives 1700 = 0x06A4, so 0x06 then 0xA4. Byte 10 is
     * the checksum and byte 11 is 3.
     */
    public void updateUser() {

        int heightMm = userInfo.height * 10;
        byte[] userFrame = new byte[12];

        userFrame[0] = 2;
        userFrame[1] = 72;

        userFrame[2] = 16;
        userFrame[3] = 10;
        userFrame[4] = 72;
        userFrame[5] = 67;
        userFrame[6] = (byte) (userInfo.sex == ICConstant.ICSexType.ICSexTypeMale ? 1 : 0);
        userFrame[7] = (byte) (int) userInfo.age;
        userFrame[8] = (byte) ((heightMm & 0xff00) >> 8);
        userFrame[9] = (byte) (heightMm & 0x00ff);

        // checksum over bytes 1..9
        byte check = 0;
        for (int i = 1; i < userFrame.length - 2; i++) {
            check += userFrame[i];
        }
        // The byte sum wraps modulo 256. Its low six bits plus 0x0a use the same offset encoding
        // as the header length bytes, so low bits 0x25 become 0x2f.
        userFrame[10] = (byte) ((check & 0x3f) + 0x0a);
        userFrame[11] = 3;

        List<byte[]> list = new ArrayList<>();
        list.add(userFrame);
        addWriteDatasNoEventId(list);
    }

    /**
     * The base class runs first, so that userInfo already holds the new values when the frame is
     * built.
     */
    @Override
    public void onUpdateUserInfo(final ICUserInfo userInfo, final ICUserInfo oldUserInfo) {
        super.onUpdateUserInfo(userInfo, oldUserInfo);
        updateUser();
    }


    /**
     * _isWriting is true while a with-response packet waits for its result. _writeDatas is the
     * FIFO of entries, and _writeIndex is the packet position inside the head entry.
     */
    private boolean _isWriting;
    boolean _isWriteWithResp;
    private ArrayList<ICBleWriteDataObject> _writeDatas;
    private Integer _writeIndex;

    /**
     * These hold the reassembly buffer, the total length announced by the header and the number of
     * bytes copied so far.
     */
    byte[] _alldata;
    int _alldataLen;
    int _readLen;
}
