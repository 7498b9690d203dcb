/*
 * Drives one Bluetooth scale, either by reading its advertised manufacturer data or by connecting
 * to it over GATT. In connect mode, setup runs as a chain of callbacks: service discovery, then
 * one-at-a-time reads of the device-information characteristics when that service exists, then
 * discovery of the main service, then enabling notifications, and finally pushing the user list
 * and user info. Incoming bytes from notifications or advertisements pass through one
 * ICBleProtocol handler into handlePacketData. That method advances a measurement state machine
 * across weight, balance, impedance and heart-rate packets, using the shared fields _weightData,
 * _bStabilized, _isCall and a five-second _delayTimer, and posts each step as an upload event.
 * Outgoing commands are encoded by the same handler. With write-with-response they are queued and
 * sent one packet per write result; otherwise they are written directly.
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
import cn.galvilio.icdevicemanager.model.device.ICDeviceInfo;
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

public class ICWeightScale27Worker extends ICBaseWorker {

    /**
     * Main service: the scale's packets arrive on the notify characteristic and commands go out on
     * the write characteristic.
     */
    private static final String SERVICE_UUID = "0000FFB0-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_NOTIFY_UUID = "0000FFB2-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_UUID = "0000FFB1-0000-1000-8000-00805F9B34FB";

    /**
     * Standard device-information service, written in lower case; discovery checks both cases of
     * it because the service list may use either.
     */
    private static final String DEVINFO_SERVICE_UUID = "0000180a-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_MAC_UUID = "00002a23-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_MODEL_UUID = "00002a24-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_SN_UUID = "00002a25-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_FIRMWAREVER_UUID = "00002a26-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_HARDWAREVER_UUID = "00002a27-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_SOFTWAREVER_UUID = "00002a28-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_MANFNAME_UUID = "00002a29-0000-1000-8000-00805f9b34fb";



    /**
     * One handler does two jobs: addData turns received fragments into packets, and encodeData
     * turns command maps into byte packets. Protocol version ScaleNew2 is chosen in initWorker.
     */
    private ICBleProtocol _protocolHandler;
    boolean _bWriteUser;
    /**
     * Measurement in progress, or null between measurements. Every upload posts a clone of it
     * rather than this object, and each final MeasureOver step sets it back to null.
     */
    ICWeightData _weightData;
    /**
     * Set to the stable weight only in the non-weight-scale branch of a stable 0xD5 packet.
     * Balance packets (0xD0) return early while it is null.
     */
    ICWeightData _stableWeightData;
    /**
     * Non-null only while balance data is expected. 0xD0 packets update and post it only then, and
     * it is set to null once a stabilized balance reading has been posted.
     */
    ICWeightCenterData _weightCenterData;

    /**
     * Becomes true only after the post-notify setup has finished; setting commands are answered
     * with Failed until then.
     */
    private boolean _isConnected;

    /**
     * Counts characteristic-discovery errors across both services and is reset only in initWorker,
     * so the second error in total cancels the connection.
     */
    private int _reDiscoverCharacteristicsCount;
    private ICDeviceInfo _deviceInfo;
    /**
     * Characteristic UUIDs of the device-information service, read strictly one after another; the
     * index below is the next one to read.
     */
    private ArrayList<String> _deviceInfoUUIDs;
    private int _deviceInfoUUIDsReadIndex;


    /**
     * Write queue for write-with-response mode. Each entry holds the packet list of one command,
     * and the head entry is sent packet by packet, with _writeIndex pointing at the packet in
     * flight.
     */
    private ArrayList<ICBleWriteDataObject> _writeDatas;
    private Integer _writeIndex;
    private boolean _isWriting;

    /**
     * Starts true and becomes false during main-service discovery if the write characteristic's
     * property test passes. It decides between the queued path and direct writes.
     */
    boolean _isWriteWithResp;

    /**
     * True once the final MeasureOver of a measurement has been posted. It blocks further
     * heart-rate packets and the disconnect fallback, and a new measuring 0xD5 packet clears it.
     */
    boolean _isCall;

    /**
     * True after a stable 0xD5 packet has been handled. Repeated stable packets are ignored until
     * a measuring packet (state 0) or a disconnect clears it.
     */
    boolean _bStabilized;
    double _temperature;

    /**
     * Five-second fallback started on a stable weight for non-weight-scale devices. Any 0xD0, 0xD6
     * or 0xD7 packet, a new measuring packet after stabilization, a disconnect, or dealloc stops
     * it before it can fire.
     */
    private ICTimer _delayTimer;

    /**
     * Taken from the stable 0xD5 packet. It decides whether the flow waits for balance data before
     * impedance and whether the timer fallback posts AdcResult.
     */
    boolean _isSupportPH;
    boolean _isSupportHR;

    /**
     * True between posting HrStart and receiving the heart-rate result, so a disconnect in that
     * window can close the measurement with hr = 0.
     */
    boolean _isMeasureHr;


    // 是否有deviceinfo服务
    private boolean _noDeviceInfo = true;


    /**
     * Puts every piece of per-connection state back to its starting value, then creates the
     * protocol handler before any data can arrive, and picks scan or connect from the
     * communication type.
     */
    @Override
    public void initWorker() {
        _isConnected = false;
        _reDiscoverCharacteristicsCount = 0;
        _deviceInfoUUIDs = new ArrayList<>();
        _deviceInfoUUIDsReadIndex = 0;
        _deviceInfo = new ICDeviceInfo();
        _deviceInfo.mac = device.macAddr;
        _bWriteUser = false;

        _bStabilized = false;

        _isCall = false;

        _temperature = 0;

        _isSupportPH = false;
        _isSupportHR = false;

        _isWriteWithResp = true;

        _isMeasureHr = false;

        _isWriting = false;
        _writeDatas = new ArrayList<ICBleWriteDataObject>();
        _writeIndex = 0;

        _protocolHandler = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerScaleNew2);
        // Broadcast devices have no connection to wait for, so the worker reports itself connected
        // right away and only listens to advertisements, which arrive in onScanDevice.
        if (self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            // 广播方式
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
            startScan();
        } else {
            connect();
        }
    }

    /**
     * Stops the pending fallback timer first so its callback cannot post results for a worker that
     * is being torn down.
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
     * Wraps a packet list as a queue entry with event id 0 and hands it to addWriteDatas. All
     * command senders in this class use this method when write-with-response is active.
     */
    private void addWriteDatasNoEventId(List<byte[]> datas) {
        ICBleWriteDataObject data = new ICBleWriteDataObject();
        data.eventId = 0;
        data.datas = datas;
        addWriteDatas(data);
    }

    /**
     * A null entry or an entry with no packets is logged and dropped, so it never occupies the
     * queue head.
     */
    private void addWriteDatas(ICBleWriteDataObject data) {
        if (data == null || data.datas.size() == 0) {
            ICLoggerHandler.logWarn(device.macAddr, "write data is empty");
            return;
        }
        // The size is taken before adding. Sending starts here only if the queue was empty and
        // nothing is in flight; otherwise onWriteResult → writeNext reaches the new entry in
        // order. Example: queue [A] with A in flight, add B gives count 1, so nothing is sent now,
        // and B's first packet goes out after A's last result.
        int count = _writeDatas.size();
        _writeDatas.add(data);

        if (_isWriteWithResp && !_isWriting && count == 0) {
            _writeIndex = 0;
            List<byte[]> wdatas = _writeDatas.get(0).datas;
            _isWriting = true;
            writeData(wdatas.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        } else if (!_isWriteWithResp) {
            List<byte[]> wdatas = _writeDatas.get(0).datas;
            writeData(wdatas.get(0), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Called on every write result. It advances to the next packet of the head entry, drops the
     * entry once all its packets are done, and sends the first packet of the next entry. With an
     * empty queue it resets the index and the writing flag.
     */
    private void writeNext() {
        if (_writeDatas.size() == 0) {
            _writeIndex = 0;
            _isWriting = false;
            return;
        }
        // Example: the head entry has 2 packets and _writeIndex is 1. The increment gives 2, which
        // is ≥ 2, so the entry is removed and the index resets to 0. The next entry's packet 0 is
        // sent, or nothing is sent if the queue is now empty.
        _writeIndex += 1;
        _isWriting = false;
        List<byte[]> wdatas = _writeDatas.get(0).datas;
        if (_writeIndex >= wdatas.size()) {
            _writeIndex = 0;
            _writeDatas.remove(0);
            if (_writeDatas.size() != 0) {
                wdatas = _writeDatas.get(0).datas;
            } else {
                wdatas = null;
            }
        }
        if (wdatas != null) {
            _isWriting = true;
            writeData(wdatas.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * Splits pounds into whole stones and remaining pounds at 14 lb per stone. Example: 150.0 lb
     * gives st = 10 and a remainder of 150 − 140 = 10.0.
     */
    private List toStLb(double lb) {
        int st = (int) (lb / 14);
        ArrayList stLb = new ArrayList();
        stLb.add(st);
        stLb.add(lb - st * 14);
        return stLb;
    }

    /**
     * Wraps a measurement step and its model into the extended upload event that carries a step.
     */
    private void postUploadData(ICConstant.ICMeasureStep step, Object model) {
        ICWUUploadDataExModel uploadModel = new ICWUUploadDataExModel();
        uploadModel.step = step;
        uploadModel.model = model;
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadDataEx, uploadModel);
    }

    /**
     * Only complete packets (Perfect) are decoded; error and verify-error statuses are just
     * logged. One packet can decode into several maps, each dispatched on package_type. A return
     * inside a branch leaves the whole method, so later maps from the same packet are skipped.
     */
    private void handlePacketData(ICBleProtocolPacketData packetData, String uuid) {
        if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "packet data error");
        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            List<Map<String, Object>> datas = _protocolHandler.decodeData(packetData.data, 0);
            for (Map<String, Object> data : datas) {
                Integer packageType = (Integer) data.get("package_type");
                // Logs the whole decoded list once for each map in it, not only the current map.
                ICLoggerHandler.logInfo(device.getMacAddr(), "decode data:%s", ICCommon.convertArrayToString(datas));
                // Fields are unboxed with casts, so a map missing a key or holding a different
                // boxed type throws here rather than defaulting.
                if (packageType == 0xD5) {
                    // 实时称重数据
                    int state = (int) data.get("state");
                    int dianji = (int) data.get("dianji");
                    int supportZx = (int) data.get("supportZx");
                    int supportPh = (int) data.get("supportPh");
                    int supportHr = (int) data.get("supportHr");
                    int unit = (int) data.get("unit");
                    int precision_lb = (int) data.get("precision_lb");
                    int precision_kg = (int) data.get("precision_kg");
                    double weight_st_lb = (double)data.get("weight_st_lb");
                    int weight_st = (int)data.get("weight_st");
                    double weight_lb = (double)data.get("weight_lb");
                    int weight_g = (int)data.get("weight_g");
                    double weight_kg = (double)data.get("weight_kg");
                    int kg_scale_division = (int) data.get("kg_scale_division");
                    int lb_scale_division = (int) data.get("lb_scale_division");
                    int has_temperature = (int) data.get("has_temperature");

                    // Heart-rate support is refreshed from every weight packet. Any weight packet
                    // also clears _isMeasureHr, so a disconnect after that no longer triggers the
                    // hr = 0 fallback.
                    _isSupportHR = supportHr == 1;
                    _isMeasureHr = false;

                    if (state == 0) {
                        // 正在测量
                        if (_bStabilized) {
                            // 稳定了还收到称重数据
                            if (_delayTimer != null) {
                                _delayTimer.stop();
                                _delayTimer = null;
                            }
                            // A measuring packet after a stable one means a new weighing has
                            // begun. Any result still held is closed out first as a stabilized
                            // MeasureOver with BMI from the user height, so it is not lost when
                            // the state is reset below.
                            if (_weightData != null) {
                                _weightData.isStabilized = true;
                                int height = self.userInfo.height;
                                float weightfloat = (float) _weightData.weight_kg;
                                _weightData.bmi = ICAlgorithmManager.getBMI(weightfloat, height);
                                postUploadData(ICConstant.ICMeasureStep.ICMeasureStepMeasureOver, _weightData.clone());
                                _weightData = null;
                            }
                        }
                        // These resets drop any balance flow still waiting, and later 0xD0 packets
                        // return early until a new stable weight is seen.
                        _isCall = false;
                        _bStabilized = false;
                        _weightCenterData = null;
                        _stableWeightData = null;

                        // A fresh record takes its bfa_type from userInfo. The D6 handler later
                        // replaces that type when the packet carries a non-zero alg_type.
                        if (_weightData == null) {
                            _weightData = new ICWeightData();
                            _weightData.bfa_type = userInfo.bfaType;
                        }

                        // The scale's display unit wins. A change is stored in userInfo and
                        // reported as a plain upload with type 1, once per change, because equal
                        // units skip the post.
                        ICConstant.ICWeightUnit tempUnit = ICConstant.ICWeightUnit.valueOf(unit);
                        if (tempUnit != self.userInfo.weightUnit) {
                            self.userInfo.weightUnit = tempUnit;
                            Map<String, Object> uploadData = new HashMap<>();
                            uploadData.put("unit", unit);
                            uploadData.put("type", 1);
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, uploadData);
                        }

                        boolean isDiff = false;
                        // Only a weight change of more than 0.0001 kg posts a new
                        // MeasureWeightData step. Repeated identical readings refresh heart-rate
                        // support and nothing else.
                        if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f) {
                            isDiff = true;
                        }
                        _weightData.isSupportHR = supportHr == 1;
                        if (isDiff) {
                            _weightData.kg_scale_division = kg_scale_division;
                            _weightData.lb_scale_division = lb_scale_division;
                            // A dianji value of 1 maps to 8 electrodes; any other value maps to 4.
                            _weightData.electrode = dianji == 1 ? 8 : 4;
                            _weightData.precision_kg = precision_kg;
                            // Both the st_lb and lb precisions come from the single precision_lb
                            // field of the packet.
                            _weightData.precision_st_lb = precision_lb;
                            _weightData.precision_lb = precision_lb;
                            _weightData.weight_g = weight_g;
                            _weightData.weight_kg = weight_kg;
                            _weightData.weight_lb = weight_lb;
                            _weightData.weight_st = weight_st;
                            _weightData.weight_st_lb = weight_st_lb;
                            // Times are whole Unix seconds taken when the packet is handled, not a
                            // time sent by the scale.
                            _weightData.time = System.currentTimeMillis() / 1000;
                            _weightData.isStabilized = false;
                            postUploadData(ICConstant.ICMeasureStep.ICMeasureStepMeasureWeightData, _weightData.clone());
                        }
                    } else {
                        // 测量完成
                        ICConstant.ICWeightUnit tempUnit = ICConstant.ICWeightUnit.valueOf(unit);
                        if (tempUnit != self.userInfo.weightUnit) {
                            self.userInfo.weightUnit = tempUnit;
                            Map<String, Object> uploadData = new HashMap<>();
                            uploadData.put("unit", unit);
                            uploadData.put("type", 1);
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, uploadData);
                        }
                        // This return leaves handlePacketData entirely, not just this map, so
                        // duplicate stable packets cost nothing. The unit check above still runs
                        // for them first.
                        if (_bStabilized) {
                            // 已经稳定过了,无视
                            return;
                        }
                        if (_weightData == null) {
                            _weightData = new ICWeightData();
                            _weightData.bfa_type = userInfo.bfaType;
                        }
                        // At this point _bStabilized is always false because of the return above,
                        // so isDiff is always true. The weight comparison that follows cannot
                        // change the outcome.
                        boolean isDiff = false;
                        if (!_bStabilized) {
                            isDiff = true;
                        }
                        // Set before the device-type split, so both branches see the measurement
                        // as stabilized and any repeated stable packet is dropped.
                        _bStabilized = true;

                        if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f) {
                            isDiff = true;
                        }
                        _weightData.isSupportHR = supportHr == 1;
                        _isSupportPH = supportPh == 1;
                        if (isDiff) {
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

                            // A plain weight scale finishes on the stable weight itself: it posts
                            // MeasureOver with BMI at once and marks the measurement called. It
                            // also leaves an empty _weightCenterData even though _stableWeightData
                            // stays null here.
                            if (self.scanInfo.type == ICConstant.ICDeviceType.ICDeviceTypeWeightScale) {

                                _weightData.isStabilized = true;
                                _weightData.time = System.currentTimeMillis() / 1000;
                                int height = self.userInfo.height;
                                float weightfloat = (float) _weightData.weight_kg;
                                _weightData.bmi = ICAlgorithmManager.getBMI(weightfloat, height);
                                postUploadData(ICConstant.ICMeasureStep.ICMeasureStepMeasureOver, _weightData.clone());
                                _weightCenterData = new ICWeightCenterData();
                                _isCall = true;
                                _weightData = null;
                            } else {

                                // The snapshot is copied before the timer starts, so the fallback
                                // callback posts the stable weight as it was now, even after
                                // _weightData has been cleared or reused.
                                final ICWeightData tempWeightData = _weightData.clone();
                                tempWeightData.isStabilized = true;
                                tempWeightData.time = System.currentTimeMillis() / 1000;
                                tempWeightData.temperature = _temperature;
                                int height = self.userInfo.height;
                                tempWeightData.bmi = ICAlgorithmManager.getBMI((float) _weightData.weight_kg, height);

                                // If no balance, impedance or heart-rate packet arrives within
                                // 5000 ms (each of those handlers stops this timer), the callback
                                // closes the measurement with the weight-only snapshot and clears
                                // all measurement state.
                                _delayTimer = ICTimer.create(5000, new ICTimer.ICTimerCallBack() {
                                    @Override
                                    public void onCallBack() {
                                        if (_delayTimer != null) {
                                            _delayTimer.stop();
                                            _delayTimer = null;
                                        }
                                        _isCall = true;

                                        _stableWeightData = null;
                                        _weightCenterData = null;
                                        _weightData = null;

                                        // Without balance support the flow had already announced
                                        // AdcStart, so the fallback answers it with an AdcResult
                                        // before MeasureOver. With balance support only
                                        // MeasureOver is posted.
                                        if (!_isSupportPH) {
                                            postUploadData(ICConstant.ICMeasureStep.ICMeasureStepAdcResult, tempWeightData);
                                        }
                                        postUploadData(ICConstant.ICMeasureStep.ICMeasureStepMeasureOver, tempWeightData);
                                    }
                                });
                                _delayTimer.start();
                                // The stable weight is posted as weight data, not as MeasureOver,
                                // because impedance and possibly balance or heart-rate steps are
                                // still expected.
                                postUploadData(ICConstant.ICMeasureStep.ICMeasureStepMeasureWeightData, _weightData.clone());

                                // These share one object, so _stableWeightData always holds the
                                // stable weight that 0xD0 splits into left and right.
                                _stableWeightData = _weightData;

                                // Balance-capable scales wait for a stabilized 0xD0 packet before
                                // AdcStart is announced. Other scales announce AdcStart right
                                // away.
                                if (_isSupportPH) {
                                    _weightCenterData = new ICWeightCenterData();
                                } else {
                                    postUploadData(ICConstant.ICMeasureStep.ICMeasureStepAdcStart, _weightData.clone());
                                }
                            }


                        }
                    }
                } else if (packageType == 0xD0) {
                    // D0	重心数据
                    if (_delayTimer != null) {
                        // Any balance packet cancels the five-second fallback, even one that is
                        // ignored just below.
                        _delayTimer.stop();
                        _delayTimer = null;
                    }

                    // Balance data is meaningful only relative to a stable weight from the branch
                    // above; without one the packet and the rest of the decoded list are dropped.
                    if (_stableWeightData == null) {
                        return;
                    }
                    int state = (int) data.get("state");
                    double leftWeight = (double) data.get("weight_kg_l");
                    int leftWeightG = (int) data.get("weight_g_l");
                    double leftPercent = (double) data.get("weight_percent_l");

                    // Right-foot grams are the stable total minus the reported left grams.
                    // Example: total 70000 g and left 34000 g give right 36000 g.
                    int rightWeightG = _stableWeightData.weight_g - leftWeightG;

                    int precision = (int) data.get("precision");

                    int kgDivision = (int) data.get("kg_scale_division");
                    int lbDivision = (int) data.get("lb_scale_division");

                    float leftShare = (float) leftPercent;
                    // When the reported left percentage is below 0.1 but left grams exceed 10, the
                    // share is recomputed from grams. Example: 30000 g of a 60000 g total gives
                    // 0.5 × 10000 / 100 = 50.0, so the right share becomes 50.0.
                    if (leftShare < 0.1) {
                        if (leftWeightG > 10) {
                            leftShare =  (float)(((float)(leftWeightG) / (_stableWeightData.weight_g * 1.0) * 10000.0) / 100.0);
                        }
                    }
                    float rightShare = 100 - leftShare;

                    boolean isStabilized = false;
                    if (state == 1) {
                        isStabilized = true;
                    }
                    if (_weightCenterData != null && _stableWeightData != null) {
                        // Unstable readings whose left weight moved by less than 0.001 kg since
                        // the last posted one are skipped. A stabilized reading is always posted.
                        if (!isStabilized && Math.abs(leftWeight - _weightCenterData.left_weight_kg) < 0.001) {
                            return;
                        }
                        // Right-side kg and lb are totals minus the left side, so the two sides
                        // always add up to the stable weight in each unit.
                        double right_weight_kg = _stableWeightData.weight_kg - leftWeight;

                        _weightCenterData.left_weight_g = leftWeightG;
                        _weightCenterData.right_weight_g = rightWeightG;
                        _weightCenterData.kg_scale_division = kgDivision;
                        _weightCenterData.lb_scale_division = lbDivision;
                        _weightCenterData.isStabilized = state == 1;
                        _weightCenterData.time = System.currentTimeMillis() / 1000;
                        _weightCenterData.leftPercent = leftShare;
                        _weightCenterData.rightPercent = rightShare;
                        _weightCenterData.left_weight_kg = leftWeight;
                        _weightCenterData.right_weight_kg = right_weight_kg;
                        // Left pounds are converted from left kg at the packet's precision, and
                        // right pounds are the stable total pounds minus that value.
                        double left_weight_lb = ICCommon.kg2lb(leftWeight, precision);
                        double right_weight_lb = _stableWeightData.weight_lb - left_weight_lb;
                        // Stones are whole multiples of 14 lb of the truncated pound value, and
                        // st_lb keeps the remainder with its fraction. Example: 80.5 lb gives 80 /
                        // 14 = 5 st and 80.5 − 70 = 10.5 lb.
                        int right_weight_st = ((int) right_weight_lb / 14);
                        int left_weight_st = ((int) left_weight_lb / 14);
                        _weightCenterData.left_weight_lb = left_weight_lb;
                        _weightCenterData.right_weight_lb = right_weight_lb;
                        _weightCenterData.left_weight_st = left_weight_st;
                        _weightCenterData.right_weight_st = right_weight_st;
                        _weightCenterData.left_weight_st_lb = left_weight_lb - left_weight_st * 14;
                        _weightCenterData.right_weight_st_lb = right_weight_lb - 14 * right_weight_st;
                        _weightCenterData.precision_kg = precision;
                        _weightCenterData.precision_lb = precision;
                        _weightCenterData.precision_st_lb = precision;


                        postUploadData(ICConstant.ICMeasureStep.ICMeasureStepMeasureCenterData, _weightCenterData.clone());

                        // Clearing the center data makes later 0xD0 packets skip the update block,
                        // so AdcStart is posted at most once per stable weight.
                        if (_weightCenterData.isStabilized) {
                            // 如果已经稳定 则开始阻抗
                            _weightCenterData = null;
                            postUploadData(ICConstant.ICMeasureStep.ICMeasureStepAdcStart, _weightData.clone());
                        }
                    }



                } else if (packageType == 0xd6) {
                    // D6	阻抗数据
                    if (_delayTimer != null) {
                        // Impedance packets also cancel the fallback timer, whether or not they
                        // are used below.
                        _delayTimer.stop();
                        _delayTimer = null;
                    }

                    // Impedance applies only to an open, not yet finished measurement. After the
                    // first accepted impedance packet sets isStabilized, repeats are ignored.
                    if (_weightData == null) {
                        return;
                    }
                    if (_weightData.isStabilized) {
                        return;
                    }

                    // device_type is read but not used in this branch.
                    List<Double> adcs = (List<Double>) data.get("adcs");
                    int deviceType = (int) data.get("device_type");
                    int algType = (int) data.get("alg_type");

                    // A non-zero alg_type in the packet overrides the user's body-fat algorithm
                    // type for this result. An alg_type of 0 keeps the user setting.
                    ICConstant.ICBFAType bfaType = self.userInfo.bfaType;
                    if (algType != 0) {
                        bfaType = ICCommon.getBFAType(algType);
                    }

                    if (_weightData != null) {
                        // Five values are rotated: the fifth becomes imp and the first four become
                        // imp2–imp5. No correction is applied to them, and impendences is not set
                        // in this case.
                        if (adcs.size() == 5) {
                            _weightData.imp = adcs.get(4);
                            _weightData.imp2 = adcs.get(0);
                            _weightData.imp3 = adcs.get(1);
                            _weightData.imp4 = adcs.get(2);
                            _weightData.imp5 = adcs.get(3);
                        } else if (adcs.size() == 4) {
                            _weightData.imp = adcs.get(0);
                            _weightData.imp2 = adcs.get(1);
                            _weightData.imp3 = adcs.get(2);
                            _weightData.imp4 = adcs.get(3);
                            _weightData.impendences = adcs;

                            // Values of 1500 or more are converted as (value − 1000 − weight_kg ×
                            // 4) / 0.6 / 10. Example: 2000 at 70 kg gives (2000 − 1000 − 280) =
                            // 720, then 1200, then 120.0. Values below 1500 pass through
                            // unchanged.
                            if (_weightData.imp >= 1500) {
                                double sub = _weightData.imp - 1000 + _weightData.weight_kg * 10 * (-0.4);
                                sub = sub / 0.6;
                                sub = sub / 10;
                                _weightData.imp = sub;
                            }
                            if (_weightData.imp2 >= 1500) {
                                double sub = _weightData.imp2 - 1000 + _weightData.weight_kg * 10 * (-0.4);
                                sub = sub / 0.6;
                                sub = sub / 10;
                                _weightData.imp2 = sub;
                            }
                            if (_weightData.imp3 >= 1500) {
                                double sub = _weightData.imp3 - 1000 + _weightData.weight_kg * 10 * (-0.4);
                                sub = sub / 0.6;
                                sub = sub / 10;
                                _weightData.imp3 = sub;
                            }
                            if (_weightData.imp4 >= 1500) {
                                double sub = _weightData.imp4 - 1000 + _weightData.weight_kg * 10 * (-0.4);
                                sub = sub / 0.6;
                                sub = sub / 10;
                                _weightData.imp4 = sub;
                            }
                            // The list is rebuilt from the corrected fields. The raw adcs list
                            // assigned above is only an intermediate value.
                            List<Double> imps = new ArrayList<>();
                            imps.add(_weightData.imp);
                            imps.add(_weightData.imp2);
                            imps.add(_weightData.imp3);
                            imps.add(_weightData.imp4);
                            _weightData.impendences = imps;
                        } else if (adcs.size() == 3) {
                            _weightData.imp = adcs.get(0);
                            _weightData.imp2 = adcs.get(1);
                            _weightData.imp3 = adcs.get(2);
                            _weightData.impendences = adcs;

                            if (_weightData.imp >= 1500) {
                                double sub = _weightData.imp - 1000 + _weightData.weight_kg * 10 * (-0.4);
                                sub = sub / 0.6;
                                sub = sub / 10;
                                _weightData.imp = sub;
                            }
                            if (_weightData.imp2 >= 1500) {
                                double sub = _weightData.imp2 - 1000 + _weightData.weight_kg * 10 * (-0.4);
                                sub = sub / 0.6;
                                sub = sub / 10;
                                _weightData.imp2 = sub;
                            }
                            if (_weightData.imp3 >= 1500) {
                                double sub = _weightData.imp3 - 1000 + _weightData.weight_kg * 10 * (-0.4);
                                sub = sub / 0.6;
                                sub = sub / 10;
                                _weightData.imp3 = sub;
                            }
                            List<Double> imps = new ArrayList<>();
                            imps.add(_weightData.imp);
                            imps.add(_weightData.imp2);
                            imps.add(_weightData.imp3);
                            _weightData.impendences = imps;
                        } else if (adcs.size() == 2) {
                            _weightData.imp = adcs.get(0);
                            _weightData.imp2 = adcs.get(1);
                            _weightData.impendences = adcs;

                            if (_weightData.imp >= 1500) {
                                double sub = _weightData.imp - 1000 + _weightData.weight_kg * 10 * (-0.4);
                                sub = sub / 0.6;
                                sub = sub / 10;
                                _weightData.imp = sub;
                            }
                            if (_weightData.imp2 >= 1500) {
                                double sub = _weightData.imp2 - 1000 + _weightData.weight_kg * 10 * (-0.4);
                                sub = sub / 0.6;
                                sub = sub / 10;
                                _weightData.imp2 = sub;
                            }
                            List<Double> imps = new ArrayList<>();
                            imps.add(_weightData.imp);
                            imps.add(_weightData.imp2);
                            _weightData.impendences = imps;
                        } else if (adcs.size() == 1) {
                            // A single impedance value gets the same threshold correction, and a
                            // one-element list is built from it.
                            _weightData.imp = adcs.get(0);
                            if (_weightData.imp >= 1500) {
                                double sub = _weightData.imp - 1000 + _weightData.weight_kg * 10 * (-0.4);
                                sub = sub / 0.6;
                                sub = sub / 10;
                                _weightData.imp = sub;
                            }
                            List<Double> imps = new ArrayList<>();
                            imps.add(_weightData.imp);
                            _weightData.impendences = imps;
                        }

                        // Marking the record stabilized is what makes repeated impedance packets
                        // return early above.
                        _weightData.isStabilized = true;
                        _weightData.temperature = _temperature;
                        _weightData.time = System.currentTimeMillis() / 1000;
                        _weightData.data_calc_type = 0;
                        _weightData.bfa_type = bfaType;

                        // The body-composition calculation runs in place on the shared record,
                        // using the user info and the bfa_type set just before it.
                        ICAlgorithmManager.calc(userInfo, _weightData);

                        postUploadData(ICConstant.ICMeasureStep.ICMeasureStepAdcResult, _weightData.clone());

                        // With heart-rate support the measurement stays open until a heart-rate
                        // packet or a disconnect closes it. Otherwise it finishes here and the
                        // record is released.
                        if (_isSupportHR) {
                            _isMeasureHr = true;
                            postUploadData(ICConstant.ICMeasureStep.ICMeasureStepHrStart, _weightData.clone());
                        } else {
                            _isCall = true;
                            postUploadData(ICConstant.ICMeasureStep.ICMeasureStepMeasureOver, _weightData.clone());
                            _weightData = null;
                        }
                    }


                } else if (packageType == 0xd7) {
                    // D7	心率数据
                    if (_delayTimer != null) {
                        // Heart-rate packets cancel the fallback timer before the guard, so even
                        // late packets stop it.
                        _delayTimer.stop();
                        _delayTimer = null;
                    }

                    // Heart-rate packets after MeasureOver, or with no open record, are dropped.
                    if (_isCall || _weightData == null) {
                        return;
                    }

                    int data_type = (int) data.get("data_type");

                    // data_type 0 carries the final rate and closes the measurement. data_type 1
                    // carries a progress state that is forwarded as a plain upload with type 10
                    // without touching the record.
                    if (data_type == 0) {
                        _isCall = true;
                        int hr = (int)data.get("hr");
                        _isMeasureHr = false;
                        _weightData.hr = hr;
                        postUploadData(ICConstant.ICMeasureStep.ICMeasureStepHrResult, _weightData.clone());
                        postUploadData(ICConstant.ICMeasureStep.ICMeasureStepMeasureOver, _weightData.clone());
                        _weightData = null;
                    } else if (data_type == 1) {
                        int state = (int) data.get("state");
                        Map<String, Object> uploadData = new HashMap<>();
                        uploadData.put("state", state);
                        uploadData.put("type", 10);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, uploadData);
                    }

                } else if (packageType == 0xd8) {
                    // D8	历史数据转发协议
                    Map weightMap = (Map) data.get("weight");
                    // The history record is built from the packet alone and posted directly. It
                    // does not touch the live measurement fields, so it can arrive at any point in
                    // a live measurement.
                    Map coordMap = (Map) data.get("coord");
                    List<Double> adcs = (List<Double>) data.get("adcs");
                    int heartRate = (int) data.get("hr");
                    int timestamp = (int) data.get("time");
                    int uint = (int) data.get("uint");
                    int algType = (int) data.get("alg_type");
                    int deviceType = (int) data.get("device_type");

                    // The user bfa type is set first and replaced with the alg_type-derived value
                    // near the end when alg_type is non-zero.
                    ICWeightHistoryData weightData = new ICWeightHistoryData();
                    weightData.bfa_type = self.userInfo.bfaType;
                    // weightMap
                    int dianji = (int) weightMap.get("dianji");
                    int supportZx = (int) weightMap.get("supportZx");
                    int supportPh = (int) weightMap.get("supportPh");
                    int supportHr = (int) weightMap.get("supportHr");
                    int precision_lb = (int) weightMap.get("precision_lb");
                    int precision_kg = (int) weightMap.get("precision_kg");
                    double weight_st_lb = (double)weightMap.get("weight_st_lb");
                    int weight_st = (int)weightMap.get("weight_st");
                    double weight_lb = (double)weightMap.get("weight_lb");
                    int weight_g = (int)weightMap.get("weight_g");
                    double weight_kg = (double)weightMap.get("weight_kg");
                    int kg_scale_division = (int) weightMap.get("kg_scale_division");
                    int lb_scale_division = (int) weightMap.get("lb_scale_division");
                    int has_temperature = (int) weightMap.get("has_temperature");

                    weightData.kg_scale_division = kg_scale_division;
                    weightData.lb_scale_division = lb_scale_division;
                    // The electrode count, precisions and weights are mapped exactly as in the
                    // live 0xD5 handler.
                    weightData.electrode = dianji ==1 ? 8 : 4;
                    weightData.precision_kg = precision_kg;
                    weightData.precision_st_lb = precision_lb;
                    weightData.precision_lb = precision_lb;
                    weightData.weight_g = weight_g;
                    weightData.weight_kg = weight_kg;
                    weightData.weight_lb = weight_lb;
                    weightData.weight_st = weight_st;
                    weightData.weight_st_lb = weight_st_lb;
                    // Unlike live data, the time comes from the scale's record instead of the
                    // phone clock.
                    weightData.time = timestamp;

                    ICConstant.ICBFAType bfaType = self.userInfo.bfaType;
                    if (algType != 0) {
                        bfaType = ICCommon.getBFAType(algType);
                    }

                    // Impedance values use the same five-value rotation and the same ≥ 1500
                    // correction as the 0xD6 handler.
                    if (adcs.size() == 5) {
                        weightData.imp = adcs.get(4);
                        weightData.imp2 = adcs.get(0);
                        weightData.imp3 = adcs.get(1);
                        weightData.imp4 = adcs.get(2);
                        weightData.imp5 = adcs.get(3);
                    } else if (adcs.size() == 4) {
                        weightData.imp = adcs.get(0);
                        weightData.imp2 = adcs.get(1);
                        weightData.imp3 = adcs.get(2);
                        weightData.imp4 = adcs.get(3);
                        weightData.impendences = adcs;

                        if (weightData.imp >= 1500) {
                            double sub = weightData.imp - 1000 + weightData.weight_kg * 10 * (-0.4);
                            sub = sub / 0.6;
                            sub = sub / 10;
                            weightData.imp = sub;
                        }
                        if (weightData.imp2 >= 1500) {
                            double sub = weightData.imp2 - 1000 + weightData.weight_kg * 10 * (-0.4);
                            sub = sub / 0.6;
                            sub = sub / 10;
                            weightData.imp2 = sub;
                        }
                        if (weightData.imp3 >= 1500) {
                            double sub = weightData.imp3 - 1000 + weightData.weight_kg * 10 * (-0.4);
                            sub = sub / 0.6;
                            sub = sub / 10;
                            weightData.imp3 = sub;
                        }
                        if (weightData.imp4 >= 1500) {
                            double sub = weightData.imp4 - 1000 + weightData.weight_kg * 10 * (-0.4);
                            sub = sub / 0.6;
                            sub = sub / 10;
                            weightData.imp4 = sub;
                        }
                        List<Double> imps = new ArrayList<>();
                        imps.add(weightData.imp);
                        imps.add(weightData.imp2);
                        imps.add(weightData.imp3);
                        imps.add(weightData.imp4);
                        weightData.impendences = imps;
                    } else if (adcs.size() == 3) {
                        weightData.imp = adcs.get(0);
                        weightData.imp2 = adcs.get(1);
                        weightData.imp3 = adcs.get(2);
                        weightData.impendences = adcs;

                        if (weightData.imp >= 1500) {
                            double sub = weightData.imp - 1000 + weightData.weight_kg * 10 * (-0.4);
                            sub = sub / 0.6;
                            sub = sub / 10;
                            weightData.imp = sub;
                        }
                        if (weightData.imp2 >= 1500) {
                            double sub = weightData.imp2 - 1000 + weightData.weight_kg * 10 * (-0.4);
                            sub = sub / 0.6;
                            sub = sub / 10;
                            weightData.imp2 = sub;
                        }
                        if (weightData.imp3 >= 1500) {
                            double sub = weightData.imp3 - 1000 + weightData.weight_kg * 10 * (-0.4);
                            sub = sub / 0.6;
                            sub = sub / 10;
                            weightData.imp3 = sub;
                        }
                        List<Double> imps = new ArrayList<>();
                        imps.add(weightData.imp);
                        imps.add(weightData.imp2);
                        imps.add(weightData.imp3);
                        weightData.impendences = imps;
                    } else if (adcs.size() == 2) {
                        weightData.imp = adcs.get(0);
                        weightData.imp2 = adcs.get(1);
                        weightData.impendences = adcs;

                        if (weightData.imp >= 1500) {
                            double sub = weightData.imp - 1000 + weightData.weight_kg * 10 * (-0.4);
                            sub = sub / 0.6;
                            sub = sub / 10;
                            weightData.imp = sub;
                        }
                        if (weightData.imp2 >= 1500) {
                            double sub = weightData.imp2 - 1000 + weightData.weight_kg * 10 * (-0.4);
                            sub = sub / 0.6;
                            sub = sub / 10;
                            weightData.imp2 = sub;
                        }
                        List<Double> imps = new ArrayList<>();
                        imps.add(weightData.imp);
                        imps.add(weightData.imp2);
                        weightData.impendences = imps;
                    } else if (adcs.size() == 1) {
                        weightData.imp = adcs.get(0);
                        // With a single value, the impedance is truncated to an int before the
                        // 1000 is subtracted, so the fraction is dropped. Example: 2000.7 at 70 kg
                        // gives 2000 − 1000 − 280 = 720, then 1200, then 120.0, while values below
                        // 1500 keep their fraction.
                        int truncatedImp = (int) weightData.imp;
                        if (weightData.imp >= 1500) {
                            truncatedImp = truncatedImp - 1000;
                            double sub = truncatedImp + weightData.weight_kg * 10 * (-0.4);
                            sub = sub / 0.6;
                            sub = sub / 10;
                            weightData.imp = sub;
                        }
                        List<Double> imps = new ArrayList<>();
                        imps.add(weightData.imp);
                        weightData.impendences = imps;
                    }
                    // Heart rate is copied as sent, with no check on whether the scale supports
                    // it.
                    weightData.hr = heartRate;
                    // coordMap
                    {
                        // Balance data is attached only when the record's weight block reports
                        // balance support. Otherwise centerData is left unset and coordMap is not
                        // read.
                        if (supportPh == 1) {
                            weightData.centerData = new ICWeightCenterData();
                            double leftWeight = (double) coordMap.get("weight_kg_l");
                            int leftWeightG = (int) coordMap.get("weight_g_l");

                            // The left kg is converted to pounds at a fixed precision of 2,
                            // whereas the live 0xD0 handler uses the packet's precision.
                            double leftWeightLb = ICCommon.kg2lb(leftWeight, 2);
                            double rightWeightKg = weightData.weight_kg - leftWeight;
                            double rightWeightLb = weightData.weight_lb - leftWeightLb;
                            int rightWeightG = weightData.weight_g - leftWeightG;
                            int left_weight_st = ((int) leftWeightLb / 14);
                            int right_weight_st = ((int) rightWeightLb / 14);

                            int precision = (int) coordMap.get("precision");

                            int kgDivision = (int) coordMap.get("kg_scale_division");
                            int lbDivision = (int) coordMap.get("lb_scale_division");

                            // The share always comes from grams here, with no percentage field.
                            // Example: 36000 g of 72000 g gives 50.0, and a weight_g of 0 would
                            // make the division produce a non-finite float.
                            float leftShare = (float)(((float)(leftWeightG) / (weightData.weight_g * 1.0) * 10000.0)/100.0);

                            float rightShare = 100 - leftShare;

                            // History balance readings are always marked stabilized.
                            boolean isStabilized = true;

                            weightData.centerData.left_weight_g = leftWeightG;
                            weightData.centerData.right_weight_g = rightWeightG;
                            weightData.centerData.kg_scale_division = kgDivision;
                            weightData.centerData.lb_scale_division = lbDivision;
                            weightData.centerData.isStabilized = isStabilized;
                            weightData.centerData.time = timestamp;
                            weightData.centerData.leftPercent = leftShare;
                            weightData.centerData.rightPercent = rightShare;
                            weightData.centerData.left_weight_kg = leftWeight;
                            weightData.centerData.right_weight_kg = rightWeightKg;
                            weightData.centerData.left_weight_lb = leftWeightLb;
                            weightData.centerData.right_weight_lb = rightWeightLb;
                            weightData.centerData.left_weight_st = left_weight_st;
                            weightData.centerData.right_weight_st = right_weight_st;
                            weightData.centerData.left_weight_st_lb = leftWeightLb - left_weight_st * 14;
                            weightData.centerData.right_weight_st_lb = rightWeightLb - 14 * right_weight_st;
                            weightData.centerData.precision_kg = precision;
                            weightData.centerData.precision_lb = precision;
                            weightData.centerData.precision_st_lb = precision;
                        }
                    }

                    weightData.data_calc_type = 0;
                    weightData.bfa_type = bfaType;

                    // History is posted as a plain upload event carrying the ICWeightHistoryData
                    // object itself, not as an extended step upload.
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, weightData);


                } else if (packageType == 0xdd) {
                    // DD	sid
                    String sid = (String) data.get("sid");
                    // The sid string is forwarded unchanged under "data", tagged with type
                    // 1048576.
                    Map<String, Object> uploadData = new HashMap<>();
                    uploadData.put("data", sid);
                    uploadData.put("type", 1048576);
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, uploadData);
                }
            }
            // An empty decode result means none of the branches above ran; the raw packet is
            // logged as hex.
            if (datas.size() == 0) {
                ICLoggerHandler.logWarn(device.getMacAddr(), "decode failed:%s", ICCommon.byte2hex(packetData.data));
            }
        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusImperfect) {
        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError) {
            // verify error
            ICLoggerHandler.logWarn(device.getMacAddr(), "verify data error");
        }
    }

    /**
     * The device-type byte sent in every command combines the scale subtype with 0x20 in connect
     * mode or 0xA0 otherwise. Example: subtype 9 gives 0x29 when connected and 0xA9 for broadcast.
     */
    private int getDeviceType() {
        if (self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
            return 0x20 | self.scanInfo.deviceSubType;
        }
        return 0xA0 | self.scanInfo.deviceSubType;
    }

    /**
     * Encodes the current user's profile, the phone time and the time-zone offset into one command
     * and sends it. It is called after setup, on user-info changes, and after a unit change.
     */
    private void updateInfo() {

        int timestamp = (int) (System.currentTimeMillis() / 1000);
        // Uses the raw offset in seconds without daylight saving. Example: a zone at UTC+8 gives
        // 28800.
        int offset = TimeZone.getDefault().getRawOffset() / 1000;
        HashMap<String, Object> data = new HashMap<>();
        data.put("device_type", getDeviceType());
        data.put("time", timestamp);
        data.put("utc_offset", offset);
        data.put("unit", self.userInfo.weightUnit.getValue());
        // The single-user profile is always sent as user index 1, whatever the user's own index
        // is.
        data.put("user_index", 1);
        data.put("height", self.userInfo.height);
        data.put("weight", self.userInfo.weight);
        data.put("target_weight", self.userInfo.targetWeight);
        data.put("weight_type", self.userInfo.weightDirection);
        // Sex is sent as 1 when the enum ordinal is 1 and as 2 for every other ordinal.
        data.put("sex", self.userInfo.sex.ordinal() == 1 ? 1 : 2);
        data.put("age", self.userInfo.age);

        int pType = 1;
        // Subtypes 9 and 10 use protocol packet type 3 for this command; all others use 1.
        if (self.scanInfo.deviceSubType == 9 || self.scanInfo.deviceSubType == 10) {
            pType = 3;
        }
        List<byte[]> datas = _protocolHandler.encodeData(data, pType);
        // In without-response mode only the first encoded packet is written, while the other
        // senders in this class write every packet.
        if (datas != null && datas.size() > 0) {
            if (_isWriteWithResp) {
                addWriteDatasNoEventId(datas);
            } else {
                writeData(datas.get(0), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
            }
        }
    }

    /**
     * Any adapter state change ends the worker, whatever the new state is.
     */
    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        postWorkerOver();
    }

    /**
     * A new connection starts the discovery chain. Every other state is treated as a disconnect,
     * which ends the worker.
     */
    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState state, Exception error) {
        if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
        } else {
            if (_delayTimer != null) {
                _delayTimer.stop();
                _delayTimer = null;
            }
            _bStabilized = false;
            // When the scale disconnects during heart-rate measurement, the measurement is closed
            // with hr = 0 so listeners still get HrResult and MeasureOver.
            if (_isMeasureHr && !_isCall) {
                _isCall = true;
                // 未读取到心率 仅仅回调心率停止
                _weightData.hr = 0;
                postUploadData(ICConstant.ICMeasureStep.ICMeasureStepHrResult, _weightData.clone());
                postUploadData(ICConstant.ICMeasureStep.ICMeasureStepMeasureOver, _weightData.clone());
                _weightData = null;
            }
            // The worker is ended before the disconnect event is posted.
            postWorkerOver();
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    /**
     * A discovery error or a missing service list cancels the connection. Otherwise device info is
     * read first when present, and the main service is discovered straight away when it is not.
     */
    @Override
    public void onDiscoverServices(List<String> serviceUUIDs, Exception error) {
        if (error == null && serviceUUIDs != null) {
            if (serviceUUIDs.contains(DEVINFO_SERVICE_UUID.toUpperCase()) || serviceUUIDs.contains(DEVINFO_SERVICE_UUID.toLowerCase())) {
                _noDeviceInfo = false;
                discoverCharacteristics(DEVINFO_SERVICE_UUID);
            } else {
                discoverCharacteristics(SERVICE_UUID);
            }
        } else {
            cancelConnect();
        }
    }

    @Override
    public void onDiscoverCharacteristics(String serviceUUID, List<ICBleCharacteristicModel> characteristics, Exception error) {
        // On an error the same service is discovered again. Because the counter is shared and
        // never reset by success, only one retry is allowed per connection.
        if (error != null) {
            _reDiscoverCharacteristicsCount += 1;
            if (_reDiscoverCharacteristicsCount >= 2) {
                cancelConnect();
                return;
            }
            if (serviceUUID.equals(DEVINFO_SERVICE_UUID) || serviceUUID.equals(DEVINFO_SERVICE_UUID.toLowerCase())) {
                _noDeviceInfo = false;
            }
            discoverCharacteristics(serviceUUID);
            return;
        }
        // Collects every device-info characteristic and starts the read chain with the first one.
        // Each read result in onUploadData triggers the next read.
        if (serviceUUID.equalsIgnoreCase(DEVINFO_SERVICE_UUID)) {
            for (ICBleCharacteristicModel model : characteristics) {
                _deviceInfoUUIDs.add(model.characteristic);
            }
            readData(DEVINFO_SERVICE_UUID, _deviceInfoUUIDs.get(_deviceInfoUUIDsReadIndex));
            _deviceInfoUUIDsReadIndex += 1;
        } else if (serviceUUID.equalsIgnoreCase(SERVICE_UUID)) {
            for (ICBleCharacteristicModel model : characteristics) {
                if (model.characteristic.equalsIgnoreCase(CHARACTERISTICS_WRITE_UUID)) {
                    if ((model.property & ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue()) == 1) {
                        _isWriteWithResp = false;
                        break;
                    }
                }
            }
            setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
        }
    }

    @Override
    public void onUpdateNotificationState(String serviceUUID, ICBleCharacteristicModel characteristic, Exception error) {
        // The base class is told first, so its own handling runs even when the early return below
        // is taken.
        super.onUpdateNotificationState(serviceUUID, characteristic, error);
        // stop() turns notifications off: that result starts no setup.
        if (bStop) {
            return;
        }
        // The four commands are spaced by 50 ms sleeps on the calling thread. In
        // write-with-response mode they are queued anyway, and each call to updateUserList or
        // updateInfo adds one queue entry.
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        updateUserList();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        updateInfo();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        updateUserList();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        updateInfo();
        // Only now do setting commands stop being answered with Failed.
        _isConnected = true;
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
        // Device info is posted only when the information service was found. Its fields were
        // filled by the reads that finished before main-service discovery.
        if (!_noDeviceInfo) {
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadDeviceInfo, _deviceInfo.clone());
        }
    }

    /**
     * Read results from the device-information service fill _deviceInfo and continue the read
     * chain. Notifications from the main service are fed to the protocol handler.
     */
    @Override
    public void onUploadData(byte[] data, String serviceUUID, ICBleCharacteristicModel characteristic, Exception error) {
        if (serviceUUID.equalsIgnoreCase(DEVINFO_SERVICE_UUID)) {
            // The MAC characteristic's payload is ignored; the connection's own MAC address is
            // used instead.
            if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_MAC_UUID)) {
                _deviceInfo.mac = device.macAddr;
            } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_MODEL_UUID)) {
                // An empty payload, or one that starts with a zero byte, is stored as an empty
                // string. Otherwise the bytes are decoded with the platform charset and the label
                // text is removed.
                if (data == null || data.length == 0 || data[0] == 0) {
                    _deviceInfo.model = "";
                } else {
                    _deviceInfo.model = new String(data);
                    if (_deviceInfo.model != null) {
                        _deviceInfo.model = _deviceInfo.model.replace("Model Number", "");
                    }
                }
            } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_SN_UUID)) {
                if (data == null || data.length == 0 || data[0] == 0) {
                    _deviceInfo.sn = "";
                } else {
                    _deviceInfo.sn = new String(data);
                }
            } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_FIRMWAREVER_UUID)) {
                if (data == null || data.length == 0 || data[0] == 0) {
                    _deviceInfo.firmwareVer = "";
                } else {
                    _deviceInfo.firmwareVer = new String(data);
                    if (_deviceInfo.firmwareVer != null) {
                        _deviceInfo.firmwareVer = _deviceInfo.firmwareVer.replace("Firmware Revision", "");
                    }
                }
            } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_SOFTWAREVER_UUID)) {
                if (data == null || data.length == 0 || data[0] == 0) {
                    _deviceInfo.softwareVer = "";
                } else {
                    _deviceInfo.softwareVer = new String(data);
                    if (_deviceInfo.softwareVer != null) {
                        _deviceInfo.softwareVer = _deviceInfo.softwareVer.replace("Software Revision", "");
                    }
                }
            } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_HARDWAREVER_UUID)) {
                if (data == null || data.length == 0 || data[0] == 0) {
                    _deviceInfo.hardwareVer = "";
                } else {
                    _deviceInfo.hardwareVer = new String(data);
                    if (_deviceInfo.hardwareVer != null) {
                        _deviceInfo.hardwareVer = _deviceInfo.hardwareVer.replace("Hardware Revision", "");
                    }
                }
            } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_MANFNAME_UUID)) {
                if (data == null || data.length == 0 || data[0] == 0) {
                    _deviceInfo.manufactureName = "";
                } else {
                    _deviceInfo.manufactureName = new String(data);
                    if (_deviceInfo.manufactureName != null) {
                        _deviceInfo.manufactureName = _deviceInfo.manufactureName.replace("Manufacturer Name", "");
                    }
                }
            }

            // Once every collected characteristic has been read, the chain moves on to the main
            // service. This is the only point where the device-info path reaches main-service
            // discovery.
            if (_deviceInfoUUIDsReadIndex == _deviceInfoUUIDs.size()) {
                discoverCharacteristics(SERVICE_UUID);
            } else {
                readData(DEVINFO_SERVICE_UUID, _deviceInfoUUIDs.get(_deviceInfoUUIDsReadIndex));
                _deviceInfoUUIDsReadIndex += 1;
            }
        } else if (serviceUUID.equalsIgnoreCase(SERVICE_UUID)) {
            // Fragments are added in arrival order, so the handler can rebuild packets that span
            // several notifications.
            ICBleProtocolPacketData packetData = _protocolHandler.addData(data);
            handlePacketData(packetData, characteristic.characteristic);
        }
    }

    /**
     * The base class stores the new user info first, so updateInfo sends the updated profile.
     */
    @Override
    public void onUpdateUserInfo(ICUserInfo userInfo, ICUserInfo oldUserInfo) {
        super.onUpdateUserInfo(userInfo, oldUserInfo);
        updateInfo();
    }

    @Override
    public void onUpdateUserInfoList(List<ICUserInfo> userInfoList) {
        updateUserList();
    }

    /**
     * Broadcast devices cannot take commands, and connected devices must have finished setup.
     * Success is reported as soon as the command is queued or written, not when the scale confirms
     * it.
     */
    @Override
    public void onSettingCmdEvent(Integer eventId, ICSettingPublishEvent.ICSettingPublishCode type, Object model) {
        if (self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
            return;
        }
        if (!_isConnected) {
            self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
            return;
        }

        // The unit is stored in userInfo and sent with the full profile via updateInfo.
        if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleUnit) {
            self.userInfo.weightUnit = (ICConstant.ICWeightUnit) model;
            updateInfo();
            self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleConfigWifi) {
            // Wi-Fi, server and other-parameter commands are accepted only for subtype 10.
            if (self.scanInfo.deviceSubType != 10) {
                self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
                return;
            }
            HashMap map = (HashMap) model;
            // A missing ssid or password key makes toString throw a NullPointerException before
            // anything is sent.
            configWifi(map.get("ssid").toString(), map.get("password").toString());
            self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleServerUrl) {
            if (self.scanInfo.deviceSubType != 10) {
                self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
                return;
            }
            HashMap map = (HashMap) model;
            setServerUrl(map.get("server").toString());
            self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleOtherParam) {
            if (self.scanInfo.deviceSubType != 10) {
                self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
                return;
            }
            HashMap map = (HashMap) model;
            // Both values are unboxed from the map, so a missing or non-Integer value throws. Only
            // paramType 0 is handled; every other value is answered as unsupported.
            int paramType = (int) map.get("type");
            int subType = (int) map.get("subType");
            if (paramType == 0) {
                // 0: 设置参数
                setParam(subType, (String) map.get("param"));
                self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            } else {
                self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
            }
        } else {
            self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }

    /**
     * Every write result, error or not, advances the queue, so a failed packet is not resent.
     */
    @Override
    public void onWriteResult(String serviceUUID, ICBleCharacteristicModel characteristic, Exception error) {
        this.writeNext();
    }

    /**
     * In broadcast mode stopping only ends scanning and the worker. When connected, notifications
     * are turned off before the base stop, and onUpdateNotificationState then returns early on
     * bStop.
     */
    @Override
    public void stop() {
        if (scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            bStop = true;
            stopScan();
            postWorkerOver();
        } else {
            if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
                setNotify(false, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
            }
            super.stop();
        }
    }

    /**
     * Advertisements are decoded only in broadcast mode and only when they carry manufacturer
     * data. They go through the same packet path as notifications.
     */
    @Override
    public void onScanDevice(ICBleUScanDeviceModel model) {
        if (model.manfactureData != null && self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            ICBleProtocolPacketData packetData = _protocolHandler.addData(model.manfactureData);
            handlePacketData(packetData, "A");
        }
    }


    /**
     * Encodes the server URL with packet type 0xDC and sends it on the same queued or direct path
     * as the other commands.
     */
    private void setServerUrl(String server) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("device_type", getDeviceType());
        data.put("url", server);
        List<byte[]> wdatas = _protocolHandler.encodeData(data, 0xDC);
        if (wdatas != null && wdatas.size() > 0) {
            if (_isWriteWithResp) {
                addWriteDatasNoEventId(wdatas);
            } else {
                for (byte[] wdata : wdatas) {
                    writeData(wdata, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
                }
            }
        }
    }

    /**
     * Encodes the SSID and password with packet type 0xDB. In direct mode every encoded packet is
     * written back to back.
     */
    private void configWifi(String ssid, String password) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("device_type", getDeviceType());
        data.put("ssid", ssid);
        data.put("password", password);
        List<byte[]> wdatas = _protocolHandler.encodeData(data, 0xDB);
        if (wdatas != null && wdatas.size() > 0) {
            if (_isWriteWithResp) {
                addWriteDatasNoEventId(wdatas);
            } else {
                for (byte[] wdata : wdatas) {
                    writeData(wdata, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
                }
            }
        }
    }

    /**
     * Encodes the parameter with packet type 0xDD. The value goes in the "sid" key, the same key
     * that incoming 0xDD packets are read from.
     */
    private void setParam(int subType, String param) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("device_type", getDeviceType());
        data.put("type", subType);
        data.put("sid", param);
        List<byte[]> wdatas = _protocolHandler.encodeData(data, 0xDD);
        if (wdatas != null && wdatas.size() > 0) {
            if (_isWriteWithResp) {
                addWriteDatasNoEventId(wdatas);
            } else {
                for (byte[] wdata : wdatas) {
                    writeData(wdata, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
                }
            }
        }
    }

    /**
     * Encodes every user in userInfoList into one command and sends it. It is called from setup
     * and from user-list updates.
     */
    public void updateUserList() {
        List<ICUserInfo> userInfos = this.userInfoList;
        ArrayList<Map> users= new ArrayList<>();
        for (ICUserInfo user : userInfos) {
            HashMap map = new HashMap();
            map.put("user_index", user.userIndex);
            map.put("height", user.height);
            map.put("weight", user.weight);
            // Here the sex enum ordinal is sent as is, unlike updateInfo, which maps it to 1 or 2.
            map.put("sex", user.sex.ordinal());
            map.put("age", user.age);
            map.put("target_weight", user.targetWeight);
            map.put("weight_type", user.weightDirection);
            users.add(map);
        }
        HashMap<String, Object> data = new HashMap<>();
        data.put("device_type", getDeviceType());
        data.put("users", users);
        // As in updateInfo, subtypes 9 and 10 use a different packet type, here 4 instead of 2.
        int pType = 2;
        if (self.scanInfo.deviceSubType == 9 || self.scanInfo.deviceSubType == 10) {
            pType = 4;
        }
        List<byte[]> wdatas = _protocolHandler.encodeData(data, pType);
        if (wdatas != null && wdatas.size() > 0) {
            if (_isWriteWithResp) {
                addWriteDatasNoEventId(wdatas);
            } else {
                for (byte[] wdata : wdatas) {
                    writeData(wdata, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
                }
            }
        }
    }
}
