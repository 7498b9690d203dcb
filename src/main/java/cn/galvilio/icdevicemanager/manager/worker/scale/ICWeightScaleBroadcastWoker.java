/*
 * Turns advertising packets from a broadcast scale into weight, body-composition and left/right
 * balance records and posts them as upload events, with no connection to the scale. Scan results
 * enter through onScanDevice and are fed to the broadcast protocol handler. handlePacketData then
 * branches on each decoded packet's package_type: intermediate packets post changing weights,
 * stable packets post the weight and arm a 5-second timer, and impedance packets complete the
 * record through ICAlgorithmManager.calc. The flags _isCall and _bStabilized and the shared
 * _weightData, _stableWeightData and _weightCenterData records carry one weighing across many
 * packets and guard against posting a second final result. For scales of sub type 2 the app's unit
 * is pushed to the scale as an encoded advertisement; for other scales the scale's unit is adopted
 * and reported.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale;

import android.os.Build;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.common.ICAlgorithmManager;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 广播类型体脂秤/体重秤worker
 */
public class ICWeightScaleBroadcastWoker extends ICBaseWorker {
    /**
     * Record for the weighing in progress. Several final-upload paths set it to null, and the next
     * weight packet recreates it lazily with the user's bfaType, so every branch that reads it
     * first checks for null or recreates it.
     */
    private ICWeightData _weightData;
    /**
     * Left/right balance record. It gets a fresh instance only after a final weight is posted and
     * is nulled when a new weighing starts or after a stable balance packet is sent. Balance
     * packets 0xa0/0xa4 are ignored while it is null.
     */
    private ICWeightCenterData _weightCenterData;
    /**
     * Set to the same object as _weightData when a stable weight is taken, not to a copy. After
     * _weightData is nulled it still holds the final values, which the balance branches use as the
     * total weight.
     */
    private ICWeightData _stableWeightData;
    /**
     * True once a final (stabilized) result for the current weighing has been posted. Impedance
     * branches check it so they post at most once. Intermediate packets 0xce/0xae and 0xad state 0
     * clear it.
     */
    private boolean _isCall;
    /**
     * Set by the first stable packet of a weighing so that later stable packets only restart the
     * timer. When an intermediate packet arrives while it is set, the pending result is flushed
     * first.
     */
    private boolean _bStabilized; // 稳定
    private boolean _bSupportUnitChange; // 是否支持单位修改
    /**
     * Together with _nLastChangeUnitTime, keeps checkWeight from sending a unit command on every
     * packet while the scale still shows the old unit.
     */
    private boolean _bStartChange; // 开始修改单位
    private ICBleProtocol _protocolHandler;
    /**
     * Created only in initWorker for sub type 2, in the same step that sets _bSupportUnitChange.
     * updateUnit uses it only after that flag passes.
     */
    private ICBleProtocol _protocolHandlerApp;
    /**
     * Last temperature read from a packet. It is copied into each stabilized record, because the
     * record itself may be recreated between packets.
     */
    private double _temperature;
    /**
     * At most one pending delayed upload. It is replaced after stopDelayCall cancels the previous
     * one.
     */
    private ICTimer  _delayTimer;
    /**
     * Seconds since the epoch, cast to int, recorded when a unit command is sent. It starts at 0,
     * so the first checkWeight call always sees an expired window.
     */
    private int _nLastChangeUnitTime; // 上次修改单位时间

    /**
     * Resets all per-weighing state, picks the broadcast decoder, and reports the device as
     * connected right away, without any link setup. It then starts scanning so advertisements
     * arrive through onScanDevice.
     */
    @Override
    public void initWorker() {
        _isCall = false;
        _bStabilized = false;
        _bSupportUnitChange = false;
        _bStartChange = false;
        _temperature = 0;
        _nLastChangeUnitTime = 0;
        _protocolHandler = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerBroadcastScale);
        // Both the flag and the encoder must be set together. updateUnit and checkWeight depend on
        // the flag and then use _protocolHandlerApp.
        if (self.scanInfo.deviceSubType == 2) {
            _bSupportUnitChange = true;
            _protocolHandlerApp = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerAppBoradcast);
        }
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
        startScan();
    }

    /**
     * Cancels a pending delayed upload before the base class tears down, so the timer cannot post
     * data after the worker is released.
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
     * Splits pounds into whole stones (14 lb each) and the remaining pounds. The list holds an
     * Integer then a Double, and callers cast them in that order. Example: 150.0 lb gives st = 10
     * and 150 - 140 = 10.0, so [10, 10.0]. The int cast truncates toward zero, so -3.0 gives [0,
     * -3.0].
     */
    private List toStLb(double lb) {
        int  st =  (int) (lb / 14);
        ArrayList list = new ArrayList();
        list.add(st);
        list.add(lb - st * 14);
        return list;
    }

    /**
     * Schedules the final upload of the current weight 5 seconds later and returns false only if a
     * final result was already posted. Each call cancels the previous timer, so repeated stable
     * packets push the upload back until 5 seconds after the last one, unless an impedance or
     * intermediate packet posts first. The snapshot is cloned now, so later changes to _weightData
     * do not reach the delayed upload.
     */
    public boolean delayCall() {
        if (_isCall) return false;

        // 延迟调用取消
        stopDelayCall();

        // 5秒延时
        final ICWeightData tempData = _weightData.clone();
        tempData.isStabilized = true;
        tempData.temperature = this._temperature;
        Integer height = this.userInfo.height;
        // BMI comes from the kilogram weight and the user's height; the temperature is taken from
        // _temperature because the clone may carry an older value.
        tempData.bmi = ICAlgorithmManager.getBMI((float) _weightData.weight_kg, height);
        tempData.time = System.currentTimeMillis() / 1000;

        // The callback clears its own timer reference before posting, so a later stopDelayCall
        // finds nothing to stop. It then marks the weighing final so impedance branches will not
        // post a second result.
        _delayTimer =  ICTimer.create(5000, new ICTimer.ICTimerCallBack() {
            @Override
            public void onCallBack() {
                if (_delayTimer != null) {
                    _delayTimer.stop();
                    _delayTimer = null;
                }
                _isCall = true;
                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, tempData);
                // A fresh balance record lets the 0xa0/0xa4 branches run for this weighing.
                // _stableWeightData still supplies the total.
                _weightCenterData = new ICWeightCenterData();
            }});
         _delayTimer.start();
        return true;
    }

    /**
     * Immediate form of delayCall, used when balance packets arrive while the stable upload is
     * still pending, so the final weight is posted before any balance data. Unlike the timer path
     * it also nulls _weightData, so the next weight packet starts a new record.
     */
    public void stopDelayAndCall() {
        if (_isCall) return;

        // 延迟调用取消
        stopDelayCall();

        ICWeightData tempData = _weightData.clone();
        tempData.isStabilized = true;
        tempData.temperature = this._temperature;
        Integer height = this.userInfo.height;
        tempData.bmi = ICAlgorithmManager.getBMI((float) _weightData.weight_kg, height);
        tempData.time = System.currentTimeMillis() / 1000;
        _isCall = true;
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, tempData);
        _weightCenterData = new ICWeightCenterData();
        _weightData = null;
    }

    /**
     * Cancels the pending delayed upload if there is one. It is safe to call repeatedly, because
     * it does nothing once the reference is null.
     */
    public void stopDelayCall() {
        if (_delayTimer != null) {
            _delayTimer.stop();
            _delayTimer = null;
        }
    }

    /**
     * Only packets with status Perfect are decoded. Error and verify-error packets are logged, and
     * an Imperfect packet is passed over without a log. The sender argument is not read here.
     */
    private void handlePacketData(ICBleProtocolPacketData packetData, String sender) {
        if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError) {
            // 格式错误
            ICLoggerHandler.logWarn(this.device.getMacAddr(), "packet data error");
        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            // Decoding starts at offset 0 and only the first map of the result is used; the rest
            // are logged with it.
            List<Map<String, Object>> list =  _protocolHandler.decodeData(packetData.data, 0);
            if (list.size() > 0) {
                Map<String, Object> dic = list.get(0);
                Integer packageId = (Integer) dic.get("package_type");
                ICLoggerHandler.logInfo(this.device.getMacAddr(), "decode data:%s", ICCommon.convertArrayToString(list));
                // Intermediate weight packets. If the previous packet had stabilized and no final
                // result was posted yet, the pending timer is cancelled and the cached stable
                // weight is posted as final at once, because a new weighing is starting.
                if (packageId == 0xce || packageId == 0xae) {
                    // 中间态体重
                    // 稳定了,缓存最后的数据
                    if (_bStabilized) {
                        this.stopDelayCall();
                        if (!_isCall) {
                            _weightData.isStabilized = true;
                            _weightData.temperature = this._temperature;
                            _weightData.bmi = ICAlgorithmManager.getBMI((float) _weightData.weight_kg, this.userInfo.height);
                            _weightData.time = System.currentTimeMillis() / 1000;
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                        }
                    }
                    // Starts a new weighing. Clearing _isCall lets the next stable or impedance
                    // packet post a final result again.
                    _isCall = false; // 是否计算过
                    _bStabilized = false;
                    if (_weightData == null) {
                        _weightData = new ICWeightData();
                        _weightData.bfa_type = this.userInfo.bfaType;
                    }
                    // Nulling both records blocks balance packets until the next stable weight
                    // produces a final upload.
                    _weightCenterData = null;
                    _stableWeightData = null;
                    Double weight_kg = (Double) dic.get("weight_kg");
                    Double weight_lb = (Double) dic.get("weight_lb");
                    Integer weight_st = (Integer) dic.get("weight_st");
                    Double weight_st_lb = (Double) dic.get("weight_st_lb");
                    Integer weight_g = (Integer) dic.get("weight_g");
                    Integer kg_scale_division = (Integer) dic.get("kg_scale_division");
                    Integer lb_scale_division = (Integer) dic.get("lb_scale_division");
                    Integer precision_kg = (Integer) dic.get("precision");
                    Integer hasTemperature =  (Integer) dic.get("has_temperature");
                    Integer unit = (Integer) dic.get("unit");
                    ICConstant.ICWeightUnit weightUnit = ICConstant.ICWeightUnit.valueOf(unit);
                    // On unit-change scales, checkWeight pushes the app's unit to the scale. On
                    // other scales the block below adopts the scale's unit instead and reports it,
                    // so exactly one of the two acts.
                    checkWeight(weightUnit);
                    if (!_bSupportUnitChange) {
                        if (weightUnit != this.self.userInfo.weightUnit) {
                            this.self.userInfo.weightUnit = weightUnit;
                            // The map posted with type 1 carries only the unit code, which tells
                            // listeners the scale's unit changed rather than delivering a weight.
                            HashMap dict = new HashMap();
                            dict.put("unit", unit);
                            dict.put("type", 1);
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, dict);
                        }
                    }

                    // A weight is posted only when it moves by more than 0.0001 kg, or, for 0xce,
                    // when the temperature moves by more than 0.001. Example: repeated 70.00 kg
                    // packets post nothing after the first, and 70.00 then 70.05 posts again.
                    boolean bData = false;
                    if (packageId == 0xce) {
                        // 体重
                        if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f)  {
                            bData = true;
                        }
                        // Only 0xce packets with has_temperature equal to 1 carry a temperature.
                        // 0xae packets compare the weight alone.
                        if (hasTemperature == 1) {
                            Double temperature = (Double) dic.get("temperature");
                            if ( Math.abs(temperature - _weightData.temperature) > 0.001f) {
                                this._temperature = temperature;
                                _weightData.temperature = temperature;
                                bData = true;
                            }
                        }
                    } else {
                        if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f) {
                            bData = true;
                        }
                    }
                    if (bData) {
                        _weightData.kg_scale_division = kg_scale_division;
                        _weightData.lb_scale_division = lb_scale_division;
                        _weightData.precision_kg = precision_kg;
                        // These packet types carry a single precision, which is reused for the kg,
                        // lb and st:lb fields.
                        _weightData.precision_st_lb = precision_kg;
                        _weightData.precision_lb = precision_kg;
                        _weightData.weight_kg = weight_kg;
                        _weightData.weight_g = weight_g;
                        _weightData.weight_lb = weight_lb;
                        _weightData.weight_st = weight_st;
                        _weightData.weight_st_lb = weight_st_lb;
                        _weightData.isStabilized = false;
                        _weightData.time = System.currentTimeMillis() / 1000;
                        // A clone is posted so that listeners do not see later changes to the
                        // shared record.
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                    }
                } else if (packageId == 0xa9) {
                    // 中间态 脂肪称	v2
                    Integer unit = (Integer) dic.get("unit");
                    // Unit sync runs before the _isCall check, so a unit change shown by the scale
                    // is still handled after a final result.
                    ICConstant.ICWeightUnit weightUnit = ICConstant.ICWeightUnit.valueOf(unit);
                    checkWeight(weightUnit);
                    if (!_bSupportUnitChange) {
                        if (weightUnit != this.self.userInfo.weightUnit) {
                            this.self.userInfo.weightUnit = weightUnit;
                            HashMap dict = new HashMap();
                            dict.put("unit", unit);
                            dict.put("type", 1);
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, dict);
                        }
                    }
                    // Unlike 0xce, this branch neither clears _isCall nor _bStabilized. Once a
                    // final result is posted, v2 intermediate packets are dropped.
                    if (_isCall) return;

                    double temperature = (Double) dic.get("temperature");
                    double weight_kg = (Double) dic.get("weight_kg");
                    double weight_lb = (Double) dic.get("weight_lb");
                    Integer weight_st = (Integer) dic.get("weight_st");
                    double weight_st_lb = (Double) dic.get("weight_st_lb");
                    Integer weight_g = (Integer) dic.get("weight_g");
                    Integer kg_scale_division = (Integer) dic.get("kg_scale_division");
                    Integer lb_scale_division = (Integer) dic.get("lb_scale_division");
                    Integer precision = (Integer) dic.get("precision");
                    if (_weightData == null) {
                        _weightData = new ICWeightData();
                        _weightData.bfa_type = this.userInfo.bfaType;
                    }
                    // The temperature is always taken from these packets, without a change
                    // threshold, and is stored for later stabilized records.
                    this._temperature = temperature;
                    _weightData.temperature = temperature;
                    // The record is updated and posted only when the kg weight changes by more
                    // than 0.0001. A temperature change alone is not posted here.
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
                        _weightData.time = System.currentTimeMillis() / 1000;
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                    }
                } else if (packageId == 0xad) {
                    // 同步
                    int state = (int) dic.get("state");
                    // 0xad packets carry both phases of a weighing in one type, selected by state,
                    // plus separate kg and lb precisions and support flags.
                    int unit = (int) dic.get("unit");
                    double weight_kg = (double) dic.get("weight_kg");
                    double weight_lb = (double) dic.get("weight_lb");
                    int weight_st = (int) dic.get("weight_st");
                    double weight_st_lb = (double) dic.get("weight_st_lb");
                    int weight_g = (int) dic.get("weight_g");
                    Integer kg_scale_division = (Integer) dic.get("kg_scale_division");
                    Integer lb_scale_division = (Integer) dic.get("lb_scale_division");
                    ICConstant.ICWeightUnit weightUnit = ICConstant.ICWeightUnit.valueOf(unit);

                    int weight_kg_pre = (int) dic.get("precision_kg");
                    int weight_lb_pre = (int) dic.get("precision_lb");
                    int dianJi = (int) dic.get("dianji");
                    int supportZx = (int) dic.get("supportZx");
                    int supportPh = (int) dic.get("supportPh");
                    int supportHr = (int) dic.get("supportHr");
                    // State 0 is handled as measuring, and any other value takes the stable path
                    // below.
                    if (state == 0x00) {
                        // 测量中
                        // 稳定了,缓存最后的数据
                        if (_bStabilized) {
                            // This is the same early flush as for 0xce, but it also fills in BMI,
                            // the HR support flag and the electrode value. It then nulls
                            // _weightData, so the record recreated just below starts at zero and
                            // the first new weight is always posted.
                            this.stopDelayCall();
                            if (!_isCall) {
                                Integer height = this.userInfo.height;
                                float bmi = ICAlgorithmManager.getBMI((float) this._weightData.weight_kg, height);
                                _weightData.bmi = bmi;
                                _weightData.isSupportHR = (supportHr == 1);
                                // The electrode is 8 when the dianji flag is 1 and 4 for any other
                                // value.
                                _weightData.electrode = (dianJi == 1) ? 0x08 : 0x04;
                                _weightData.isStabilized = true;
                                _weightData.temperature = this._temperature;
                                _weightData.time = System.currentTimeMillis() / 1000;
                                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                                this._weightData = null;
                            }
                        }
                        _isCall = false; // 是否计算过
                        _bStabilized = false;
                        _weightCenterData = null;
                        _stableWeightData = null;
                        if (_weightData == null) {
                            _weightData = new ICWeightData();
                            _weightData.bfa_type = this.userInfo.bfaType;
                        }

                        checkWeight(weightUnit);
                        if (!_bSupportUnitChange) {
                            if (weightUnit != this.self.userInfo.weightUnit) {
                                this.self.userInfo.weightUnit = weightUnit;
                                HashMap dict = new HashMap();
                                dict.put("unit", unit);
                                dict.put("type", 1);
                                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, dict);
                            }
                        }

                        boolean bData = false;
                        if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f)  {
                            bData = true;
                        }
                        // The HR support flag is refreshed on every measuring packet, even when
                        // the weight did not change.
                        _weightData.isSupportHR = (supportHr == 1);
                        if (bData) {
                            _weightData.lb_scale_division = lb_scale_division;
                            _weightData.kg_scale_division = kg_scale_division;
                            _weightData.electrode = (dianJi == 1) ? 0x08 : 0x04;
                            _weightData.precision_kg = weight_kg_pre;
                            // This packet type has its own lb precision, which is used for both
                            // the lb and st:lb fields. The kg precision is kept separate.
                            _weightData.precision_st_lb = weight_lb_pre;
                            _weightData.precision_lb = weight_lb_pre;
                            _weightData.weight_g = weight_g;
                            _weightData.weight_kg = weight_kg;
                            _weightData.weight_lb = weight_lb;
                            _weightData.weight_st = weight_st;
                            _weightData.weight_st_lb = weight_st_lb;
                            _weightData.time = System.currentTimeMillis() / 1000;
                            _weightData.isStabilized = false;
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                        }
                    } else {
                        // 稳定
                        checkWeight(weightUnit);
                        if (!_bSupportUnitChange) {
                            if (weightUnit != this.self.userInfo.weightUnit) {
                                this.self.userInfo.weightUnit = weightUnit;
                                HashMap dict = new HashMap();
                                dict.put("unit", unit);
                                dict.put("type", 1);
                                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, dict);
                            }
                        }

                        // 稳定了,延迟缓存
                        if (_bStabilized) {
                            // A later stable packet only restarts the 5-second timer and returns
                            // before touching the record, so the stable weight stays as first
                            // taken.
                            this.delayCall();
                            return;
                        }

                        if (_weightData == null) {
                            _weightData = new ICWeightData();
                            _weightData.bfa_type = this.userInfo.bfaType;
                        }
                        // The branch above returns whenever _bStabilized is set, so bStable is
                        // false here and the first stable packet is always posted.
                        boolean bStable = _bStabilized;
                        _bStabilized = true;

                        boolean bData = false;
                        if (bStable == false) {
                            bData = true;
                        }
                        if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f)  {
                            bData = true;
                        }
                        if (bData == true) {
                            _weightData.kg_scale_division = kg_scale_division;
                            _weightData.lb_scale_division = lb_scale_division;
                            _weightData.electrode = (dianJi == 1) ? 8 : 4;
                            _weightData.precision_kg = weight_kg_pre;
                            _weightData.precision_st_lb = weight_lb_pre;
                            _weightData.precision_lb = weight_lb_pre;
                            _weightData.weight_kg = weight_kg;
                            _weightData.weight_g = weight_g;
                            _weightData.weight_lb = weight_lb;
                            _weightData.weight_st = weight_st;
                            _weightData.weight_st_lb = weight_st_lb;
                            // Aliases the record rather than copying it. Later edits to
                            // _weightData before it is nulled also show up in _stableWeightData.
                            _stableWeightData = _weightData;
                            // A plain weight scale gets its final stabilized record at once, with
                            // BMI, and marks the weighing done. Other device types post the stable
                            // weight without setting isStabilized and arm the timer, so an
                            // impedance packet within 5 seconds can complete the record instead.
                            if (this.scanInfo.type == ICConstant.ICDeviceType.ICDeviceTypeWeightScale) {
                                // 体重秤
                                _weightData.isStabilized = true;
                                Integer height = this.userInfo.height;
                                _weightData.bmi = ICAlgorithmManager.getBMI((float) _weightData.weight_kg, height);
                                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                                // Opens the balance branches for this weighing, since a final
                                // weight now exists.
                                _weightCenterData = new ICWeightCenterData();
                                _isCall = true;
                                _weightData = null;
                            } else {
                                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                                this.delayCall();
                            }

                        }
                    }
                } else if (packageId == 0xcb || packageId == 0xab) {
                    // 稳定后体重/稳定后的体重阻抗
                    if (_isCall) return;
                    // For these packet types the decoded fields sit in a nested "data" map rather
                    // than at the top level.
                    Map dataDic = (Map) dic.get("data");
                    Integer unit = (Integer) dataDic.get("unit");
                    ICConstant.ICWeightUnit weightUnit = ICConstant.ICWeightUnit.valueOf(unit);
                    checkWeight(weightUnit);
                    if (!_bSupportUnitChange) {
                        if (weightUnit != this.self.userInfo.weightUnit) {
                            this.self.userInfo.weightUnit = weightUnit;
                            HashMap dict = new HashMap();
                            dict.put("unit", unit);
                            dict.put("type", 1);
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, dict);
                        }
                    }
                    // An adc of zero or less means no impedance. Nothing is posted, and any
                    // pending timer is left running, so the weight-only final comes from
                    // delayCall. Values above 1500 are divided by 10: 5230 becomes 523.0.
                    Double adc = (Double) dataDic.get("adc");
                    if (adc > 0) {
                        if (adc > 1500) {
                            adc = adc / 10.0;
                        }
                        // Impedance without an earlier weight record is dropped, because body
                        // composition needs the weight.
                        if (_weightData != null) {
                            // 停止之前的延迟调用
                            this.stopDelayCall();
                            _weightData.isStabilized = true;
                            _weightData.temperature = this._temperature;
                            _weightData.bfa_type = this.userInfo.bfaType;
                            _weightData.time = System.currentTimeMillis() / 1000;
                            _isCall = true;
                            _weightData.imp = adc;
                            // calc fills the body-composition fields of the record from the user
                            // info and the impedance in imp, before the clone is posted.
                            ICAlgorithmManager.calc(this.userInfo, _weightData);
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData,  _weightData.clone());
                            _weightData = null;
                            _weightCenterData = new ICWeightCenterData();
                        }
                    }
                } else if (packageId == 0xca || packageId == 0xaa) {
                    // 稳定体重,延迟上报
                    Integer unit = (Integer) dic.get("unit");
                    // 0xca/0xaa stable weight packets follow the same pattern as the 0xad stable
                    // path: the first packet posts the weight and arms the timer, and later ones
                    // only restart it.
                    ICConstant.ICWeightUnit weightUnit = ICConstant.ICWeightUnit.valueOf(unit);
                    checkWeight(weightUnit);
                    if (!_bSupportUnitChange) {
                        if (weightUnit != this.self.userInfo.weightUnit) {
                            this.self.userInfo.weightUnit = weightUnit;
                            HashMap dict = new HashMap();
                            dict.put("unit", unit);
                            dict.put("type", 1);
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, dict);
                        }
                    }
                    // 稳定了,延迟缓存
                    if (_bStabilized) {
                        this.delayCall();
                        return;
                    }
                    if (_weightData == null) {
                        _weightData = new ICWeightData();
                        _weightData.bfa_type = this.userInfo.bfaType;
                    }
                    double weight_kg = (Double) dic.get("weight_kg");
                    double weight_lb = (Double) dic.get("weight_lb");
                    Integer weight_st = (Integer) dic.get("weight_st");
                    double weight_st_lb = (Double) dic.get("weight_st_lb");
                    Integer weight_g = (Integer) dic.get("weight_g");
                    Integer kg_scale_division = (Integer) dic.get("kg_scale_division");
                    Integer lb_scale_division = (Integer) dic.get("lb_scale_division");
                    Integer weight_kg_pre = (Integer) dic.get("precision");
                    Integer hasTemperature =  (Integer) dic.get("has_temperature");
                    // As in the 0xad path, bStable is false here because a set _bStabilized
                    // returned above, so bData starts true.
                    boolean bStable = _bStabilized;
                    _bStabilized = true;

                    boolean bData = false;
                    if (bStable == false) {
                        bData = true;
                    }
                    if (packageId == 0xca) {
                        // 体重
                        if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f)  {
                            bData = true;
                        }
                        if (hasTemperature == 1) {
                            double temperature = (Double) dic.get("temperature");
                            if ( Math.abs(temperature - _weightData.temperature) > 0.001f) {
                                this._temperature = temperature;
                                _weightData.temperature = temperature;
                                bData = true;
                            }
                        }
                    } else {
                        if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f) {
                            bData = true;
                        }
                    }
                    if (bData) {
                        _weightData.weight_g = weight_g;
                        _weightData.kg_scale_division = kg_scale_division;
                        _weightData.lb_scale_division = lb_scale_division;
                        _weightData.precision_kg = weight_kg_pre;
                        _weightData.precision_st_lb = weight_kg_pre;
                        _weightData.precision_lb = weight_kg_pre;
                        _weightData.weight_kg = weight_kg;
                        _weightData.weight_lb = weight_lb;
                        _weightData.weight_st = weight_st;
                        _weightData.weight_st_lb = weight_st_lb;
                        _stableWeightData = _weightData;
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                        // Every post of a stable weight arms the 5-second timer. The weight
                        // becomes final unless an impedance packet arrives first.
                        this.delayCall();
                    }
                } else if (packageId == 0xa5) {
                    // 脂肪称	v2 稳定阻抗
                    int unit = (Integer) dic.get("unit");
                    // The adc and hr fields are read before the _isCall check, and unit sync also
                    // runs after a final result.
                    double adc = (Double) dic.get("adc");
                    int hr = (Integer) dic.get("hr");

                    ICConstant.ICWeightUnit weightUnit = ICConstant.ICWeightUnit.valueOf(unit);
                    checkWeight(weightUnit);
                    if (!_bSupportUnitChange) {
                        if (weightUnit != this.self.userInfo.weightUnit) {
                            this.self.userInfo.weightUnit = weightUnit;
                            HashMap dict = new HashMap();
                            dict.put("unit", unit);
                            dict.put("type", 1);
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, dict);
                        }
                    }
                    // Only the first impedance packet of a weighing is used. Later ones return
                    // after unit sync.
                    if (_isCall) return;
                    if (_weightData != null) {
                        Integer sex = this.userInfo.sex.ordinal();
                        Integer height = this.userInfo.height;
                        Integer age = this.userInfo.age;
                        float bmi = ICAlgorithmManager.getBMI((float) _weightData.weight_kg, height);
                        _weightData.hr = hr;
                        _weightData.bfa_type = this.userInfo.bfaType;
                        _weightData.bmi = bmi;
                        _weightData.isStabilized = true;
                        _weightData.temperature = this._temperature;
                        _weightData.time = System.currentTimeMillis() / 1000;
                        // _isCall is set before the branch because both outcomes below post a
                        // final result.
                        _isCall = true;
                        // Same scaling as 0xcb/0xab: an adc of 2400.0 becomes 240.0, while 500.0
                        // stays as it is.
                        if (adc > 1500) {
                            adc = adc / 10.0;
                        }
                        _weightData.imp = adc;
                        // With positive impedance the record gets body composition from calc.
                        // Otherwise it is still posted as a final weight-only record with BMI and
                        // hr, so this branch always ends the weighing.
                        if (adc > 0) {
                            // 停止之前的延迟调用
                            this.stopDelayCall();
                            ICAlgorithmManager.calc(this.userInfo,this._weightData);
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                            this._weightData = null;
                            this._weightCenterData = new ICWeightCenterData();
                        } else {
                            this.stopDelayCall();
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                            _weightData = null;
                            _weightCenterData = new ICWeightCenterData();
                        }
                    }
                } else if (packageId == 0xa6) {
                    // 脂肪称	v2 稳定阻抗加密
                    if (_isCall) return;
                    // Unlike 0xa5, this branch checks _isCall before unit sync, so after a final
                    // result these packets are ignored entirely.
                    Integer unit = (Integer) dic.get("unit");
                    ICConstant.ICWeightUnit weightUnit = ICConstant.ICWeightUnit.valueOf(unit);
                    checkWeight(weightUnit);
                    if (!_bSupportUnitChange) {
                        if (weightUnit != this.self.userInfo.weightUnit) {
                            this.self.userInfo.weightUnit = weightUnit;
                            HashMap dict = new HashMap();
                            dict.put("unit", unit);
                            dict.put("type", 1);
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, dict);
                        }
                    }
                    Double adc = (Double) dic.get("adc");
                    Integer bfaType = (Integer) dic.get("bfaType");
                    Integer hr = (Integer) dic.get("hr");
                    ICConstant.ICBFAType bfa_type =  this.userInfo.bfaType;
                    // A packet bfaType of 0 keeps the user's setting, and any other value is
                    // mapped through getBFAType.
                    if (bfaType != 0) {
                        bfa_type = ICCommon.getBFAType(bfaType);
                    }
                    if (_weightData != null) {
                        // 停止之前的延迟调用
                        this.stopDelayCall();
                        _weightData.imp = adc;
                        _weightData.hr = hr;
                        // Impedance of 1500 or more is converted using the current weight, then
                        // divided by 10 again if it is still above 1500. Example: 2000 at 60 kg
                        // gives (2000 - 1000 - 240) / 0.6 / 10 = 126.67. 20000 at 60 kg gives
                        // 3126.67, which is still above 1500 and becomes 312.67.
                        if (_weightData.imp >= 1500) {
                            _weightData.imp = (_weightData.imp - 1000 - _weightData.weight_kg * 10.0 * 0.4)/0.6/10.0;
                        }
                        if (_weightData.imp > 1500) {
                            _weightData.imp = _weightData.imp / 10.0;
                        }
                        _weightData.isStabilized = true;
                        _weightData.temperature = this._temperature;
                        _weightData.time = System.currentTimeMillis() / 1000;
                        _isCall = true;
                        // The resolved bfa type is set before calc runs, so the calculation uses
                        // the packet's type when one was sent.
                        _weightData.bfa_type = bfa_type;
                        ICAlgorithmManager.calc(this.userInfo,this._weightData);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                        this._weightData = null;
                        this._weightCenterData = new ICWeightCenterData();

                    }
                } else if (packageId == 0xa0) {
                    // 双电极中间态
                    // 广播测量左右脚
                    if (_stableWeightData != null && !_isCall) {
                        if (_bStabilized) {
                            this.stopDelayAndCall();
                        }
                    }
                    // Balance needs both a fresh balance record, which exists only after a final
                    // upload, and the stable total weight.
                    if (_weightCenterData == null || _stableWeightData == null) {
                        return;
                    }
                    double leftWeight = (double) dic.get("weight_kg_l");
                    double leftWeightLb = (double) dic.get("weight_lb_l");
                    int leftWeightSt = (int) dic.get("weight_st_l");
                    double leftWeightStLb = (double) dic.get("weight_st_lb_l");
                    double rightWeight = (double) dic.get("weight_kg_r");
                    double rightWeightLb = (double) dic.get("weight_lb_r");
                    int rightWeightSt = (int) dic.get("weight_st_r");
                    double rightWeightStLb = (double) dic.get("weight_st_lb_r");
                    int precision = (int) dic.get("precision");
                    double leftPercent = (double) dic.get("weight_percent_l");
                    double rightPercent = (double) dic.get("weight_percent_r");
                    Integer weight_g_l = (Integer) dic.get("weight_g_l");
                    Integer weight_g_r = (Integer) dic.get("weight_g_r");
                    Integer kg_scale_division = (Integer) dic.get("kg_scale_division");
                    Integer lb_scale_division = (Integer) dic.get("lb_scale_division");
                    // Skips the packet when the left-foot weight differs by less than 0.001 kg
                    // from what was last posted.
                    if (Math.abs(leftWeight - _weightCenterData.left_weight_kg) < 0.001) return;
                    // The right foot is the stable total minus the left, not the packet's own
                    // right value. Example: a total of 70.0 kg and a left of 32.5 kg give 37.5 kg.
                    double rKg = _stableWeightData.weight_kg - leftWeight;
                    _weightCenterData.isStabilized = false;
                    _weightCenterData.left_weight_g = weight_g_l;
                    _weightCenterData.right_weight_g = weight_g_r;
                    _weightCenterData.kg_scale_division = kg_scale_division;
                    _weightCenterData.lb_scale_division = lb_scale_division;
                    _weightCenterData.time =  System.currentTimeMillis() / 1000;
                    _weightCenterData.leftPercent = leftPercent;
                    _weightCenterData.rightPercent = rightPercent;
                    _weightCenterData.left_weight_kg = leftWeight;
                    _weightCenterData.right_weight_kg = rKg;

                    // The left pounds come from the kg value at the packet precision, and the
                    // right pounds are the stable total pounds minus that. Both are then split
                    // into stones. Example: 82.6 lb gives 5 st and 12.6 lb.
                    double leftLb = ICCommon.kg2lb(leftWeight, precision);
                    double rightLb = _stableWeightData.weight_lb - leftLb;
                    List rightListData = this.toStLb(rightLb);
                    double rightStLb = (Double) rightListData.get(1);
                    int rightSt = (Integer) rightListData.get(0);
                    List leftListData = this.toStLb(leftLb);
                    double leftStlb = (Double) leftListData.get(1);
                    int leftSt = (Integer) leftListData.get(0);
                    _weightCenterData.left_weight_lb = leftLb;
                    _weightCenterData.right_weight_lb = rightLb;
                    _weightCenterData.left_weight_st = leftSt;
                    _weightCenterData.right_weight_st = rightSt;
                    _weightCenterData.left_weight_st_lb = leftStlb;
                    _weightCenterData.right_weight_st_lb = rightStLb;
                    _weightCenterData.precision_kg = precision;
                    _weightCenterData.precision_lb = precision;
                    _weightCenterData.precision_st_lb = precision;
                    // The record is kept after posting, so further intermediate balance packets
                    // keep updating it.
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightCenterData.clone());
                } else if (packageId == 0xa4) {
                    // 双电极极稳定状态
                    // 广播稳定测量左右脚
                    if (_stableWeightData != null && !_isCall) {
                        if (_bStabilized) {
                            this.stopDelayAndCall();
                        }
                    }

                    if (_weightCenterData == null || _stableWeightData == null) {
                        return;
                    }
                    double leftWeight = (double) dic.get("weight_kg_l");
                    double leftWeightLb = (double) dic.get("weight_lb_l");
                    int leftWeightSt = (int) dic.get("weight_st_l");
                    double leftWeightStLb = (double) dic.get("weight_st_lb_l");
                    double rightWeight = (double) dic.get("weight_kg_r");
                    double rightWeightLb = (double) dic.get("weight_lb_r");
                    int rightWeightSt = (int) dic.get("weight_st_r");
                    double rightWeightStLb = (double) dic.get("weight_st_lb_r");
                    int precision = (int) dic.get("precision");
                    double leftPercent = (double) dic.get("weight_percent_l");
                    double rightPercent = (double) dic.get("weight_percent_r");
                    Integer weight_g_l = (Integer) dic.get("weight_g_l");
                    Integer weight_g_r = (Integer) dic.get("weight_g_r");
                    Integer kg_scale_division = (Integer) dic.get("kg_scale_division");
                    Integer lb_scale_division = (Integer) dic.get("lb_scale_division");
                    // Unlike 0xa0 there is no unchanged-value check: the stable balance is always
                    // posted once, marked stabilized.
                    double rKg = _stableWeightData.weight_kg - leftWeight;
                    _weightCenterData.isStabilized = true;
                    _weightCenterData.left_weight_g = weight_g_l;
                    _weightCenterData.right_weight_g = weight_g_r;
                   _weightCenterData.kg_scale_division = kg_scale_division;
                    _weightCenterData.lb_scale_division = lb_scale_division;
                    _weightCenterData.time =  System.currentTimeMillis() / 1000;
                    _weightCenterData.leftPercent = leftPercent;
                    _weightCenterData.rightPercent = rightPercent;
                    _weightCenterData.left_weight_kg = leftWeight;
                    _weightCenterData.right_weight_kg = rKg;

                    double leftLb = ICCommon.kg2lb(leftWeight, precision);
                    double rightLb = _stableWeightData.weight_lb - leftLb;
                    List rightListData = this.toStLb(rightLb);
                    double rightStLb = (Double) rightListData.get(1);
                    int rightSt = (Integer) rightListData.get(0);
                    List leftListData = this.toStLb(leftLb);
                    double leftStlb = (Double) leftListData.get(1);
                    int leftSt = (Integer) leftListData.get(0);
                    _weightCenterData.left_weight_lb = leftLb;
                    _weightCenterData.right_weight_lb = rightLb;
                    _weightCenterData.left_weight_st = leftSt;
                    _weightCenterData.right_weight_st = rightSt;
                    _weightCenterData.left_weight_st_lb = leftStlb;
                    _weightCenterData.right_weight_st_lb = rightStLb;
                    _weightCenterData.precision_kg = precision;
                    _weightCenterData.precision_lb = precision;
                    _weightCenterData.precision_st_lb = precision;
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightCenterData.clone());
                    // Nulling the record after the stable balance ignores further balance packets
                    // until the next final weight creates a new one.
                    _weightCenterData = null;
                }

            } else {
                // The packet was complete but decoded to nothing, so its raw bytes are logged in
                // hex.
                ICLoggerHandler.logWarn(this.device.getMacAddr(), "decode failed:%s", ICCommon.byte2hex(packetData.data));
            }
        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusImperfect) {
            // 格式不完整
        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError) {
            // 校验错误
            ICLoggerHandler.logWarn(this.device.getMacAddr(), "verify data error");
        }
    }

    /**
     * Flags the worker as stopped, ends scanning, and reports the worker as finished.
     */
    @Override
    public void stop() {
        this.bStop = true;
        this.stopScan();
        postWorkerOver();
    }

    /**
     * Any Bluetooth state change ends the worker, whatever the new state is.
     */
    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        this.postWorkerOver();
    }

    /**
     * Only advertisements with manufacturer data are passed on. addData returns a packet whose
     * status decides whether handlePacketData decodes it.
     */
    @Override
    public void onScanDevice(ICBleUScanDeviceModel model) {
        if (model.manfactureData != null) {
            ICBleProtocolPacketData data = _protocolHandler.addData(model.manfactureData);
            handlePacketData(data, "A");
        }
    }

    /**
     * After the base class stores the new user info, a changed unit is sent to the scale.
     * updateUnit does nothing unless the scale supports unit changes.
     */
    @Override
    public void onUpdateUserInfo(ICUserInfo userInfo, ICUserInfo oldUserInfo) {
        super.onUpdateUserInfo(userInfo, oldUserInfo);
        if (userInfo.weightUnit != oldUserInfo.weightUnit) {
            // 同步单位到秤
            updateUnit(userInfo.weightUnit);
        }
    }

    /**
     * 处理配置命令
     *
     * @param type
     * @param model
     */
    @Override
    public void onSettingCmdEvent(Integer msgId, ICSettingPublishEvent.ICSettingPublishCode type, Object model) {
        // Setting the unit is supported only for unit-change scales and only on Android 5.0 (API
        // 21, Lollipop) or later. Every other command or platform gets a not-supported reply.
        if (this._bSupportUnitChange && type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleUnit) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ICConstant.ICWeightUnit unit = (ICConstant.ICWeightUnit) model;
                // When the requested unit is already current, it reports success without sending
                // any advertisement.
                if (this.self.userInfo.weightUnit == unit) {
                    // 设置单位和当前单位一致
                    this.postFeedBackSettingEvent(msgId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                    return;
                }
                // The unit is stored before it is sent, so checkWeight compares later packets
                // against the new unit and resends it if the scale has not switched.
                this.self.userInfo.weightUnit = unit;
                updateUnit(unit);
                this.postFeedBackSettingEvent(msgId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            } else {
                // 不支持当前功能
                this.postFeedBackSettingEvent(msgId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
            }
        } else {
            // 不支持当前功能
            this.postFeedBackSettingEvent(msgId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }

    // 检测秤的单位，然后同步APP单位
    // 停更新2s
    private void checkWeight(ICConstant.ICWeightUnit weightUnit) {
        // Sends the app's unit to the scale when the scale reports a different one, at most once
        // per window of more than 2 seconds. Example: a command at t = 100 sets
        // _nLastChangeUnitTime to 100. At t = 102 the difference is 2, so no resend; at t = 103
        // the flag clears and a new command can go out.
        if (!this._bSupportUnitChange) return;
        // 取消同步
        if (((int) (System.currentTimeMillis() / 1000) - this._nLastChangeUnitTime) > 2) {
            this._bStartChange = false;
        }
        // Once a command is in progress, a mismatch is not resent until the window above clears
        // _bStartChange.
        if (this.self.userInfo.weightUnit != weightUnit) {
            // 开始修改单位
            if (!this._bStartChange) {
                this._bStartChange = true;
                updateUnit(this.self.userInfo.weightUnit );
            }
        }
    }

    /**
     * Records the send time for checkWeight, encodes the MAC without colons, type 1 and the unit's
     * value with the app broadcast protocol, and advertises the first encoded frame. A
     * colon-separated MAC such as 11:22:33:44:55:66 becomes 112233445566.
     */
    private void updateUnit(ICConstant.ICWeightUnit weightUnit) {
        if (!this._bSupportUnitChange) return;
        this._nLastChangeUnitTime = (int) (System.currentTimeMillis() / 1000);
        ICLoggerHandler.logInfo(this.device.getMacAddr(), "update weight unit:%s", weightUnit);
        HashMap<String, Object> dict = new HashMap<>();
        dict.put("mac", this.scanInfo.macAddr.replace(":",""));
        dict.put("type", 1);
        int unit = weightUnit.getValue();
        dict.put("unit", unit);
        // Only the first element of the encoded list is sent, and it is cast to a byte array
        // before it is passed to postAdv.
        List datas = this._protocolHandlerApp.encodeData(dict, 1);
        byte[] data = (byte[]) datas.get(0);
        ICLoggerHandler.logInfo(this.self.device.macAddr, "update weight unit:" + weightUnit);
        postAdv(data);

    }
}
