/*
 * Drives one BLE scale, through a GATT connection or by reading its advertisement data, and turns
 * its protocol packets into weight, left/right split, ADC, heart-rate and history events. In
 * connect mode the callbacks run in a fixed chain: connect, discover the service, inspect the
 * write characteristic, enable notifications, then queue the user profile built by updateInfo. In
 * broadcast mode the worker posts connected at once and only scans. Bytes from notifications or
 * scans go through the same protocol handler into handlePacketData. That method advances a
 * measurement state machine kept in fields such as _weightData, _bStabilized, _weightCenterData
 * and _isCall. Outgoing packets pass through a queue that, in write-with-response mode, sends one
 * packet per write result.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.common.ICAlgorithmManager;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUBaseModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;
import cn.galvilio.icdevicemanager.notify.worker.model.upload.ICWUUploadDataExModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Everything here is driven by callbacks inherited from the base worker (connect, discovery,
 * notification, write and scan results), and events leave through the inherited postWorkerEvent.
 */
public class ICWeightScaleA4Worker extends ICBaseWorker {
    /**
     * All GATT traffic uses this one service: packets are written to the FFB1 characteristic and
     * readings arrive as notifications from FFB2. Data from any other service is dropped in
     * onUploadData.
     */
    private static final String SERVICE_UUID         = "0000FFB0-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_UUID         = "0000FFB1-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_NOTIFY_UUID         = "0000FFB2-0000-1000-8000-00805F9B34FB";

    private ICTimer _delayTimer;

    /**
     * Pending outgoing writes, in order. Only the head object is being sent, packet by packet, and
     * it is removed once the write result for its last packet arrives.
     */
    private ArrayList<ICBleWriteDataObject> _writeDatas;
    /**
     * Position of the next packet inside the head object's list; it goes back to 0 whenever the
     * head changes or the queue empties.
     */
    private Integer _writeIndex;
    /**
     * True while a with-response write has been issued and its onWriteResult has not come back
     * yet; it keeps addWriteDatas from starting a second write alongside it.
     */
    private boolean _isWriting;
    /**
     * Taken from the supportPh flag of the first stable weight packet; when set, a left/right
     * split phase is expected before AdcStart is posted.
     */
    boolean _isSupportPH;
    /**
     * Refreshed from every weight packet; after the ADC result it decides between posting HrStart
     * and ending the measurement.
     */
    boolean _isSupportHR;
    /**
     * Set only after notifications are enabled and the user info is queued; onSettingCmdEvent
     * answers Failed while it is false.
     */
    boolean _isConnected;
    boolean _bWriteUser;
    /**
     * True from the first stable weight packet until the next live (state 0) packet; while it is
     * set, repeated stable packets are ignored.
     */
    boolean _bStabilized;
    /**
     * Starts true; onDiscoverCharacteristics may clear it based on the write characteristic's
     * properties, which puts addWriteDatas into fire-and-forget mode.
     */
    boolean _isWriteWithResp;
    /**
     * Marks that MeasureOver was already posted by the ADC or heart-rate path, so later 0xA7
     * packets are skipped; the next live weight packet clears it.
     */
    boolean _isCall;
    private ICBleProtocol _protocolHandler;
    /**
     * The measurement being built. It is created on the first weight packet, extended by ADC and
     * heart-rate packets, and set to null once MeasureOver is posted for it.
     */
    ICWeightData _weightData;
    /**
     * Exists only between a stable weight on a scale with supportPh set and the locked split
     * packet; split packets are ignored while it is null.
     */
    ICWeightCenterData _weightCenterData;
    /**
     * The same object as _weightData at the moment it became stable. It serves as the total from
     * which the right-side kg and lb are derived, and each live packet clears it.
     */
    ICWeightData _stableWeightData;
    double _temperature;
    /**
     * Re-armed on every live weight packet with a delay of 600. If no later live packet arrives
     * before it fires, a zeroed reading is posted. Stable packets and disconnects stop it.
     */
    ICTimer _timer;
    int _point_kg;
    int _point_lb;
    int _point_st;
    int _point_src;


    /**
     * Resets all measurement and queue state and creates the ScaleA4 protocol handler before any
     * data can arrive. Broadcast scales report through advertisements, so the worker announces
     * itself connected at once and starts scanning. Every other communication type goes through
     * connect(), and its connected event is posted later by onUpdateNotificationState.
     */
    @Override
    public void initWorker()
    {
        _isConnected = false;
        _timer = null;
        _bWriteUser = false;
        _bStabilized = false;
        _isCall = false;
        _temperature = 0;
        _isSupportPH = false;
        _isSupportHR = false;
        // Write mode used by default until onDiscoverCharacteristics inspects the write
        // characteristic.
        _isWriteWithResp = true;
        _isWriting = false;
        _writeDatas = new ArrayList<>();
        _writeIndex = 0;
        _protocolHandler = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerScaleA4);
        if (self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
            startScan();
        } else {
            connect();
        }

    }

    /**
     * Stops and drops the delay timer, then hands over to the base cleanup.
     */
    @Override
    public void dealloc()
    {
        if (_delayTimer != null) {
            _delayTimer.stop();
            _delayTimer = null;
        }
        super.dealloc();
    }

    /**
     * Wraps packets that belong to no setting request (event id 0) and queues them; updateInfo
     * sends its user-info packets through here.
     */
    private void addWriteDatasNoEventId(List<byte[]> datas)
    {
        ICBleWriteDataObject object = new ICBleWriteDataObject();
        object.eventId = 0;
        object.datas = datas;
        addWriteDatas(object);
    }

    /**
     * A null object or an empty packet list is logged and dropped. In write-with-response mode a
     * write starts only when the queue was empty and nothing is in flight; onWriteResult sends the
     * rest. Without responses every packet of the object is written at once and it leaves the
     * queue.
     */
    private void addWriteDatas(ICBleWriteDataObject object)
    {

        if (object == null || object.datas.size() == 0) {
            ICLoggerHandler.logWarn(device.macAddr, "write data is empty");
            return;
        }
        // The size is read before the add, so count == 0 means the new object is the only entry
        // and nothing else was waiting.
        int count = _writeDatas.size();
        _writeDatas.add(object);
        // Only the first packet is written here; writeNext sends each later one when onWriteResult
        // reports back. If a write is already in flight or other objects are queued, the new
        // object waits its turn.
        if (_isWriteWithResp == true && _isWriting == false && count == 0) {
            _writeIndex = 0;
            List<byte[]> datas = _writeDatas.get(0).datas;
            _isWriting = true;
            byte[] data = datas.get(_writeIndex);
            writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        } else if (_isWriteWithResp == false) {
            // In this mode no result callback advances the queue, so the object is taken out
            // immediately and all its packets are written back to back.
            _writeDatas.remove(object);
            for (byte[] data : object.datas) {
                writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
            }
        }
    }

    /**
     * Called for each write result. It moves to the next packet of the head object; once past its
     * last packet it removes the head and starts packet 0 of the next one. Example with two
     * objects of 3 and 1 packets: results move the index to 1, 2, then 3, which equals the size,
     * so the first object is dropped and the second object's packet 0 is written. Its result finds
     * the queue empty, datas is null, and writing stops.
     */
    private void writeNext()
    {
        int count = _writeDatas.size();
        // With an empty queue, such as a result arriving in write-without-response mode where
        // objects never stay queued, only the state is reset.
        if (count== 0) {
            _writeIndex = 0;
            _isWriting = false;
            return;
        }
        _writeIndex++;
        // Cleared first and set again only if another packet is actually written below.
        _isWriting = false;

        List<byte[]> datas = _writeDatas.get(0).datas;
        if (_writeIndex >= datas.size()) {
            _writeIndex = 0;
            _writeDatas.remove(0);
            if (_writeDatas.size() != 0) {
                datas = _writeDatas.get(0).datas;
            } else {
                datas = null;
            }
        }
        if (datas != null) {
            _isWriting = true;
            byte[] data = datas.get(_writeIndex);
            writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    // splits pounds into whole stones and the remaining pounds
    private List toStLb(double lb)
    {
        // Example: 150.3 lb gives st = (int)(150.3 / 14) = 10 and v = 150.3 - 140 = 10.3, returned
        // as [10, 10.3]. A negative input truncates toward zero, so -3.0 gives [0, -3.0].
        List list = new ArrayList();
        int st = (int) (lb / 14);
        double v = lb - st * 14;
        list.add(st);
        list.add(v);
        return list;
    }

    /**
     * Wraps a measurement step and its payload in one UploadDataEx event; every measurement-step
     * event in this worker is posted through here, while unit changes and history records use
     * plain upload events.
     */
    private void postUploadData(ICConstant.ICMeasureStep step, Object data)
    {
        ICWUUploadDataExModel exModel = new ICWUUploadDataExModel();
        exModel.step = step;
        exModel.model = data;
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadDataEx, exModel);
    }

    /**
     * Dispatcher for both transports. Only packets the protocol handler marks Perfect are decoded.
     * Error and VerifyError are logged, and any other status is passed over without effect. A
     * decoded packet yields a list of maps, each tagged with package_type, and each map updates
     * the measurement state and posts events.
     */
    private void handlePacketData(ICBleProtocolPacketData packet, String uuid)
    {
        if (packet.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError) {
            ICLoggerHandler.logWarn(device.getMacAddr(),"packet data error");
        } else if (packet.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            List datas = _protocolHandler.decodeData(packet.data, 0);
            // Several branches below use return, which leaves handlePacketData entirely, so any
            // maps after it in the same decoded list are not processed.
            for (Map map: (List<Map>)datas) {
                // package_type selects the branch; a type not listed below is skipped without any
                // event.
                Integer package_type = (Integer) (map.get("package_type"));
                ICLoggerHandler.logInfo(device.getMacAddr(), "decode data:%s", ICCommon.convertArrayToString(datas));
                if (package_type == 0xA5) {//实时重量或锁定重量
                    // Each (int) or (double) cast unboxes a map value, so a missing key throws
                    // NullPointerException and a value of another boxed type throws
                    // ClassCastException. The decoder must supply every key read here, even those
                    // this branch never uses.
                    int state = (int) (map.get("state"));
                    int dianji = (int) (map.get("dianji"));
                    int supportZx = (int) (map.get("supportZx"));
                    int supportPh = (int) (map.get("supportPh"));
                    int supportHr = (int) (map.get("supportHr"));
                    int unit = (int) (map.get("unit"));
                    int precision_lb = (int) (map.get("precision_lb"));
                    int precision_kg = (int) (map.get("precision_kg"));
                    double weight_st_lb = (double) (map.get("weight_st_lb"));
                    int weight_st = (int) (map.get("weight_st"));
                    double weight_lb = (double) (map.get("weight_lb"));
                    int weight_g = (int) (map.get("weight_g"));
                    double weight_kg = (double) (map.get("weight_kg"));
                    int kg_scale_division = (int) (map.get("kg_scale_division"));
                    int lb_scale_division = (int) (map.get("lb_scale_division"));
                    int hasTemp = (int) (map.get("has_temperature"));
                    // Heart-rate support is refreshed on every weight packet, live or stable, so
                    // the last one before the ADC packet decides the flow after it.
                    if (supportHr == 1) {
                        _isSupportHR = true;
                    } else {
                        _isSupportHR = false;
                    }
                    // state 0 is treated as a live reading and any other value as a stable one.
                    if (state == 0) {
                        // A live reading after a stable one means a new weighing has begun. If the
                        // previous measurement was never finished by ADC or heart-rate packets, it
                        // is closed here: the stored weight is marked stable and posted as
                        // MeasureOver before the state is reset.
                        if (_bStabilized == true) {
                            if (_delayTimer != null) {
                                _delayTimer.stop();
                                _delayTimer = null;
                            }
                            if (_weightData != null) {
                                _weightData.isStabilized = true;
                                postUploadData(ICConstant.ICMeasureStep.ICMeasureStepMeasureOver, _weightData.clone());
                                _weightData = null;
                            }
                        }
                        // Reset for the new measurement: the heart-rate guard, the stable flag and
                        // any half-finished split data.
                        _isCall = false;
                        _bStabilized = false;
                        _weightCenterData = null;
                        _stableWeightData = null;
                        if (_weightData == null) {
                            _weightData = new ICWeightData();
                            _weightData.bfa_type = userInfo.bfaType;
                        }

                        // The scale's displayed unit is mirrored into the user info. A change is
                        // reported once as a plain upload event with type 1, and an unchanged unit
                        // posts nothing.
                        ICConstant.ICWeightUnit weightUnit = ICConstant.ICWeightUnit.valueOf(unit);
                        if (weightUnit != self.userInfo.weightUnit) {
                            self.userInfo.weightUnit = weightUnit;
                            HashMap unitData = new HashMap();
                            unitData.put("unit", unit);
                            unitData.put("type", 1);
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, unitData);
                        }

                        // Change test against the previous live value with a 0.0001 kg tolerance.
                        // Example: a stored 60.00 and a new 60.05 differ by 0.05, so the reading
                        // is posted; 60.00001 would not be.
                        boolean dataChanged = (Math.abs(weight_kg - _weightData.weight_kg) > 1.0E-4f);
                        {
                            _weightData.isSupportHR = supportHr == 1;
                            if (_timer != null) {
                                _timer.stop();
                                _timer = null;
                            }
                            // The zeroing timer is re-armed on every live packet, changed or not,
                            // so it fires only when live packets stop arriving for the 600 delay
                            // and no stable packet has stopped it. Its callback zeroes every
                            // weight field of _weightData, stamps the time and posts it as an
                            // unstable reading, keeping the rest of the record.
                            _timer = ICTimer.create(600, new ICTimer.ICTimerCallBack() {
                                @Override
                                public void onCallBack() {
                                    // 清零
                                    if (_timer != null) {
                                        _timer.stop();
                                        _timer = null;
                                    }
                                    _weightData.weight_g = 0;
                                    _weightData.weight_kg = 0;
                                    _weightData.weight_lb = 0;
                                    _weightData.weight_st_lb = 0;
                                    _weightData.weight_st = 0;
                                    _weightData.time = System.currentTimeMillis()/1000;
                                    _weightData.isStabilized = false;
                                    postUploadData(ICConstant.ICMeasureStep.ICMeasureStepMeasureWeightData, _weightData.clone());
                                }
                            });
                            _timer.start();
                        }
                        // Only a changed value is copied in and posted, so a steady live value
                        // produces one event instead of one per packet. dianji 1 maps to 8
                        // electrodes and any other value to 4.
                        if (dataChanged) {
                            _weightData.kg_scale_division = kg_scale_division;
                            _weightData.lb_scale_division = lb_scale_division;
                            _weightData.electrode = (dianji == 1) ? 8 : 4;
                            _weightData.precision_kg = precision_kg;
                            _weightData.precision_st_lb = precision_lb;
                            _weightData.precision_lb = precision_lb;
                            _weightData.weight_g = weight_g;
                            _weightData.weight_kg = weight_kg;
                            _weightData.weight_lb = weight_lb;
                            _weightData.weight_st = weight_st;
                            _weightData.weight_st_lb = weight_st_lb;
                            _weightData.time = System.currentTimeMillis() / 1000;
                            _weightData.isStabilized = false;
                            postUploadData(ICConstant.ICMeasureStep.ICMeasureStepMeasureWeightData, _weightData.clone());
                        }
                    } else {
                        // A stable packet ends the live phase, so the zeroing timer must not fire
                        // afterwards.
                        if (_timer != null) {
                            _timer.stop();
                            _timer = null;
                        }
                        ICConstant.ICWeightUnit weightUnit = ICConstant.ICWeightUnit.valueOf(unit);
                        if (weightUnit != self.userInfo.weightUnit) {
                            self.userInfo.weightUnit = weightUnit;
                            HashMap unitData = new HashMap();
                            unitData.put("unit", unit);
                            unitData.put("type", 1);
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, unitData);
                        }
                        // Only the first stable packet after a live one is handled; repeats leave
                        // the whole method here.
                        if (_bStabilized) {
                            return;
                        }
                        if (_weightData == null) {
                            _weightData = new ICWeightData();
                            _weightData.bfa_type = userInfo.bfaType;
                        }

                        // The return above guarantees _bStabilized was false, so dataChanged
                        // always ends up true here and the first stable packet is always posted;
                        // the kg comparison below cannot change that.
                        boolean dataChanged = false;
                        if (_bStabilized == false) {
                            _bStabilized = true;
                            dataChanged = true;
                        }
                        if (Math.abs(weight_kg - _weightData.weight_kg) > 1.0E-4f) {
                            dataChanged = true;
                        }

                        _weightData.isSupportHR = (supportHr == 1);
                        // Fixed from this stable packet; it chooses the next phase below.
                        _isSupportPH = (supportPh == 1);
                        if (dataChanged) {
                            _weightData.isStabilized = true;
                            _weightData.kg_scale_division = kg_scale_division;
                            _weightData.lb_scale_division = lb_scale_division;
                            _weightData.electrode = (dianji == 1) ? 8 : 4;
                            _weightData.precision_kg = precision_kg;
                            _weightData.precision_st_lb = precision_lb;
                            _weightData.precision_lb = precision_lb;
                            _weightData.weight_g = weight_g;
                            _weightData.weight_kg = weight_kg;
                            _weightData.weight_lb = weight_lb;
                            _weightData.weight_st = weight_st;
                            _weightData.weight_st_lb = weight_st_lb;
                            postUploadData(ICConstant.ICMeasureStep.ICMeasureStepMeasureWeightData, _weightData.clone());
                            // Keeps a reference to the same object, not a copy, so later changes
                            // made through _weightData, such as ADC values and BMI, are also
                            // visible through _stableWeightData.
                            _stableWeightData = _weightData;

                            // With split support, a fresh center record opens the left/right phase
                            // and AdcStart waits for the locked split packet. Without it, AdcStart
                            // is posted at once.
                            if (_isSupportPH) {
                                _weightCenterData = new ICWeightCenterData();

                            } else {
                                postUploadData(ICConstant.ICMeasureStep.ICMeasureStepAdcStart, _weightData.clone());
                            }
                        }
                    }
                } else if (package_type == 0xA0) {//实时重心
                    double weight_kg_l = (double) map.get("weight_kg_l");
                    double weight_lb_l = (double) map.get("weight_lb_l");
                    int weight_st_l = (int) map.get("weight_st_l");
                    double weight_st_lb_l = (double) map.get("weight_st_lb_l");
                    //r
                    double weight_kg_r = (double) map.get("weight_kg_r");
                    double weight_lb_r = (double) map.get("weight_lb_r");
                    int weight_st_r = (int) map.get("weight_st_r");
                    double weight_st_lb_r = (double) map.get("weight_st_lb_r");
                    int precision = (int)(map.get("precision"));
                    double weight_percent_l = (double)(map.get("weight_percent_l"));
                    double weight_percent_r = (double)(map.get("weight_percent_r"));
                    int weight_g_l = (int)(map.get("weight_g_l"));
                    int weight_g_r = (int)(map.get("weight_g_r"));
                    int kg_scale_division = (int)(map.get("kg_scale_division"));
                    int lb_scale_division = (int)(map.get("lb_scale_division"));

                    // Any split packet cancels the delay timer, whether or not it is used.
                    if (_delayTimer != null) {
                        _delayTimer.stop();
                        _delayTimer = null;
                    }
                    // Split data is accepted only between a stable weight on a scale with split
                    // support and the locked split packet; outside that window the packet is read
                    // and dropped.
                    if (_weightCenterData != null && _stableWeightData != null) {
                        // skip when the left weight has not changed
                        if (Math.abs(weight_kg_l - _weightCenterData.left_weight_kg) < 0.001) {
                            return;
                        }

                        // The right side is derived from the stable total instead of being taken
                        // from the packet. Example: a total of 70.0 kg and a left of 32.5 kg give
                        // a right of 37.5 kg. Grams and percentages, by contrast, come straight
                        // from the packet.
                        double weight_r = _stableWeightData.weight_kg - weight_kg_l;
                        _weightCenterData.left_weight_g = weight_g_l;
                        _weightCenterData.right_weight_g = weight_g_r;
                        _weightCenterData.kg_scale_division = kg_scale_division;
                        _weightCenterData.lb_scale_division = lb_scale_division;
                        _weightCenterData.isStabilized = false;
                        _weightCenterData.time = System.currentTimeMillis()/1000;
                        _weightCenterData.leftPercent = weight_percent_l;
                        _weightCenterData.rightPercent = weight_percent_r;
                        _weightCenterData.left_weight_kg = weight_kg_l;
                        _weightCenterData.right_weight_kg = weight_r;


                        // Pounds follow the same scheme: left kg is converted with the packet's
                        // precision, right is total lb minus left lb, and both are split into
                        // stones by toStLb. Example: a total of 154.3 lb and a left of 71.6 lb
                        // give a right of 82.7 lb, which becomes 5 st 12.7 lb.
                        double left_weight_lb = ICCommon.kg2lb(weight_kg_l, precision);
                        double right_weight_lb = _stableWeightData.weight_lb - left_weight_lb;
                        List rightStList = toStLb(right_weight_lb);
                        int rightSt = (int) rightStList.get(0);
                        double rightStLb = (double) rightStList.get(1);
                        List leftStList = toStLb(left_weight_lb);
                        int leftSt = (int) leftStList.get(0);
                        double leftStLb = (double) leftStList.get(1);

                        _weightCenterData.left_weight_lb = left_weight_lb;
                        _weightCenterData.right_weight_lb = right_weight_lb;
                        _weightCenterData.left_weight_st = leftSt;
                        _weightCenterData.right_weight_st = rightSt;
                        _weightCenterData.left_weight_st_lb = leftStLb;
                        _weightCenterData.right_weight_st_lb = rightStLb;
                        // One precision from the packet is applied to kg, lb and st:lb alike.
                        _weightCenterData.precision_kg = precision;
                        _weightCenterData.precision_lb = precision;
                        _weightCenterData.precision_st_lb = precision;
                        postUploadData(ICConstant.ICMeasureStep.ICMeasureStepMeasureCenterData, _weightCenterData.clone());
                    }
                } else if (package_type == 0xA4) {//锁定重心
                    double weight_kg_l = (double) map.get("weight_kg_l");
                    double weight_lb_l = (double) map.get("weight_lb_l");
                    int weight_st_l = (int) (map.get("weight_st_l"));
                    double weight_st_lb_l = (double) map.get("weight_st_lb_l");
                    //r
                    double weight_kg_r = (double) map.get("weight_kg_r");
                    double weight_lb_r = (double) map.get("weight_lb_r");
                    int weight_st_r = (int) map.get("weight_st_r");
                    double weight_st_lb_r = (double) map.get("weight_st_lb_r");
                    int precision = (int)(map.get("precision"));
                    double weight_percent_l = (double)(map.get("weight_percent_l"));
                    double weight_percent_r = (double)(map.get("weight_percent_r"));
                    int weight_g_l = (int)(map.get("weight_g_l"));
                    int weight_g_r = (int)(map.get("weight_g_r"));
                    int kg_scale_division = (int)(map.get("kg_scale_division"));
                    int lb_scale_division = (int)(map.get("lb_scale_division"));

                    if (_delayTimer != null) {
                        _delayTimer.stop();
                        _delayTimer = null;
                    }
                    // Unlike the live split, a locked split is handled even when the left weight
                    // has not changed.
                    if (_weightCenterData != null && _stableWeightData != null) {
                        double weight_r = _stableWeightData.weight_kg - weight_kg_l;
                        _weightCenterData.left_weight_g = weight_g_l;
                        _weightCenterData.right_weight_g = weight_g_r;
                        _weightCenterData.kg_scale_division = kg_scale_division;
                        _weightCenterData.lb_scale_division = lb_scale_division;
                        _weightCenterData.isStabilized = true;
                        _weightCenterData.time = System.currentTimeMillis()/1000;
                        _weightCenterData.leftPercent = weight_percent_l;
                        _weightCenterData.rightPercent = weight_percent_r;
                        _weightCenterData.left_weight_kg = weight_kg_l;
                        _weightCenterData.right_weight_kg = weight_r;

                        double left_weight_lb = ICCommon.kg2lb(weight_kg_l, precision);
                        double right_weight_lb = _stableWeightData.weight_lb - left_weight_lb;

                        List rightStList = toStLb(right_weight_lb);
                        int rightSt = (int) rightStList.get(0);
                        double rightStLb = (double) rightStList.get(1);
                        List leftStList = toStLb(left_weight_lb);
                        int leftSt = (int) leftStList.get(0);
                        double leftStLb = (double) leftStList.get(1);

                        _weightCenterData.left_weight_lb = left_weight_lb;
                        _weightCenterData.right_weight_lb = right_weight_lb;
                        _weightCenterData.left_weight_st = leftSt;
                        _weightCenterData.right_weight_st = rightSt;
                        _weightCenterData.left_weight_st_lb = leftStLb;
                        _weightCenterData.right_weight_st_lb = rightStLb;
                        _weightCenterData.precision_kg = precision;
                        _weightCenterData.precision_lb = precision;
                        _weightCenterData.precision_st_lb = precision;

                        postUploadData(ICConstant.ICMeasureStep.ICMeasureStepMeasureCenterData, _weightCenterData.clone());
                        // Dropping the center record closes the split window so later split
                        // packets are ignored. The ADC phase is then announced with the stable
                        // weight record.
                        _weightCenterData = null;
                        postUploadData(ICConstant.ICMeasureStep.ICMeasureStepAdcStart, _weightData.clone());
                    }
                } else if (package_type == 0xC0) {//实时重心
                    // Handled exactly like type 0xA0: the same keys, the same window and the same
                    // 0.001 kg filter on an unchanged left weight.
                    double weight_kg_l = (double)(map.get("weight_kg_l"));
                    double weight_lb_l = (double)(map.get("weight_lb_l"));
                    int weight_st_l = (int)(map.get("weight_st_l"));
                    double weight_st_lb_l = (double)(map.get("weight_st_lb_l"));

                    double weight_kg_r = (double)(map.get("weight_kg_r"));
                    double weight_lb_r = (double)(map.get("weight_lb_r"));
                    int weight_st_r = (int)(map.get("weight_st_r"));
                    double weight_st_lb_r = (double)(map.get("weight_st_lb_r"));

                    int precision = (int)(map.get("precision"));
                    double  weight_percent_l = (double)(map.get("weight_percent_l"));
                    double  weight_percent_r = (double)(map.get("weight_percent_r"));
                    int weight_g_l = (int)(map.get("weight_g_l"));
                    int weight_g_r = (int)(map.get("weight_g_r"));
                    int kg_scale_division = (int)(map.get("kg_scale_division"));
                    int lb_scale_division = (int)(map.get("lb_scale_division"));

                    if (_delayTimer != null) {
                        _delayTimer.stop();
                        _delayTimer = null;
                    }
                    if (_weightCenterData != null && _stableWeightData != null) {
                        if (Math.abs(weight_kg_l - _weightCenterData.left_weight_kg) < 0.001) {
                            return;
                        }

                        double weight_r = _stableWeightData.weight_kg - weight_kg_l;
                        _weightCenterData.left_weight_g    = weight_g_l;
                        _weightCenterData.right_weight_g   = weight_g_r;
                        _weightCenterData.kg_scale_division= kg_scale_division;
                        _weightCenterData.lb_scale_division= lb_scale_division;
                        _weightCenterData.isStabilized     = false;
                        _weightCenterData.time             = System.currentTimeMillis()/1000;
                        _weightCenterData.leftPercent      = weight_percent_l;
                        _weightCenterData.rightPercent     = weight_percent_r;
                        _weightCenterData.left_weight_kg  = weight_kg_l;
                        _weightCenterData.right_weight_kg = weight_r;

                        double left_weight_lb = ICCommon.kg2lb(weight_kg_l, precision);
                        double right_weight_lb = _stableWeightData.weight_lb - left_weight_lb;
                        List rightStList = toStLb(right_weight_lb);
                        int rightSt = (int) rightStList.get(0);
                        double rightStLb = (double) rightStList.get(1);
                        List leftStList = toStLb(left_weight_lb);
                        int leftSt = (int)(leftStList.get(0));
                        double leftStLb = (double)(leftStList.get(1));

                        _weightCenterData.left_weight_lb          = left_weight_lb;
                        _weightCenterData.right_weight_lb         = right_weight_lb;
                        _weightCenterData.left_weight_st          = leftSt;
                        _weightCenterData.right_weight_st         = rightSt;
                        _weightCenterData.left_weight_st_lb       = leftStLb;
                        _weightCenterData.right_weight_st_lb      = rightStLb;
                        _weightCenterData.precision_kg            = precision;
                        _weightCenterData.precision_lb            = precision;
                        _weightCenterData.precision_st_lb         = precision;
                        postUploadData(ICConstant.ICMeasureStep.ICMeasureStepMeasureCenterData, _weightCenterData.clone());
                    }
                } else if (package_type == 0xC4) {//锁定重心
                    // Handled like type 0xA4: the locked split is posted, the window is closed and
                    // AdcStart follows.
                    double weight_kg_l = (double)(map.get("weight_kg_l"));
                    double weight_lb_l = (double)(map.get("weight_lb_l"));
                    int weight_st_l = (int)(map.get("weight_st_l"));
                    double weight_st_lb_l = (double)(map.get("weight_st_lb_l"));
                    //r
                    double weight_kg_r = (double)(map.get("weight_kg_r"));
                    double weight_lb_r = (double)(map.get("weight_lb_r"));
                    int weight_st_r = (int)(map.get("weight_st_r"));
                    double weight_st_lb_r = (double)(map.get("weight_st_lb_r"));
                    int precision = (int)(map.get("precision"));
                    double  weight_percent_l = (double)(map.get("weight_percent_l"));
                    double  weight_percent_r = (double)(map.get("weight_percent_r"));
                    int weight_g_l = (int)(map.get("weight_g_l"));
                    int weight_g_r = (int)(map.get("weight_g_r"));
                    int kg_scale_division = (int)(map.get("kg_scale_division"));
                    int lb_scale_division = (int)(map.get("lb_scale_division"));

                    if (_delayTimer != null) {
                        _delayTimer.stop();
                        _delayTimer = null;
                    }
                    if (_weightCenterData != null && _stableWeightData != null) {
                        double weight_r = _stableWeightData.weight_kg - weight_kg_l;
                        _weightCenterData.left_weight_g    = weight_g_l;
                        _weightCenterData.right_weight_g   = weight_g_r;
                        _weightCenterData.kg_scale_division= kg_scale_division;
                        _weightCenterData.lb_scale_division= lb_scale_division;
                        _weightCenterData.isStabilized     = true;
                        _weightCenterData.time             = System.currentTimeMillis()/1000;
                        _weightCenterData.leftPercent      = weight_percent_l;
                        _weightCenterData.rightPercent     = weight_percent_r;
                        _weightCenterData.left_weight_kg  = weight_kg_l;
                        _weightCenterData.right_weight_kg = weight_r;

                        double left_weight_lb = ICCommon.kg2lb(weight_kg_l, precision);
                        double right_weight_lb = _stableWeightData.weight_lb - left_weight_lb;
                        List rightStList = toStLb(right_weight_lb);
                        int rightSt = (int)(rightStList.get(0));
                        double rightStLb = (double)(rightStList.get(1));
                        List leftStList = toStLb(left_weight_lb);
                        int leftSt = (int)(leftStList.get(0));
                        double leftStLb = (double) (leftStList.get(1));

                        _weightCenterData.left_weight_lb          = left_weight_lb;
                        _weightCenterData.right_weight_lb         = right_weight_lb;
                        _weightCenterData.left_weight_st          = leftSt;
                        _weightCenterData.right_weight_st         = rightSt;
                        _weightCenterData.left_weight_st_lb       = leftStLb;
                        _weightCenterData.right_weight_st_lb      = rightStLb;
                        _weightCenterData.precision_kg            = precision;
                        _weightCenterData.precision_lb            = precision;
                        _weightCenterData.precision_st_lb         = precision;

                        postUploadData(ICConstant.ICMeasureStep.ICMeasureStepMeasureCenterData, _weightCenterData.clone());
                        _weightCenterData = null;
                        postUploadData(ICConstant.ICMeasureStep.ICMeasureStepAdcStart, _weightData.clone());
                    }
                } else if (package_type == 0xA6) {//测量ADC
                    // Measurement ADC packet. Its values are stored on the current weight record,
                    // BMI is computed and, for some device types, the full algorithm is run; then
                    // the measurement either moves to heart rate or ends.
                    List adcs = (List) map.get("adcs");
                    int unit = (int)(map.get("unit"));
                    int device_type = (int)(map.get("device_type"));
                    if (_delayTimer != null) {
                        _delayTimer.stop();
                        _delayTimer = null;
                    }
                    ICConstant.ICWeightUnit weightUnit = ICConstant.ICWeightUnit.valueOf(unit);
                    if (weightUnit != self.userInfo.weightUnit) {
                        self.userInfo.weightUnit = weightUnit;
                        HashMap unitData = new HashMap();
                        unitData.put("unit", unit);
                        unitData.put("type", 1);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, unitData);
                    }
                    if (_weightData != null) {
                        // Five values fill all five slots: the last list entry goes to imp and the
                        // first four go to imp2 through imp5. A single value fills imp only, and
                        // any other count leaves the previous values in place.
                        if (adcs.size() == 5) {
                            _weightData.imp = (double)(adcs.get(4));
                            _weightData.imp2 = (double)(adcs.get(0));
                            _weightData.imp3 = (double)(adcs.get(1));
                            _weightData.imp4 = (double)(adcs.get(2));
                            _weightData.imp5 = (double)(adcs.get(3));
                        }
                        if (adcs.size() == 1) {
                            _weightData.imp = (double)(adcs.get(0));
                        }
                        _weightData.isStabilized = true;
                        _weightData.temperature = _temperature;
                        _weightData.time = System.currentTimeMillis()/1000;
                        // The default type is set first and is overwritten below only for device
                        // types 38 and 166.
                        _weightData.bfa_type = ICCommon.getDefaultBFAType();
                        int sex = self.userInfo.sex.ordinal();
                        int height = self.userInfo.height;
                        int age = self.userInfo.age;

                        // BMI is computed for every device type from the stored kg, narrowed to
                        // float, and the profile height.
                        float weight = (float) _weightData.weight_kg;
                        _weightData.bmi = ICAlgorithmManager.getBMI(weight, height);

                        // Only device types 38 and 166 go through ICAlgorithmManager.calc. The ADC
                        // count picks both the algorithm type and the electrode count: 5 values
                        // give WLA11 with 8, anything else WLA09 with 4.
                        if (device_type == 38 || device_type == 166) {
                            _weightData.data_calc_type = 0;
                            if (adcs.size() == 5) {
                                _weightData.bfa_type = ICConstant.ICBFAType.ICBFATypeWLA11;
                                _weightData.electrode = 8;
                            } else {
                                _weightData.bfa_type = ICConstant.ICBFAType.ICBFATypeWLA09;
                                _weightData.electrode = 4;
                            }
                            ICAlgorithmManager.calc(userInfo, _weightData);
                        }
                        postUploadData(ICConstant.ICMeasureStep.ICMeasureStepAdcResult, _weightData.clone());
                        // With heart-rate support, _weightData is kept for the 0xA7 packet.
                        // Without it the measurement ends here: _isCall blocks any stray
                        // heart-rate packet and the record is released.
                        if (_isSupportHR) {
                            postUploadData(ICConstant.ICMeasureStep.ICMeasureStepHrStart, _weightData.clone());
                        } else {
                            _isCall = true;
                            postUploadData(ICConstant.ICMeasureStep.ICMeasureStepMeasureOver, _weightData.clone());
                            _weightData = null;
                        }
                    } else {
                        ICLoggerHandler.logWarn(device.getMacAddr(), "no weight data");
                    }
                } else if (package_type == 0xA7) {
                    if (_delayTimer != null) {
                        _delayTimer.stop();
                        _delayTimer = null;
                    }
                    // A measurement already closed by the ADC path, or by an earlier heart-rate
                    // result, makes this packet a no-op; the return also ends the whole method.
                    if (_isCall) {
                        return;
                    }
                    int data_type = (int)(map.get("data_type"));
                    // Only data_type 0 carries a final value; other types are read and ignored.
                    // The result is posted first as HrResult, the same record is then posted as
                    // MeasureOver, and the record is released.
                    if (data_type == 0) {
                        _isCall = true;
                        int hr = (int)(map.get("hr"));
                        _weightData.hr = hr;
                        postUploadData(ICConstant.ICMeasureStep.ICMeasureStepHrResult, _weightData.clone());
                        postUploadData(ICConstant.ICMeasureStep.ICMeasureStepMeasureOver, _weightData.clone());
                        _weightData = null;
                    }
                } else if (package_type == 0xCD) {
                    // History record: it is built from scratch in a separate ICWeightHistoryData
                    // and posted as a plain upload event, so none of the live measurement fields
                    // are read or changed.
                    Map weightMap = (Map)map.get("weight");
                    Map coordMap = (Map)map.get("coord");
                    List adcs = (List)map.get("adcs");
                    int hr = (int)(map.get("hr"));
                    int time = (int)(map.get("time"));
                    int unit = (int)(map.get("uint"));
                    int alg_type = (int)(map.get("alg_type"));
                    int device_type = (int)(map.get("device_type"));
                    ICWeightHistoryData data = new ICWeightHistoryData();
                    data.bfa_type = self.userInfo.bfaType;
                    // Same ADC layout as the live ADC packet: with five values the last goes to
                    // imp and the first four go to imp2 through imp5; a single value goes to imp
                    // only.
                    if (adcs.size() == 5) {
                        data.imp = (double)(adcs.get(4));
                        data.imp2 = (double)(adcs.get(0));
                        data.imp3 = (double)(adcs.get(1));
                        data.imp4 = (double)(adcs.get(2));
                        data.imp5 = (double)(adcs.get(3));
                    }
                    if (adcs.size()== 1) {
                        data.imp = (double)(adcs.get(0));
                    }
                    data.hr = hr;

                    int dianji = (int)(weightMap.get("dianji"));
                    int supportZx = (int)(weightMap.get("supportZx"));
                    int supportPh = (int)(weightMap.get("supportPh"));
                    int supportHr = (int)(weightMap.get("supportHr"));
                    int precision_lb = (int)(weightMap.get("precision_lb"));
                    int precision_kg = (int)(weightMap.get("precision_kg"));
                    double weight_st_lb = (double)(weightMap.get("weight_st_lb"));
                    int weight_st = (int)(weightMap.get("weight_st"));
                    double weight_lb = (double)(weightMap.get("weight_lb"));
                    int weight_g = (int)(weightMap.get("weight_g"));
                    double weight_kg = (double)(weightMap.get("weight_kg"));
                    int kg_scale_division = (int)(weightMap.get("kg_scale_division"));
                    int lb_scale_division = (int)(weightMap.get("lb_scale_division"));
                    int hasTemp = (int)(weightMap.get("has_temperature"));
                    data.kg_scale_division = kg_scale_division;
                    data.lb_scale_division = lb_scale_division;
                    data.electrode = (dianji == 1) ? 8 : 4;
                    data.precision_kg = precision_kg;
                    data.precision_st_lb = precision_lb;
                    data.precision_lb = precision_lb;
                    data.weight_g = weight_g;
                    data.weight_kg = weight_kg;
                    data.weight_lb = weight_lb;
                    data.weight_st = weight_st;
                    data.weight_st_lb = weight_st_lb;
                    // The record keeps the time carried in the packet, not the current clock.
                    data.time = time;

                    // Split data is read only when the weight part has supportPh set to 1. Unlike
                    // the live path, the right-side kg, lb and st values come straight from the
                    // packet instead of being derived from the total.
                    if (supportPh == 1) {
                        double weight_kg_l = (double)(coordMap.get("weight_kg_l"));
                        double weight_lb_l = (double)(coordMap.get("weight_lb_l"));
                        int weight_st_l = (int)(coordMap.get("weight_st_l"));
                        double weight_st_lb_l = (double)(coordMap.get("weight_st_lb_l"));
                        //r
                        double weight_kg_r = (double)(coordMap.get("weight_kg_r"));
                        double weight_lb_r = (double)(coordMap.get("weight_lb_r"));
                        int weight_st_r = (int)(coordMap.get("weight_st_r"));
                        double weight_st_lb_r = (double)(coordMap.get("weight_st_lb_r"));
                        int precision = (int)(coordMap.get("precision"));
                        double  weight_percent_l = (double)(coordMap.get("weight_percent_l"));
                        double  weight_percent_r = (double)(coordMap.get("weight_percent_r"));
                        int weight_g_l = (int)(coordMap.get("weight_g_l"));
                        int weight_g_r = (int)(coordMap.get("weight_g_r"));
                        int kg_scale_division2 = (int)(coordMap.get("kg_scale_division"));
                        int lb_scale_division2 = (int)(coordMap.get("lb_scale_division"));

                        data.centerData = new ICWeightCenterData();
                        data.centerData.left_weight_g    = weight_g_l;
                        data.centerData.right_weight_g   = weight_g_r;
                        data.centerData.kg_scale_division= kg_scale_division2;
                        data.centerData.lb_scale_division= lb_scale_division2;
                        data.centerData.isStabilized     = true;
                        data.centerData.time             = time;
                        data.centerData.leftPercent      = weight_percent_l;
                        data.centerData.rightPercent     = weight_percent_r;
                        data.centerData.left_weight_kg  = weight_kg_l;
                        data.centerData.right_weight_kg = weight_kg_r;

                        data.centerData.left_weight_lb    = weight_lb_l;
                        data.centerData.right_weight_lb   = weight_lb_r;
                        data.centerData.left_weight_st    = weight_st_l;
                        data.centerData.right_weight_st   = weight_st_r;
                        data.centerData.left_weight_st_lb = weight_st_lb_l;
                        data.centerData.right_weight_st_lb= weight_st_lb_r;

                        data.centerData.precision_kg      = precision;
                        data.centerData.precision_lb      = precision;
                        data.centerData.precision_st_lb   = precision;
                    }
                    // Device types pick the calculation type and algorithm: 38 or 166 give type 0
                    // with WLA11 or WLA09 by ADC count, and 36 or 164 give type 2 with WLA08. Any
                    // other type keeps the profile's bfaType and leaves data_calc_type unset here.
                    // No calculation is run for history records.
                    if (device_type == 38|| device_type == 166) {
                        data.data_calc_type = 0;
                        data.bfa_type = ICCommon.getDefaultBFAType();
                        if (adcs.size() == 5) {
                            data.bfa_type = ICConstant.ICBFAType.ICBFATypeWLA11;
                        } else {
                            data.bfa_type = ICConstant.ICBFAType.ICBFATypeWLA09;
                        }
                    }
                    if (device_type == 36 || device_type == 164) {
                        data.data_calc_type = 2;
                        data.bfa_type = ICCommon.getDefaultBFAType();
                        data.bfa_type = ICConstant.ICBFAType.ICBFATypeWLA08;
                    }
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, data);
                }
            }
            // An empty decode result means the complete packet produced no maps; its bytes are
            // logged in hex.
            if (datas.size() == 0) {
                ICLoggerHandler.logWarn(device.getMacAddr(), "decode failed:%s", ICCommon.byte2hex(packet.data));
            }
        } else if (packet.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "verify data error");
        }
    }

    /**
     * Builds the device_type sent in the user-info packet by OR-ing the scanned sub type with 0x20
     * for connected scales and with 0xA0 for any other communication type. Example: sub type 0x04
     * gives 0x24 when connected and 0xA4 otherwise.
     */
    private int getDeviceType(){
        if (self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
            return self.scanInfo.deviceSubType | 0x20;
        } else {
            return self.scanInfo.deviceSubType | 0xA0;
        }
    }

    /**
     * Encodes the profile, clock and unit into protocol packets with encode type 1 and queues
     * them. It runs after notifications are enabled, on every profile update and on a unit
     * setting, and each time it sends the full set.
     */
    private void updateInfo(){
        // Current time in whole seconds, narrowed to int.
        int time = (int)(System.currentTimeMillis()/1000);
        // getRawOffset is in milliseconds and excludes daylight saving, so UTC+8 gives 28800 here.
        int utc_offset = TimeZone.getDefault().getRawOffset()/1000;

        HashMap params = new HashMap();
        params.put("device_type", getDeviceType());
        params.put("time", time);
        params.put("utc_offset", utc_offset);
        params.put("unit", self.userInfo.weightUnit.getValue());
        // The user index is always sent as 1.
        params.put("user_index", 1);
        params.put("height", self.userInfo.height);
        params.put("weight", self.userInfo.weight);
        // Sex is sent as 1 when the enum ordinal is 1 and as 2 for every other value.
        if (self.userInfo.sex.ordinal() == 1) {
            params.put("sex", 1);
        } else {
            params.put("sex", 2);
        }

        params.put("age", self.userInfo.age);

        List datas = _protocolHandler.encodeData(params, 1);
        // Nothing is queued when encoding yields no packets.
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Any change of the Bluetooth adapter state ends the worker, whatever the new state is.
     */
    @Override
    public void onBleStateChange(ICConstant.ICBleState state){
        postWorkerOver();
    }

    /**
     * On connect, service discovery starts the setup chain. Any other state stops both timers and
     * clears the stable flag so no late callback posts a zero reading, then ends the worker before
     * reporting the disconnect.
     */
    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState connectState, Exception error)
    {
        if (connectState == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
        } else {
            if (_delayTimer != null) {
                _delayTimer.stop();
                _delayTimer = null;
            }
            if (_timer != null) {
                _timer.stop();
                _timer = null;
            }
            _bStabilized = false;
            postWorkerOver();
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }


    /**
     * The discovery result and error are not checked; characteristic discovery is requested for
     * the fixed service every time.
     */
    @Override
    public void onDiscoverServices(List<String> serviceList, Exception error)
    {
        discoverCharacteristics(SERVICE_UUID);
    }

    @Override
    public void onDiscoverCharacteristics(String serviceUUID, List<ICBleCharacteristicModel> characteristicList, Exception error)
    {
        // Results for other services fall through without action, so only the fixed service
        // continues the setup chain.
        if (serviceUUID.equalsIgnoreCase(SERVICE_UUID)) {
            for (ICBleCharacteristicModel characteristic : characteristicList) {
                String uuid = characteristic.characteristic;
                Integer property = characteristic.property;
                if (uuid.equalsIgnoreCase(CHARACTERISTICS_WRITE_UUID)) {
                    // When the write characteristic passes the without-response property test,
                    // every later queued write is sent without waiting for results.
                    if ((property & ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue()) == 1) {
                        _isWriteWithResp = false;
                        break;
                    }
                }
            }
            // Notifications are enabled whether or not the write characteristic was found.
            setNotify(true, SERVICE_UUID,CHARACTERISTICS_NOTIFY_UUID);
            return;
        }
    }

    /**
     * Last step of the connect chain: the user-info packets are queued first, then settings are
     * accepted and the connected event is posted. The error argument is not checked.
     */
    @Override
    public void onUpdateNotificationState(String serviceUUID, ICBleCharacteristicModel characteristic, Exception error)
    {

        updateInfo();
        _isConnected = true;
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
    }


    /**
     * Only bytes from the fixed service reach the protocol handler; the status of the returned
     * packet decides what handlePacketData does with it.
     */
    @Override
    public void onUploadData(byte[] data, String serviceUUID, ICBleCharacteristicModel characteristic, Exception error)
    {
        if (serviceUUID.equalsIgnoreCase(SERVICE_UUID)) {
            ICBleProtocolPacketData packetData = _protocolHandler.addData(data);
            handlePacketData(packetData, characteristic.characteristic);
            return;
        }
    }

    /**
     * After the base handling, the new profile is sent to the scale with updateInfo.
     */
    @Override
    public void onUpdateUserInfo(ICUserInfo newUserInfo, ICUserInfo oldUserInfo)
    {
        super.onUpdateUserInfo(newUserInfo, oldUserInfo);
        updateInfo();
    }

    /**
     * Broadcast scales take no writes, so every setting is answered as not supported; connected
     * scales answer Failed until setup has finished. Only the scale-unit code is acted on: its
     * data must be an ICWeightUnit or the cast throws, and the unit is stored and resent inside
     * the full user-info packet.
     */
    @Override
    public void onSettingCmdEvent(Integer eventId, ICSettingPublishEvent.ICSettingPublishCode type, Object data)
    {
        if (self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        } else {
            if (_isConnected == false) {
                self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                return;
            }
            if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleUnit) {
                ICConstant.ICWeightUnit unit = (ICConstant.ICWeightUnit) data;
                self.userInfo.weightUnit = unit;
                updateInfo();
                return;
            }
        }
    }

    /**
     * Any write result, with or without an error, advances the queue.
     */
    @Override
    public void onWriteResult(String serviceUUID, ICBleCharacteristicModel characteristic, Exception error)
    {
        writeNext();
    }

    /**
     * In broadcast mode there is no connection to close, so stopping means setting bStop, stopping
     * the scan and ending the worker; connected scales use the base stop.
     */
    @Override
    public void stop()
    {
        if (self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            bStop = true;
            stopScan();
            postWorkerOver();
        } else {
            super.stop();
        }
    }

    @Override
    public void onScanDevice(ICBleUScanDeviceModel deviceModel)
    {
        // In broadcast mode the readings arrive in advertisement manufacturer data, which goes
        // through the same reassembly and decoding as notification data.
        if (deviceModel.manfactureData != null) {
            ICBleProtocolPacketData packetData = _protocolHandler.addData(deviceModel.manfactureData);
            handlePacketData(packetData, "A");
        }
    }

    private int convertHTADC(int adc) {
        adc *= 2;
        int value = ((adc & 0xff00) | ((adc & 0xff) << 16));
        return value;
    }
}
