/*
 * Runs one Bluetooth LE connection to a scale. It sets up the FFB0 service and sends the user
 * profile, clock and unit. It then decodes notifications from FFB2 into weight, center-of-gravity,
 * unit-change and body-composition upload events. Incoming frames pass from onUploadData through
 * the protocol handler to handlePacketData, which dispatches each decoded map by package type and
 * scales raw readings with the decimal places the scale reports. A measuring session lives in
 * shared fields: measuring packets post interim weights, the first stable packet prepares a final
 * record and arms a fallback timer, and an impedance or result packet, the timer, or the next
 * session's first packet emits the final. Outgoing commands are queued when the write
 * characteristic supports responses, and that queue advances on write results and 0xcc
 * acknowledgements; otherwise commands are written directly.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.common.ICAlgorithmManager;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICConfigManager;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICStreamBuffer;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUBaseModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lifecycle runs through the base-worker callbacks: initWorker calls connect, then onConnectState,
 * onDiscoverServices, onDiscoverCharacteristics and onUpdateNotificationState build the link step
 * by step, after which onUploadData feeds handlePacketData and onWriteResult drives the write
 * queue.
 */
public class ICWeightScaleWoker extends ICBaseWorker {

    /**
     * Standard 16-bit Bluetooth UUIDs written in full with the base UUID; all commands go to FFB1
     * of the FFB0 service, decoded frames come from FFB2 notifications, and onUploadData ignores
     * data from any other service.
     */
    private static final String SERVICE_UUID = "0000FFB0-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_UUID = "0000FFB1-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_NOTIFY_UUID = "0000FFB2-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_READ_UUID = "0000FFB3-0000-1000-8000-00805F9B34FB";

    /**
     * Decoded point-info map from a 0x05 packet; it stays null until one arrives, and while it is
     * null every 0x07 raw-weight packet is skipped because the decimal places needed to scale it
     * are unknown.
     */
    private Map<String, Object> _points;
    private ICBleProtocol _protocolHandler;
    /**
     * Decimal places reported by the scale: _point_src for the raw integer weight, the others for
     * the st:lb, lb and kg outputs; for example _point_src 2 reads raw 7350 as 73.50.
     */
    private int _point_st;
    private int _point_src;
    private int _point_lb;
    private int _point_kg;
    /**
     * Makes getPointInfo go out at most once per worker, even when many 0x07 packets arrive before
     * the 0x05 reply.
     */
    private boolean _is_get_point;
    /**
     * Set once the final result of the current session has been posted, whether by a timer, an
     * impedance packet or a result packet; later packets of that session then post no further
     * final until a measuring packet resets it.
     */
    private boolean _isCall;
    /**
     * Set when a stable reading arrives. It marks a pending final result, so the next measuring
     * packet first flushes that result if _isCall is still false.
     */
    private boolean _bStabilized;
    /**
     * Last temperature taken from a packet; the final records are stamped with this cached value
     * rather than re-reading it.
     */
    private double _temperature;
    /**
     * True when FFB1 has the write property bit. It selects the queued write path over direct
     * writes without response and decides where Connected is posted.
     */
    private boolean _bWriteWithResp;
    /**
     * True by default, meaning body composition is calculated here from impedance; a 0x10 packet
     * clears it. After that the scale's own 0x01 results are used, and the 0xca/0xaa fallback
     * timer waits 8000 ms instead of 5000 ms.
     */
    private boolean _is_app_calc;

    /**
     * Working record of the current session, updated in place as packets arrive; every post sends
     * a clone of it, and finishing a session sets it to null so the next packet starts a new
     * record.
     */
    private ICWeightData _weightData;
    /**
     * Refers to the same record as _weightData once a stable reading is stored, keeping the stable
     * totals reachable for center-of-gravity packets after _weightData is set to null.
     */
    private ICWeightData _stableWeightData;
    /**
     * Created when the final weight is posted, or when a stable 0xad packet arrives. Its presence
     * gates 0xc0 and 0xC4 handling, and 0xC4 sets it back to null.
     */
    private ICWeightCenterData _weightCenterData;
    /**
     * A 20-byte frame held back by onUploadData until a following 0x01 frame arrives, then fed to
     * the protocol handler ahead of it.
     */
    private byte[] _historyData;

    /**
     * Write queue: each entry is one command split into packets, plus the setting event id to
     * report. Only the head entry is being written, and _writeIndex is the index of its packet in
     * flight.
     */
    private ArrayList<ICBleWriteDataObject> _writeDatas;
    private Integer _writeIndex;
    /**
     * True while a packet of the head entry is in flight; addWriteDatas starts writing only when
     * this is false and the queue was empty before the add.
     */
    private boolean _isWriting;
    /**
     * Set by the first successful 0x03 acknowledgement, so in response mode Connected is posted
     * only once.
     */
    private boolean _bWriteUser;

    /**
     * At most one fallback timer that posts the prepared stable result if no impedance or result
     * packet comes first. It is stopped and cleared whenever a final is posted another way, when a
     * new session starts, on disconnect and in dealloc.
     */
    private ICTimer _delayTimer;
    /**
     * Resets session and queue state and creates the scale protocol codec before connect() starts
     * the connection chain; point info and all data records stay unset until packets fill them.
     */
    @Override
    public void initWorker() {
        _is_get_point = false;
        _isCall = false;
        _bWriteWithResp = false;
        _isWriting = false;
        _temperature = 0;
        _writeDatas = new ArrayList<>();
        _writeIndex = 0;
        _bWriteUser = false;
        _bStabilized = false;

        _is_app_calc = true;
        _protocolHandler = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerScale);
        connect();
    }

    /**
     * Stops any pending fallback timer before base teardown, so it cannot post a result after the
     * worker is released.
     */
    @Override
    public void dealloc() {
        if (_delayTimer != null){
            _delayTimer.stop();
            _delayTimer = null;
        }
        super.dealloc();
    }

    /**
     * Queues a command with event id 0, which is the id postFeedBackSettingEvent receives when its
     * acknowledgement arrives.
     */
    private void addWriteDatasNoEventId(List<byte[]> datas) {
        ICBleWriteDataObject object = new ICBleWriteDataObject();
        object.eventId = 0;
        object.datas = datas;
        addWriteDatas(object);
    }

    /**
     * Appends a command and, if nothing is in flight and the queue was empty before the add,
     * writes packet 0 of the new head at once; otherwise the command waits for writeNext. A null
     * or empty command is logged and dropped. Example: with an empty queue, adding a 2-packet
     * command writes packet 0 and sets _isWriting; a second add while that is in flight only
     * appends.
     */
    private void addWriteDatas(ICBleWriteDataObject data) {
        if (data == null || data.datas.size() == 0) {
            ICLoggerHandler.logWarn(device.macAddr, "write data is empty");
            return;
        }

        // The size before the add decides whether this call has to start the writer.
        int size = _writeDatas.size();

        _writeDatas.add(data);
        if (_isWriting == false && size == 0) {
            _writeIndex = 0;
            List<byte[]> datas = _writeDatas.get(0).datas;
            _isWriting = true;

            writeData(datas.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }

    }

    /**
     * Moves to the next packet after a write result or an acknowledgement: _writeIndex goes up by
     * one, and once it passes the last packet the head entry is removed and the next entry starts
     * at packet 0. Example: a 2-packet head at index 0 moves to 1 and writes packet 1; the next
     * call reaches 2, removes the entry and writes the next entry's packet 0, or stops if none is
     * left.
     */
    private void writeNext() {
        // With an empty queue there is nothing to advance, so the writer is reset and marked idle.
        if (_writeDatas.size() == 0) {
            _writeIndex = 0;
            _isWriting = false;
            return;
        }

        _writeIndex = _writeIndex + 1;
        // Cleared here and set again only if another packet is actually written, so an exhausted
        // queue leaves the writer idle and addWriteDatas can restart it.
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

            writeData(datas.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * Converts the raw integer weight to grams by shifting from _point_src decimals to 3; for
     * example raw 7350 with _point_src 2 gives 7350 × 10 = 73500 g. With _point_src above 3 the
     * factor drops below 1 and the cast truncates.
     */
    private int toG(int weight) {
        return (int) (weight * Math.pow(10, 3 - (_point_src)));
    }


    /**
     * Scales the raw weight to kg, then rounds to _point_kg decimals by looking only at the first
     * digit below that precision, rounding up on 5 or more. Example: raw 7356, _point_src 2,
     * _point_kg 1 gives 73.56 × 10 = 735.6; the dropped digit 6 makes it 736, so 73.6 kg. Raw 7354
     * gives 735.4, which becomes 735, so 73.5 kg.
     */
    private double toKg(Integer weight) {
        double weight_kg = weight / Math.pow(10, _point_src) * Math.pow(10, _point_kg);
        double droppedDigit = weight_kg % 1 * 10;
        if ((int) droppedDigit >= 5) {
            weight_kg = (int) weight_kg + 1;
        } else {
            weight_kg = (int) weight_kg;
        }
        weight_kg = weight_kg / Math.pow(10, _point_kg);
        return weight_kg;
    }

    /**
     * Returns pounds at _point_lb decimals, always truncated and never rounded. Example: raw 7350,
     * _point_src 2, _point_lb 1 gives 7350 × 22046 / 10000 = 16203 in int arithmetic, then /100 =
     * 162.03 and ×10 = 1620.3, truncated to 1620, so 162.0 lb. The product raw × 22046 has to fit
     * in an int, which holds for raw values up to 97408.
     */
    private double toLb(Integer weight) {
        // integer arithmetic: raw value * 2.2046, truncated
        double weight_lb = weight * 22046 / 10000 / Math.pow(10, _point_src) * Math.pow(10, _point_lb);
        weight_lb = (int) weight_lb;
        weight_lb = weight_lb / Math.pow(10, _point_lb);

        return weight_lb;
    }

    /**
     * Splits pounds into whole stone and remaining pounds at 14 lb per stone, returned as a raw
     * two-element list of an Integer stone and a Double pound value that callers cast by position.
     * Example: 162.0 lb gives 11 st and 162 − 154 = 8.0 lb.
     */
    private List toStLb(double weight) {
        double weight_lb = weight;
        int weight_st = (int) (weight_lb / 14);
        double weight_st_lb = weight_lb - 14 * weight_st;


        List list = new ArrayList();
        list.add(weight_st);
        list.add(weight_st_lb);
        return list;
    }

    /**
     * Truncates value to point decimals, but rounds up when the leftover fraction exceeds the
     * float literal 0.9 (about 0.8999999762), which absorbs floating-point shortfalls. Example:
     * 73.49999 at 1 decimal gives 734.9999, fraction 0.9999, so 735 and 73.5; 73.48 gives 734.8,
     * so 734 and 73.4.
     */
    private double fixWeight(double value, int point) {
        double v = value;
        v = v * Math.pow(10, point);
        int num = (int) v;
        double level = v - num;
        if (level > 0.9f) {
            num++;
        }

        return num / Math.pow(10, point);
    }

    /**
     * Dispatches every decoded map of a complete packet by package_type and drives the session
     * state. Measuring packets flush a pending stable result and post changed interim weights.
     * Stable packets post once, prepare a final record with BMI and arm the fallback timer.
     * Impedance or result packets post the final, and center-of-gravity packets follow it. Error
     * and verify-error packets are only logged, and other statuses are ignored. Branches that
     * return also drop the remaining maps of the same packet and skip the empty-list warning.
     */
    private void handlePacketData(ICBleProtocolPacketData packet, String characteristic) {
        if (packet.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError) {
            ICLoggerHandler.logWarn(self.device.getMacAddr(), "packet data error");
        } else if (packet.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {

            List<Map<String, Object>> list = _protocolHandler.decodeData(packet.data, 0);
            for (Map<String, Object> map : list) {
                Integer packageType = (Integer) map.get("package_type");
                // Logs the whole decoded list once for each map in it.
                ICLoggerHandler.logInfo(self.device.getMacAddr(), "decode data:%s", ICCommon.convertArrayToString(list));
                // 0xcc acknowledges a queued command and does nothing when the queue is empty.
                // Otherwise types 0x02, 0x03 and 0x04 report success unless state is 0, and the
                // head entry is dropped whatever the type. Setting _writeIndex to −1 makes
                // writeNext's increment land on 0, so the next entry starts at its first packet.
                if (packageType == 0xcc) {
                    Integer type = (Integer) map.get("type");
                    Integer state = (Integer) map.get("state");
                    if (_writeDatas.size() > 0) {
                        ICBleWriteDataObject data = _writeDatas.get(0);
                        if (type == 0x02 || type == 0x03 || type == 0x04) {
                            ICConstant.ICSettingCallBackCode code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
                            if (state == 0) {
                                code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed;
                            }

                            // The first successful 0x03 acknowledgement marks the handshake done;
                            // in response mode this is where Connected is posted, since
                            // onUpdateNotificationState posts it only in no-response mode.
                            if (type == 0x03 && _bWriteUser == false) {
                                if (code == ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess) {
                                    _bWriteUser = true;
                                    if (_bWriteWithResp) {
                                        this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
                                    }
                                }
                            }
                            postFeedBackSettingEvent(data.eventId, code);
                        }
                        _writeIndex = -1;
                        _writeDatas.remove(0);
                        writeNext();
                        return;
                    }
                } else if (packageType == 0x05) {
                    // 0x05 supplies the decimal places that every later raw-weight conversion and
                    // scale division depends on.
                    _points = map;
                    _point_src = (Integer) map.get("point_src");
                    _point_st = (Integer) map.get("point_st");
                    _point_lb = (Integer) map.get("point_lb");
                    _point_kg = (Integer) map.get("point_kg");

                } else if (packageType == 0x07) {
                    // Until point info arrives the raw value cannot be scaled, so point info is
                    // requested once and this reading is skipped.
                    if (_points == null) {
                        if (!_is_get_point) {
                            getPointInfo();
                            _is_get_point = true;
                        }
                        continue;
                    }
                    int state = (int) map.get("state");
                    int weight = (int) map.get("weight");
                    double temperature = (double) map.get("temp");
                    int has_temperature = (int) map.get("has_temperature");


                    // State 1 starts or continues measuring. If the previous session had
                    // stabilized, its pending result is flushed first: the timer is stopped and,
                    // unless a final was already posted, the working record is posted as
                    // stabilized with the cached temperature. Then all session flags and records
                    // reset.
                    if (state == 1) {

                        if (_bStabilized) {
                            // find old data, if no call.....
                            if (_delayTimer != null) {
                                _delayTimer.stop();
                                _delayTimer = null;
                            }
                            if (!_isCall) {
                                _weightData.isStabilized = true;
                                _weightData.temperature = _temperature;
                                _weightData.time = System.currentTimeMillis() / 1000;
                                this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                            }
                            _weightData = null;
                        }
                        _isCall = false;
                        _bStabilized = false;
                        _stableWeightData = null;
                        _weightCenterData = null;

                        // A new record is created only when the flush above cleared it; otherwise
                        // successive measuring readings keep updating the same record.
                        if (_weightData == null) {
                            _weightData = new ICWeightData();
                            _weightData.bfa_type = userInfo.bfaType;
                        }

                        int w_g = toG(weight);
                        double w_kg = toKg(weight);
                        double w_lb = toLb(weight);
                        Integer w_st = 0;
                        List st_lb = toStLb(w_lb);
                        w_st = (Integer) st_lb.get(0);
                        double w_st_lb = (double) st_lb.get(1);

                        // An interim post happens only when kg moves by more than 0.0001 or, for
                        // packets with a temperature, the temperature moves by more than 0.001;
                        // two readings of 73.5 kg with no temperature post once.
                        boolean needPost = false;
                        double offset = Math.abs(w_kg - _weightData.weight_kg);
                        if (offset > 0.0001) {
                            needPost = true;
                        }

                        if (has_temperature == 1) {
                            offset = Math.abs(temperature - _weightData.temperature);
                            if (offset > 0.001) {
                                _temperature = temperature;
                                _weightData.temperature = temperature;

                                needPost = true;
                            }
                        }

                        if (needPost) {
                            _weightData.weight_g = w_g;

                            // The scale division is set to 3 when the unit uses one decimal place
                            // and to 0 otherwise.
                            if (this._point_kg == 1) {
                                _weightData.kg_scale_division = 3;
                            } else {
                                _weightData.kg_scale_division = 0;
                            }

                            if (this._point_lb == 1) {
                                _weightData.lb_scale_division = 3;
                            } else {
                                _weightData.lb_scale_division = 0;
                            }

                            _weightData.precision_kg = _point_kg;
                            _weightData.precision_st_lb = _point_st;
                            _weightData.precision_lb = _point_lb;

                            // Stored through fixWeight, so a value just under a step, such as
                            // 73.4999, is kept as 73.5.
                            _weightData.weight_kg = fixWeight(w_kg, _point_kg);
                            _weightData.weight_lb = fixWeight(w_lb, _point_lb);

                            _weightData.weight_st = w_st;
                            _weightData.weight_st_lb = fixWeight(w_st_lb, _point_st);

                            _weightData.time = System.currentTimeMillis() / 1000;
                            _weightData.isStabilized = false;

                            this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                        }
                    } else if (state == 2 || state == 3) {
                        // Only the first stable packet of a session is handled; repeats and
                        // packets after the final are skipped, so at most one fallback timer is
                        // armed per session.
                        if (_bStabilized) {
                            continue;
                        }
                        if (_isCall) {
                            continue;
                        }


                        if (_weightData == null) {
                            _weightData = new ICWeightData();
                            _weightData.bfa_type = userInfo.bfaType;
                        }

                        int w_g = toG(weight);
                        double w_kg = toKg(weight);
                        double w_lb = toLb(weight);
                        Integer w_st = 0;
                        List st_lb = toStLb(w_lb);
                        w_st = (Integer) st_lb.get(0);
                        double w_st_lb = (double) st_lb.get(1);

                        // Past the guards above _bStabilized is false, so needPost always starts
                        // true and the first stable reading is always posted.
                        boolean needPost = false;
                        if (!_bStabilized) {
                            needPost = true;
                        }

                        _bStabilized = true;

                        double offset = Math.abs(w_kg - _weightData.weight_kg);
                        if (offset > 0.0001) {
                            needPost = true;
                        }

                        if (has_temperature == 1) {
                            offset = Math.abs(temperature - _weightData.temperature);
                            if (offset > 0.001) {
                                _temperature = temperature;
                                _weightData.temperature = temperature;

                                needPost = true;
                            }
                        }
                        if (needPost) {
                            _weightData.weight_g = w_g;
                            _weightData.weight_g = w_g;
                            if (this._point_kg == 1) {
                                _weightData.kg_scale_division = 3;
                            } else {
                                _weightData.kg_scale_division = 0;
                            }

                            if (this._point_lb == 1) {
                                _weightData.lb_scale_division = 3;
                            } else {
                                _weightData.lb_scale_division = 0;
                            }

                            _weightData.precision_kg = _point_kg;
                            _weightData.precision_st_lb = _point_st;
                            _weightData.precision_lb = _point_lb;

                            _weightData.weight_kg = fixWeight(w_kg, _point_kg);
                            _weightData.weight_lb = fixWeight(w_lb, _point_lb);

                            _weightData.weight_st = w_st;
                            _weightData.weight_st_lb = fixWeight(w_st_lb, _point_st);

                            // Keeps the stable totals reachable for center-of-gravity packets even
                            // after _weightData is set to null.
                            _stableWeightData = _weightData;

                            this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());

                            // The stabilized final, with cached temperature and BMI from the
                            // stable kg and profile height, is built now from the current values,
                            // so the timer posts it as prepared.
                            final ICWeightData stableData = _weightData.clone();
                            stableData.isStabilized = true;
                            stableData.temperature = _temperature;
                            Integer height = self.userInfo.height;
                            stableData.bmi = ICAlgorithmManager.getBMI((float) _weightData.weight_kg, height);

                            // Fallback: after 5000 ms with no impedance or result packet, the
                            // callback clears its own timer, sets _isCall, posts the prepared
                            // record with a fresh timestamp and creates _weightCenterData so
                            // center-of-gravity packets start being used.
                            _delayTimer = ICTimer.create(5 * 1000, new ICTimer.ICTimerCallBack() {
                                @Override
                                public void onCallBack() {
                                    if (_delayTimer != null) {
                                        _delayTimer.stop();
                                        _delayTimer = null;
                                    }
                                    _isCall = true;
                                    stableData.time = System.currentTimeMillis() / 1000;
                                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, stableData);
                                    _weightCenterData = new ICWeightCenterData();
                                }
                            });
                            _delayTimer.start();
                        }
                    }

                } else if (packageType == 0xce || packageType == 0xae) {
                    if (_bStabilized) {
                        if (_delayTimer != null) {
                            _delayTimer.stop();
                            _delayTimer = null;
                        }
                        if (_isCall == false) {
                            if (_weightData != null) {
                                _weightData.isStabilized = true;
                                _weightData.temperature = _temperature;
                                _weightData.time = System.currentTimeMillis() / 1000;
                                this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                            }
                        }
                        // Set to null after a stabilized session whether or not a post happened,
                        // so the new session starts from a fresh record.
                        _weightData = null;
                    }

                    _isCall = false;
                    _bStabilized = false;
                    _weightCenterData = null;
                    _stableWeightData = null;

                    if (_weightData == null) {
                        _weightData = new ICWeightData();
                        _weightData.bfa_type = userInfo.bfaType;
                    }


                    // Decoded values are stored as given; no fixWeight or unit conversion is
                    // applied on this path.
                    double weight_kg = (double) map.get("weight_kg");
                    double weight_lb = (double) map.get("weight_lb");
                    Integer weight_st = (Integer) map.get("weight_st");
                    double weight_st_lb = (double) map.get("weight_st_lb");
                    Integer precision = (Integer) map.get("precision");
                    Integer weight_g = (Integer) map.get("weight_g");
                    Integer kg_scale_division = (Integer) map.get("kg_scale_division");
                    Integer lb_scale_division = (Integer) map.get("lb_scale_division");
                    Integer has_temperature = (Integer) map.get("has_temperature");

                    boolean needPost = false;

                    if (packageType == 0xce) {
                        double offset = Math.abs(weight_kg - _weightData.weight_kg);
                        if (offset > 0.0001) {
                            needPost = true;
                        }

                        if (has_temperature == 1) {
                            double temperature = (double) map.get("temperature");
                            offset = Math.abs(temperature - _weightData.temperature);
                            if (offset > 0.001) {
                                _temperature = temperature;
                                _weightData.temperature = temperature;

                                needPost = true;
                            }
                        }

                    } else {
                        double offset = Math.abs(weight_kg - _weightData.weight_kg);
                        if (offset > 0.0001) {
                            needPost = true;
                        }
                    }

                    if (needPost) {
                        _weightData.weight_g = weight_g;
                        _weightData.kg_scale_division = kg_scale_division;
                        _weightData.lb_scale_division = lb_scale_division;

                        // One decoded precision value is applied to kg, lb and st:lb alike.
                        _weightData.precision_kg = precision;
                        _weightData.precision_st_lb = precision;
                        _weightData.precision_lb = precision;

                        _weightData.weight_kg = weight_kg;
                        _weightData.weight_lb = weight_lb;

                        _weightData.weight_st = weight_st;
                        _weightData.weight_st_lb = weight_st_lb;

                        _weightData.time = System.currentTimeMillis() / 1000;
                        _weightData.isStabilized = false;

                        this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                    }
                } else if (packageType == 0xa9) {
                    if (_isCall) {
                        return;
                    }

                    double temperature = (double) map.get("temperature");
                    double weight_kg = (double) map.get("weight_kg");
                    double weight_lb = (double) map.get("weight_lb");
                    Integer weight_st = (Integer) map.get("weight_st");
                    double weight_st_lb = (double) map.get("weight_st_lb");
                    Integer weight_g = (Integer) map.get("weight_g");
                    Integer kg_scale_division = (Integer) map.get("kg_scale_division");
                    Integer lb_scale_division = (Integer) map.get("lb_scale_division");
                    Integer precision = (Integer) map.get("precision");

                    _temperature = temperature;
                    if (_weightData == null) {
                        _weightData = new ICWeightData();
                        _weightData.bfa_type = userInfo.bfaType;
                    }
                    _weightData.temperature = temperature;

                    double offset = Math.abs(weight_kg - _weightData.weight_kg);
                    if (offset > 0.0001) {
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

                        this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                    }
                } else if (packageType == 0xca || packageType == 0xaa) {
                    // Returning rather than continuing also drops any later maps of this packet.
                    if (_isCall || _bStabilized) {
                        return;
                    }

                    if (_weightData == null) {
                        _weightData = new ICWeightData();
                        _weightData.bfa_type = userInfo.bfaType;
                    }

                    double weight_kg = (double) map.get("weight_kg");
                    double weight_lb = (double) map.get("weight_lb");
                    Integer weight_st = (Integer) map.get("weight_st");
                    double weight_st_lb = (double) map.get("weight_st_lb");
                    Integer weight_g = (Integer) map.get("weight_g");
                    Integer kg_scale_division = (Integer) map.get("kg_scale_division");
                    Integer lb_scale_division = (Integer) map.get("lb_scale_division");
                    Integer precision = (Integer) map.get("precision");
                    Integer has_temperature = (Integer) map.get("has_temperature");

                    // The guard above leaves _bStabilized false, so needPost is always true here.
                    boolean needPost = false;
                    if (!_bStabilized) {
                        needPost = true;
                    }

                    _bStabilized = true;

                    if (packageType == 0xca) {
                        double offset = Math.abs(weight_kg - _weightData.weight_kg);
                        if (offset > 0.0001) {
                            needPost = true;
                        }

                        if (has_temperature == 1) {
                            double temperature = (double) map.get("temperature");
                            offset = Math.abs(temperature - _weightData.temperature);
                            if (offset > 0.001) {
                                _temperature = temperature;
                                _weightData.temperature = temperature;

                                needPost = true;
                            }
                        }

                    } else {
                        double offset = Math.abs(weight_kg - _weightData.weight_kg);
                        if (offset > 0.0001) {
                            needPost = true;
                        }
                    }

                    if (needPost) {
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

                        _stableWeightData = _weightData;

                        this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());

                        final ICWeightData stableData = _weightData.clone();
                        stableData.isStabilized = true;
                        stableData.temperature = _temperature;
                        Integer height = userInfo.height;
                        // BMI from the stable kg and the profile height is computed before the
                        // timer starts, so the final it posts already carries it.
                        stableData.bmi = ICAlgorithmManager.getBMI((float) _weightData.weight_kg, height);


                        _delayTimer = ICTimer.create(_is_app_calc ? 5 * 1000 : 8 * 1000, new ICTimer.ICTimerCallBack() {
                            @Override
                            public void onCallBack() {
                                if (_delayTimer != null) {
                                    _delayTimer.stop();
                                    _delayTimer = null;
                                }
                                _isCall = true;
                                stableData.time = System.currentTimeMillis() / 1000;
                                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, stableData);
                                _weightCenterData = new ICWeightCenterData();

                            }
                        });
                        _delayTimer.start();
                    }
                } else if (packageType == 0xc0) {
                    // Center-of-gravity packets are used only once a session's final weight has
                    // been posted, which creates _weightCenterData, and while _stableWeightData
                    // still holds the total.
                    if (_weightCenterData != null && _stableWeightData != null) {
                        // Only the left-side values are used as decoded. Right kg is replaced by
                        // the stable total minus left, so both sides add up to the posted total;
                        // for example a total of 70.0 kg with 33.2 kg on the left gives 36.8 kg on
                        // the right.
                        double weight_kg_l = (double) map.get("weight_kg_l");
                        double weight_lb_l = (double) map.get("weight_lb_l");
                        int weight_st_l = (int) map.get("weight_st_l");

                        double weight_st_lb_l = (double) map.get("weight_st_lb_l");
                        double weight_kg_r = (double) map.get("weight_kg_r");
                        double weight_lb_r = (double) map.get("weight_lb_r");

                        int weight_st_r = (int) map.get("weight_st_r");


                        double weight_st_lb_r = (double) map.get("weight_st_lb_r");
                        int precision = (int) map.get("precision");

                        double weight_percent_l = (double) map.get("weight_percent_l");
                        double weight_percent_r = (double) map.get("weight_percent_r");

                        Integer weight_g_l = (Integer) map.get("weight_g_l");
                        Integer weight_g_r = (Integer) map.get("weight_g_r");

                        Integer kg_scale_division = (Integer) map.get("kg_scale_division");
                        Integer lb_scale_division = (Integer) map.get("lb_scale_division");

                        // Interim center data is posted only when the left kg moves by 0.001 or
                        // more from the last value stored on the record.
                        double offset = Math.abs(weight_kg_l - _weightCenterData.left_weight_kg);
                        if (offset < 0.001) {
                            continue;
                        }

                        weight_kg_r = _stableWeightData.weight_kg - weight_kg_l;

                        _weightCenterData.isStabilized = false;
                        _weightCenterData.left_weight_g = weight_g_l;
                        _weightCenterData.right_weight_g = weight_g_r;

                        _weightCenterData.kg_scale_division = kg_scale_division;
                        _weightCenterData.lb_scale_division = lb_scale_division;


                        _weightCenterData.time = System.currentTimeMillis() / 1000;
                        _weightCenterData.leftPercent = weight_percent_l;
                        _weightCenterData.rightPercent = weight_percent_r;

                        _weightCenterData.left_weight_kg = weight_kg_l;
                        _weightCenterData.right_weight_kg = weight_kg_r;

                        // Pounds are not taken from the packet. Left lb is converted from left kg
                        // at the packet precision, right lb is the stable total lb minus that, and
                        // each side is split into stone and pounds by toStLb.
                        double weight_lb_ll = ICCommon.kg2lb(weight_kg_l, precision);
                        double weight_lb_rr = _stableWeightData.weight_lb - weight_lb_ll;

                        List res =toStLb(weight_lb_rr);
                        double weight_st_lb_rr = (double)res.get(1);
                        int weight_st_rr = (int)res.get(0);

                        res =toStLb(weight_lb_ll);
                        double weight_st_lb_ll = (double)res.get(1);
                        int weight_st_ll = (int)res.get(0);

                        _weightCenterData.left_weight_lb = weight_lb_ll;
                        _weightCenterData.right_weight_lb = weight_lb_rr;

                        _weightCenterData.left_weight_st = weight_st_ll;
                        _weightCenterData.right_weight_st = weight_st_rr;

                        _weightCenterData.left_weight_st_lb = weight_st_lb_ll;
                        _weightCenterData.right_weight_st_lb = weight_st_lb_rr;

                        _weightCenterData.precision_kg = precision;
                        _weightCenterData.precision_lb = precision;
                        _weightCenterData.precision_st_lb = precision;

                        this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightCenterData.clone());
                    }
                } else if (packageType == 0xC4) {
                    if (_weightCenterData != null && _stableWeightData != null) {
                        double weight_kg_l = (double) map.get("weight_kg_l");
                        double weight_lb_l = (double) map.get("weight_lb_l");
                        int weight_st_l = (int) map.get("weight_st_l");

                        double weight_st_lb_l = (double) map.get("weight_st_lb_l");
                        double weight_kg_r = (double) map.get("weight_kg_r");
                        double weight_lb_r = (double) map.get("weight_lb_r");

                        int weight_st_r = (int) map.get("weight_st_r");


                        double weight_st_lb_r = (double) map.get("weight_st_lb_r");
                        int precision = (int) map.get("precision");

                        double weight_percent_l = (double) map.get("weight_percent_l");
                        double weight_percent_r = (double) map.get("weight_percent_r");

                        Integer weight_g_l = (Integer) map.get("weight_g_l");
                        Integer weight_g_r = (Integer) map.get("weight_g_r");

                        Integer kg_scale_division = (Integer) map.get("kg_scale_division");
                        Integer lb_scale_division = (Integer) map.get("lb_scale_division");

                        weight_kg_r = _stableWeightData.weight_kg - weight_kg_l;

                        _weightCenterData.isStabilized = true;
                        _weightCenterData.left_weight_g = weight_g_l;
                        _weightCenterData.right_weight_g = weight_g_r;

                        _weightCenterData.kg_scale_division = kg_scale_division;
                        _weightCenterData.lb_scale_division = lb_scale_division;


                        _weightCenterData.time = System.currentTimeMillis() / 1000;
                        _weightCenterData.leftPercent = weight_percent_l;
                        _weightCenterData.rightPercent = weight_percent_r;

                        _weightCenterData.left_weight_kg = weight_kg_l;
                        _weightCenterData.right_weight_kg = weight_kg_r;

                        double weight_lb_ll = ICCommon.kg2lb(weight_kg_l, precision);
                        double weight_lb_rr = _stableWeightData.weight_lb - weight_lb_ll;

                        List res =toStLb(weight_lb_rr);
                        double weight_st_lb_rr = (double)res.get(1);
                        int weight_st_rr = (int)res.get(0);

                        res =toStLb(weight_lb_ll);
                        double weight_st_lb_ll = (double)res.get(1);
                        int weight_st_ll = (int)res.get(0);

                        _weightCenterData.left_weight_lb = weight_lb_ll;
                        _weightCenterData.right_weight_lb = weight_lb_rr;

                        _weightCenterData.left_weight_st = weight_st_ll;
                        _weightCenterData.right_weight_st = weight_st_rr;

                        _weightCenterData.left_weight_st_lb = weight_st_lb_ll;
                        _weightCenterData.right_weight_st_lb = weight_st_lb_rr;

                        _weightCenterData.precision_kg = precision;
                        _weightCenterData.precision_lb = precision;
                        _weightCenterData.precision_st_lb = precision;

                        this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightCenterData.clone());

                        _weightCenterData = null;
                    }
                } else if (packageType == 0xad) {
                    int state = (int) map.get("state");
                    int unit = (int) map.get("unit");
                    double weight_kg = (double) map.get("weight_kg");
                    double weight_lb = (double) map.get("weight_lb");
                    int weight_st = (int) map.get("weight_st");

                    double weight_st_lb = (double) map.get("weight_st_lb");
                    Integer weight_g = (Integer) map.get("weight_g");

                    Integer kg_scale_division = (Integer) map.get("kg_scale_division");
                    Integer lb_scale_division = (Integer) map.get("lb_scale_division");
                    ICConstant.ICWeightUnit weightUnit = ICConstant.ICWeightUnit.valueOf(unit);
                    int precision_kg = (int) map.get("precision_kg");
                    int precision_lb = (int) map.get("precision_lb");

                    if (state == 0) {
                        // Flushes a pending stable result as the other measuring branches do, but
                        // _weightData is kept afterwards, so the next offset check compares with
                        // the last stored weight.
                        if (_bStabilized) {

                            if (_delayTimer != null) {
                                _delayTimer.stop();
                                _delayTimer = null;
                            }
                            if (!_isCall) {
                                _weightData.isStabilized = true;
                                _weightData.temperature = _temperature;
                                _weightData.time = System.currentTimeMillis() / 1000;
                                this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                            }
                        }

                        _isCall = false;
                        _bStabilized = false;
                        _weightCenterData = null;
                        _stableWeightData = null;

                        if (_weightData == null) {
                            _weightData = new ICWeightData();
                            _weightData.bfa_type = userInfo.bfaType;
                        }
                        // A unit that differs from the profile updates the profile and posts a
                        // plain map with the unit value and type 1 rather than a weight record.
                        if (weightUnit != self.userInfo.weightUnit) {
                            self.userInfo.weightUnit = weightUnit;
                            Map<String, Object> data = new HashMap<>();
                            data.put("unit", unit);
                            data.put("type", 1);
                            this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, data);
                        }

                        {
                            boolean needPost = false;

                            double offset = Math.abs(weight_kg - _weightData.weight_kg);
                            if (offset > 0.0001) {
                                needPost = true;
                            }

                            if (needPost) {
                                _weightData.weight_g = weight_g;
                                _weightData.kg_scale_division = kg_scale_division;
                                _weightData.lb_scale_division = lb_scale_division;

                                _weightData.precision_kg = precision_kg;
                                _weightData.precision_st_lb = precision_lb;
                                _weightData.precision_lb = precision_lb;

                                _weightData.weight_kg = weight_kg;
                                _weightData.weight_lb = weight_lb;

                                _weightData.weight_st = weight_st;
                                _weightData.weight_st_lb = weight_st_lb;

                                _weightData.time = System.currentTimeMillis() / 1000;
                                _weightData.isStabilized = false;

                                this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                            }
                        }

                    } else {
                        {
                            if (weightUnit != self.userInfo.weightUnit) {
                                self.userInfo.weightUnit = weightUnit;
                                Map<String, Object> data = new HashMap<>();
                                data.put("unit", unit);
                                data.put("type", 1);
                                this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, data);
                            }
                        }

                        // One stable post per session; later stable packets only report unit
                        // changes, which are checked above before this guard.
                        if (_bStabilized) {
                            return;
                        }

                        if (_weightData == null) {
                            _weightData = new ICWeightData();
                            _weightData.bfa_type = userInfo.bfaType;
                        }

                        // _weightCenterData is created before the post here, so center-of-gravity
                        // packets are accepted from the first stable 0xad packet onward.
                        _weightCenterData = new ICWeightCenterData();

                        boolean needPost = false;
                        if (!_bStabilized) {
                            needPost = true;
                        }

                        _bStabilized = true;

                        double offset = Math.abs(weight_kg - _weightData.weight_kg);
                        if (offset > 0.0001) {
                            needPost = true;
                        }

                        if (needPost) {
                            _weightData.weight_g = weight_g;
                            _weightData.kg_scale_division = kg_scale_division;
                            _weightData.lb_scale_division = lb_scale_division;

                            _weightData.precision_kg = precision_kg;
                            _weightData.precision_st_lb = precision_lb;
                            _weightData.precision_lb = precision_lb;

                            _weightData.weight_kg = weight_kg;
                            _weightData.weight_lb = weight_lb;

                            _weightData.weight_st = weight_st;
                            _weightData.weight_st_lb = weight_st_lb;

                            _stableWeightData = _weightData;

                            // For a plain weight scale the stable reading is final at once: it is
                            // posted as stabilized, _isCall is set and _weightData is cleared,
                            // with no timer. Other device types post it and wait 5000 ms for an
                            // impedance packet, and their final's timestamp is fixed now rather
                            // than when the timer fires.
                            if (self.scanInfo.type == ICConstant.ICDeviceType.ICDeviceTypeWeightScale) {
                                _weightData.isStabilized = true;
                                this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                                _weightCenterData = new ICWeightCenterData();
                                _isCall = true;
                                _weightData = null;
                            } else {
                                this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());

                                final ICWeightData stableData = _weightData.clone();
                                stableData.isStabilized = true;
                                stableData.temperature = _temperature;
                                int height = self.userInfo.height;
                                stableData.bmi = ICAlgorithmManager.getBMI((float) _weightData.weight_kg, height);
                                stableData.time = System.currentTimeMillis() / 1000;

                                _delayTimer = ICTimer.create(5 * 1000, new ICTimer.ICTimerCallBack() {
                                    @Override
                                    public void onCallBack() {
                                        if (_delayTimer != null) {
                                            _delayTimer.stop();
                                            _delayTimer = null;
                                        }
                                        _isCall = true;
                                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, stableData);

                                    }
                                });
                                _delayTimer.start();
                            }
                        }
                    }
                } else if (packageType == 0xcb || packageType == 0xab) {
                    // 0xcb and 0xab carry body-measurement sub-packets in a nested data map; all
                    // of them are ignored once a final was posted.
                    if (_isCall) {
                        continue;
                    }

                    Integer type = (Integer) map.get("type");
                    Map data = (Map) map.get("data");

                    // Types 0xfd and 0xa001 report impedance for the current record; without a
                    // working record there is nothing to attach it to.
                    if (type == 0xfd || type == 0xa001) {
                        if (_weightData == null) {
                            continue;
                        }
                        Integer state = (Integer) data.get("state");
                        // State 1 brings an impedance value. With app calculation and a positive
                        // value, the timer is cancelled and full body composition is calculated
                        // and posted as the final; values below 300 use the default body-fat
                        // algorithm type instead of the profile's. A value of 0 or less only logs
                        // and leaves the timer running. Without app calculation the value is only
                        // stored for the scale's 0x01 result.
                        if (state == 1) {
                            double adc = (double) data.get("adc");
                            int sex = userInfo.sex.ordinal();
                            Integer height = userInfo.height;
                            Integer age = userInfo.age;
                            float weight_kg = (float) _weightData.weight_kg;

                            if (_is_app_calc) {
                                _weightData.bmi = ICAlgorithmManager.getBMI(weight_kg, height);

                                if (adc > 0) {
                                    if (_delayTimer != null) {
                                        _delayTimer.stop();
                                        _delayTimer = null;
                                    }
                                    _weightData.isStabilized = true;
                                    _weightData.temperature = _temperature;
                                    _weightData.time = System.currentTimeMillis() / 1000;
                                    _weightData.imp = adc;
                                    _weightData.bfa_type = userInfo.bfaType;
                                    if (adc < 300) {
                                        _weightData.bfa_type = ICCommon.getDefaultBFAType();
                                        ICAlgorithmManager.calc(userInfo, _weightData);
                                    } else {
                                        ICAlgorithmManager.calc(userInfo, _weightData);
                                    }

                                    _isCall = true;
                                    this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                                    _weightData = null;
                                    _weightCenterData = new ICWeightCenterData();
                                } else {
                                    ICLoggerHandler.logInfo(self.device.getMacAddr(), "imp...");
                                }
                            } else {
                                _weightData.imp = adc;
                            }
                        } else if (state == 2) {
                            if (_isCall) {
                                continue;
                            }
                            if (_delayTimer != null) {
                                _delayTimer.stop();
                                _delayTimer = null;
                            }

                            Integer height = self.userInfo.height;
                            float weight_kg = (float) _weightData.weight_kg;
                            _weightData.isStabilized = true;
                            _weightData.temperature = _temperature;
                            _weightData.time = System.currentTimeMillis() / 1000;
                            _weightData.bmi = ICAlgorithmManager.getBMI(weight_kg, height);
                            this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                            _isCall = true;
                            _weightData = null;
                            _weightCenterData = new ICWeightCenterData();
                        }
                    } else if (type == 0xfe) {
                        if (_is_app_calc && _weightData != null && ICConfigManager.shared().is_fill_adc) {
                            if (_delayTimer != null) {
                                _delayTimer.stop();
                                _delayTimer = null;
                            }

                            _weightData.isStabilized = true;
                            _weightData.temperature = _temperature;
                            _weightData.bfa_type = userInfo.bfaType;
                            _weightData.time = System.currentTimeMillis() / 1000;
                            _weightData.imp = 520;
                            ICAlgorithmManager.calc(userInfo, _weightData);
                            _isCall = true;
                            this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                            _weightData = null;
                            _weightCenterData = new ICWeightCenterData();
                        }
                    }
                } else if (packageType == 0x10) {
                    _is_app_calc = false;
                } else if (packageType == 0x01) {
                    if (_is_app_calc) {
                        continue;
                    }

                    if (_weightData != null) {
                        double adc = (double) map.get("adc");
                        _weightData.isStabilized = true;
                        _weightData.temperature = _temperature;
                        _weightData.imp = adc;
                        _weightData.bmi = (double) map.get("bmi");

                        _weightData.bodyFatPercent = (double) map.get("fatRate");
                        _weightData.subcutaneousFatPercent = (double) map.get("subcutaneousFat");
                        _weightData.visceralFat = (double) map.get("visceralFat");

                        _weightData.musclePercent = (double) map.get("muscle");
                        // bmr arrives as a double and is truncated to int.
                        _weightData.bmr = (int) ((double) map.get("bmr"));
                        _weightData.boneMass = (double) map.get("boneMass");
                        _weightData.moisturePercent = (double) map.get("moisture");
                        _weightData.physicalAge = (int) map.get("physicalAge");

                        _weightData.proteinPercent = (double) map.get("proteinRate");

                        if (_delayTimer != null) {
                            _delayTimer.stop();
                            _delayTimer = null;
                        }
                        _isCall = true;
                        _weightData.data_calc_type = 1;
                        ICWeightData calc = _weightData.clone();
                        ICAlgorithmManager.calc(userInfo, calc);
                        _weightData.smPercent = calc.smPercent;

                        _weightData.time = System.currentTimeMillis() / 1000;
                        this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                        _weightData = null;
                        _weightCenterData = new ICWeightCenterData();
                    }
                }
            }
            // An empty decode result is logged together with the raw packet bytes in hex.
            if (list.size() == 0) {
                ICLoggerHandler.logWarn(self.device.getMacAddr(), "decode failed:%s", ICCommon.byte2hex(packet.data));
            }
        } else if (packet.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError) {
            ICLoggerHandler.logWarn(self.device.getMacAddr(), "verify data error");
        }
    }

    /**
     * Maps scan type and communication mode to the device_type code placed in every command. Fat
     * scale and balance give 0x02 when connected and 0x00 otherwise, fat scale with temperature
     * gives 0x03 or 0x01, and any other type gives 0x00.
     */
    private Integer getDeviceType() {
        ICConstant.ICDeviceType type = scanInfo.type;
        switch (type) {
            case ICDeviceTypeFatScale:
                if (scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
                    return 0x02;
                } else {
                    return 0x00;
                }
            case ICDeviceTypeFatScaleWithTemperature:
                if (scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
                    return 0x03;
                } else {
                    return 0x01;
                }
            case ICDeviceTypeBalance:
                if (scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
                    return 0x02;
                } else {
                    return 0x00;
                }
        }
        return 0x00;
    }

    /**
     * Encodes a command with code 1 that carries only device_type and adds it to the write queue.
     */
    private void readHistoryData() {
        Map<String, Object> data = new HashMap<>();
        data.put("device_type", getDeviceType());
        List list = _protocolHandler.encodeData(data, 1);
        addWriteDatasNoEventId(list);
    }

    /**
     * Sends the profile (sex ordinal, age, height and user index) as command code 2. In response
     * mode it is queued; otherwise each packet is written directly without response and the queue
     * is left untouched.
     */
    private void updateUserInfo() {
        Map<String, Object> data = new HashMap<>();
        data.put("device_type", getDeviceType());
        data.put("sex", userInfo.sex.ordinal());
        data.put("age", userInfo.age);
        data.put("height", userInfo.height);

        data.put("user_index", self.userInfo.userIndex);
        List list = _protocolHandler.encodeData(data, 2);
        if (!_bWriteWithResp) {
            for (byte[] packet : (List<byte[]>) list) {
                writeData(packet, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
            }
        } else {
            addWriteDatasNoEventId(list);
        }
    }

    /**
     * Sends the current time as whole Unix seconds cast to int, command code 3, by the same queued
     * or direct path as updateUserInfo.
     */
    private void updateTime() {
        Map<String, Object> data = new HashMap<>();
        data.put("device_type", getDeviceType());
        data.put("time", (int) (System.currentTimeMillis() / 1000));
        List list = _protocolHandler.encodeData(data, 3);

        if (!_bWriteWithResp) {
            for (byte[] packet : (List<byte[]>) list) {
                writeData(packet, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
            }
        } else {
            addWriteDatasNoEventId(list);
        }
    }

    /**
     * Sends the display unit value as command code 4. This is the only command that carries a
     * caller's event id into the queue, so the 0xcc acknowledgement can report success or failure
     * for a setting request; in no-response mode the id is not used.
     */
    private void updateUnit(ICConstant.ICWeightUnit unit, Integer eventId) {
        ICLoggerHandler.logInfo(self.device.getMacAddr(), "update weight unit:%s", unit);

        Map<String, Object> data = new HashMap<>();
        data.put("device_type", getDeviceType());
        data.put("unit", unit.getValue());
        List list = _protocolHandler.encodeData(data, 4);
        if (!_bWriteWithResp) {
            for (byte[] packet : (List<byte[]>) list) {
                writeData(packet, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
            }
        } else {
            ICBleWriteDataObject object = new ICBleWriteDataObject();
            object.eventId = eventId;
            object.datas = list;
            addWriteDatas(object);
        }
    }

    /**
     * Requests the decimal-place info, command code 5, that 0x05 packets answer; handlePacketData
     * calls it when a raw weight arrives before that info.
     */
    private void getPointInfo() {
        ICLoggerHandler.logInfo(self.device.getMacAddr(), "get point info");

        Map<String, Object> data = new HashMap<>();
        data.put("device_type", getDeviceType());
        List list = _protocolHandler.encodeData(data, 5);
        if (!_bWriteWithResp) {
            for (byte[] packet : (List<byte[]>) list) {
                writeData(packet, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
            }
        } else {
            addWriteDatasNoEventId(list);
        }
    }

    /**
     * Any change of the Bluetooth adapter state ends this worker.
     */
    @Override
    public void onBleStateChange(ICConstant.ICBleState bleState) {
        postWorkerOver();
    }

    /**
     * Connected starts service discovery. Any other state stops the fallback timer, clears the
     * stable flag, ends the worker and posts Disconnected; the exception argument is not examined.
     */
    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState connectState, Exception exception) {
        if (connectState == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
        } else {
            if (_delayTimer != null) {
                _delayTimer.stop();
                _delayTimer = null;
            }
            _bStabilized = false;
            postWorkerOver();
            this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    /**
     * Only FFB0 is explored, whatever services were found.
     */
    @Override
    public void onDiscoverServices(List<String> services, Exception exception) {
        discoverCharacteristics(SERVICE_UUID);
    }

    /**
     * On FFB0, checks whether FFB1 has the write property bit to choose the write mode, then
     * enables FFB2 notifications; any other service cancels the connection.
     */
    @Override
    public void onDiscoverCharacteristics(String service, List<ICBleCharacteristicModel> characteristics, Exception exception) {
        if (service.equalsIgnoreCase(SERVICE_UUID)) {
            for (ICBleCharacteristicModel model : characteristics) {
                if (model.characteristic.equalsIgnoreCase(CHARACTERISTICS_WRITE_UUID)) {
                    if ((model.property & ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWrite.getValue()) > 0) {
                        _bWriteWithResp = true;
                    }
                }
            }
            setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);

        } else {
            cancelConnect();
        }
    }

    /**
     * Runs the start-up handshake once notifications are on. In response mode, user info, time and
     * unit are queued in that order, and Connected waits for the 0x03 acknowledgement. Without
     * responses, each command is written twice back to back and Connected is posted at once.
     */
    @Override
    public void onUpdateNotificationState(String service, ICBleCharacteristicModel characteristic, Exception exception) {
        if (_bWriteWithResp) {
            updateUserInfo();
            updateTime();
            updateUnit(self.userInfo.weightUnit, 0);
        } else {
            updateUserInfo();
            updateUserInfo();
            updateTime();
            updateTime();
            updateUnit(self.userInfo.weightUnit, 0);
            updateUnit(self.userInfo.weightUnit, 0);
            this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
        }
    }

    /**
     * Feeds notification bytes to the protocol handler. A 20-byte frame starting 0xac whose third
     * byte is 0xff is held back. When a later 20-byte frame starts 0x01, the held frame and that
     * frame are fed in order and only the second result is handled. Other frames go straight to
     * the handler and leave any held frame in place.
     */
    @Override
    public void onUploadData(byte[] data, String service, ICBleCharacteristicModel characteristic, Exception exception) {
        if (service.equalsIgnoreCase(SERVICE_UUID)) {
            if (data.length == 20) {
                ICStreamBuffer stream = ICStreamBuffer.createWithData(data);
                int head = stream.ReadByte();
                if (head == 0xac) {
                    // Skips the second byte so the check reads byte three.
                    stream.Skip(1);
                    int tail = stream.ReadByte();
                    if (tail == 0xff) {
                        _historyData = data;
                        return;
                    }
                } else if (head == 0x01) {
                    if (_historyData != null && _historyData.length > 0) {
                        _protocolHandler.addData(_historyData);
                        // The return value for the held frame is discarded; only the result of
                        // this second addData call is processed.
                        ICBleProtocolPacketData packetData = _protocolHandler.addData(data);
                        _historyData = null;
                        handlePacketData(packetData, characteristic.characteristic);
                        return;
                    }
                }
            }

            ICBleProtocolPacketData packet = _protocolHandler.addData(data);
            handlePacketData(packet, characteristic.characteristic);
        }
    }

    /**
     * Every write result, with or without an exception, advances the queue.
     */
    @Override
    public void onWriteResult(String service, ICBleCharacteristicModel characteristic, Exception exception) {
        writeNext();
    }

    /**
     * A profile change always resends user info; the unit is resent only when it changed, with
     * event id 0 since no setting request is waiting on it.
     */
    @Override
    public void onUpdateUserInfo(ICUserInfo userInfo, ICUserInfo oldUserInfo) {
        updateUserInfo();

        if (userInfo.weightUnit != oldUserInfo.weightUnit) {
            updateUnit(userInfo.weightUnit, 0);
        }
    }

    /**
     * Only setting the scale unit is supported. The profile unit is updated before sending, so
     * later 0xad unit checks compare against the new value. Any other request is answered at once
     * with not-supported.
     */
    @Override
    public void onSettingCmdEvent(Integer eventId, ICSettingPublishEvent.ICSettingPublishCode publishCode, Object model) {
        if (publishCode == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleUnit) {
            ICConstant.ICWeightUnit unit = (ICConstant.ICWeightUnit) model;
            self.userInfo.weightUnit = unit;
            updateUnit(unit, eventId);
        } else {
            self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }
}
