/*
 * Drives one body scale over Bluetooth LE, either through a GATT connection or passively from
 * advertising data, and turns its frames into weight, left/right balance and history events. Bytes
 * from notifications or manufacturer data go into the protocol handler's addData; each complete
 * packet is decoded into maps and dispatched by package_type in handlePacketData. Live weight
 * follows a small state machine: unstable frames post interim readings, the first stable frame
 * posts and arms a 5-second timer, and one final stabilized result is then posted by that timer,
 * by an impedance frame or early by a center frame, with _isCall stopping a second post. After the
 * final post, center frames fill _weightCenterData, deriving right-side weights from the stable
 * total. On a GATT connection, notifications are enabled, then the unit and clock are written, and
 * only then is Connected posted.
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
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ICWeightScaleNewWorker extends ICBaseWorker {

    /**
     * All traffic uses the FFB0 service: frames arrive as notifications on FFB2 and commands are
     * written to FFB1.
     */
    private static final String SERVICE_UUID = "0000FFB0-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_NOTIFY_UUID = "0000FFB2-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_UUID = "0000FFB1-0000-1000-8000-00805F9B34FB";

    /**
     * Pending timer armed by delayCall; null whenever no delayed final post is waiting.
     */
    private ICTimer _delayTimer;
    /**
     * Set true only in onDiscoverCharacteristics after notify, unit and time are done;
     * onSettingCmdEvent refuses every command while it is false.
     */
    boolean _isConnected;
    boolean _bWriteUser;
    /**
     * True from the first stable frame of a measurement until the next unstable frame or a
     * disconnect; it makes later stable frames only re-arm the timer.
     */
    boolean _bStabilized;
    /**
     * Record of the measurement in progress, updated in place by successive frames; set to null
     * after a final post so the next unstable frame starts a fresh record.
     */
    ICWeightData _weightData;
    /**
     * True once the final result of the current measurement has been posted; it blocks the timer,
     * stopDelayAndCall and temperature updates until an unstable frame resets it.
     */
    boolean _isCall;
    /**
     * Holds the same object as _weightData from the first stable frame on, and keeps it after
     * _weightData is nulled, so center frames can still derive right-side weights from the stable
     * total; cleared only by an unstable frame.
     */
    ICWeightData _stableWeightData;
    /**
     * Non-null only between a final weight post and the next unstable frame or stabilized center
     * frame; center frames are ignored while it is null.
     */
    ICWeightCenterData _weightCenterData;
    /**
     * Last temperature from a temperature frame, copied into every final result built afterwards.
     */
    double _temperature;
    /**
     * Keeps partly received packets between addData calls, so one instance serves the whole life
     * of the worker.
     */
    private ICBleProtocol _protocolHandler;
    /**
     * Refreshed from the supportPh flag of each first stable frame.
     */
    boolean _isSupportPH;

    @Override
    public void initWorker() {
        // Every per-session flag starts false so that nothing counts as connected, stable or
        // already posted.
        _isConnected = false;
        _bWriteUser = false;
        _bStabilized = false;
        _isCall = false;
        _temperature = 0;
        _isSupportPH = false;
        _protocolHandler = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerScaleNew);
        // In broadcast mode there is no GATT link, so Connected is posted at once and frames come
        // only through onScanDevice.
        if (self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
            startScan();
        } else {
            connect();
        }
    }

    @Override
    public void dealloc() {
        // Cancelling the timer first stops a delayed final post from firing after the worker is
        // torn down.
        if (_delayTimer != null) {
            _delayTimer.stop();
            _delayTimer = null;
        }
        super.dealloc();
    }

    /**
     * Splits pounds into whole stones and remaining pounds at 14 lb per stone, returned as
     * [Integer, Double]; for example 150 lb gives 150 / 14 = 10.71, truncated to 10 st, and 150 -
     * 140 = 10.0 lb. The int cast truncates toward zero, so -3 lb gives 0 st and -3.0 lb.
     */
    private List toStLb(double lb) {
        int st = (int) (lb / 14);
        double st_lb = lb - st * 14;
        List result = new ArrayList();
        result.add(st);
        result.add(st_lb);
        return result;

    }

    /**
     * Returns false without doing anything once the final result is posted; otherwise it replaces
     * any pending timer and returns true. _weightData must be non-null here. The record posted is
     * the clone taken now, marked stable and given the current temperature, a BMI from weight_kg
     * and userInfo.height, and the current time in seconds, so later frames do not change what
     * this timer sends.
     */
    public boolean delayCall() {
        if (_isCall) {
            return false;
        }
        stopDelayCall();
        final ICWeightData tempData = _weightData.clone();
        tempData.isStabilized = true;
        tempData.temperature = _temperature;
        Integer height = userInfo.height;
        tempData.bmi = ICAlgorithmManager.getBMI((float) (_weightData.weight_kg), height);
        tempData.time = System.currentTimeMillis() / 1000;
        // Because each call stops the previous timer first, a run of stable frames keeps pushing
        // the post back, and the result goes out 5 seconds after the last call.
        _delayTimer = ICTimer.create(5 * 1000, new ICTimer.ICTimerCallBack() {
            @Override
            public void onCallBack() {
                if (_delayTimer != null) {
                    _delayTimer.stop();
                    _delayTimer = null;
                }
                // _isCall is set before posting so that delayCall and stopDelayAndCall made
                // afterwards do nothing; the new empty center record then opens the window in
                // which center frames are accepted.
                _isCall = true;
                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, tempData);
                _weightCenterData = new ICWeightCenterData();
            }
        });
        _delayTimer.start();
        return true;
    }

    /**
     * Builds the same final record as delayCall but posts it at once instead of after 5 seconds,
     * cancelling any pending timer. It does nothing if the result was already posted and needs
     * _weightData to be non-null.
     */
    public void stopDelayAndCall() {
        if (_isCall) {
            return;
        }
        stopDelayCall();
        final ICWeightData tempData = _weightData.clone();
        tempData.isStabilized = true;
        tempData.temperature = _temperature;
        Integer height = userInfo.height;
        tempData.bmi = ICAlgorithmManager.getBMI((float) (_weightData.weight_kg), height);
        tempData.time = System.currentTimeMillis() / 1000;
        _isCall = true;

        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, tempData);
        _weightCenterData = new ICWeightCenterData();
        // Nulling _weightData lets the next unstable frame start a new record, while
        // _stableWeightData still holds this one for center frames.
        _weightData = null;

    }

    /**
     * Idempotent: safe to call with no timer pending.
     */
    public void stopDelayCall() {
        if (_delayTimer != null) {
            _delayTimer.stop();
            _delayTimer = null;
        }
    }

    /**
     * Only a Perfect packet is decoded; Error and VerifyError are logged, and Imperfect means
     * addData is still collecting bytes. Each decoded map is dispatched by package_type, and the
     * break and return statements inside the branches end the loop or the method, which drops any
     * maps that follow in the same packet.
     */
    private void handlePacketData(ICBleProtocolPacketData packetData, String characteristic) {
        if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "packet data error");
        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            List<Map<String, Object>> bleDatas;
            bleDatas = _protocolHandler.decodeData(packetData.data, 0);
            for (Map<String, Object> map : bleDatas) {
                // package_type must be present in every map, since comparing a null Integer with
                // an int literal unboxes it and throws a NullPointerException.
                Integer package_type = (Integer) map.get("package_type");
                // Logs the whole decoded list, not just this map, so a packet that decodes into n
                // maps is logged n times.
                ICLoggerHandler.logInfo(device.getMacAddr(), "decode data:%s", ICCommon.convertArrayToString(bleDatas));
                // Both of these values carry a live weight frame; state decides whether it is
                // handled as unstable or stable.
                if (package_type == 0xA5 || package_type == 0xAD) {
                    int state = (Integer)map.get("state");
                    int dianji = (Integer)map.get("dianji");
                    int supportZx = (Integer)map.get("supportZx");
                    int supportPh = (Integer)map.get("supportPh");
                    int supportHr = (Integer)map.get("supportHr");
                    int unit = (Integer)map.get("unit");
                    int precision_lb  = (Integer)map.get("precision_lb");
                    int precision_kg  = (Integer)map.get("precision_kg");
                    double weight_st_lb = (Double)map.get("weight_st_lb");
                    int weight_st = (Integer)map.get("weight_st");
                    double weight_lb = (Double)map.get("weight_lb");
                    int weight_g = (Integer)map.get("weight_g");
                    double weight_kg = (Double)map.get("weight_kg");
                    int kg_scale_division = (Integer)map.get("kg_scale_division");
                    int lb_scale_division = (Integer)map.get("lb_scale_division");
                    int has_temperature = (Integer)map.get("has_temperature");
                    // State 0 is a live, unstable reading. If the previous frame was stable, that
                    // pending result is flushed right away with the delay timer cancelled, unless
                    // it was already posted, and the per-weighing flags are reset for a new
                    // measurement.
                    if (state == 0x00) {
                        if (_bStabilized) {
                            stopDelayCall();
                            if (_weightData != null) {
                                _weightData.isStabilized = true;
                                if (!_isCall) {
                                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                                }
                                _weightData = null;
                            }
                        }
                        // Resetting these flags starts a new measurement, and nulling
                        // _weightCenterData closes the center window so stray center frames are
                        // ignored until the next final post.
                        _isCall = false;
                        _bStabilized = false;
                        _weightCenterData = null;
                        _stableWeightData = null;

                        // The record survives across unstable frames, so a run of them keeps
                        // updating the same object and the 0.0001 kg comparison below is made
                        // against the previous frame.
                        if (_weightData == null) {
                            _weightData = new ICWeightData();
                            _weightData.bfa_type = userInfo.bfaType;
                        }
                        // A unit switched on the scale is copied into userInfo and reported as a
                        // map with "unit" and "type" = 1, only when it differs from the stored
                        // unit.
                        ICConstant.ICWeightUnit tempUnit = ICConstant.ICWeightUnit.valueOf(unit);
                        if (tempUnit != self.userInfo.weightUnit) {
                            self.userInfo.weightUnit = tempUnit;
                            HashMap<String, Integer> data = new HashMap<String, Integer>();
                            data.put("unit", unit);
                            data.put("type", 1);
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, data);
                        }
                        // 有数据更新才回调出去
                        boolean bUploadData = (Math.abs(weight_kg - _weightData.weight_kg)> 0.0001f);
                        // The heart-rate support flag is refreshed on every frame, even when the
                        // weight has not changed and nothing is posted.
                        _weightData.isSupportHR =  (supportHr == 1);
                        if (bUploadData) {
                            _weightData.kg_scale_division = kg_scale_division;
                            _weightData.lb_scale_division = lb_scale_division;
                            // A dianji value of 1 records 8 electrodes; any other value records 4.
                            _weightData.electrode = dianji == 1 ? 8 : 4;
                            _weightData.precision_kg = precision_kg;
                            _weightData.precision_st_lb = precision_lb;
                            _weightData.precision_lb = precision_lb;
                            _weightData.weight_g = weight_g;
                            _weightData.weight_kg = weight_kg;
                            _weightData.weight_lb = weight_lb;
                            _weightData.weight_st = weight_st;
                            _weightData.weight_st_lb = weight_st_lb;
                            // Timestamps are the phone's clock in whole seconds, not a time sent
                            // by the scale.
                            _weightData.time = System.currentTimeMillis() / 1000;
                            _weightData.isStabilized = false;
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                        }
                    } else {
                        // Any non-zero state is handled as a stable reading.
                        ICConstant.ICWeightUnit tempUnit = ICConstant.ICWeightUnit.valueOf(unit);
                        if (tempUnit != self.userInfo.weightUnit) {
                            self.userInfo.weightUnit = tempUnit;
                            HashMap<String, Integer> data = new HashMap<String, Integer>();
                            data.put("unit", unit);
                            data.put("type", 1);
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, data);
                        }
                        // Later stable frames post no new values; they only re-arm the 5-second
                        // timer, or do nothing if the result is already posted, and the break
                        // leaves the loop over the decoded maps.
                        if (_bStabilized) {
                            delayCall();
                            break;
                        }
                        if (_weightData == null) {
                            _weightData = new ICWeightData();
                            _weightData.bfa_type = userInfo.bfaType;

                        }
                        // On this path _bStabilized is always false, since the branch above breaks
                        // otherwise, so the first stable frame is always posted whatever its
                        // weight.
                        boolean bUploadData = !_bStabilized;

                        _bStabilized = true;
                        if ((Math.abs(weight_kg - _weightData.weight_kg)> 0.0001f)) {
                            bUploadData = true;
                        }
                        _weightData.isSupportHR =  (supportHr == 1);
                        _isSupportPH = (supportPh == 1);
                        if (bUploadData) {
                            _weightData.kg_scale_division = kg_scale_division;
                            _weightData.lb_scale_division = lb_scale_division;
                            _weightData.electrode = dianji == 1 ? 8 : 4;
                            _weightData.precision_kg = precision_kg;
                            _weightData.precision_st_lb = precision_lb;
                            _weightData.precision_lb = precision_lb;
                            _weightData.weight_g = weight_g;
                            _weightData.weight_kg = weight_kg;
                            _weightData.weight_lb = weight_lb;
                            _weightData.weight_st = weight_st;
                            _weightData.weight_st_lb = weight_st_lb;
                            // Stores a reference, not a copy, so this is the object later filled
                            // by the final post and used by the center branches.
                            _stableWeightData = _weightData;
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                            // Arms the delayed final post; an impedance or center frame arriving
                            // within 5 seconds posts sooner and cancels it.
                            delayCall();

                        }
                    }
                } else if (package_type == 0xA4) {
                    double weight_kg_l = (Double)map.get("weight_kg_l");
                    double weight_lb_l = (Double)map.get("weight_lb_l");
                    int weight_st_l = (Integer)map.get("weight_st_l");
                    double weight_st_lb_l = (Double)map.get("weight_st_lb_l");
                    double weight_kg_r = (Double)map.get("weight_kg_r");
                    double weight_lb_r = (Double)map.get("weight_lb_r");
                    int weight_st_r = (Integer)map.get("weight_st_r");
                    double weight_st_lb_r = (Double)map.get("weight_st_lb_r");
                    int precision = (Integer)map.get("precision");
                    double weight_percent_l = (Double)map.get("weight_percent_l");
                    double weight_percent_r = (Double)map.get("weight_percent_r");
                    int weight_g_l = (Integer)map.get("weight_g_l");
                    int weight_g_r = (Integer)map.get("weight_g_r");
                    int kg_scale_division = (Integer)map.get("kg_scale_division");
                    int lb_scale_division = (Integer)map.get("lb_scale_division");
                    if (_stableWeightData != null && !_isCall && _bStabilized) {
                        stopDelayAndCall();
                    }
                    if (_weightCenterData != null && _stableWeightData != null){
                        // The right side ignores the frame's own right values; for example a
                        // stable total of 70.0 kg and a left of 34.6 kg give a right of 35.4 kg.
                        double weight_kg_r2 = _stableWeightData.weight_kg - weight_kg_l;
                        _weightCenterData.left_weight_g = weight_g_l;
                        _weightCenterData.right_weight_g = weight_g_r;
                        _weightCenterData.kg_scale_division = kg_scale_division;
                        _weightCenterData.lb_scale_division = lb_scale_division;
                        _weightCenterData.isStabilized = true;
                        _weightCenterData.time = System.currentTimeMillis() / 1000;
                        _weightCenterData.leftPercent = weight_percent_l;
                        _weightCenterData.rightPercent = weight_percent_r;
                        _weightCenterData.left_weight_kg = weight_kg_l;
                        _weightCenterData.right_weight_kg = weight_kg_r2;
                        //   lb
                        double weight_lb_l2 = ICCommon.kg2lb(weight_kg_l, precision);
                        double weight_lb_r2 = _stableWeightData.weight_lb - weight_lb_l2;
                        // Both sides are then split into stones and pounds with toStLb; a right
                        // side of 80.0 lb gives 5 st and 10.0 lb.
                        List rightStList = toStLb(weight_lb_r2);
                        int weight_st_r2 = (int)rightStList.get(0);
                        double weight_st_lb_r2 = (double)rightStList.get(1);
                        List leftStList = toStLb(weight_lb_l2);
                        int weight_st_l2 = (int)leftStList.get(0);
                        double weight_st_lb_l2 = (double)leftStList.get(1);
                        _weightCenterData.left_weight_lb = weight_lb_l2;
                        _weightCenterData.right_weight_lb = weight_lb_r2;
                        _weightCenterData.left_weight_st = weight_st_l2;
                        _weightCenterData.right_weight_st = weight_st_r2;
                        _weightCenterData.left_weight_st_lb = weight_st_lb_l2;
                        _weightCenterData.right_weight_st_lb = weight_st_lb_r2;
                        _weightCenterData.precision_kg = precision;
                        _weightCenterData.precision_lb = precision;
                        _weightCenterData.precision_st_lb = precision;
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightCenterData.clone());
                        _weightCenterData = null;
                    }
                } else if (package_type == 0xA0)  {
                    double weight_kg_l = (Double)map.get("weight_kg_l");
                    double weight_lb_l = (Double)map.get("weight_lb_l");
                    int weight_st_l = (Integer)map.get("weight_st_l");
                    double weight_st_lb_l = (Double)map.get("weight_st_lb_l");
                    double weight_kg_r = (Double)map.get("weight_kg_r");
                    double weight_lb_r = (Double)map.get("weight_lb_r");
                    int weight_st_r = (Integer)map.get("weight_st_r");
                    double weight_st_lb_r = (Double)map.get("weight_st_lb_r");
                    int precision = (Integer)map.get("precision");
                    double weight_percent_l = (Double)map.get("weight_percent_l");
                    double weight_percent_r = (Double)map.get("weight_percent_r");
                    int weight_g_l = (Integer)map.get("weight_g_l");
                    int weight_g_r = (Integer)map.get("weight_g_r");
                    int kg_scale_division = (Integer)map.get("kg_scale_division");
                    int lb_scale_division = (Integer)map.get("lb_scale_division");
                    // Any center frame forces out a pending final weight, so the balance data
                    // always follows it.
                    if (_stableWeightData != null && !_isCall && _bStabilized) {
                        stopDelayAndCall();
                    }
                    if (_weightCenterData != null && _stableWeightData != null) {
                        if (Math.abs(weight_kg_l - _weightCenterData.left_weight_kg) < 0.001) {
                            break;
                        }
                        double weight_kg_r2 = _stableWeightData.weight_kg - weight_kg_l;
                        _weightCenterData.left_weight_g = weight_g_l;
                        _weightCenterData.right_weight_g = weight_g_r;
                        _weightCenterData.kg_scale_division = kg_scale_division;
                        _weightCenterData.lb_scale_division = lb_scale_division;
                        // Marked unstable so clients can tell these interim balance posts from the
                        // stabilized one.
                        _weightCenterData.isStabilized = false;
                        _weightCenterData.time = System.currentTimeMillis() / 1000;
                        _weightCenterData.leftPercent = weight_percent_l;
                        _weightCenterData.rightPercent = weight_percent_r;
                        _weightCenterData.left_weight_kg = weight_kg_l;
                        _weightCenterData.right_weight_kg = weight_kg_r2;
                        //   lb
                        double weight_lb_l2 = ICCommon.kg2lb(weight_kg_l, precision);
                        double weight_lb_r2 = _stableWeightData.weight_lb - weight_lb_l2;
                        List rightStList = toStLb(weight_lb_r2);
                        int weight_st_r2 = (int)rightStList.get(0);
                        double weight_st_lb_r2 = (double)rightStList.get(1);
                        List leftStList = toStLb(weight_lb_l2);
                        int weight_st_l2 = (int)leftStList.get(0);
                        double weight_st_lb_l2 = (double)leftStList.get(1);
                        _weightCenterData.left_weight_lb = weight_lb_l2;
                        _weightCenterData.right_weight_lb = weight_lb_r2;
                        _weightCenterData.left_weight_st = weight_st_l2;
                        _weightCenterData.right_weight_st = weight_st_r2;
                        _weightCenterData.left_weight_st_lb = weight_st_lb_l2;
                        _weightCenterData.right_weight_st_lb = weight_st_lb_r2;
                        _weightCenterData.precision_kg = precision;
                        _weightCenterData.precision_lb = precision;
                        _weightCenterData.precision_st_lb = precision;
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightCenterData.clone());
                    }
                } else if (package_type == 0xC4)  {
                    double weight_kg_l = (Double)map.get("weight_kg_l");
                    double weight_lb_l = (Double)map.get("weight_lb_l");
                    int weight_st_l = (Integer)map.get("weight_st_l");
                    double weight_st_lb_l = (Double)map.get("weight_st_lb_l");
                    double weight_kg_r = (Double)map.get("weight_kg_r");
                    double weight_lb_r = (Double)map.get("weight_lb_r");
                    int weight_st_r = (Integer)map.get("weight_st_r");
                    double weight_st_lb_r = (Double)map.get("weight_st_lb_r");
                    int precision = (Integer)map.get("precision");
                    double weight_percent_l = (Double)map.get("weight_percent_l");
                    double weight_percent_r = (Double)map.get("weight_percent_r");
                    int weight_g_l = (Integer)map.get("weight_g_l");
                    int weight_g_r = (Integer)map.get("weight_g_r");
                    int kg_scale_division = (Integer)map.get("kg_scale_division");
                    int lb_scale_division = (Integer)map.get("lb_scale_division");
                    if (_stableWeightData != null && !_isCall && _bStabilized) {
                        stopDelayAndCall();
                    }
                    if (_weightCenterData != null && _stableWeightData != null){
                        double weight_kg_r2 = _stableWeightData.weight_kg - weight_kg_l;
                        _weightCenterData.left_weight_g = weight_g_l;
                        _weightCenterData.right_weight_g = weight_g_r;
                        _weightCenterData.kg_scale_division = kg_scale_division;
                        _weightCenterData.lb_scale_division = lb_scale_division;
                        _weightCenterData.isStabilized = true;
                        _weightCenterData.time = System.currentTimeMillis() / 1000;
                        _weightCenterData.leftPercent = weight_percent_l;
                        _weightCenterData.rightPercent = weight_percent_r;
                        _weightCenterData.left_weight_kg = weight_kg_l;
                        _weightCenterData.right_weight_kg = weight_kg_r2;

                        //   lb
                        double weight_lb_l2 = ICCommon.kg2lb(weight_kg_l, precision);
                        double weight_lb_r2 = _stableWeightData.weight_lb - weight_lb_l2;
                        List rightStList = toStLb(weight_lb_r2);
                        int weight_st_r2 = (int)rightStList.get(0);
                        double weight_st_lb_r2 = (double)rightStList.get(1);
                        List leftStList = toStLb(weight_lb_l2);
                        int weight_st_l2 = (int)leftStList.get(0);
                        double weight_st_lb_l2 = (double)leftStList.get(1);
                        _weightCenterData.left_weight_lb = weight_lb_l2;
                        _weightCenterData.right_weight_lb = weight_lb_r2;
                        _weightCenterData.left_weight_st = weight_st_l2;
                        _weightCenterData.right_weight_st = weight_st_r2;
                        _weightCenterData.left_weight_st_lb = weight_st_lb_l2;
                        _weightCenterData.right_weight_st_lb = weight_st_lb_r2;
                        _weightCenterData.precision_kg = precision;
                        _weightCenterData.precision_lb = precision;
                        _weightCenterData.precision_st_lb = precision;
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightCenterData.clone());
                        _weightCenterData = null;
                    }
                } else if (package_type == 0xC0) {
                    double weight_kg_l = (Double)map.get("weight_kg_l");
                    double weight_lb_l = (Double)map.get("weight_lb_l");
                    int weight_st_l = (Integer)map.get("weight_st_l");
                    double weight_st_lb_l = (Double)map.get("weight_st_lb_l");
                    double weight_kg_r = (Double)map.get("weight_kg_r");
                    double weight_lb_r = (Double)map.get("weight_lb_r");
                    int weight_st_r = (Integer)map.get("weight_st_r");
                    double weight_st_lb_r = (Double)map.get("weight_st_lb_r");
                    int precision = (Integer)map.get("precision");
                    double weight_percent_l = (Double)map.get("weight_percent_l");
                    double weight_percent_r = (Double)map.get("weight_percent_r");
                    int weight_g_l = (Integer)map.get("weight_g_l");
                    int weight_g_r = (Integer)map.get("weight_g_r");
                    int kg_scale_division = (Integer)map.get("kg_scale_division");
                    int lb_scale_division = (Integer)map.get("lb_scale_division");
                    if (_stableWeightData != null && !_isCall && _bStabilized) {
                        stopDelayAndCall();
                    }
                    if (_weightCenterData != null && _stableWeightData != null) {
                        if (Math.abs(weight_kg_l - _weightCenterData.left_weight_kg) < 0.001) {
                            break;
                        }
                        double weight_kg_r2 = _stableWeightData.weight_kg - weight_kg_l;
                        _weightCenterData.left_weight_g = weight_g_l;
                        _weightCenterData.right_weight_g = weight_g_r;
                        _weightCenterData.kg_scale_division = kg_scale_division;
                        _weightCenterData.lb_scale_division = lb_scale_division;
                        _weightCenterData.isStabilized = false;
                        _weightCenterData.time = System.currentTimeMillis() / 1000;
                        _weightCenterData.leftPercent = weight_percent_l;
                        _weightCenterData.rightPercent = weight_percent_r;
                        _weightCenterData.left_weight_kg = weight_kg_l;
                        _weightCenterData.right_weight_kg = weight_kg_r2;
                        //   lb
                        double weight_lb_l2 = ICCommon.kg2lb(weight_kg_l, precision);
                        double weight_lb_r2 = _stableWeightData.weight_lb - weight_lb_l2;
                        List rightStList = toStLb(weight_lb_r2);
                        int weight_st_r2 = (int)rightStList.get(0);
                        double weight_st_lb_r2 = (double)rightStList.get(1);
                        List leftStList = toStLb(weight_lb_l2);
                        int weight_st_l2 = (int)leftStList.get(0);
                        double weight_st_lb_l2 = (double)leftStList.get(1);
                        _weightCenterData.left_weight_lb = weight_lb_l2;
                        _weightCenterData.right_weight_lb = weight_lb_r2;
                        _weightCenterData.left_weight_st = weight_st_l2;
                        _weightCenterData.right_weight_st = weight_st_r2;
                        _weightCenterData.left_weight_st_lb = weight_st_lb_l2;
                        _weightCenterData.right_weight_st_lb = weight_st_lb_r2;
                        _weightCenterData.precision_kg = precision;
                        _weightCenterData.precision_lb = precision;
                        _weightCenterData.precision_st_lb = precision;
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightCenterData.clone());
                    }
                } else if (package_type == 0xA9) {
                    // Once the final result is posted, temperature frames are ignored; the return
                    // leaves handlePacketData entirely, skipping any maps that follow.
                    if (_isCall) {
                        return;
                    }
                    double temperature = (Double)map.get("temperature");
                    int unitValue = (Integer)map.get("unit");
                    ICConstant.ICWeightUnit unit = ICConstant.ICWeightUnit.valueOf(unitValue);
                    if (unit != self.userInfo.weightUnit) {
                        self.userInfo.weightUnit = unit;
                        HashMap<String, Integer> data = new HashMap<String, Integer>();
                        data.put("unit", unitValue);
                        data.put("type", 1);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, data);
                    }
                    // Stored even when no record is in progress, so a later final result built by
                    // delayCall, stopDelayAndCall or the impedance branch still gets it.
                    _temperature = temperature;
                    if (_weightData != null) {
                        _weightData.temperature = temperature;
                    }
                } else if (package_type == 0xA6) {
                    // Impedance frame that completes the measurement with body composition.
                    double adc1 = (Double)map.get("adc1");
                    int unitValue = (Integer)map.get("unit");
                    int bfaType = (int) map.get("bfaType");
                    ICConstant.ICBFAType bfa = self.userInfo.bfaType;
                    // A bfaType of 0 keeps the user's configured formula type; any other value is
                    // mapped through ICCommon.getBFAType.
                    if (bfaType != 0) {
                        bfa = ICCommon.getBFAType(bfaType);
                    }
                    ICConstant.ICWeightUnit unit = ICConstant.ICWeightUnit.valueOf(unitValue);
                    if (unit != self.userInfo.weightUnit) {
                        self.userInfo.weightUnit = unit;
                        HashMap<String, Integer> data = new HashMap<String, Integer>();
                        data.put("unit", unitValue);
                        data.put("type", 1);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, data);
                    }
                    if (_weightData != null) {
                        _weightData.imp = adc1;
                        // Values of 1500 or more are rescaled using the current weight; for
                        // example adc1 2000 at 70 kg gives (2000 - 1000 - 70 * 10 * 0.4) / 0.6 /
                        // 10 = (1000 - 280) / 0.6 / 10 = 120.
                        if (_weightData.imp >= 1500 ) {
                            _weightData.imp = (_weightData.imp - 1000 + _weightData.weight_kg * 10 * -0.4) / 0.6 / 10.0;
                        }
                        Integer sex = userInfo.sex.ordinal();
                        Integer height = userInfo.height;
                        Integer age = userInfo.age;
                        Double weight = _weightData.weight_kg;
                        _weightData.isStabilized = true;
                        _weightData.temperature = _temperature;
                        _weightData.time = System.currentTimeMillis() / 1000;
                        _weightData.bfa_type = bfa;
                        // Runs only after imp, stability, temperature, time and bfa_type are set
                        // on the record it is given.
                        ICAlgorithmManager.calc(userInfo, _weightData);
                        // Whatever adc1's sign, both paths cancel the pending timer, mark the
                        // result posted, post a clone, start a new record on the next frame and
                        // open the center window, so a delayCall timer never posts a second
                        // result.
                        if (adc1 > 0) {
                            stopDelayCall();
                            _isCall = true;
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                            _weightData = null;
                            _weightCenterData = new ICWeightCenterData();

                        } else {
                            stopDelayCall();
                            _isCall = true;

                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                            _isCall = true;
                            _weightData = null;
                            _weightCenterData = new ICWeightCenterData();
                        }
                    }

                } else if (package_type == 0xA8) {
                    int precision_lb = (Integer)map.get("precision_lb");
                    int precision_kg = (Integer)map.get("precision_kg");
                    double weight_st_lb = (Double)map.get("weight_st_lb");
                    int weight_st = (Integer)map.get("weight_st");
                    double weight_lb = (Double)map.get("weight_lb");
                    int weight_g = (Integer)map.get("weight_g");
                    double weight_kg = (Double)map.get("weight_kg");
                    int kg_scale_division = (Integer)map.get("kg_scale_division");
                    int lb_scale_division = (Integer)map.get("lb_scale_division");
                    int time = (Integer)map.get("time");
                    int hr = (Integer)map.get("hr");
                    double adc = (Double)map.get("adc");
                    int dianji = (Integer)map.get("dianji");
                    int unitValue = (Integer)map.get("unit");
                    int bfaType = (int) map.get("bfaType");

                    ICConstant.ICWeightUnit unit = ICConstant.ICWeightUnit.valueOf(unitValue);
                    if (unit != self.userInfo.weightUnit) {
                        self.userInfo.weightUnit = unit;
                        HashMap<String, Integer> data = new HashMap<String, Integer>();
                        data.put("unit", unitValue);
                        data.put("type", 1);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, data);
                    }
                    ICWeightHistoryData subWeightData = new ICWeightHistoryData();
                    subWeightData.weight_g = weight_g;
                    subWeightData.weight_kg = weight_kg;
                    subWeightData.weight_lb = weight_lb;
                    subWeightData.weight_st = weight_st;
                    subWeightData.weight_st_lb = weight_st_lb;
                    subWeightData.hr = hr;
                    subWeightData.time = time;
                    subWeightData.imp = adc;
                    // The same impedance rescaling as in the live impedance branch, using this
                    // record's own weight.
                    if (subWeightData.imp >= 1500) {
                        subWeightData.imp = (subWeightData.imp - 1000 + subWeightData.weight_kg * 10 * -0.4) / 0.6 / 10.0;
                    }
                    subWeightData.precision_kg = precision_kg;
                    subWeightData.precision_st_lb = precision_lb;
                    subWeightData.precision_lb = precision_lb;
                    subWeightData.kg_scale_division = kg_scale_division;
                    subWeightData.lb_scale_division = lb_scale_division;
                    subWeightData.electrode = dianji == 1 ? 8 : 4;
                    // The same bfaType rule as in the live branch: 0 falls back to the user's
                    // setting.
                    ICConstant.ICBFAType bfa = self.userInfo.bfaType;
                    if (bfaType != 0) {
                        bfa = ICCommon.getBFAType(bfaType);
                    }
                    subWeightData.bfa_type = bfa;
                    // The optional center sub-map is copied as sent, including its right-side
                    // values, unlike the live branches, which derive the right side from the
                    // stable total.
                    if (map.containsKey("center")) {
                        HashMap center = (HashMap)map.get("center");
                        double weight_kg_l = (double)center.get("weight_kg_l");
                        double weight_lb_l = (double)center.get("weight_lb_l");
                        int weight_st_l = (int)center.get("weight_st_l");
                        double weight_st_lb_l = (double)center.get("weight_st_lb_l");
                        double weight_kg_r = (double)center.get("weight_kg_r");
                        double weight_lb_r = (double)center.get("weight_lb_r");
                        int weight_st_r = (int)center.get("weight_st_r");
                        double weight_st_lb_r = (double)center.get("weight_st_lb_r");
                        int precision = (int)center.get("precision");
                        double weight_percent_l = (double)center.get("weight_percent_l");
                        double weight_percent_r = (double)center.get("weight_percent_r");
                        int weight_g_l = (int)center.get("weight_g_l");
                        int weight_g_r = (int)center.get("weight_g_r");

                        int kg_scale_division2 = (int)center.get("kg_scale_division");
                        int lb_scale_division2 = (int)center.get("lb_scale_division");
                        ICWeightCenterData subCenterData = new ICWeightCenterData();
                        subCenterData.precision_lb = precision;
                        subCenterData.precision_kg = precision;
                        subCenterData.kg_scale_division = kg_scale_division2;
                        subCenterData.lb_scale_division = lb_scale_division2;
                        subCenterData.left_weight_g = weight_g_l;
                        subCenterData.right_weight_g = weight_g_r;
                        subCenterData.leftPercent = weight_percent_l;
                        subCenterData.rightPercent = weight_percent_r;
                        subCenterData.left_weight_lb = weight_lb_l;
                        subCenterData.left_weight_kg = weight_kg_l;
                        subCenterData.left_weight_st = weight_st_l;
                        subCenterData.left_weight_st_lb = weight_st_lb_l;
                        subCenterData.right_weight_lb = weight_lb_r;
                        subCenterData.right_weight_kg = weight_kg_r;
                        subCenterData.right_weight_st = weight_st_r;
                        subCenterData.right_weight_st_lb = weight_st_lb_r;
                        subCenterData.isStabilized = true;
                        subWeightData.centerData = subCenterData;
                    }
                    // This record is built fresh for this frame and posted without cloning.
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, subWeightData);
                }

            }
            // Logged only when a complete packet decodes into no maps at all, with the raw bytes
            // as hex.
            if (bleDatas.size() == 0) {
                ICLoggerHandler.logWarn(device.getMacAddr(), "decode failed:%s", ICCommon.byte2hex(packetData.data));
            }
        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusImperfect) {
            // incomplete packet, wait for the remaining data
        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError) {
            // The packet failed its verification check, so nothing in it is used.
            ICLoggerHandler.logWarn(device.getMacAddr(), "verify data error");
        }

    }

    /**
     * Sends the phone's clock as seconds since the epoch cast to int, and writes only the first
     * encoded chunk.
     */
    void updateTime() {
        ICLoggerHandler.logInfo(device.getMacAddr(), "update time");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("device_type", 0x20);
        int time = (int) (System.currentTimeMillis() / 1000);
        params.put("time", time);
        List<byte[]> datas = _protocolHandler.encodeData(params, 6);
        writeData(datas.get(0), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
    }
    /**
     * Writes every chunk returned by encodeData, in order, each with a write response requested.
     */
    private void updateUnit(ICConstant.ICWeightUnit unit) {
        ICLoggerHandler.logInfo(device.getMacAddr(), "update weight unit:%s", unit);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("device_type", 0x20);
        params.put("unit", unit.getValue());
        List<byte[]> datas = _protocolHandler.encodeData(params, 4);
        for (byte[] data : datas) {
            writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }
    /**
     * Any change in the adapter state ends the worker, whatever the new state is.
     */
    @Override
    public void onBleStateChange(ICConstant.ICBleState bleState) {
        postWorkerOver();
    }

    /**
     * Connected starts service discovery. Any other state cancels the delayed post, so nothing is
     * posted after the link drops, clears stability, ends the worker and then reports the
     * disconnect.
     */
    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState connectState, Exception e) {
        if (connectState == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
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
    public void onDiscoverServices(List<String> service, Exception e) {
        // The discovered list and any error are not checked; characteristics of the scale service
        // are always requested next.
        discoverCharacteristics(SERVICE_UUID);
    }

    @Override
    public void onDiscoverCharacteristics(String serviceUUID, List<ICBleCharacteristicModel> characteristics, Exception e) {
        // Characteristics of other services are ignored, so setup runs only for the scale service.
        if (serviceUUID.equalsIgnoreCase(SERVICE_UUID)) {
            setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
            try {
                // Blocks the calling thread for 100 ms between enabling notifications and the
                // first write; if interrupted, the stack trace is printed and setup continues.
                Thread.sleep(100);
            } catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            }

            // The unit is written before the clock, and _isConnected is set only after both, so
            // settings commands are refused until setup is done.
            updateUnit(userInfo.weightUnit);
            updateTime();
            _isConnected = true;
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
        }
    }

    @Override
    public void onUploadData(byte[] data, String serviceUUID, ICBleCharacteristicModel characteristicModel, Exception e) {
        // Only data from the scale service reaches the packet handler; addData may return an
        // Imperfect packet until a full frame has arrived.
        if (serviceUUID.equalsIgnoreCase(SERVICE_UUID)) {
            ICBleProtocolPacketData packetData = _protocolHandler.addData(data);
            handlePacketData(packetData, characteristicModel.characteristic);
        }
    }

    @Override
    public void onUpdateUserInfo(ICUserInfo userinfo, ICUserInfo oldUserInfo) {
        // The base class is updated first, and the unit is written to the scale only when it
        // actually changed.
        super.onUpdateUserInfo(userinfo, oldUserInfo);
        if (userinfo.weightUnit != oldUserInfo.weightUnit) {
            updateUnit(userinfo.weightUnit);
        }
    }

    @Override
    public void onSettingCmdEvent(Integer cmdId, ICSettingPublishEvent.ICSettingPublishCode type, Object param) {
        // In broadcast mode _isConnected is never set, so every command fails there.
        if (!_isConnected) {
            self.postFeedBackSettingEvent(cmdId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
            return;
        }
        if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleUnit) {
            // param must be an ICWeightUnit for this command, or the cast throws
            // ClassCastException. Success is reported as soon as the write is issued, without
            // waiting for the scale to confirm.
            ICConstant.ICWeightUnit unit = (ICConstant.ICWeightUnit) param;
            self.userInfo.weightUnit = unit;
            updateUnit(unit);
            self.postFeedBackSettingEvent(cmdId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else {
            // Only the unit command is supported here.
            self.postFeedBackSettingEvent(cmdId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }

    @Override
    public void stop() {
        // Broadcast mode has no link to close, so stopping means marking the worker stopped,
        // ending the scan and finishing at once.
        if (scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            this.bStop = true;
            stopScan();
            postWorkerOver();
        } else {
            super.stop();
        }
    }

    @Override
    public void onScanDevice(ICBleUScanDeviceModel scanDeviceModel) {
        // Advertisements without manufacturer data are ignored; the rest go through the same
        // protocol handler and packet handler as notification data.
        if (scanDeviceModel.manfactureData != null) {
            ICBleProtocolPacketData packetData = _protocolHandler.addData(scanDeviceModel.manfactureData);
            handlePacketData(packetData, "A");
        }
    }
}
