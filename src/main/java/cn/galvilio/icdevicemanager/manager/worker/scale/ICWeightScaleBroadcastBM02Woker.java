/*
 * Turns broadcast advertisements from a body-composition scale into weight, body-composition and
 * left/right balance events, without writing to the device. onScanDevice cuts an 8-byte chunk from
 * each advertisement's manufacturer data and feeds it to a stateful ICBleProtocol handler, and
 * handlePacketData switches on the package type of each decoded record. The session state is
 * shared through _weightData, _stableWeightData, _bStabilized and _isCall. A stable reading is
 * posted at once and then arms a 5-second timer for the final push, which user-data records can
 * pre-empt. Each final push sets _isCall and creates _weightCenterData, which opens a window for
 * balance records that a stable balance record or a new unstable weight closes. initWorker must
 * run first because it builds the protocol handler that every later packet goes through.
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
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * _bStabilized marks that a stable weight was seen in the current session, _isCall marks that its
 * final result has been pushed, and _weightData is the session's working object, set to null after
 * each final push and lazily recreated by the next weight record; an unstable weight record resets
 * all of these.
 */
public class ICWeightScaleBroadcastBM02Woker extends ICBaseWorker {
    private static final String SERVICE_UUID = "0000FFB0-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_READ_UUID = "0000FFB3-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_UUID = "0000FFB1-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_NOTIFY_UUID = "0000FFB2-0000-1000-8000-00805F9B34FB";

    // 协议handler
    private ICBleProtocol _protocolHandler;

    // 写数据索引
    private Integer _writeIndex;
    // 写数据队列
    private ArrayList<ICBleWriteDataObject> _writeDatas;
    // 是否正在写
    private boolean _isWriting;
    // 是否用响应的方式写数据
    private boolean _bWriteWithResp;

    // timer
    private ICTimer _delayTimer;
    // 稳定状态
    private boolean _bStabilized;
    // 是否推送过
    private boolean _isCall;
    // 是否写用户信息
    private boolean _bWriteUser;

    // 体重数据
    private ICWeightData _weightData;
    /**
     * Set only where a stable record changes the weight, and cleared when an unstable record
     * arrives; it is the total that each balance record subtracts the left side from, e.g. a 70.0
     * kg total with 32.5 kg on the left gives 37.5 kg on the right.
     */
    private ICWeightData _stableWeightData;

    // 体重部分的小数位数
    private int _point_kg;
    private int _point_lb;
    private int _point_st;
    private int _point_src;

    // 温度
    private double _temperature;

    // 是否获取了小数位数
    private boolean _is_get_point;
    private Map<String, Object> _points;
    /**
     * Null means balance records are dropped; a fresh instance is made on each final push, and it
     * is cleared again by a stable balance record or an unstable weight record.
     */
    private ICWeightCenterData _weightCenterData;

    /**
     * When true, the 0xFD/0xA001 user record's impedance is run through ICAlgorithmManager here
     * and 0xFE and 251 records are skipped; when false, impedance is only stored and the
     * device-supplied values from 0xFE records are used and finalised by them or by 251.
     */
    private boolean _is_app_calc;
    
    @Override
    public void initWorker() {
        // Every session flag starts cleared, so the first stable weight record is treated as a new
        // measurement with no pending or finished push.
        _is_get_point = false;
        _isCall = false;
        _bWriteWithResp = false;
        this._isWriting = false;
        this._temperature = 0;
        this._writeDatas = new ArrayList<ICBleWriteDataObject>();
        this._writeIndex = 0;

        this._bWriteUser = false;
        this._bStabilized = false;

        this._is_app_calc = true;

        // The handler keeps partial input between addData calls, so one instance has to live for
        // the whole worker; it must exist before startScan because onScanDevice uses it straight
        // away.
        this._protocolHandler = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerScale);
        // callback
        this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
        // 扫描
        this.startScan();
    }

    @Override
    public void dealloc() {
        // Stopping a pending timer first keeps a delayed final push from firing and posting after
        // the worker has been torn down.
        if (_delayTimer != null) {
            this._delayTimer.stop();
            this._delayTimer = null;
        }
        super.dealloc();
    }

    /**
     * Splits pounds into whole stones and leftover pounds, returned as [Integer stones, Double
     * pounds]; e.g. 82.8 lb gives 82.8 / 14 = 5.91, cut to 5 st, and 82.8 - 70 = 12.8 lb. The int
     * cast truncates toward zero, so -3 lb gives 0 st and -3 lb.
     */
    private List toStLb(double lb) {
        List st_lb = new ArrayList();
        int st = (int) (lb / 14);
        double lbs = lb - (st * 14);
        st_lb.add(st);
        st_lb.add(lbs);
        return st_lb;
    }

    // 推迟推送
    public boolean delayCall() {
        // Once the final result for this session has been pushed, no further timer is armed and
        // false is returned.
        if (_isCall) {
            return false;
        }

        // Cancelling any earlier timer keeps at most one pending, so a run of stable records keeps
        // pushing the deadline back and the final push fires 5 seconds after the last one.
        this.stopDelayCall();
        // copy data
        final ICWeightData tempData = _weightData.clone();
        // The delayed push carries the values in this clone as they are when the timer is
        // scheduled, with BMI from the current kg weight and the user's height and a timestamp in
        // whole seconds since the epoch.
        tempData.isStabilized = true;
        tempData.temperature =  this._temperature;
        Integer height = userInfo.height;
        tempData.bmi = ICAlgorithmManager.getBMI((float) _weightData.weight_kg, height);

        tempData.time = System.currentTimeMillis() / 1000;
        // 设置定时器，5秒后推送
        this._delayTimer = ICTimer.create(5 * 1000, new ICTimer.ICTimerCallBack() {
            @Override
            public void onCallBack() {
                // Dropping the reference as the timer fires leaves stopDelayCall and dealloc
                // nothing to stop for a timer that has already run.
                if (_delayTimer != null) {
                    _delayTimer.stop();
                    _delayTimer = null;
                }
                // _isCall is set before posting so later stable, temperature and user records in
                // this session stop producing pushes.
                _isCall = true;
                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, tempData);
                // A fresh balance object opens the window in which 0xA0, 0xC0, 0xA4 and 0xC4
                // records are turned into balance events.
                _weightCenterData = new ICWeightCenterData();
            }
        });
        this._delayTimer.start();
        return true;
    }

    // 停止推迟并立即推送
    public void stopDelayAndCall() {
        // Called from the balance branches when a balance record arrives while the final push is
        // still waiting on its timer; it pushes straight away so the balance window can open for
        // that same record.
        if (_isCall) {
            return;
        }

        this.stopDelayCall();
        // copy data
        ICWeightData tempData = _weightData.clone();
        tempData.isStabilized = true;
        tempData.temperature =  this._temperature;
        Integer height = userInfo.height;
        tempData.bmi = ICAlgorithmManager.getBMI((float) _weightData.weight_kg, height);

        tempData.time = System.currentTimeMillis() / 1000;
        // Same final-push bookkeeping as the timer callback in delayCall: mark the session pushed,
        // post the clone, then create the balance object.
        this._isCall = true;
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, tempData);
        _weightCenterData = new ICWeightCenterData();
        // Clearing _weightData does not affect _stableWeightData, which still points at the old
        // object for balance calculations.
        _weightData = null;
    }

    // 停止推迟推送
    public void stopDelayCall() {
        // Safe to call repeatedly; it only acts when a timer is pending, which is why every
        // finalising path calls it before pushing.
        if (_delayTimer != null) {
            _delayTimer.stop();
            _delayTimer = null;
        }
    }

    // 处理解析数据
    private void handlePacketData(ICBleProtocolPacketData packetData, String peripheralUUIDString) {
        // Only packets with status Perfect are decoded; Error and VerifyError are logged and
        // Imperfect is passed over without logging. One packet can decode into several records,
        // and they are handled in list order, which matters because some branches return and drop
        // the records after them.
        List<Map<String, Object>> datas;

        if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "packet data error");
        } else {
            if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
                // Each decoded record is a map keyed by field name, always read for "package_type"
                // first; the casts below expect each key to hold exactly the boxed type used
                // there, Double or Integer.
                datas = _protocolHandler.decodeData(packetData.data, 0);
                for (Map<String, Object> data : datas) {
                    Integer packageType = (Integer)data.get("package_type");

                    // The whole decoded list is logged once per record, so a packet with three
                    // records logs the list three times.
                    ICLoggerHandler.logInfo(device.getMacAddr(), "decode data:%s", ICCommon.convertArrayToString(datas));
                    switch (packageType) {
                        // 稳定体重数据
                        case 0xCA:
                        case 0xAA: {
                            // Repeat stable records only restart the 5-second timer; returning
                            // here also skips any records after this one in the same packet.
                            if (_bStabilized) {
                                this.delayCall();
                                return;
                            } else {
                                // Created lazily because a final push or an unstable reset can
                                // leave _weightData null; it inherits the user's bfaType.
                                if (_weightData == null) {
                                    _weightData = new ICWeightData();
                                    _weightData.bfa_type = userInfo.bfaType;
                                }

                                double weight_kg = (Double)data.get("weight_kg");
                                double weight_lb = (Double)data.get("weight_lb");
                                Integer weight_st = (Integer)data.get("weight_st");
                                double weight_st_lb = (Double)data.get("weight_st_lb");
                                Integer weight_g = (Integer)data.get("weight_g");
                                Integer kg_scale_division = (Integer)data.get("kg_scale_division");
                                Integer lb_scale_division = (Integer)data.get("lb_scale_division");
                                Integer precision = (Integer)data.get("precision");

                                Integer hasTem = (Integer)data.get("has_temperature");

                                // In this else branch _bStabilized is false, so postStatus always
                                // starts true and the first stable record of a session is always
                                // posted; the checks below still record a changed temperature.
                                boolean postStatus = false;
                                if (_bStabilized != true) {
                                    postStatus = true;
                                }

                                // Set before posting so the next stable record takes the
                                // delayCall-only path above.
                                this._bStabilized = true;
                                double tem = 0;
                                switch (packageType) {
                                    // Only 0xCA records carry a has_temperature flag; a change of
                                    // more than 0.001 is copied into both _temperature and the
                                    // working object so the later final push includes it.
                                    case 0xCA: {
                                        if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f) {
                                            postStatus = true;
                                        }
                                        if (hasTem == 1) {
                                            tem = (Double)data.get("temperature");
                                            if (Math.abs(tem - _weightData.temperature) > 0.001f) {
                                                this._temperature = tem;
                                                _weightData.temperature = tem;
                                                postStatus = true;
                                            }
                                        }
                                    }
                                    break;
                                    default:
                                    if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f) {
                                        postStatus = true;
                                    }
                                    break;
                                }

                                // One precision value from the record is applied to the kg, lb and
                                // st:lb fields alike.
                                if (postStatus) {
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

                                    // This is the same object, not a clone. Balance math reads
                                    // this reference after _weightData is set to null, so
                                    // reassigning _weightData rather than mutating it keeps the
                                    // stable weight valid.
                                    _stableWeightData = _weightData;

                                    // The immediate post carries whatever isStabilized was last
                                    // set on this object, for example false from an earlier
                                    // unstable record; only the delayed push from delayCall forces
                                    // it to true.
                                    this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                                    // 延时推送
                                    this.delayCall();
                                }
                            }
                        }
                        break;
                        case 0xCE:
                        case 0xAE: {
                            // A stable session whose final push is still pending is flushed now,
                            // as stabilized with BMI, before the reset below; if it was already
                            // pushed, only the reset happens.
                            if (_bStabilized) {
                                this.stopDelayCall();
                                if (! _isCall) {
                                    if (_weightData != null) {
                                        _weightData.isStabilized = true;
                                        _weightData.temperature = this._temperature;
                                        _weightData.bmi = ICAlgorithmManager.getBMI((float) _weightData.weight_kg, userInfo.height);
                                        _weightData.time = System.currentTimeMillis() / 1000;
                                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                                    }
                                }
                                // Nulling here means the block below always builds a fresh working
                                // object for the new unstable run.
                                _weightData = null;
                            }

                            // Resets the session so the next stable packet is treated as fresh.
                            // Clearing _weightCenterData and _stableWeightData also blocks balance
                            // output until a new final weight exists.
                            _isCall = false;
                            _bStabilized = false;
                            this._weightCenterData = null;
                            this._stableWeightData = null;

                            if (_weightData == null) {
                                _weightData = new ICWeightData();
                                _weightData.bfa_type = userInfo.bfaType;
                            }

                            // Same field set as the stable branch; only 0xCE also carries
                            // temperature.
                            double weight_kg = (Double)data.get("weight_kg");
                            double weight_lb = (Double)data.get("weight_lb");
                            Integer weight_st = (Integer)data.get("weight_st");
                            double weight_st_lb = (Double)data.get("weight_st_lb");
                            Integer precision = (Integer)data.get("precision");
                            Integer weight_g = (Integer)data.get("weight_g");
                            Integer kg_scale_division = (Integer)data.get("kg_scale_division");
                            Integer lb_scale_division = (Integer)data.get("lb_scale_division");
                            Integer hasTem = (Integer)data.get("has_temperature");
                            boolean postStatus = false;

                            double tem = 0;

                            switch (packageType) {
                                case 0xCE: {
                                    // The 0.0001 kg threshold filters out repeats of the same
                                    // reading, so an unchanged unstable value does not post again.
                                    if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f) {
                                        postStatus = true;
                                    }
                                    if (hasTem == 1) {
                                        tem = (Double)data.get("temperature");
                                        if (Math.abs(tem - _weightData.temperature) > 0.001f) {
                                            this._temperature = tem;
                                            _weightData.temperature = tem;
                                            postStatus = true;
                                        }
                                    }
                                }
                                break;
                                default:
                                if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f) {
                                    postStatus = true;
                                }
                                break;
                            }
                            // Unstable readings are posted as live updates with isStabilized false
                            // and a fresh timestamp in seconds.
                            if (postStatus) {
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

                                _weightData.time = System.currentTimeMillis() / 1000;
                                _weightData.isStabilized = false;
                                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                            }
                        }
                        break;
                        case 0xA9: {
                            // Temperature-only updates stop after the final push. A record that
                            // comes before any weight packet starts a new weight object.
                            if (_isCall) {
                                return;
                            }

                            // The record carries a full weight as well as the temperature, so it
                            // can drive a live weight update.
                            double tem = (Double)data.get("temperature");
                            double weight_kg = (Double)data.get("weight_kg");
                            double weight_lb = (Double)data.get("weight_lb");
                            Integer weight_st = (Integer)data.get("weight_st");
                            double weight_st_lb = (Double)data.get("weight_st_lb");
                            Integer weight_g = (Integer)data.get("weight_g");
                            Integer kg_scale_division = (Integer)data.get("kg_scale_division");
                            Integer lb_scale_division = (Integer)data.get("lb_scale_division");
                            Integer precision = (Integer)data.get("precision");

                            if (_weightData == null) {
                                _weightData = new ICWeightData();
                                _weightData.bfa_type = userInfo.bfaType;
                            }
                            // Temperature is always stored, even when the weight has not changed;
                            // a temperature-only change is not posted here and appears in the next
                            // weight post.
                            this._temperature = tem;
                            _weightData.temperature = tem;

                            // Only a kg change of more than 0.0001 posts, and it posts as
                            // unstable.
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
                        }
                        break;
                        case 0xCB://用户数据
                        case 0xAB: {
                            // User records are ignored once the session's final result has been
                            // pushed, until an unstable record resets _isCall.
                            if (_isCall) {
                                break;
                            }

                            Integer type = (Integer)data.get("type");
                            Map<String, Object> bodyData = (Map<String, Object>)data.get("data");
                            // The inner type picks the record layout: 0xFD and 0xA001 carry state
                            // and an adc value, 0xFE carries one device-computed metric, and 251
                            // finishes the session.
                            switch (type) {
                                case 0xFD:
                                case 0xA001: {
                                    // These records fill in the current working object, so without
                                    // a weight reading there is nothing to attach them to.
                                    if (_weightData == null) {
                                        break;
                                    }
                                    Integer lockStatus = (Integer)bodyData.get("state");
                                    // state 1 carries an adc value; state 2 finalises with BMI
                                    // only; any other state leaves the session as it is.
                                    if (lockStatus == 1) {
                                        double adc = (Double)bodyData.get("adc");
                                        int sex = this.userInfo.sex.ordinal();
                                        Integer height = this.userInfo.height;
                                        Integer age = this.userInfo.age;
                                        float weight = (float) _weightData.weight_kg;
                                        if (_is_app_calc) {
                                            _weightData.bmi = ICAlgorithmManager.getBMI(weight, height);
                                            // Only a positive adc finalises here; zero or below is
                                            // logged and the delay timer keeps running, so the
                                            // plain 5-second push can still end the session.
                                            if (adc > 0) {
                                                this.stopDelayCall();

                                                _weightData.isStabilized = true;
                                                _weightData.temperature = this._temperature;

                                                _weightData.time = System.currentTimeMillis() / 1000;
                                                _weightData.imp = adc;
                                                // ICAlgorithmManager.calc receives the user info and
                                                // the working object, with imp already set, before
                                                // the final push.
                                                ICAlgorithmManager.calc(userInfo, _weightData);
                                                _isCall = true;
                                                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                                                // Pushing, nulling _weightData and creating the
                                                // balance object follow the same order as in
                                                // stopDelayAndCall.
                                                _weightData = null;
                                                _weightCenterData = new ICWeightCenterData();
                                            } else {
                                                ICLoggerHandler.logInfo(device.getMacAddr(), "imp...");
                                            }
                                        } else {
                                            // Without in-app calculation the adc is only kept on
                                            // the working object; values and finalisation come
                                            // from later 0xFE or 251 records.
                                            _weightData.imp = adc;
                                        }
                                    } else if (lockStatus == 2) {
                                        if (_isCall) {
                                            return;
                                        }

                                        // The pending timer is cancelled so this record's push is
                                        // the only final one for the session.
                                        this.stopDelayCall();

                                        Integer height = this.userInfo.height;
                                        float weight = (float) _weightData.weight_kg;
                                        _weightData.isStabilized = true;
                                        _weightData.temperature = this._temperature;
                                        _weightData.time = System.currentTimeMillis() / 1000;
                                        _weightData.bmi = ICAlgorithmManager.getBMI(weight, height);
                                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());

                                        _isCall = true;
                                        _weightData = null;
                                        _weightCenterData = new ICWeightCenterData();
                                    }
                                }
                                break;
                                // Each 0xFE record fills one metric picked by its type index, so
                                // several records build up the result on the same working object;
                                // type 0 sets no field.
                                case 0xFE: {
                                    if (_is_app_calc) {
                                        break;
                                    }

                                    if (_weightData == null) {
                                        break;
                                    }

                                    Integer bodyType = (Integer)bodyData.get("type");
                                    Integer lockStatus = (Integer)bodyData.get("state");

                                    _weightData.isStabilized = true;
                                    _weightData.temperature = this._temperature;
                                    if (bodyType == 0) {

                                    } else if (bodyType == 1) {
                                        _weightData.bmi = (Double)bodyData.get("bmi");
                                    } else if (bodyType == 2) {
                                        _weightData.bodyFatPercent = (Double)bodyData.get("fatRate");
                                    } else if (bodyType == 3) {
                                        _weightData.subcutaneousFatPercent = (Double)bodyData.get("subcutaneousFat");
                                    } else if (bodyType == 4) {
                                        _weightData.visceralFat = (Integer)bodyData.get("visceralFat");
                                    } else if (bodyType == 5) {
                                        _weightData.musclePercent = (Double)bodyData.get("muscle");
                                    } else if (bodyType == 6) {
                                        _weightData.bmr = (Integer)bodyData.get("bmr");
                                    } else if (bodyType == 7) {
                                        _weightData.boneMass = (Double)bodyData.get("boneMass");
                                    } else if (bodyType == 8) {
                                        _weightData.moisturePercent = (Double)bodyData.get("moisture");
                                    } else if (bodyType == 9) {
                                        _weightData.physicalAge = (Integer)bodyData.get("physicalAge");
                                    } else if (bodyType == 10) {
                                        _weightData.proteinPercent = (Double)bodyData.get("proteinRate");
                                    }

                                    // state 1 ends the accumulation: the timer is cancelled and
                                    // everything gathered so far is pushed as final.
                                    if (lockStatus == 1) {
                                        if (_delayTimer != null) {
                                            _delayTimer.stop();
                                            _delayTimer = null;
                                        }

                                        _isCall = true;
                                        _weightData.time = System.currentTimeMillis() / 1000;
                                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                                        _weightData = null;
                                        _weightCenterData = new ICWeightCenterData();
                                    }
                                }
                                break;
                                case 251: {
                                    if (_is_app_calc) {
                                        break;
                                    }

                                    // A 251 record finalises the current working object as it
                                    // stands, with whatever device metrics earlier 0xFE records
                                    // set.
                                    if (_weightData == null) {
                                        break;
                                    }

                                    // timer
                                    if (_delayTimer != null) {
                                        _delayTimer.stop();
                                        _delayTimer = null;
                                    }

                                    Integer height = this.userInfo.height;
                                    double weight = _weightData.weight_kg;

                                    _weightData.isStabilized = true;
                                    _weightData.temperature = this._temperature;

                                    _weightData.time = System.currentTimeMillis() / 1000;
                                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                                    _isCall = true;
                                    _weightData = null;
                                    _weightCenterData = new ICWeightCenterData();
                                }
                                break;
                                default:
                                break;
                            }
                        }
                        break;
                        case 0xA0: {
                            // If a stable weight is still waiting on its timer, it is pushed now;
                            // that push creates _weightCenterData, so this same record passes the
                            // checks below.
                            if (_stableWeightData != null && ! _isCall && _bStabilized) {
                                this.stopDelayAndCall();
                            }
                            // Balance data is only reported between a final weight push, which
                            // creates _weightCenterData, and the stable balance record, which
                            // clears it. _stableWeightData supplies the total needed to derive the
                            // right side.
                            if (_weightCenterData == null) {
                                break;
                            }
                            if (_stableWeightData == null) {
                                break;
                            }
                            // The decoded right-side values are read, but the right side posted
                            // below is derived from the stable total minus the left reading.
                            double weight_kg_l = (Double)data.get("weight_kg_l");
                            double weight_lb_l = (Double)data.get("weight_lb_l");
                            Integer weight_st_l = (Integer)data.get("weight_st_l");
                            double weight_st_lb_l = (Double)data.get("weight_st_lb_l");

                            double weight_kg_r = (Double)data.get("weight_kg_r");
                            double weight_lb_r = (Double)data.get("weight_lb_r");
                            Integer weight_st_r = (Integer)data.get("weight_st_r");
                            double weight_st_lb_r = (Double)data.get("weight_st_lb_r");
                            Integer precision = (Integer)data.get("precision");

                            double weight_percent_l = (Double)data.get("weight_percent_l");
                            double weight_percent_r = (Double)data.get("weight_percent_r");

                            Integer weight_g_l = (Integer)data.get("weight_g_l");
                            Integer weight_g_r = (Integer)data.get("weight_g_r");

                            Integer kg_scale_division = (Integer)data.get("kg_scale_division");
                            Integer lb_scale_division = (Integer)data.get("lb_scale_division");

                            // A left reading within 0.001 kg of the last one is not reposted;
                            // returning here also skips any records after this one in the packet.
                            boolean isStand = (Math.abs(weight_kg_l - _weightCenterData.left_weight_kg) < 0.001);
                            if (isStand) {
                                return;
                            }

                            // e.g. stable total 70.0 kg with 32.5 kg on the left gives 37.5 kg on
                            // the right.
                            double right_weight_kg = _stableWeightData.weight_kg - weight_kg_l;

                            //不是稳定状态
                            _weightCenterData.isStabilized = false;

                            _weightCenterData.left_weight_g = weight_g_l;
                            _weightCenterData.right_weight_g = weight_g_r;

                            _weightCenterData.kg_scale_division = kg_scale_division;
                            _weightCenterData.lb_scale_division = lb_scale_division;

                            _weightCenterData.time = System.currentTimeMillis() / 1000;

                            _weightCenterData.leftPercent = weight_percent_l;
                            _weightCenterData.rightPercent = weight_percent_r;

                            _weightCenterData.left_weight_kg = weight_kg_l;
                            _weightCenterData.right_weight_kg = right_weight_kg;

                            // The left kg is turned into pounds at the record's precision, and the
                            // right pounds again come from the stable total; e.g. 154.4 lb total
                            // with 71.6 lb on the left gives 82.8 lb, which toStLb splits into 5
                            // st 12.8 lb.
                            double weight_lb_l_new = ICCommon.kg2lb(weight_kg_l, precision);
                            double weight_lb_r_new = _stableWeightData.weight_lb - weight_lb_l_new;

                            List st_lb_r_list = toStLb(weight_lb_r_new);
                            double weight_st_lb_r_new = (Double)st_lb_r_list.get(1);
                            int weight_st_r_new = (Integer)st_lb_r_list.get(0);

                            List st_lb_l_list = toStLb(weight_lb_l_new);
                            double weight_st_lb_l_new = (Double)st_lb_l_list.get(1);
                            int weight_st_l_new = (Integer)st_lb_l_list.get(0);

                            _weightCenterData.left_weight_lb = weight_lb_l_new;
                            _weightCenterData.right_weight_lb = weight_lb_r_new;
                            _weightCenterData.left_weight_st = weight_st_l_new;
                            _weightCenterData.right_weight_st = weight_st_r_new;
                            _weightCenterData.left_weight_st_lb = weight_st_lb_l_new;
                            _weightCenterData.right_weight_st_lb = weight_st_lb_r_new;

                            _weightCenterData.precision_kg = precision;
                            _weightCenterData.precision_lb = precision;
                            _weightCenterData.precision_st_lb = precision;

                            this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightCenterData.clone());
                        }
                        break;
                        case 0xA4:
                        case 0xC4: {
                            // Same flush as for 0xA0, so a stable balance record that arrives
                            // before the timer fires still has a final weight to pair with.
                            if (_stableWeightData != null && ! _isCall && _bStabilized) {
                                this.stopDelayAndCall();
                            }

                            if (_weightCenterData == null) {
                                break;
                            }
                            if (_stableWeightData == null) {
                                break;
                            }

                            // No repeat check here: a stable balance record is always posted once
                            // the window is open.
                            double weight_kg_l = (Double)data.get("weight_kg_l");
                            double weight_lb_l = (Double)data.get("weight_lb_l");
                            Integer weight_st_l = (Integer)data.get("weight_st_l");
                            double weight_st_lb_l = (Double)data.get("weight_st_lb_l");

                            double weight_kg_r = (Double)data.get("weight_kg_r");
                            double weight_lb_r = (Double)data.get("weight_lb_r");
                            Integer weight_st_r = (Integer)data.get("weight_st_r");
                            double weight_st_lb_r = (Double)data.get("weight_st_lb_r");
                            Integer precision = (Integer)data.get("precision");

                            double weight_percent_l = (Double)data.get("weight_percent_l");
                            double weight_percent_r = (Double)data.get("weight_percent_r");

                            Integer weight_g_l = (Integer)data.get("weight_g_l");
                            Integer weight_g_r = (Integer)data.get("weight_g_r");

                            Integer kg_scale_division = (Integer)data.get("kg_scale_division");
                            Integer lb_scale_division = (Integer)data.get("lb_scale_division");

                            double right_weight_kg = _stableWeightData.weight_kg - weight_kg_l;

                            //稳定状态
                            _weightCenterData.isStabilized = true;

                            _weightCenterData.left_weight_g = weight_g_l;
                            _weightCenterData.right_weight_g = weight_g_r;

                            _weightCenterData.kg_scale_division = kg_scale_division;
                            _weightCenterData.lb_scale_division = lb_scale_division;

                            _weightCenterData.time = System.currentTimeMillis() / 1000;

                            _weightCenterData.leftPercent = weight_percent_l;
                            _weightCenterData.rightPercent = weight_percent_r;

                            _weightCenterData.left_weight_kg = weight_kg_l;
                            _weightCenterData.right_weight_kg = right_weight_kg;

                            double weight_lb_l_new = ICCommon.kg2lb(weight_kg_l, precision);
                            double weight_lb_r_new = _stableWeightData.weight_lb - weight_lb_l_new;

                            List st_lb_r_list = toStLb(weight_lb_r_new);
                            double weight_st_lb_r_new = (Double)st_lb_r_list.get(1);
                            int weight_st_r_new = (Integer)st_lb_r_list.get(0);

                            List st_lb_l_list = toStLb(weight_lb_l_new);
                            double weight_st_lb_l_new = (Double)st_lb_l_list.get(1);
                            int weight_st_l_new = (Integer)st_lb_l_list.get(0);

                            _weightCenterData.left_weight_lb = weight_lb_l_new;
                            _weightCenterData.right_weight_lb = weight_lb_r_new;
                            _weightCenterData.left_weight_st = weight_st_l_new;
                            _weightCenterData.right_weight_st = weight_st_r_new;
                            _weightCenterData.left_weight_st_lb = weight_st_lb_l_new;
                            _weightCenterData.right_weight_st_lb = weight_st_lb_r_new;

                            _weightCenterData.precision_kg = precision;
                            _weightCenterData.precision_lb = precision;
                            _weightCenterData.precision_st_lb = precision;

                            this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightCenterData.clone());
                            // Clearing the balance object closes the window, so later balance
                            // records are dropped until the next final push creates a new one.
                            _weightCenterData = null;
                        }
                        break;
                        case 0xC0: {//平衡数据
                            // Same flush rule as for 0xA0 and 0xA4.
                            if (_stableWeightData != null && ! _isCall && _bStabilized) {
                                this.stopDelayAndCall();
                            }

                            if (_weightCenterData == null) {
                                break;
                            }
                            if (_stableWeightData == null) {
                                break;
                            }

                            double weight_kg_l = (Double)data.get("weight_kg_l");
                            double weight_lb_l = (Double)data.get("weight_lb_l");
                            Integer weight_st_l = (Integer)data.get("weight_st_l");
                            double weight_st_lb_l = (Double)data.get("weight_st_lb_l");

                            double weight_kg_r = (Double)data.get("weight_kg_r");
                            double weight_lb_r = (Double)data.get("weight_lb_r");
                            Integer weight_st_r = (Integer)data.get("weight_st_r");
                            double weight_st_lb_r = (Double)data.get("weight_st_lb_r");
                            Integer precision = (Integer)data.get("precision");

                            double weight_percent_l = (Double)data.get("weight_percent_l");
                            double weight_percent_r = (Double)data.get("weight_percent_r");

                            Integer weight_g_l = (Integer)data.get("weight_g_l");
                            Integer weight_g_r = (Integer)data.get("weight_g_r");

                            Integer kg_scale_division = (Integer)data.get("kg_scale_division");
                            Integer lb_scale_division = (Integer)data.get("lb_scale_division");

                            // Same repeat filter as 0xA0, but with break instead of return, so
                            // later records in the same packet are still handled.
                            boolean isStand = (Math.abs(weight_kg_l - _weightCenterData.left_weight_kg) < 0.001);
                            if (isStand) {
                                break;
                            }

                            double right_weight_kg = _stableWeightData.weight_kg - weight_kg_l;

                            //不是稳定状态
                            _weightCenterData.isStabilized = false;

                            _weightCenterData.left_weight_g = weight_g_l;
                            _weightCenterData.right_weight_g = weight_g_r;

                            _weightCenterData.kg_scale_division = kg_scale_division;
                            _weightCenterData.lb_scale_division = lb_scale_division;

                            _weightCenterData.time = System.currentTimeMillis() / 1000;

                            _weightCenterData.leftPercent = weight_percent_l;
                            _weightCenterData.rightPercent = weight_percent_r;

                            _weightCenterData.left_weight_kg = weight_kg_l;
                            _weightCenterData.right_weight_kg = right_weight_kg;

                            double weight_lb_l_new = ICCommon.kg2lb(weight_kg_l, precision);
                            double weight_lb_r_new = _stableWeightData.weight_lb - weight_lb_l_new;

                            List st_lb_r_list = toStLb(weight_lb_r_new);
                            double weight_st_lb_r_new = (Double)st_lb_r_list.get(1);
                            int weight_st_r_new = (Integer)st_lb_r_list.get(0);

                            List st_lb_l_list = toStLb(weight_lb_l_new);
                            double weight_st_lb_l_new= (Double)st_lb_l_list.get(1);
                            int weight_st_l_new = (Integer)st_lb_l_list.get(0);

                            _weightCenterData.left_weight_lb = weight_lb_l_new;
                            _weightCenterData.right_weight_lb = weight_lb_r_new;
                            _weightCenterData.left_weight_st = weight_st_l_new;
                            _weightCenterData.right_weight_st = weight_st_r_new;
                            _weightCenterData.left_weight_st_lb = weight_st_lb_l_new;
                            _weightCenterData.right_weight_st_lb = weight_st_lb_r_new;

                            _weightCenterData.precision_kg = precision;
                            _weightCenterData.precision_lb = precision;
                            _weightCenterData.precision_st_lb = precision;

                            this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightCenterData.clone());
                        }
                        break;
                        case 0x10: {
                            // A 0x10 record switches the user-record handling to in-app
                            // calculation for the rest of the worker's life.
                            _is_app_calc = true;
                        }
                        break;
                        default:
                        break;
                    }
                }
                // An empty decode result is logged with the raw packet bytes as hex.
                if (datas.size() == 0) {
                    ICLoggerHandler.logWarn(device.getMacAddr(), "decode failed:%s", ICCommon.byte2hex(packetData.data));
                }
            } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusImperfect) {

            } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError) {
                ICLoggerHandler.logWarn(device.getMacAddr(), "verify data error");
            }
        }
    }

    // 获取设备类型
    private Integer getDeviceType() {
        // Maps the scanned device type and communication type to a small integer: fat scale and
        // balance give 2 for the connect type and 0 otherwise, fat scale with temperature gives 3
        // or 1, and any other type gives 0.
        switch (scanInfo.type) {
            case ICDeviceTypeFatScale: {
                if (scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
                    return 2;
                } else {
                    return 0;
                }
            }
            case ICDeviceTypeFatScaleWithTemperature: {
                if (scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
                    return 3;
                } else {
                    return 1;
                }
            }
            case ICDeviceTypeBalance: {
                if (scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
                    return 2;
                } else {
                    return 0;
                }
            }
            default: {
                return 0;
            }
        }
    }

    @Override
    public void stop() {
        // Pending delay timers are not stopped here; dealloc does that.
        this.bStop = true;
        this.stopScan();
        this.postWorkerOver();
    }

    @Override
    public void onBleStateChange(ICConstant.ICBleState bleState) {
        // Any Bluetooth state change ends the worker, whatever the new state is.
        this.postWorkerOver();
    }

    @Override
    public void onScanDevice(ICBleUScanDeviceModel scanDevice) {

        // Needs at least 20 bytes of manufacturer data; bytes 12 to 19 are the 8-byte chunk handed
        // to the protocol handler, which may need several advertisements before it reports a
        // Perfect packet.
        if (scanDevice.manfactureData != null && scanDevice.manfactureData.length >= 12 + 8) {
            byte[] data = new byte[8];
            System.arraycopy(scanDevice.manfactureData, 12, data, 0, 8);
            ICBleProtocolPacketData packetData = _protocolHandler.addData(data);
            this.handlePacketData(packetData, "BM02");
        }
    }
}
