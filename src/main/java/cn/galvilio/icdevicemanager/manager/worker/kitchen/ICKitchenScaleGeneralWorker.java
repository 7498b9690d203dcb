/*
 * Connects to a kitchen scale over BLE service 0xFFB0, feeds notified bytes through a packet
 * protocol handler, and turns decoded packets into upload events and acknowledgement writes. Setup
 * runs as a chain of callbacks: connect, service discovery, characteristic discovery, enabling
 * notifications, and sending user info, which is command 0xD0 carrying the current time and the
 * UTC offset. The scale must report its device info in packet type 0xA0 before any other packet is
 * acted on; until then each decoded packet causes user info to be sent again. Weight packets
 * (0xA6) update one ICKitchenScaleData that is kept across packets, and a copy is posted only when
 * stability, weight or unit has changed. Setting commands become 0xD2 writes, and acknowledgements
 * become 0xD1 writes.
 */
package cn.galvilio.icdevicemanager.manager.worker.kitchen;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICKitchenScaleData;
import cn.galvilio.icdevicemanager.model.device.ICKitchenDeviceInfoExt;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class ICKitchenScaleGeneralWorker extends ICBaseWorker {
    //0xffb0
    private static final String SERVICE_UUID = "0000FFB0-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_NOTIFY_UUID = "0000FFB2-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_UUID = "0000FFB1-0000-1000-8000-00805F9B34FB";
    /**
     * Reassembles notified fragments into packets, decodes them and encodes outgoing commands;
     * addData returns a packet only when its status is Perfect.
     */
    private ICBleProtocol _protocolHandler;
    /**
     * Last reading, kept between packets so the next one can be compared with it; created lazily
     * on the first weight packet.
     */
    private ICKitchenScaleData _weightData;
    /**
     * Device type sent in every encoded command; initWorker sets it to 64.
     */
    private Integer _deviceType;
    /**
     * Decoded 0xA0 packet; it stays null until the scale reports it, and weight handling reads
     * funInfo.unitType from it.
     */
    private Map<String, Object> deviceInfoDict;
    private ICKitchenDeviceInfoExt deviceInfoExt;
    private boolean _bStabilized;
    private boolean _bWriteUser;

    @Override
    public void initWorker() {
        _bWriteUser = false;
        _bStabilized = false;
        _deviceType = 64;
        _protocolHandler = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerKitchenScaleGeneral);
        this.connect();
    }

    @Override
    public void dealloc() {
        super.dealloc();
    }

    /**
     * Only packets with Perfect status are decoded. Error and verify failures are logged, and
     * imperfect packets are ignored while the handler waits for more bytes.
     */
    private void handlePacketData(ICBleProtocolPacketData packetData, String characteristic) {
        if(packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError) {
            ICLoggerHandler.logWarn(this.device.getMacAddr(), "packet data error");
        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            // Only the first decoded result is used, and its package_type selects the branch
            // below.
            List<Map<String, Object>> results  = _protocolHandler.decodeData(packetData.data, 0, deviceInfoDict);
            if(results.size() > 0) {
                Map<String, Object> result = results.get(0);
                int package_type = (Integer) result.get("package_type");
                ICLoggerHandler.logInfo(this.device.getMacAddr(), "decode data:%s", ICCommon.convertArrayToString(results));

                if(package_type == 0xA0) {
                    // Stored before the null check that follows, so a 0xA0 packet continues
                    // through the method, and every later packet is handled against this device
                    // info.
                    deviceInfoDict = result;
                    // Acknowledges the device-info packet with an app reply of status 1.
                    setAppReply(0xA0, 1);
                }
                // Without device info no other packet type can be handled, so user info is sent
                // again to prompt the scale to report it.
                if(deviceInfoDict == null) {
                    setUserInfo();
                    return;
                }

                if (package_type == 0xA1){
                    Integer state = (Integer) result.get("state");
                    Integer cmd = (Integer) result.get("cmd");
                    if(cmd == 0xD0) {
                        int succ = 1;
                        if(state == 0xfe) {
                            succ = 0;
                        }
                    } else if(cmd == 0xD2 ) {

                    }
                } else if (package_type == 0xA6) {
                    int value_mg = (int) result.get("weight_mg");
                    double value_g = (double) result.get("weight_g");
                    double value_ml = (double) result.get("weight_ml");
                    double value_oz = (double) result.get("weight_oz");
                    int value_lb = (int) result.get("weight_lboz_lb");
                    double value_lb_oz = (double) result.get("weight_lboz_oz");
                    double value_ml_milk = (double) result.get("weight_ml_milk");
                    double value_fl_oz = (double) result.get("weight_floz_us");
                    double value_fl_oz_uk = (double) result.get("weight_floz_uk");
                    double value_fl_oz_milk = (double) result.get("weight_floz_milk_us");
                    double value_fl_oz_milk_uk = (double) result.get("weight_floz_milk_uk");

                    int precision_g = (int) result.get("precision_g");
                    int precision_ml = (int) result.get("precision_ml");
                    int precision_lboz = (int) result.get("precision_lboz");
                    int precision_oz = (int) result.get("precision_oz");
                    int precision_ml_milk = (int) result.get("precision_ml_milk");
                    int precision_floz_us = (int) result.get("precision_floz_us");
                    int precision_floz_uk = (int) result.get("precision_floz_uk");
                    int precision_floz_milk_us = (int) result.get("precision_floz_milk_us");
                    int precision_floz_milk_uk = (int) result.get("precision_floz_milk_uk");
                    int unit = (int) result.get("unit");
                    int state = (int) result.get("state");
                    int flag = (int) result.get("flag");
                    int isTare = (int) result.get("isTare");

                    // When the scale reports a unit different from the user's, the user's unit is
                    // updated and the raw unit number is posted as its own upload event before the
                    // weight is handled.
                    if(unit != userInfo.kitchenUnit.getValue()) {
                        userInfo.kitchenUnit = ICConstant.ICKitchenScaleUnit.value(unit);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, unit);
                    }

                    // An empty scale is never treated as stable: weight 0 with state 1 is forced
                    // to unstable.
                    if(value_mg == 0 && state == 1) {
                        state = 0;
                    }

                    if(_weightData == null) {
                        _weightData = new ICKitchenScaleData();
                    }

                    boolean bChanged = false;

                    boolean bStabilized = (state == 1);
                    if(_weightData.isStabilized() != bStabilized) {
                        bChanged = true;
                    }

                    // value_mg and the stored value are both ints, so this test is true for any
                    // change in milligrams.
                    if (Math.abs(value_mg - _weightData.value_mg) >= 1) {
                        bChanged = true;
                    }

                    // userInfo.kitchenUnit was already updated above, so this compares the new
                    // unit with the unit in the last posted reading.
                    if(_weightData.getUnit() != userInfo.kitchenUnit) {
                        bChanged = true;
                    }

                    // deviceInfoDict must hold a funInfo map with an integer unitType; if either
                    // is missing this cast or unboxing throws.
                    int unitType = (int) ((HashMap) deviceInfoDict.get("funInfo")).get("unitType");
                    _weightData.isStabilized = bStabilized;
                    _weightData.unit = ICConstant.ICKitchenScaleUnit.value(unit);
                    _weightData.unitType = unitType;
                    _weightData.isTare = (isTare == 1);
                    _weightData.isNegative = (flag == 1);
                    // Default precision is the lb:oz one; the switch below replaces it for unit
                    // numbers 0 to 7, and any other unit keeps this value.
                    _weightData.precision = precision_lboz;
                    _weightData.precision_g = precision_g;
                    _weightData.precision_ml = precision_ml;
                    _weightData.precision_lboz = precision_lboz;
                    _weightData.precision_oz = precision_oz;
                    _weightData.precision_ml_milk = precision_ml_milk;
                    _weightData.precision_floz_us = precision_floz_us;
                    _weightData.precision_floz_uk = precision_floz_uk;
                    _weightData.precision_floz_milk_us = precision_floz_milk_us;
                    _weightData.precision_floz_milk_uk = precision_floz_milk_uk;

                    switch (unit) {
                        case 0:
                            _weightData.precision = precision_g;
                            break;
                        case 1:
                            _weightData.precision = precision_ml;
                            break;
                        case 2:
                            _weightData.precision = precision_lboz;
                            break;
                        case 3:
                            _weightData.precision = precision_oz;
                            break;
                        case 4:
                            _weightData.precision = 0;
                            break;
                        case 5:
                            _weightData.precision = precision_ml_milk;
                            break;
                        case 6:
                            _weightData.precision = precision_floz_us;
                            break;
                        case 7:
                            _weightData.precision = precision_floz_milk_uk;
                            break;
                    }

                    _weightData.value_mg = value_mg;
                    _weightData.value_g = value_g;
                    _weightData.value_oz = value_oz;
                    _weightData.value_lb = value_lb;
                    _weightData.value_lb_oz = value_lb_oz;
                    _weightData.value_ml = value_ml;
                    _weightData.value_ml_milk = value_ml_milk;
                    _weightData.value_fl_oz = value_fl_oz;
                    _weightData.value_fl_oz_uk  = value_fl_oz_uk;
                    _weightData.value_fl_oz_milk = value_fl_oz_milk;
                    _weightData.value_fl_oz_milk_uk = value_fl_oz_milk_uk;
                    // Time of the reading in whole seconds since the epoch.
                    _weightData.time = System.currentTimeMillis() / 1000;

                    // Example: last posted 1500 mg stable in grams, next packet 1500 mg stable in
                    // grams, so nothing is posted; next packet 1502 mg, so a new copy is posted.
                    // The copy means a later packet does not change an event already posted.
                    if(bChanged) {
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                    }

                } else if(package_type == 0xA8) {
                    // Packet type 0xA8 is only acknowledged with status 1; nothing is posted for
                    // it.
                    setAppReply(0xA8, 1);
                }
            } else {
                ICLoggerHandler.logWarn(this.device.getMacAddr(), "decode failed:%s", ICCommon.byte2hex(packetData.data));
            }
        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusImperfect) {

        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError) {
            ICLoggerHandler.logWarn(this.device.getMacAddr(), "verify data error");
        }
    }

    /**
     * Builds command 0xD0 from the device type, the time as int seconds and the raw offset of the
     * default time zone in seconds; for a UTC+8 zone the offset is 28800. Only the first encoded
     * packet is written.
     */
    private void setUserInfo() {
        ICLoggerHandler.logInfo(this.device.getMacAddr(), "set user info");
        int time = (int) (System.currentTimeMillis() / 1000);
        // getRawOffset leaves out daylight saving, so the offset sent does not change with summer
        // time.
        int utc_offset = TimeZone.getDefault().getRawOffset() / 1000;
        HashMap<String, Object> params = new HashMap<>();
        params.put("device_type", _deviceType);
        params.put("time", time);
        params.put("utc_offset", utc_offset);
        byte[] data = _protocolHandler.encodeData(params, 0xD0).get(0);
        this.writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
    }

    /**
     * Writes command 0xD2. The type codes used by onSettingCmdEvent are 0 for tare, 1 for power
     * off, 2 for unit, 3 for weight and 0xFF for factory reset.
     */
    private void setSetting(Integer type, int param) {

        ICLoggerHandler.logInfo(this.device.getMacAddr(), "set setting=%d, param=%d", type, param);
        HashMap<String, Object> params = new HashMap<>();
        params.put("device_type", _deviceType);
        params.put("type", type);
        params.put("param", param);
        byte[] data = _protocolHandler.encodeData(params, 0xD2).get(0);
        this.writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
    }

    /**
     * Writes command 0xD1, which acknowledges the given received packet type with the given
     * status.
     */
    private void setAppReply(Integer type, int status) {
        ICLoggerHandler.logInfo(this.device.getMacAddr(), "set app reply=%d, status=%d", type, status);
        HashMap<String, Object> params = new HashMap<>();
        params.put("device_type", _deviceType);
        params.put("type", type);
        params.put("status", status);
        byte[] data = _protocolHandler.encodeData(params, 0xD1).get(0);
        this.writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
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
            // Clears the stability flag so a later connection does not start from the old value.
            _bStabilized = false;
            this.postWorkerOver();
            this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    @Override
    public void onDiscoverServices(List<String> services, Exception exception) {
        // Goes straight to characteristic discovery; the service list and any exception are not
        // checked.
        this.discoverCharacteristics(SERVICE_UUID);
    }

    @Override
    public void onDiscoverCharacteristics(String service, List<ICBleCharacteristicModel> characteristics, Exception exception) {
        // Connected is posted as soon as the notify request and user info are sent; the worker
        // does not wait for the notification-state result or the 0xA0 reply.
        if(service.equalsIgnoreCase(SERVICE_UUID)) {
            setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
            this.setUserInfo();
            this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
        }
    }

    @Override
    public void onUploadData(byte[] data, String service, ICBleCharacteristicModel characteristic, Exception exception) {
        if(service.equalsIgnoreCase(SERVICE_UUID)) {
            // Fragments are passed to the protocol handler, which decides whether a whole packet
            // is ready.
            ICBleProtocolPacketData packetData = _protocolHandler.addData(data);
            this.handlePacketData(packetData, characteristic.characteristic);
        }
    }

    @Override
    public void onSettingCmdEvent(Integer eventCode, ICSettingPublishEvent.ICSettingPublishCode type, Object data) {
        // Any setting type not handled below is answered as unsupported.
        ICConstant.ICSettingCallBackCode code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport;
        if(type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetKitchenScaleUnit) {
            // The caller must pass an ICKitchenScaleUnit for the unit command and an Integer for
            // the weight command, because data is cast without a check.
            ICConstant.ICKitchenScaleUnit unit = (ICConstant.ICKitchenScaleUnit) data;
            setSetting(2, unit.getValue());
            code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
        } else if(type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetKitchenScaleTareWeight) {
            setSetting(0, 0);
            code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
        } else if(type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetKitchenScalePowerOff) {
            setSetting(1, 0);
            code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
        } else if(type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetKitchenScaleWeight) {
            Integer weight = (Integer)data;
            setSetting(3, weight);
            code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
        } else if(type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetKitchenScaleFactory) {
            setSetting(0xFF, 0);
            code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
        }
        // Success is reported once the write has been issued; the scale's reply is not awaited.
        this.postFeedBackSettingEvent(eventCode, code);
    }

}
