/*
 * Drives a BLE ruler over a connection. After connecting, it discovers service FEB0, enables
 * notifications on FEB2, writes the user's unit and a shoulder body-part setting to FEB1, then
 * reports the device as connected. Notification bytes flow from onUploadData through the protocol
 * handler into handlePacketData. That method turns each decoded reading of package type 0x07 into
 * an ICRulerData and posts it only when stability, distance or body part differ from the previous
 * reading. Unit and body-part changes from the app or from user info are encoded and written back
 * to the device.
 */
package cn.galvilio.icdevicemanager.manager.worker.ruler;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICRulerData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ICRulerWorker extends ICBaseWorker {
    private static final String SERVICE_UUID = "0000FEB0-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_NOTIFY_UUID = "0000FEB2-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_UUID = "0000FEB1-0000-1000-8000-00805F9B34FB";
    private ICBleProtocol _protocolHandler;
    /**
     * Last reading, created lazily on the first 0x07 packet and kept between packets as the
     * baseline for change detection; events carry _rulerData.clone() rather than this instance.
     */
    private ICRulerData _rulerData;
    private boolean _bStabilized;
    /**
     * True until the first reading with a nonzero part type is processed, so that one reading can
     * be dropped when it is a zero-length shoulder measurement.
     */
    private boolean _bFirstUpload;
    private ICTimer _delayTimer;

    @Override
    public void initWorker() {
        _bFirstUpload = true;
        _bStabilized = false;
        // Created before connect() because both the setup writes after connection and all incoming
        // notification data go through this handler.
        _protocolHandler = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerRuler);
        connect();
    }

    @Override
    public void dealloc() {
        // Stops and drops the timer before base cleanup so it cannot outlive the worker.
        if (_delayTimer != null) {
            _delayTimer.stop();
            _delayTimer = null;
        }
        super.dealloc();
    }

    /**
     * Only a Perfect packet is decoded; Error and VerifyError are only logged, and any other
     * status causes no action.
     */
    private void handlePacketData(ICBleProtocolPacketData packetData, String characteristic) {
        if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "packet data error");
        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            // Only the first decoded map is used; an empty list logs the raw bytes in hex instead.
            List<Map<String, Object>> datas = _protocolHandler.decodeData(packetData.data, 0);
            if (datas.size() > 0) {
                Map<String, Object> data = datas.get(0);
                // The decoded map must carry package_type, and for 0x07 also state, distance (a
                // Double) and type; a missing key throws when it is unboxed.
                Integer package_type = (Integer) data.get("package_type");
                ICLoggerHandler.logInfo(device.getMacAddr(), "decode data:%s", ICCommon.convertArrayToString(datas));
                if (package_type == 0x07) {
                    Integer state = (Integer) data.get("state");
                    double dis = (Double) data.get("distance");
                    Integer type = (Integer) data.get("type");
                    if (_rulerData == null) {
                        _rulerData = new ICRulerData();
                    }
                    // State 1 means stable; any other value is treated as unstable.
                    boolean isStabilized = state == 1;
                    // Type 0 returns before anything is compared or stored, so it neither posts
                    // nor clears the first-reading flag, although _rulerData may already have been
                    // created.
                    if (type == 0) {
                        return;
                    }
                    // The raw distance is in the user's ruler unit and the other unit is derived
                    // from it: with CM and dis 100, distance_in is 39.37008; with inches and dis
                    // 10, distance_cm is 25.4.
                    double distance_in = dis, distance_cm = dis;
                    if (userInfo.rulerUnit == ICConstant.ICRulerUnit.ICRulerUnitCM) {
                        // cm
                        distance_in = dis * 0.3937008;
                    } else {
                        // in
                        distance_cm = dis * 2.54;
                    }
                    if (_bFirstUpload) {
                        _bFirstUpload = false;
                        // Only the first usable reading can be skipped, and only when it is a
                        // shoulder reading under 0.001 cm; the flag is cleared first, so a second
                        // zero shoulder reading is processed normally.
                        if (distance_cm < 0.001f && type == ICConstant.ICRulerBodyPartsType.ICRulerPartsTypeShoulder.getValue()) {
                            return;
                        }
                    }
                    boolean change = false;
                    if (_rulerData.isStabilized() != isStabilized) {
                        change = true;
                    }
                    // The new centimetre value is compared with the stored one, which went through
                    // prettyFloatPrecision last time; a difference above 0.001 counts as a change.
                    if (Math.abs(distance_cm - _rulerData.distance_cm) > 0.001f) {
                        change = true;
                    }
                    // A null part type marks the very first reading, which always counts as a
                    // change; the part type is set again further down for every reading.
                    if (_rulerData.getPartsType() == null) {
                        change = true;
                        _rulerData.setPartsType(ICConstant.ICRulerBodyPartsType.valueOf(type));
                    } else if (_rulerData.getPartsType().getValue() != type) {
                        change = true;
                    }
                    _rulerData.setStabilized(isStabilized);
                    _rulerData.distance_in = ICCommon.prettyFloatPrecision(distance_in, 1);
                    _rulerData.distance_cm = ICCommon.prettyFloatPrecision(distance_cm, 1);
                    // The cast binds to distance_in before the division, so 39.4 in gives
                    // (int)39.4 = 39, then 39 / 12 = 3 ft, and distance_ft_in = 39.4 - 36 = 3.4
                    // in.
                    _rulerData.distance_ft = (int) _rulerData.distance_in / 12;
                    _rulerData.distance_ft_in = _rulerData.distance_in - _rulerData.distance_ft * 12;
                    // Hundredths of a centimetre, taken from the value before prettyFloatPrecision
                    // and truncated by the cast, e.g. 100 cm gives 10000.
                    _rulerData.distance = (int) (distance_cm * 100);
                    _rulerData.unit = userInfo.rulerUnit;
                    _rulerData.mode = ICConstant.ICRulerMeasureMode.ICRulerMeasureModeLength;
                    _rulerData.precision_in = 1;
                    _rulerData.precision_cm = 1;
                    _rulerData.setPartsType(ICConstant.ICRulerBodyPartsType.valueOf(type));
                    _rulerData.setTime(System.currentTimeMillis() / 1000);
                    // Every field above is refreshed on each reading, but an event is posted only
                    // on a change, so repeated identical readings post once.
                    if (change) {
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _rulerData.clone());
                    }
                }
            } else {
                ICLoggerHandler.logWarn(device.getMacAddr(), "decode failed:%s", ICCommon.byte2hex(packetData.data));
            }
        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "verify data error");
        }
    }

    /**
     * Encodes the unit under key "unit" with encode type 3 and writes only the first encoded
     * packet, without waiting for a response.
     */
    private void updateUnit(ICConstant.ICRulerUnit unit) {
        ICLoggerHandler.logInfo(device.getMacAddr(), "update weight unit:%s", unit);
        Map<String, Object> data = new HashMap<>();
        data.put("unit", unit.getValue());
        List<byte[]> packets = _protocolHandler.encodeData(data, 3);
        writeData(packets.get(0), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
    }

    /**
     * Same pattern as updateUnit with key "type" and encode type 2; nothing is stored locally,
     * because the stored part type follows the readings the device sends back.
     */
    private void updateBodyPartsType(ICConstant.ICRulerBodyPartsType type) {
        ICLoggerHandler.logInfo(device.getMacAddr(), "update body parts type type:%s", type);
        Map<String, Object> data = new HashMap<>();
        data.put("type", type.getValue());
        List<byte[]> packets = _protocolHandler.encodeData(data, 2);
        writeData(packets.get(0), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
    }

    // Overwritten method from parent class
    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        // Any Bluetooth adapter state change ends the worker.
        postWorkerOver();
    }

    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState state, Exception e) {
        // A connected state starts service discovery; every other state stops the delay timer,
        // clears the stable flag, ends the worker and then reports the disconnect.
        if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
        } else {
            if (_delayTimer != null) {
                _delayTimer.stop();
                _delayTimer = null;
            }
            _bStabilized = false;
            postWorkerOver();
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    @Override
    public void onDiscoverServices(List<String> services, Exception error) {
        discoverCharacteristics(SERVICE_UUID);
    }

    @Override
    public void onDiscoverCharacteristics(String service, List<ICBleCharacteristicModel> characteristics, Exception error) {
        // Results for other services are ignored; notifications are enabled before the setting
        // writes, and the connected event follows both.
        if (service.equalsIgnoreCase(SERVICE_UUID)) {
            // 发送通知
            setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
            // 同步数据
            updateUnit(userInfo.rulerUnit);
            updateUnit(userInfo.rulerUnit);
            updateBodyPartsType(ICConstant.ICRulerBodyPartsType.ICRulerPartsTypeShoulder);
            updateBodyPartsType(ICConstant.ICRulerBodyPartsType.ICRulerPartsTypeShoulder);

            // 设备连接成功
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
        }
    }

    @Override
    public void onUploadData(byte[] data, String service, ICBleCharacteristicModel characteristic, Exception error) {
        if (service.equalsIgnoreCase(SERVICE_UUID)) {
            // addData takes the raw notification bytes and returns the status and data that
            // handlePacketData dispatches on.
            ICBleProtocolPacketData packetData = _protocolHandler.addData(data);
            handlePacketData(packetData, characteristic.characteristic);
        }
    }

    @Override
    public void onUpdateUserInfo(ICUserInfo newInfo, ICUserInfo oldInfo) {
        super.onUpdateUserInfo(newInfo, oldInfo);
        // The base class handles the update first; a write goes to the device only when the ruler
        // unit actually differs.
        if (newInfo.rulerUnit != oldInfo.rulerUnit) {
            updateUnit(newInfo.rulerUnit);
        }
    }

    @Override
    public void onSettingCmdEvent(Integer taskID, ICSettingPublishEvent.ICSettingPublishCode key, Object value) {
        if (key == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetRulerUnit) {
            ICConstant.ICRulerUnit unit = (ICConstant.ICRulerUnit) value;
            // The unit is stored in userInfo before writing, so later readings convert with it;
            // success is reported right after the write call, with no reply from the device.
            userInfo.rulerUnit = unit;
            this.updateUnit(userInfo.rulerUnit);
            this.self.postFeedBackSettingEvent(taskID, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (key == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetRulerBodyPartsType) {
            ICConstant.ICRulerBodyPartsType type = (ICConstant.ICRulerBodyPartsType) value;
            this.updateBodyPartsType(type);
            this.self.postFeedBackSettingEvent(taskID, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else {
            // Any other setting key is answered as not supported.
            this.self.postFeedBackSettingEvent(taskID, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }
}
