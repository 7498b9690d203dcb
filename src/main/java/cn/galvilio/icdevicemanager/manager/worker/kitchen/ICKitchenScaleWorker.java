/*
 * Drives a Bluetooth LE kitchen scale through one service that has a notify characteristic and a
 * write characteristic. initWorker builds the kitchen-scale protocol handler and connects. A
 * successful connection leads to service discovery, then characteristic discovery, which writes
 * the stored unit, enables notifications and posts a connected event. Incoming notifications are
 * buffered by the protocol handler, and each complete packet is decoded into either a unit report
 * or a weight reading; a reading updates one reused ICKitchenScaleData and is posted as a clone
 * only when something changed. Setting events map to helpers that each encode one command packet,
 * write it without response, and then report feedback.
 */
package cn.galvilio.icdevicemanager.manager.worker.kitchen;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICKitchenScaleData;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
* 秤工作类
* */
public class ICKitchenScaleWorker extends ICBaseWorker {
    /**
     * Readings arrive on the FFB2 notify characteristic and every command goes to FFB1, both under
     * the FFB0 service.
     */
    private static final String SERVICE_UUID = "0000FFB0-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_NOTIFY_UUID = "0000FFB2-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_UUID = "0000FFB1-0000-1000-8000-00805F9B34FB";

    /**
     * Created in initWorker; onUploadData and every command helper call it without a null check,
     * so it must exist before any data or setting event arrives.
     */
    private ICBleProtocol _protocolHandler; // 蓝牙协议处理器
    private boolean _bWriteUser;
    /**
     * Created lazily on the first weight packet and then reused; its previous fields are what the
     * change check in handlePacketData compares against.
     */
    private ICKitchenScaleData _weightData; // 秤数据
    private boolean _bStabilized;
    /**
     * Sent as "device_type" in every command map built below.
     */
    private Integer _deviceType; //设备类型

    /**
     * {@inheritDoc}
     */
    @Override
    public void initWorker() {
        _bWriteUser = false;
        _bStabilized = false;
        _deviceType = 4;
        _protocolHandler = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerKitchenScale);
        // Called last so the protocol handler already exists when connection callbacks start.
        connect();
    }


    @Override
    public void dealloc() {
        super.dealloc();

    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        // Any adapter state change ends the worker, whatever the new state is.
        postWorkerOver();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState state, Exception error) {
        // Only the Connected state continues to discovery; any other state clears the stable flag,
        // ends the worker and reports a disconnection.
        if(state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected){
            discoverServices();
        } else {
            _bStabilized = false;
            postWorkerOver();
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDiscoverServices(List<String> services, Exception error) {
        // Only the scale service is requested; the discovered list and the error are not checked.
        discoverCharacteristics(SERVICE_UUID);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDiscoverCharacteristics(String service, List<ICBleCharacteristicModel> characteristics, Exception error) {
        // The unit is written before notifications are enabled, so the scale is set to
        // userInfo.kitchenUnit before readings are reported, and Connected is posted only after
        // both calls are issued.
        if(service.equalsIgnoreCase(SERVICE_UUID)) {
            updateUnit(userInfo.kitchenUnit);
            setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onUploadData(byte[] data, String service, ICBleCharacteristicModel characteristic, Exception error) {
        if(service.equalsIgnoreCase(SERVICE_UUID)) {
            // addData buffers fragments and returns a packet whose status tells handlePacketData
            // whether a full frame is ready.
            handlePacketData(_protocolHandler.addData(data), characteristic.characteristic);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSettingCmdEvent(Integer eventId, ICSettingPublishEvent.ICSettingPublishCode type, Object model) {
        // Starts as Failed, so an unrecognised type is reported as Failed; each known type
        // switches to Success after its write call returns.
        ICConstant.ICSettingCallBackCode code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed;
        if(type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetKitchenScaleUnit) {
            // The model is cast directly, so a model of the wrong type throws ClassCastException
            // and no feedback is posted.
            ICConstant.ICKitchenScaleUnit unit = (ICConstant.ICKitchenScaleUnit) model;
            updateUnit(unit);
            code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
        } else if(type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetKitchenScaleTareWeight) {
            setTare();
            code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
        } else if(type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetKitchenScalePowerOff) {
            powerOff();
            code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
        } else if(type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetKitchenScaleWeight) {
            Integer weight = (Integer) model;
            setWeight(weight);
            code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
        } else if(type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetKitchenScaleCMD) {
            // The map must carry a "type" key holding an ICKitchenScaleNutritionFactType and a
            // "value" key holding an Integer.
            Map<String, Object> command = (Map<String, Object>) model;
            ICConstant.ICKitchenScaleNutritionFactType scaleNutritionFactType = (ICConstant.ICKitchenScaleNutritionFactType)command.get("type");
            Integer value = (Integer) command.get("value");
            setCommand(value,scaleNutritionFactType);
            code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
        }

        // Posted for handled and unhandled types alike.
        postFeedBackSettingEvent(eventId, code);
    }

    // 处理蓝牙协议数据
    private void handlePacketData(ICBleProtocolPacketData packetData, String characteristics) {
        if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "packet data error");
        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            // Decoding starts at offset 0, and only the first decoded map is used.
            List<Map<String, Object>> results = _protocolHandler.decodeData(packetData.data, 0);
            if (results.size() > 0) {
                Map<String, Object> result = results.get(0);
                Integer packageType = (Integer) result.get("package_type");
                ICLoggerHandler.logInfo(device.getMacAddr(), "decode data:%s", ICCommon.convertArrayToString(results));
                // 0xcc carries only a unit; the raw Integer is forwarded when it is present and
                // not above the Oz unit's value.
                if (packageType == 0xcc) {
                    Integer reportedUnit = (Integer) result.get("unit");
                    if(reportedUnit != null && reportedUnit <= ICConstant.ICKitchenScaleUnit.ICKitchenScaleUnitOz.getValue()) {
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, reportedUnit);
                    }
                } else if (packageType == 0xca || packageType == 0xce) {
                    // These casts unbox map values, so a missing weight key throws
                    // NullPointerException.
                    Integer precision = (Integer) result.get("precision");
                    Integer type = (Integer) result.get("type");
                    double weight = (double) result.get("weight");
                    int weight_lb = (int) result.get("weight_lb");
                    double weight_lb_oz = (double) result.get("weight_lb_oz");
                    double weight_ml = (double) result.get("weight_ml");
                    double weight_fl_oz = (double) result.get("weight_fl_oz");
                    // The user's unit is used unless type is 1; in that case the packet supplies
                    // its own unit.
                    Integer unit = userInfo.kitchenUnit.getValue();
                    if (type == 1) {
                        unit = (Integer) result.get("unit");
                    }
                    if (_weightData == null) {
                        _weightData = new ICKitchenScaleData();
                    }
                    boolean bChange = false;
                    boolean bStabilized = false;
                    // 0xca marks a stable reading; 0xce leaves the reading unstable.
                    if (packageType == 0xca) {
                        // stable
                        bStabilized = true;
                    }
                    // The stable flag, the gram value and the unit are each checked for a change.
                    // For example, a stored stable 100.0 g followed by a stable 100.0005 g in the
                    // same unit differs by 0.0005, which is under 0.001, so nothing is posted.
                    if (_weightData.isStabilized() != bStabilized) {
                        bChange = true;
                    }
                    if (Math.abs(weight - _weightData.value_g) > 0.001f) {
                        bChange = true;
                    }
                    // The stored unit is compared with userInfo.kitchenUnit, not with the packet's
                    // unit, so a type-1 unit that differs from the user's unit counts as a change
                    // on every packet.
                    if (_weightData.getUnit() != userInfo.kitchenUnit) {
                        bChange = true;
                    }

                    // Fields are overwritten even when nothing is posted, so the next comparison
                    // uses the latest reading.
                    _weightData.isStabilized = bStabilized;
                    _weightData.unit = ICConstant.ICKitchenScaleUnit.value(unit);
                    _weightData.unitType = 2;
                    _weightData.value_g = weight;
                    _weightData.value_lb = weight_lb;
                    _weightData.value_lb_oz = weight_lb_oz;
                    _weightData.value_ml = weight_ml;
                    _weightData.value_fl_oz = weight_fl_oz;
                    _weightData.precision = precision;
                    // Stored as whole seconds since the epoch.
                    _weightData.time = (System.currentTimeMillis()/1000);

                    if(bChange) {
                        // A clone is posted, not the reused instance that the next packet will
                        // overwrite.
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                    }
                }
            } else {
                ICLoggerHandler.logWarn(device.getMacAddr(), "decode failed:%s", ICCommon.byte2hex(packetData.data));
            }
        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusImperfect) {

        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "verify data error");
        }
    }

    // 设置秤的单位
    private void updateUnit(ICConstant.ICKitchenScaleUnit unit) {
        // The unit is stored in userInfo first, so later weight packets and the change check use
        // the new unit even before the scale confirms it.
        userInfo.kitchenUnit = unit;
        ICLoggerHandler.logInfo(device.getMacAddr(), "update unit=%s", unit);
        HashMap<String, Object> params = new HashMap<>();
        params.put("device_type", _deviceType);
        params.put("unit", unit.getValue());
        // Encodes command kind 3; only the first encoded packet is sent.
        byte[] data = _protocolHandler.encodeData(params, 3).get(0);
        writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
    }

    private void setWeight(Integer weight) {
        ICLoggerHandler.logInfo(device.getMacAddr(), "update weight=%d", weight);
        HashMap<String, Object> params = new HashMap<>();
        params.put("device_type", _deviceType);
        params.put("weight", weight);
        // Encodes command kind 5 with the given weight; only the first packet is sent.
        byte[] data = _protocolHandler.encodeData(params, 5).get(0);
        writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
    }

    // 设置营养物质分析类型
    private void setCommand(Integer value, ICConstant.ICKitchenScaleNutritionFactType type) {
        ICLoggerHandler.logInfo(device.getMacAddr(), "update command=%s, value=%d", type, value);
        // Sugar uses 0xE0; every other type uses 0xb1 plus its enum ordinal, so ordinal 2 gives
        // 0xb3. Reordering the enum constants therefore changes the codes that are sent.
        int commandType = 0xb1;
        if(type == ICConstant.ICKitchenScaleNutritionFactType.ICKitchenScaleNutritionFactTypeSugar) {
            commandType = 0xE0;
        }else {
            commandType += type.ordinal();
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("device_type", _deviceType);
        params.put("value", value);
        params.put("type", commandType);
        // Encodes command kind 1 with the computed type code and the value.
        byte[] data = _protocolHandler.encodeData(params, 1).get(0);
        writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
    }

    // 秤关机
    private void powerOff(){
        ICLoggerHandler.logInfo(device.getMacAddr(), "power off");
        HashMap<String, Object> params = new HashMap<>();
        params.put("device_type", _deviceType);
        // Encodes command kind 4, which needs only the device type.
        byte[] data = _protocolHandler.encodeData(params, 4).get(0);
        writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
    }

    // 设置去皮
    private void setTare(){
        ICLoggerHandler.logInfo(device.getMacAddr(), "tare");
        HashMap<String, Object> params = new HashMap<>();
        params.put("device_type", _deviceType);
        // Encodes command kind 2, which needs only the device type.
        byte[] data = _protocolHandler.encodeData(params, 2).get(0);
        writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
    }



}
