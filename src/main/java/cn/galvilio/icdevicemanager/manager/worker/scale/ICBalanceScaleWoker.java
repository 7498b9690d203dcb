/*
 * Drives one Bluetooth LE balance or fat scale. It connects, enables notifications on the FFB0
 * service and sends user info, time and unit commands. It then turns decoded notification packets
 * into weight, temperature and coordinate events. Outgoing commands go through a FIFO queue, and
 * only the head command is in flight. Each of its packets is written with response, and the head
 * leaves the queue only when the scale sends an acknowledgement packet, which then starts the next
 * command. Incoming packets go through the protocol handler's addData, and handlePacketData
 * dispatches on the decoded package_type.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICCoordData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ICBalanceScaleWoker extends ICBaseWorker {
    /**
     * All traffic uses this service. Commands are written with response to FFB1, and the scale
     * answers through notifications on FFB2.
     */
    private static final String SERVICE_UUID = "0000FFB0-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_UUID = "0000FFB1-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_NOTIFY_UUID = "0000FFB2-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_READ_UUID = "0000FFB3-0000-1000-8000-00805F9B34FB";
    /**
     * Measurement being built from live packets. It is created on first use with the user's
     * bfa_type and cleared after a stabilized result is posted, so the next measurement starts
     * with a new object.
     */
    private ICWeightData _weightData ;
    private ICTimer _delayTimer;
    private ICBleProtocol _protocolHandler;
    /**
     * Last temperature seen. A stabilized result copies it, so it can carry a value from an
     * earlier packet when the stabilized packet has none.
     */
    private double _temperature;
    /**
     * Pending commands, oldest first. Each entry holds the packets of one encoded command and the
     * setting event id to answer when it is acknowledged.
     */
    private ArrayList<ICBleWriteDataObject> _writeDatas;
    private Integer _writeIndex; // 写索引
    /**
     * True while a packet write is outstanding. It stays false between the last packet of a
     * command and its acknowledgement.
     */
    private boolean _isWriting;
    private boolean _bWriteUser; // whether the user info write has been acknowledged
    /**
     * Set by the first stabilized packet of a measurement and cleared by an on-going packet or a
     * disconnect. While set, repeated stabilized packets are ignored and coordinate packets are
     * posted.
     */
    private boolean _bStabilized;

    /**
     * Resets all queue and measurement state before connecting, so a reused worker starts with an
     * empty queue. The protocol handler must exist before connect(), because the connection
     * callbacks use it.
     */
    @Override
    public void initWorker() {
        ICLoggerHandler.logDebug(getClass().getName(), "scanInfo: " + scanInfo.macAddr);
        _isWriting = false;
        _temperature = 0;
        _writeDatas = new ArrayList<ICBleWriteDataObject>();
        _writeIndex = 0;
        _bWriteUser = false;
        _bStabilized = false;
        _protocolHandler = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerBalanceScale);
        connect();
    }

    /**
     * Stops the delay timer, if one exists, before the base class releases the connection.
     */
    @Override
    public void dealloc() {
        if (_delayTimer != null) {
            _delayTimer.stop();
            _delayTimer = null;
        }
        super.dealloc();
    }


    /**
     * Queues a command whose acknowledgement reports to event id 0, which is the id used for
     * commands sent by the worker itself.
     */
    private void addWriteDatasNoEventId(List<byte[]> datas) {
        ICBleWriteDataObject data = new ICBleWriteDataObject();
        data.eventId = 0;
        data.datas = datas;
        addWriteDatas(data);
    }

    /**
     * Appends a command and starts writing its first packet only when nothing is queued or in
     * flight. Otherwise it waits until the acknowledgements of earlier entries bring it to the
     * head.
     */
    private void addWriteDatas(ICBleWriteDataObject data) {
        if (data == null) {
            return;
        }
        // A command that encoded to no packets is dropped, because writeNext would otherwise index
        // into an empty list.
        if (data.datas.size() == 0) {
            return;
        }
        int oldSize = _writeDatas.size();
        _writeDatas.add(data);
        if (_isWriting || oldSize != 0) {
            return;
        }
        _writeIndex = 0;
        List<byte[]> writedatas = _writeDatas.get(0).datas;
        _isWriting = true;
        writeData(writedatas.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
    }

    /**
     * Called after each write result and after each acknowledgement. It advances _writeIndex
     * within the head command and writes the next packet. When the head runs out of packets, the
     * head stays queued until its acknowledgement arrives.
     */
    private void writeNext() {
        if (_writeDatas.size() == 0) {
            _writeIndex = 0;
            _isWriting = false;
            return;
        }
        // Example: a head command with 2 packets is at index 0. The write result moves the index
        // to 1 and sends packet 1. The next result moves it to 2, which is at least the size, so
        // it resets to 0 and writing pauses.
        _writeIndex++;
        _isWriting = false;

        List<byte[]> writedatas = _writeDatas.get(0).datas;
        if (_writeIndex >= writedatas.size()) {
            writedatas = null;
            _writeIndex = 0;
        }
        if (writedatas != null) {
            _isWriting = true;
            writeData(writedatas.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * Only Perfect packets are decoded. Error and verify errors are logged, and nothing is done
     * for Imperfect ones. Only the first decoded map is used, and its package_type selects among
     * ack, on-going, weight-with-temperature, coordinate and stabilized handling.
     */
    private void handlePacketData(ICBleProtocolPacketData packetData, String characteristic) {
        if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError) {
            ICLoggerHandler.logWarn(this.device.getMacAddr(), "packet data error");
        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            List<Map<String, Object>> decodeDatas = _protocolHandler.decodeData(packetData.data, 0);
            if (decodeDatas.size() > 0) {
                Map<String, Object> decodeData = decodeDatas.get(0);
                Integer packet_type = (Integer) decodeData.get("package_type");
                ICLoggerHandler.logInfo(this.device.getMacAddr(), "decode data:%s", ICCommon.convertArrayToString(decodeDatas));
                if (packet_type == 0xcc) { // write acknowledgement
                    Integer type = (Integer) decodeData.get("type");
                    Integer state = (Integer) decodeData.get("state");
                    ICLoggerHandler.logDebug(ICWeightScaleWoker.class.getName(), "type : " + type + "\t" + state);
                    // An acknowledgement always completes the head command, whatever its type. An
                    // acknowledgement that arrives with an empty queue is ignored.
                    if (_writeDatas.size() > 0) {
                        ICBleWriteDataObject writeObject = _writeDatas.get(0);
                        // Types 2 and 3 fall through into case 4, so all three post feedback with
                        // the same code rule: a state of 0 means failed, and any other state means
                        // success.
                        switch (type) {
                            case 2: {
                            }
                            case 3: {
                            }
                            case 4: {
                                ICConstant.ICSettingCallBackCode code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
                                if (state == 0) {
                                    code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed;
                                }
                                // The Connected event is posted once per worker, on the first
                                // successful type 3 acknowledgement, and not when the link itself
                                // comes up.
                                if (type == 3 && !_bWriteUser && code == ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess) {
                                    _bWriteUser = true;
                                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
                                }
                                postFeedBackSettingEvent(writeObject.eventId, code);
                            }
                            break;
                            default:
                                break;
                        }
                        // Setting -1 before removing the head lets writeNext's increment land on
                        // 0, the first packet of the new head. If the queue is now empty,
                        // writeNext just resets the index.
                        _writeIndex = -1;
                        _writeDatas.remove(0);
                        writeNext();
                    }
                }
                else if (packet_type == 0xce || packet_type == 0xae) { // on-going
                    // Any on-going packet starts a new unstable phase, so the next stabilized
                    // packet will be posted and coordinates stop until then.
                    _bStabilized = false;

                    if (_weightData == null) {
                        _weightData = new ICWeightData();
                        _weightData.bfa_type = userInfo.bfaType;
                    }
                    double weight_kg = (Double)decodeData.get("weight_kg");
                    double weight_lb = (Double)decodeData.get("weight_lb");
                    Integer weight_st = (Integer)decodeData.get("weight_st");
                    double weight_st_lb = (Double)decodeData.get("weight_st_lb");
                    Integer precision = (Integer)decodeData.get("precision");
                    Integer has_temperature =(Integer)decodeData.get("has_temperature");
                    Integer weight_g = (Integer)decodeData.get("weight_g");
                    Integer kg_scale_division = (Integer)decodeData.get("kg_scale_division");
                    Integer lb_scale_division = (Integer)decodeData.get("lb_scale_division");
                    boolean needPost = false;
                    // For 0xce, a change in temperature alone also triggers a post. For 0xae, only
                    // a weight change does.
                    if (packet_type == 0xce) {
                        // Example: a stored 60.00 kg and a packet with 60.00 kg give no post. A
                        // packet with 60.05 kg exceeds 0.0001 and posts.
                        if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f) {
                            needPost = true;
                        }
                        if (has_temperature == 1) {
                            double temperature = (Double)decodeData.get("temperature");
                            if (Math.abs(temperature - _weightData.temperature) > 0.001f) {
                                _temperature = temperature;
                                _weightData.temperature = temperature;
                                needPost = true;
                            }
                        }
                    }
                    else {
                        if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f) {
                            needPost = true;
                        }

                    }
                    // The stored values are updated only when posting, so the next comparison is
                    // against the last posted weight. A clone is posted so that later updates do
                    // not change the sent event.
                    if (needPost) {
                        _weightData.weight_g = weight_g;
                        _weightData.kg_scale_division = kg_scale_division;
                        _weightData.lb_scale_division = lb_scale_division;
                        _weightData.weight_kg = weight_kg;
                        _weightData.weight_lb = weight_lb;
                        _weightData.precision_kg = precision;
                        _weightData.precision_st_lb = precision;
                        _weightData.precision_lb = precision;
                        _weightData.weight_kg = weight_kg;
                        _weightData.weight_lb = weight_lb;
                        _weightData.weight_st = weight_st;
                        _weightData.weight_st_lb = weight_st_lb;
                        _weightData.time = System.currentTimeMillis() / 1000L;
                        _weightData.isStabilized = false;
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                    }
                } else if (packet_type == 0xa9) { // weight with temperature
                    // Temperature is always taken from this packet type and stored even when the
                    // weight is unchanged and nothing is posted. _bStabilized is left unchanged.
                    _temperature = (Double)decodeData.get("temperature");
                    double weight_kg = (Double)decodeData.get("weight_kg");
                    double weight_lb = (Double)decodeData.get("weight_lb");
                    Integer weight_st = (Integer)decodeData.get("weight_st");
                    double weight_st_lb = (Double)decodeData.get("weight_st_lb");
                    int weight_g = (Integer)decodeData.get("weight_g");
                    Integer kg_scale_division = (Integer)decodeData.get("kg_scale_division");
                    Integer lb_scale_division = (Integer)decodeData.get("lb_scale_division");
                    Integer precision = (Integer)decodeData.get("precision");
                    if (_weightData == null) {
                        _weightData = new ICWeightData();
                        _weightData.bfa_type = userInfo.bfaType;
                    }
                    _weightData.temperature = _temperature;
                    if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f) {
                        _weightData.weight_g = weight_g;
                        _weightData.kg_scale_division = kg_scale_division;
                        _weightData.lb_scale_division = lb_scale_division;
                        _weightData.precision_kg = precision;
                        _weightData.precision_st_lb = precision;
                        _weightData.precision_lb = precision;
                        _weightData.weight_kg = weight_kg;
                        _weightData.weight_lb = weight_lb;
                        _weightData.weight_st = weight_st;
                        _weightData.weight_st_lb = weight_st_lb;
                        _weightData.isStabilized = false;
                        _weightData.time = System.currentTimeMillis() / 1000L;
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                    }
                } else if (packet_type == 0xc1) { // coordinates
                    // Coordinates are posted only after a stabilized weight, until the next
                    // on-going packet or a disconnect.
                    if (_bStabilized) {
                        Integer x = (Integer)decodeData.get("x");
                        Integer y = (Integer)decodeData.get("y");
                        ICCoordData coordData = new ICCoordData();
                        coordData.setTime(System.currentTimeMillis() / 1000L);
                        coordData.setX(x);
                        coordData.setY(y);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, coordData);
                    }
                } else if (packet_type == 0xca || packet_type == 0xaa) { // stabilized
                    // The scale can repeat the stabilized packet, and only the first one is
                    // posted.
                    if (_bStabilized) {
                        return;
                    }
                    if (_weightData == null) {
                        _weightData = new ICWeightData();
                        _weightData.bfa_type = userInfo.bfaType;
                    }
                    _bStabilized = true;
                    double weight_kg = (Double)decodeData.get("weight_kg");
                    double weight_lb = (Double)decodeData.get("weight_lb");
                    Integer weight_st = (Integer)decodeData.get("weight_st");
                    double weight_st_lb = (Double)decodeData.get("weight_st_lb");
                    Integer weight_g = (Integer)decodeData.get("weight_g");
                    Integer kg_scale_division = (Integer)decodeData.get("kg_scale_division");
                    Integer lb_scale_division = (Integer)decodeData.get("lb_scale_division");
                    Integer precision = (Integer)decodeData.get("precision");
                    Integer has_temperature =(Integer)decodeData.get("has_temperature");
                    if (has_temperature == 1) {
                        double temperature = (Double)decodeData.get("temperature");
                        if (Math.abs(temperature - _weightData.temperature) > 0.001f) {
                            _temperature = temperature;
                            _weightData.temperature = temperature;
                        }
                    }
                    _weightData.weight_g = weight_g;
                    _weightData.kg_scale_division = kg_scale_division;
                    _weightData.lb_scale_division = lb_scale_division;
                    _weightData.precision_kg = precision;
                    _weightData.precision_st_lb = precision;
                    _weightData.precision_lb = precision;
                    _weightData.weight_kg = weight_kg;
                    _weightData.weight_lb = weight_lb;
                    _weightData.weight_st = weight_st;
                    _weightData.weight_st_lb = weight_st_lb;
                    _weightData.temperature = _temperature;
                    _weightData.isStabilized = true;
                    _weightData.time = System.currentTimeMillis() / 1000L;
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                    // Dropping the object makes the next measurement build a new one, so its
                    // change checks do not compare against this result.
                    _weightData = null;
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
     * Maps the scanned type and link mode to the protocol's device_type. Connect mode gives 3 with
     * temperature and 2 for a fat scale or balance. Other modes give 1 with temperature and 0
     * otherwise. Any other scan type gives 0.
     */
    private Integer getDeviceType() {
        switch (scanInfo.type) {
            case ICDeviceTypeFatScaleWithTemperature:
                if (scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
                    return 3;
                }
                return 1;
            case ICDeviceTypeFatScale:
                if (scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
                    return 2;
                }
                return 0;
            case ICDeviceTypeBalance:
                if (scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
                    return 2;
                }
                return 0;
            default:
                break;
        }
        return 0;
    }

    /**
     * Encodes command 1 with only the device type and queues it without an event id.
     */
    private void readHistoryData() {
        HashMap params = new HashMap();
        params.put("device_type", getDeviceType());
        addWriteDatasNoEventId(_protocolHandler.encodeData(params, 1));
    }

    /**
     * Command 2 carries sex as the enum ordinal, age, height and user index. It is sent at connect
     * and again whenever the user info changes.
     */
    private void updateUserInfo(){
        HashMap params = new HashMap();
        params.put("device_type", getDeviceType());
        params.put("sex", userInfo.sex.ordinal());
        params.put("age", userInfo.age);
        params.put("height", userInfo.height);
        params.put("user_index", userInfo.userIndex);
        addWriteDatasNoEventId(_protocolHandler.encodeData(params, 2));
    }

    private void updateTime() {
        HashMap params = new HashMap();
        params.put("device_type", getDeviceType());
        // Seconds since the epoch, narrowed to int for the protocol field.
        params.put("time", (int)(System.currentTimeMillis()/1000));
        addWriteDatasNoEventId(_protocolHandler.encodeData(params, 3));
    }

    /**
     * Protocol command 4. It is also used for unit setting requests, whose feedback carries the
     * caller's event id; the unit sent at connect passes 0.
     */
    private void updateUnit(ICConstant.ICWeightUnit unit, Integer eventId) {
        // The command is queued like any other, so the caller's feedback arrives only when the
        // scale acknowledges it.
        ICLoggerHandler.logInfo(this.device.getMacAddr(), "update weight unit:%s", unit);
        HashMap params = new HashMap();
        params.put("device_type", getDeviceType());
        params.put("unit", unit.getValue());
        ICBleWriteDataObject data = new ICBleWriteDataObject();
        data.eventId = eventId;
        data.datas = _protocolHandler.encodeData(params, 4);
        addWriteDatas(data);
    }

    /**
     * Any change in Bluetooth adapter state ends the worker.
     */
    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        postWorkerOver();
    }

    /**
     * An error that comes with a Connected state cancels the connection. Connected without an
     * error starts service discovery. Any other state ends the worker and reports a disconnect.
     */
    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState state, Exception error) {
        if (error != null && state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            cancelConnect();
        } else {
            if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
                discoverServices();
            } else {
                // The stabilized flag is reset so that a reconnect does not hide its first
                // stabilized packet or post coordinates too early.
                if (_delayTimer != null) {
                    _delayTimer.stop();
                    _delayTimer = null;
                }
                _bStabilized = false;
                postWorkerOver();
                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
            }
        }
    }

    /**
     * The discovered list and any error are not checked. Characteristic discovery is always
     * requested for the scale service.
     */
    @Override
    public void onDiscoverServices(List<String> services, final Exception error) {
        discoverCharacteristics(SERVICE_UUID);
    }

    @Override
    public void onDiscoverCharacteristics(String service, List<ICBleCharacteristicModel> characteristics, Exception error) {
        if (service.equalsIgnoreCase(SERVICE_UUID)) {
            // Notifications are enabled before the commands are queued, because each queued
            // command advances only when the scale's acknowledgement arrives as a notification.
            // The order is user info, then time, then unit.
            setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
            updateUserInfo();
            updateTime();
            updateUnit(userInfo.weightUnit, 0);
        }
    }

    /**
     * The protocol handler receives the bytes through addData and returns the packet status that
     * handlePacketData dispatches on. Data from other services is ignored.
     */
    @Override
    public void onUploadData(byte[] value, String service, ICBleCharacteristicModel characteristic, Exception error) {
        if (service.equalsIgnoreCase(SERVICE_UUID)) {
            ICBleProtocolPacketData packetData = _protocolHandler.addData(value);
            handlePacketData(packetData, characteristic.characteristic);
        }
    }

    /**
     * Every write completion advances the queue, even one with an error.
     */
    @Override
    public void onWriteResult(String service, ICBleCharacteristicModel characteristic, Exception error) {
        writeNext();
    }

    /**
     * Re-sends the user info. The new and old values are not compared.
     */
    @Override
    public void onUpdateUserInfo(ICUserInfo userInfo, ICUserInfo oldUserInfo) {
        updateUserInfo();
    }

    /**
     * Only the scale-unit setting is supported, and its feedback is posted later with this event
     * id when the acknowledgement arrives. Every other setting is answered at once as not
     * supported.
     */
    @Override
    public void onSettingCmdEvent(Integer eventId, ICSettingPublishEvent.ICSettingPublishCode type, Object model) {
        if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleUnit) {
            updateUnit((ICConstant.ICWeightUnit) model, eventId);
        } else {
            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }
}
