/*
 * Runs a Bluetooth LE ruler device: it connects, discovers one service, enables notifications on
 * that service's notify characteristic, and turns the text arriving there into ruler readings
 * posted as upload events. Incoming bytes collect in _uploadData and are split on carriage
 * returns. Complete frames go to the protocol handler, and each decoded reading is compared with
 * the last one kept in _rulerData so that only changes are posted. A disconnect or any Bluetooth
 * state change ends the worker, and every setting command is answered as not supported.
 */
package cn.galvilio.icdevicemanager.manager.worker.ruler;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICStreamBuffer;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICRulerData;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ICRulerGemWorker extends ICBaseWorker {
    private static final String SERVICE_UUID = "0783B03E-8535-B5A0-7140-A304D2495CB7";    // 服务UUID
    private static final String CHARACTERISTICS_WRITE_UUID = "0783B03E-8535-B5A0-7140-A304D2495CBA";    // 写特征UUID
    private static final String CHARACTERISTICS_NOTIFY_UUID = "0783B03E-8535-B5A0-7140-A304D2495CB8";    // 通知特征UUID
    /**
     * Only stopped and cleared in the shown code, on dealloc and on a disconnect.
     */
    private ICTimer _delayTimer;
    private ICBleProtocol _protocolHandler;
    private boolean _bFirstUpload;
    private boolean _bStabilized;
    /**
     * Last posted reading, created on the first type 0 frame; each new frame is compared with it
     * to decide whether to post.
     */
    private ICRulerData _rulerData;
    /**
     * Holds the bytes after the last carriage return, so a frame split across two notifications is
     * joined on the next upload.
     */
    private ICStreamBuffer _uploadData;

    @Override
    public void initWorker() {
        _bFirstUpload = true;
        _bStabilized = false;
        _uploadData = ICStreamBuffer.createWithSize(64);
        // The protocol version selects how this ruler's frames are decoded and how its commands
        // are encoded.
        _protocolHandler = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerRulerGem);
        // Connecting comes last, so the buffer and handler exist before any callback can reach
        // onUploadData.
        connect();
    }

    @Override
    public void dealloc() {
        if (_delayTimer != null) {
            _delayTimer.stop();
            _delayTimer = null;
        }

        super.dealloc();
    }

    private void handlePacketData(byte[] packetData, String notifyCharacter) {
        // Decodes the whole joined buffer from offset 0, so one call can return several frames.
        List<Map<String, Object>> decodeArray = _protocolHandler.decodeData(packetData, 0);
        for (Map<String, Object> decodeDic : decodeArray) {
            ICLoggerHandler.logInfo(self.device.getMacAddr(), "decode data:%s", ICCommon.convertDictToString(decodeDic));
            Integer type = (Integer) decodeDic.get("type");
            // Only type 0 entries are readings; other types are logged above and otherwise
            // ignored.
            if (type == 0) {
                int frameState = (Integer) decodeDic.get("state");
                Double distance_in = (Double) decodeDic.get("inch");
                Double distance_cm = (Double) decodeDic.get("cm");
                Integer distance_mm = (Integer) decodeDic.get("mm");
                Integer unitType = (Integer) decodeDic.get("unit");
                Integer measureMode = (Integer) decodeDic.get("mode");
                if (_rulerData == null) {
                    _rulerData = new ICRulerData();
                }
                boolean stabilized = false;
                if (frameState == 1) {
                    stabilized = true;
                }
                ICConstant.ICRulerUnit unit = ICConstant.ICRulerUnit.ICRulerUnitInch;
                // Unit code 0 means centimetres; any other code is treated as inches.
                if (unitType == 0) {
                    unit = ICConstant.ICRulerUnit.ICRulerUnitCM;
                } else {
                    unit = ICConstant.ICRulerUnit.ICRulerUnitInch;
                }
                // A unit change reported by the device is stored in userInfo and posted as a type
                // 2 event before the reading. This lets the reading below be tagged with the new
                // unit.
                if (self.userInfo.rulerUnit != unit) {
                    self.userInfo.rulerUnit = unit;
                    Map<String, Object> map = new HashMap<>();
                    map.put("type", 2);
                    map.put("unit", unit);
                    self.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, map);
                }
                // A stabilized reading within 0.001 cm of the stored one is not posted again; later
                // frames in the same packet are still examined.
                if (_rulerData.isStabilized && Math.abs(_rulerData.distance_cm - distance_cm) < 0.001f) {
                    continue;
                }

                boolean update = false;
                // A reading is posted when the stable flag flips or the distance moves more than
                // 0.001 cm. For example, a stored unstable 25.5 followed by a stable 25.5 is
                // posted once, and a second stable 25.5 is then skipped by the check above.
                if (_rulerData.isStabilized != stabilized) {
                    update = true;
                }
                if (Math.abs(distance_cm - _rulerData.distance_cm) > 0.001f) {
                    update = true;
                }

                if (update) {
                    _rulerData.isStabilized = stabilized;
                    _rulerData.distance_in = distance_in;
                    _rulerData.distance_cm = distance_cm;
                    // Distance in hundredths of a centimetre, truncated by the int cast: 25.5 cm
                    // gives 2550.
                    _rulerData.distance = (int) (distance_cm*100);

                    // Uses the userInfo unit, which was synced with this frame's unit a few lines
                    // above.
                    _rulerData.unit = self.userInfo.rulerUnit;
                    // Mode, precisions and body part are fixed here and do not depend on the
                    // decoded mode field.
                    _rulerData.mode = ICConstant.ICRulerMeasureMode.ICRulerMeasureModeLength;
                    _rulerData.precision_in = 2;
                    _rulerData.precision_cm = 1;
                    _rulerData.partsType = ICConstant.ICRulerBodyPartsType.ICRulerPartsTypeShoulder;
                    _rulerData.time = System.currentTimeMillis() / 1000;
                }
                if (update) {
                    self.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _rulerData.clone());
                }
            }
        }
        // Logs the raw bytes as hex only when nothing at all could be decoded.
        if (decodeArray.size() == 0) {
            ICLoggerHandler.logWarn(self.device.getMacAddr(), "decode failed:%s", ICCommon.byte2hex(packetData));
        }
    }

    /**
     * Sends the unit code as protocol command 3, writing only the first encoded packet, without
     * response.
     */
    private void updateUnit(ICConstant.ICRulerUnit unit) {
        ICLoggerHandler.logInfo(device.getMacAddr(), "update weight unit:%s", unit);

        Map<String, Object> map = new HashMap<>();
        map.put("unit", unit.getValue());

        List<byte[]> encodeArray = _protocolHandler.encodeData(map, 3);
        writeData(encodeArray.get(0), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
    }

    /**
     * Sends the body part code as protocol command 2, writing only the first encoded packet,
     * without response.
     */
    private void updateBodyPartsType(ICConstant.ICRulerBodyPartsType type) {
        ICLoggerHandler.logInfo(device.getMacAddr(), "update body parts type type:%s", type);

        Map<String, Object> map = new HashMap<>();
        map.put("type", type.getValue());

        List<byte[]> encodeArray = _protocolHandler.encodeData(map, 2);
        writeData(encodeArray.get(0), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
    }

    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        // Any adapter state change ends the worker, whatever the new state is.
        postWorkerOver();
    }

    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState connectState, Exception e) {
        if (connectState == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            // Connection is followed by service discovery, then characteristic discovery, then
            // notification setup.
            discoverServices();
        } else {
            if (_delayTimer != null) {
                _delayTimer.stop();
                _delayTimer = null;
            }
            _bStabilized = false;
            postWorkerOver();
            // The worker is marked over before listeners receive the disconnect event.
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    @Override
    public void onDiscoverServices(List<String> serviceList, Exception e) {
        // Ignores the returned list and error and always asks for this ruler's service.
        discoverCharacteristics(SERVICE_UUID);
    }

    @Override
    public void onDiscoverCharacteristics(final String serviceUUID, List<ICBleCharacteristicModel> characteristicList, Exception e) {
        if (serviceUUID.equalsIgnoreCase(SERVICE_UUID)) {
            // Notifications are enabled before Connected is posted, so readings can flow once
            // listeners see the connection.
            setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);

            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
        }
    }

    @Override
    public void onUploadData(byte[] data, String serviceUUID, ICBleCharacteristicModel characteristic, Exception e) {
        if (serviceUUID.equalsIgnoreCase(SERVICE_UUID)) {
            // 按'\r'拆分数据帧，未以'\r'结尾的最后一段留到下次拼接
            _uploadData.WriteData(data);
            String srcString = new String(_uploadData.GetBuffer());
            List<String> nodeArray = new ArrayList<>();
            String[] pieces = srcString.split("\r");
            // A buffer holding only carriage returns splits into an empty array; the method then
            // returns and the buffer is left as it is.
            if (pieces.length == 0) {
                return;
            }
            for (String piece : pieces) {
                if (piece.length() > 0) {
                    nodeArray.add(piece);
                }
            }
            ICStreamBuffer streamBuffer = ICStreamBuffer.createWithSize(64);
            // Every node except the last is a complete frame, because a later carriage return
            // followed it.
            for (int i = 0; i < nodeArray.size() - 1; i ++) {
                String frame = nodeArray.get(i);
                streamBuffer.WriteData(frame.getBytes());
                streamBuffer.WriteByte((byte) '\r');
            }

            _uploadData.Clear();
            String lastStr = nodeArray.get(nodeArray.size() - 1);
            // For "A\rB\rC" the frame "A\rB\r" is decoded now and "C" is kept for the next upload.
            // For "A\rB\r", split drops the trailing empty string, so "B" is complete and is
            // appended with its carriage return.
            if (srcString.charAt(srcString.length() - 1) != '\r') {
                _uploadData.WriteData(lastStr.getBytes());
            } else {
                streamBuffer.WriteData(lastStr.getBytes());
                streamBuffer.WriteByte((byte) '\r');
            }
            // Only whole, carriage-return-terminated frames reach the decoder.
            handlePacketData(streamBuffer.GetBuffer(), characteristic.characteristic);
        }
    }

    @Override
    public void onSettingCmdEvent(Integer messageId, ICSettingPublishEvent.ICSettingPublishCode code, Object model) {
        // Every setting command is rejected as unsupported, whatever its code or model.
        self.postFeedBackSettingEvent(messageId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
    }

}
