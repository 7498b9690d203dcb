/*
 * Runs one connected weight scale session. It connects, reads the device information service when
 * discovery lists it, enables indicate and then notify on the scale service, and from then on
 * exchanges framed packets through an ICBleProtocol handler. Incoming notifications go from
 * onUploadData through addData into handlePacketData, which dispatches on the decoded cmd to live
 * weight, final result, history, status and device configuration handling, and reports each as a
 * worker event. Outgoing commands are encoded into packet lists and pass through a single queue
 * whose head is written one packet at a time, advanced by onWriteResult. One rolling 0..255
 * package index is shared by all outgoing commands, and unit setting replies are matched back to
 * their request by that index.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.common.ICAlgorithmManager;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICScaleSoundSettingData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData;
import cn.galvilio.icdevicemanager.model.device.ICScaleDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUBaseModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;
import cn.galvilio.icdevicemanager.notify.worker.model.upload.ICWUUploadDataExModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Overrides ICBaseWorker callbacks and uses its connect, discovery, read, setNotify, writeData,
 * cancelConnect and event posting methods. The fields below are reset in initWorker, which must
 * run before any callback reads them.
 */
public class ICWeightScaleV3Worker extends ICBaseWorker {
    /**
     * Scale service holding the write, notify and indicate characteristics; every command is
     * written to its write characteristic, and only data from this service is fed to the packet
     * handler.
     */
    private static final String SERVICE_UUID = "0000FFB0-0000-1000-8000-00805F9B34FB";

    private static final String CHARACTERISTICS_WRITE_UUID = "0000FFB1-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_NOTIFY_UUID = "0000FFB2-0000-1000-8000-00805F9B34FB";
    /**
     * Indicate is enabled first; its confirmation starts the watchdog and then enables notify, so
     * both must succeed before user data is sent.
     */
    private static final String CHARACTERISTICS_INDICATE_UUID = "0000FFB3-0000-1000-8000-00805F9B34FB";

    /**
     * Optional service; when discovery lists it in either letter case, its characteristics are
     * read one by one before the scale service is set up.
     */
    private static final String DEVINFO_SERVICE_UUID = "0000180A-0000-1000-8000-00805F9B34FB";
    /**
     * Characteristics whose values are copied into _deviceInfo; any other characteristic of the
     * service is read, but its value is dropped.
     */
    private static final String CHARACTERISTICS_MAC_UUID = "00002A23-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_MODEL_UUID = "00002A24-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_SN_UUID = "00002A25-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_FIRMWAREVER_UUID = "00002A26-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_HARDWAREVER_UUID = "00002A27-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_SOFTWAREVER_UUID = "00002A28-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_MANFNAME_UUID = "00002A29-0000-1000-8000-00805F9B34FB";

    /**
     * Set once the notify characteristic is enabled; until then checkAndWriteUser sends nothing,
     * so user data triggered by an early configuration packet waits for the notify confirmation.
     */
    boolean _isAllNotify;

    /**
     * Frames traffic both ways: addData takes each notification's bytes and returns packet data
     * with a status, decodeData turns a complete packet into item maps, and encodeData turns one
     * outgoing command map into the packets to queue.
     */
    private ICBleProtocol _protocolHandler;
    /**
     * True from the indicate confirmation until stop; while false, write results are ignored, user
     * updates are not sent and setting commands fail at once.
     */
    boolean _isReady;

    boolean _bWriteUser;
    /**
     * Set after a final result is posted; the next live 0xA2 packet then drops _weightData so a
     * new measurement starts from a fresh object. Cleared by 0xA0, 0xA1 and 0xAA packets and on
     * disconnect.
     */
    boolean _bStabilized;
    /**
     * Measurement in progress, filled by live and final packets; posted events carry clone()
     * results of it rather than this object, since it keeps changing.
     */
    ICWeightData _weightData;
    /**
     * Record time of the last history packet accepted; -1 until the first one arrives.
     */
    int _nHistoryTime;
    /**
     * Package index of the last final packet taken while the data was stabilized; reset to -1 by
     * each live packet so a later result with the same index is not dropped.
     */
    int _nLastPackageIndex;
    /**
     * Becomes true on the first device configuration packet, so the Connected event is posted once
     * per worker.
     */
    boolean _isFirstRev;
    boolean _isCall;
    /**
     * Chooses the write type used by the queue; cleared when the write characteristic reports the
     * write-without-response property.
     */
    boolean _isWriteWithResp;
    double _temperature;

    /**
     * Three-second watchdog started when indicate is enabled; a 0xA1 or 0xAA packet stops it, and
     * if none arrives in time it cancels the connection.
     */
    ICTimer _timer;

    /**
     * Stays true when discovery lacks the device information service; while true, configuration
     * packets still update _deviceInfo but no DeviceInfo event is posted.
     */
    boolean _noDeviceInfo;

    /**
     * True while a packet from the queue awaits its write result; with responses, addWriteDatas
     * starts writing only when this is false and the queue was empty.
     */
    private boolean _isWriting;
    /**
     * FIFO of commands, each a list of packets; only the head is written, packet by packet, and it
     * is removed after its last packet succeeds.
     */
    private ArrayList<ICBleWriteDataObject> _writeDatas;
    /**
     * Index of the next packet to write within the head command.
     */
    private Integer _writeIndex;

    /**
     * Rolling index given to each outgoing command, wrapping from 255 back to 0; 0xA0 answers
     * carry it in reply_package_index, which is how unit settings are matched.
     */
    private int _package_index;
    /**
     * Last live state other than 1 that was reported; a repeat is not reported again. It is -1 at
     * start and 0 after a final result, so a live state 0 right after a result is not reported.
     */
    private int _nLastState;
    /**
     * Unit last known to both sides; a device packet with a different unit raises one unit event
     * and updates it.
     */
    ICConstant.ICWeightUnit _lastUploadUnit;
    /**
     * Map passed to decodeData on every decode; replaced by the latest 0xA1 or 0xAA item, and
     * created empty before that.
     */
    private Map _deviceInfoDict;

    /**
     * Characteristics of the device information service, read in list order; the read index counts
     * how many reads have been requested.
     */
    private ArrayList<String> _deviceInfoUUIDs;
    private int _deviceInfoUUIDsReadIndex;
    /**
     * Pending unit-setting events keyed by "EVE_ID:" plus the package index sent, resolved and
     * removed when the matching 0xA0 reply arrives.
     */
    HashMap<String, Integer> _settings;
    /**
     * Capabilities and identity gathered from device information reads and configuration packets;
     * every result handler reads its divisions, pole count, algorithm type and impedance fields.
     */
    private ICScaleDeviceInfo _deviceInfo;

    /**
     * Resets all session state, takes the starting unit from the user info so the first device
     * unit is compared against it, creates a general weight protocol handler and starts the
     * connection. connect comes last because every later callback reads these fields.
     */
    @Override
    public void initWorker() {

        this._isAllNotify = false;
        this._nHistoryTime = -1;
        this._nLastPackageIndex = -1;
        this._isReady = false;
        this._bWriteUser = false;
        this._bStabilized = false;
        this._isFirstRev = false;
        this._isCall = false;
        this._temperature = 0.0;
        // Write with response is assumed until the write characteristic shows otherwise.
        this._isWriteWithResp = true;
        // Assumed absent until discovery finds the device information service.
        this._noDeviceInfo = true;
        
        this._isWriting = false;
        this._writeDatas = new ArrayList<>();
        this._writeIndex = 0;
        this._package_index = 0;
        this._nLastState = -1;
        // Seeding with the app's unit means a device that reports the same unit raises no unit
        // event on its first packet.
        this._lastUploadUnit = this.self.userInfo.weightUnit;

        this._settings = new HashMap<>();
        this._deviceInfoUUIDs = new ArrayList<>();
        this._deviceInfoUUIDsReadIndex = 0;
        _deviceInfo = new ICScaleDeviceInfo();

        // The handler must exist before connect, since scale notifications are fed straight to it.
        _protocolHandler = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerWeightGeneral);

        this.connect();
    }

    /**
     * Stops the watchdog before base teardown so its callback cannot cancel a connection after the
     * worker is released.
     */
    @Override
    public void dealloc() {
        if (this._timer != null) {
            this._timer.stop();
            this._timer = null;
        }
        super.dealloc();
    }

    /**
     * Wraps packets that no setting callback waits on with event id 0 and queues them.
     */
    private void addWriteDatasNoEventId(List<byte[]> datas) {
        ICBleWriteDataObject writeDataObject = new ICBleWriteDataObject();
        writeDataObject.eventId = 0;
        writeDataObject.datas  = datas;
        addWriteDatas(writeDataObject);
    }

    /**
     * Appends a command; with responses, writing starts only if the queue was empty and nothing is
     * in flight, otherwise the running chain of write results reaches it. Example: a reply queued
     * while the user info command's second packet is in flight waits until that command's last
     * packet succeeds.
     */
    private void addWriteDatas(ICBleWriteDataObject writeDataObject) {
        // A null object or zero packets is logged and dropped, so no empty command reaches the
        // head of the queue through this method.
        if (writeDataObject == null || writeDataObject.datas.size() == 0) {
            ICLoggerHandler.logWarn(this.device.macAddr, "write data is empty");
            return;
        }
        // Size taken before adding, so count is 0 only when this command became the head.
        int count = this._writeDatas.size();
        this._writeDatas.add(writeDataObject);
        if (this._isWriteWithResp && !this._isWriting && count == 0) {
            this._writeIndex = 0;
            List<byte[]> dataList = this._writeDatas.get(0).datas;
            // Marked before writing so a command added while this write is pending just waits in
            // the queue.
            this._isWriting = true;
            this.writeData(dataList.get(this._writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
            return;
        }
        // Without responses the same queue is used: a write starts only on an empty queue, and
        // the write result that follows each write drives writeNext to the later packets.
        if (!this._isWriteWithResp && count == 0) {
            this.writeData(this._writeDatas.get(0).datas.get(0), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Called from onWriteResult. false rewrites the current packet of the head command; true moves
     * to the next packet, then to the next command once the head is done, and stops when the queue
     * is empty.
     */
    private void writeNext(boolean hasResponse) {
        if (!hasResponse) {
            this._isWriting = false;
            // The head command and _writeIndex are unchanged, so the same packet is sent again and
            // _isWriting is set back to true.
            this.writeData(this._writeDatas.get(0).datas.get(this._writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, this._isWriteWithResp ? ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse : ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
            this._isWriting = true;
            return;
        }
        // Nothing queued: reset the cursor and go idle.
        if (this._writeDatas.size() == 0) {
            this._writeIndex = 0;
            this._isWriting = false;
            return;
        }
        // Example: a command of three packets written at index 0 goes on to 1 and 2; after the
        // third result the index reaches 3, the command is dropped, and the next command starts at
        // index 0.
        this._writeIndex += 1;
        this._isWriting = false;
        List<byte[]> dataList = null;
        dataList = this._writeDatas.get(0).datas;
        if (this._writeIndex >= dataList.size()) {
            this._writeIndex = 0;
            // The finished command leaves the queue only after its last packet succeeds, so
            // addWriteDatas sees a non-empty queue meanwhile and does not start a second chain.
            this._writeDatas.remove(0);
            if (this._writeDatas.size() != 0) {
                dataList = this._writeDatas.get(0).datas;
            } else {
                dataList = null;
            }
        }
        // Null means the queue is now empty, so the chain stops with _isWriting false until
        // addWriteDatas starts it again.
        if (dataList != null) {
            this._isWriting = true;
            this.writeData(dataList.get(this._writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, this._isWriteWithResp ? ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse : ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Wraps a measurement step and its data in the extended upload model used for live and final
     * results.
     */
    private void postUploadData(ICConstant.ICMeasureStep step, Object data) {
        ICWUUploadDataExModel eventModel = new ICWUUploadDataExModel();
        eventModel.step = step;
        eventModel.model = data;
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadDataEx, eventModel);
    }

    /**
     * Sends the current unit, language and user profile, then the full user list if the device
     * says it supports user info; does nothing before notify is enabled. It is reached from the
     * notify confirmation and from each configuration packet, so it can run more than once per
     * session.
     */
    private void checkAndWriteUser() {
        if (!this._isAllNotify) {
            ICLoggerHandler.logInfo(this.device.macAddr, "wait notify enable");
            return;
        }
        // Queued before the user list, so the device receives the unit and active profile first.
        this.updateInfo(this.self.userInfo.weightUnit, this.self.userInfo.lang);
        if (!this._deviceInfo.isSupportUserInfo) {
            return;
        }
        this.updateUserList();
    }

    /**
     * Dispatches one packet from the scale service by its status; a perfect packet is decoded into
     * items and each item is handled by its cmd value. A return inside the item loop ends the
     * whole call, skipping any later items and the empty-list warning.
     */
    private void handlePacketData(ICBleProtocolPacketData packetData, String character) {
        List<Map<String,Object>> itemList;
        if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError) {
            ICLoggerHandler.logWarn(this.device.getMacAddr(), "packet data error");
            return;
        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            // The decoder is given a non-null map even before any configuration packet has
            // arrived.
            if (this._deviceInfoDict == null) {
                this._deviceInfoDict = new HashMap<>();
            }

            // Every item's package_index, unit and cmd are read before the cmd dispatch below.
            itemList = this._protocolHandler.decodeData(packetData.data, 0, this._deviceInfoDict);
            for (Map item : itemList) {
                Integer pkIndex = (Integer)item.get("package_index");
                Integer unit = (Integer)item.get("unit");
                Integer cmd = (Integer)item.get("cmd");
                ICLoggerHandler.logInfo(this.device.getMacAddr(), "decode data:%s", ICCommon.convertArrayToString(itemList));
                // A null unit skips the unit check below.
                ICConstant.ICWeightUnit weightUnit = ICConstant.ICWeightUnit.valueOf(unit);
                // Unit changes made on the device are reported once as a type-1 data event.
                // _lastUploadUnit also follows app-side unit changes, so a unit the app just set
                // is not echoed back.
                if (weightUnit != null && weightUnit != _lastUploadUnit) {
                    _lastUploadUnit = weightUnit;
                    HashMap unitData = new HashMap();
                    unitData.put("unit", unit);
                    unitData.put("type", 1);
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, unitData);
                }
                // 0xA0 is the device's answer to a packet this side sent. A matching "EVE_ID:" key
                // turns the answer into a setting result: state 0 means success, and any other
                // state means failure. The key is used once, so a later packet that reuses the
                // index after it wraps is not taken for the setting.
                if (cmd == 0xA0) {
                    // A device answer ends any stabilized phase, so the next live packet keeps the
                    // current _weightData.
                    this._bStabilized = false;
                    int state = (int)item.get("state");
                    int package_index = (int)item.get("reply_package_index");

                    String key = "EVE_ID:"+package_index;
                    if (this._settings.containsKey(key)) {
                        int eventId = this._settings.remove(key);
                        if (state == 0) {
                            this.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                        } else {
                            this.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                        }
                    }
                } else if (cmd ==0xA2) {
                    if (this._deviceInfoDict == null) {
                        this._deviceInfoDict = new HashMap<>();
                    }
                    // A live packet reopens acceptance of final packets, so the next final result
                    // is not taken for a resend even if its index repeats.
                    this._nLastPackageIndex = -1;
                    // After a posted final result, the first live packet starts a new measurement
                    // object.
                    if (this._bStabilized) {
                        this._weightData = null;
                    }
                    this._bStabilized = false;
                    int kg_precision = (int)item.get("precision_kg");
                    int lb_precision = (int)item.get("precision_lb");
                    int weight_g = (int)item.get("weight_g");
                    double weight_kg = (double)item.get("weight_kg");
                    double weight_lb = (double)item.get("weight_lb");
                    double weight_st_lb = (double)item.get("weight_st_lb");
                    int weight_st = (int)item.get("weight_st");
                    int state = (int)item.get("state");
                    int hr = (int)item.get("hr");
                    // A new object takes the device's algorithm type, or the user's when the
                    // device reported none.
                    if (this._weightData == null) {
                        this._weightData = new ICWeightData();
                        if (this._deviceInfo.bfaType == ICConstant.ICBFAType.ICBFATypeUnknown) {
                            this._weightData.bfa_type = this.userInfo.bfaType;
                        } else {
                            this._weightData.bfa_type = this._deviceInfo.bfaType;
                        }
                    }
                    boolean isStateChange = false;
                    // Weight is compared with a small tolerance; for example 60.00 against
                    // 60.00005 counts as no change, while 60.00 against 60.1 does.
                    if (Math.abs(weight_kg - this._weightData.weight_kg) > 0.0001f || state != this._weightData.state || hr != this._weightData.hr) {
                        isStateChange = true;
                    }
                    // Heart rate support, state and hr are stored even when nothing else changed.
                    this._weightData.isSupportHR = this._deviceInfo.isSupportHr;
                    this._weightData.state = state;
                    this._weightData.hr = hr;
                    if (isStateChange) {
                        this._weightData.kg_scale_division = this._deviceInfo.kg_scale_division;
                        this._weightData.lb_scale_division = this._deviceInfo.lb_scale_division;
                        this._weightData.electrode = this._deviceInfo.pole;
                        this._weightData.precision_kg = kg_precision;
                        this._weightData.precision_lb = lb_precision;
                        this._weightData.precision_st_lb = lb_precision;
                        this._weightData.weight_g = weight_g;
                        this._weightData.weight_kg = weight_kg;
                        this._weightData.weight_lb = weight_lb;
                        this._weightData.weight_st = weight_st;
                        this._weightData.weight_st_lb = weight_st_lb;
                        // Live readings are stamped with the phone's clock in seconds, not a
                        // device time.
                        this._weightData.time = System.currentTimeMillis() / 1000;
                        this._weightData.isStabilized = false;
                        this._weightData.impendenceProperty = this._deviceInfo.impendenceProperty;
                        this._weightData.impendenceType = this._deviceInfo.impendenceType;
                        this._weightData.state = state;

                        // State 1 is posted as measure-weight data on every change; any other
                        // state is posted once until a different one arrives. Example: states 1,
                        // 1, 2, 2, 4 with differing weights give two weight events, one AdcStart
                        // at the first 2, none at the second, and one HrStart at 4.
                        if (state != 1) {
                            if (this._nLastState == state) {
                                return;
                            }
                            this._nLastState = state;
                            // Any state other than 1 marks the data stabilized; states outside 2,
                            // 3 and 4 are recorded but post nothing.
                            this._weightData.isStabilized = true;
                            if (state == 2) {
                                // States 2 and 3 both post AdcStart, and state 4 posts HrStart,
                                // each with a clone of the data.
                                this.postUploadData(ICConstant.ICMeasureStep.ICMeasureStepAdcStart, this._weightData.clone());
                            } else if (state == 3) {
                                this.postUploadData(ICConstant.ICMeasureStep.ICMeasureStepAdcStart, this._weightData.clone());
                            } else if (state == 4){
                                this.postUploadData(ICConstant.ICMeasureStep.ICMeasureStepHrStart, this._weightData.clone());
                            }
                        } else {
                            this.postUploadData(ICConstant.ICMeasureStep.ICMeasureStepMeasureWeightData, this._weightData.clone());
                        }
                    }
                } else if (cmd == 0xA3 || cmd == 0xA7) {
                    if (this._deviceInfoDict == null) {
                        this._deviceInfoDict = new HashMap<>();
                    }
                    int kg_precision = (int)item.get("precision_kg");
                    int lb_precision = (int)item.get("precision_lb");
                    int bfaType = (int)item.get("bfaType");

                    int weight_g = (int)item.get("weight_g");;
                    double weight_kg = (double)item.get("weight_kg");
                    double weight_lb = (double)item.get("weight_lb");
                    double weight_st_lb = (double)item.get("weight_st_lb");
                    int weight_st = (int)item.get("weight_st");
                    int hr = (int)item.get("hr");
                    List<Double> imps = (List<Double>)item.get("imps");
                    // Result time is the phone clock in whole seconds, truncated to int.
                    int time = (int) (System.currentTimeMillis() / 1000);
                    int userId = 0;
                    if (cmd == 0xA7) {
                        userId = (int)item.get("userId");
                    }
                    // With stabilized data, a final packet whose index equals the last one
                    // recorded here is dropped without a second reply, and any other index is
                    // recorded. Data still in a live state 1 skips this check and is completed in
                    // place.
                    ICWeightData weightData = this._weightData;
                    if (weightData == null) {
                        this._weightData = new ICWeightData();
                    } else if (weightData.isStabilized) {
                        if (this._nLastPackageIndex == pkIndex) {
                            return;
                        }
                        this._nLastPackageIndex = pkIndex;
                    }
                    // A packet bfaType of 0 falls back to the device's algorithm type, then the
                    // user's; any other value is mapped by ICCommon.getBFAType.
                    if (bfaType == 0) {
                        if (this._deviceInfo.bfaType == ICConstant.ICBFAType.ICBFATypeUnknown) {
                            this._weightData.bfa_type = this.self.userInfo.bfaType;
                        } else {
                            this._weightData.bfa_type = this._deviceInfo.bfaType;
                        }
                    } else {
                        this._weightData.bfa_type = ICCommon.getBFAType(bfaType);
                    }
                    this._weightData.userId = (long) userId;
                    this._weightData.kg_scale_division = this._deviceInfo.kg_scale_division;
                    this._weightData.lb_scale_division = this._deviceInfo.lb_scale_division;
                    this._weightData.electrode = this._deviceInfo.pole;
                    this._weightData.impendenceProperty = this._deviceInfo.impendenceProperty;
                    this._weightData.impendenceType = this._deviceInfo.impendenceType;
                    // Final results are given state 0 whatever the live state was.
                    this._weightData.state = 0;
                    this._weightData.hr = hr;
                    this._weightData.precision_kg = kg_precision;
                    this._weightData.precision_lb = lb_precision;
                    this._weightData.precision_st_lb = lb_precision;
                    this._weightData.weight_g = weight_g;
                    this._weightData.weight_kg = weight_kg;
                    this._weightData.weight_lb = weight_lb;
                    this._weightData.weight_st = weight_st;
                    this._weightData.weight_st_lb = weight_st_lb;
                    this._weightData.isStabilized = true;
                    this._weightData.time = time;
                    // Temperature comes from the worker's field, not from the packet.
                    this._weightData.temperature = this._temperature;
                    // The first five readings fill imp to imp5 in order; with fewer readings the
                    // remaining fields keep what the object already held.
                    if (imps.size() > 0) {
                        this._weightData.imp = imps.get(0);
                    }
                    if (imps.size() > 1) {
                        this._weightData.imp2 = imps.get(1);
                    }
                    if (imps.size() > 2) {
                        this._weightData.imp3 = imps.get(2);
                    }
                    if (imps.size() > 3) {
                        this._weightData.imp4 = imps.get(3);
                    }
                    if (imps.size() > 4) {
                        this._weightData.imp5 = imps.get(4);
                    }
                    this._weightData.impendences = imps;
                    this._weightData.electrode = this._deviceInfo.pole;
                    int height = this.self.userInfo.height.intValue();
                    double weight = this._weightData.weight_kg;
                    // Type 10 with exactly six readings, all above 10, is converted to five
                    // segment values. Example: 500, 300, 700, 350, 600, 450 give imp15 = 50, rll =
                    // 12.5, rlh = 300, rrh = 200, rra = 100, raa = 350, and eight electrodes.
                    if (this._weightData.bfa_type.getValue() == 10) {
                        if (imps.size() == 6) {
                            double imp1 = imps.get(0);
                            double imp2 = imps.get(1);
                            double imp3 = imps.get(2);
                            double imp4 = imps.get(3);
                            double imp5 = imps.get(4);
                            double imp6 = imps.get(5);
                            if (imp1 > 10 && imp2 > 10 && imp3 > 10 && imp4 > 10 && imp5 > 10 && imp6 > 10) {
                                double imp15 = imp2 + imp3 + imp4 + imp5 - imp1 * 2 - imp6 * 2;
                                double rll = imp15 / 4.0;
                                double rlh = (imp1 + imp3 - imp5) / 2.0;
                                double rrh = (imp1 + imp5 - imp3) / 2.0;
                                double rra = (imp6 + imp4 - imp5) / 2.0;
                                double raa = (imp6 + imp5 - imp4) / 2.0;
                                // imp to imp5 are overwritten by the five segment values in the
                                // order rll, rlh, rrh, rra, raa, and the list is rebuilt to match.
                                this._weightData.imp = rll;
                                this._weightData.imp2 = rlh;
                                this._weightData.imp3 = rrh;
                                this._weightData.imp4 = rra;
                                this._weightData.imp5 = raa;
                                this._weightData.electrode = 8;
                                imps = new ArrayList<>();
                                imps.add(rll);
                                imps.add(rlh);
                                imps.add(rrh);
                                imps.add(rra);
                                imps.add(raa);
                            } else if (imp6 > 10 && this._deviceInfo.isSupportChangePole) {
                                this._weightData.imp = imp6;
                                this._weightData.bfa_type = ICConstant.ICBFAType.ICBFATypeWLA08;
                                this._weightData.electrode = 4;
                                imps = new ArrayList<>();
                                imps.add(imp6);
                                imps.add(0.0);
                                imps.add(0.0);
                                imps.add(0.0);
                                imps.add(0.0);
                            }
                        }
                    } else if (this._weightData.bfa_type.getValue() != 17) {
                        // On 8-electrode devices reporting type 8, six valid readings upgrade the
                        // result to type 10. Otherwise only imp6 is kept, if it is above 10. With
                        // fewer than six readings, type 8 keeps its readings as they are.
                        if (this._deviceInfo.pole == 8) {
                            if (this._weightData.bfa_type.getValue() == 8 && imps.size() >= 6) {
                                double imp1 = imps.get(0);
                                double imp2 = imps.get(1);
                                double imp3 = imps.get(2);
                                double imp4 = imps.get(3);
                                double imp5 = imps.get(4);
                                double imp6 = imps.get(5);
                                // The list is rebuilt here: six valid readings leave it empty,
                                // while the fallback holds imp6 alone.
                                imps = new ArrayList<>();
                                if (imp1 > 10 && imp2 > 10 && imp3 > 10 && imp4 > 10 && imp5 > 10 && imp6 > 10) {
                                    this._weightData.electrode = 8;
                                    this._weightData.bfa_type = ICConstant.ICBFAType.ICBFATypeWLA10;
                                } else {
                                    if (imp6 > 10) {
                                        this._weightData.imp = imp6;
                                        this._weightData.electrode = 4;
                                        imps.add(imp6);
                                    }
                                }
                            } else {
                                // Readings are processed in groups of six, one group per
                                // frequency, and each group yields five values. An invalid group
                                // becomes imp6 followed by four zeros, and ends the loop when
                                // poles can switch. Otherwise it becomes five zeros and the loop
                                // continues. For example, 12 readings give 10 values. No readings
                                // leave the result without impedances.
                                int length = imps.size();
                                // Only a non-empty multiple of six is grouped; any other count,
                                // such as 8, keeps the raw readings.
                                if (length > 0 && length % 6 == 0) {
                                    List<Double> calcImps = new ArrayList<>();
                                    for (int j = 0; j < imps.size() / 6; j++) {
                                        double imp1 = imps.get(j * 6 + 0);
                                        double imp2 = imps.get(j * 6 + 1);
                                        double imp3 = imps.get(j * 6 + 2);
                                        double imp4 = imps.get(j * 6 + 3);
                                        double imp5 = imps.get(j * 6 + 4);
                                        double imp6 = imps.get(j * 6 + 5);
                                        // Same segment formulas as the type 10 case, applied to
                                        // each group of six.
                                        if (imp1 > 10 && imp2 > 10 && imp3 > 10 && imp4 > 10 && imp5 > 10 && imp6 > 10) {
                                            double imp15 = imp2 + imp3 + imp4 + imp5 - imp1 * 2 - imp6 * 2;
                                            double rll = imp15 / 4.0;
                                            double rlh = (imp1 + imp3 - imp5) / 2.0;
                                            double rrh = (imp1 + imp5 - imp3) / 2.0;
                                            double rra = (imp6 + imp4 - imp5) / 2.0;
                                            double raa = (imp6 + imp5 - imp4) / 2.0;
                                            calcImps.add(rll);
                                            calcImps.add(rlh);
                                            calcImps.add(rrh);
                                            calcImps.add(rra);
                                            calcImps.add(raa);
                                        } else {
                                            if (this._deviceInfo.isSupportChangePole) {
                                                calcImps.add(imp6);
                                                calcImps.add(0.0);
                                                calcImps.add(0.0);
                                                calcImps.add(0.0);
                                                calcImps.add(0.0);
                                                break;
                                            } else {
                                                calcImps.add(0.0);
                                                calcImps.add(0.0);
                                                calcImps.add(0.0);
                                                calcImps.add(0.0);
                                                calcImps.add(0.0);
                                            }
                                        }
                                    }
                                    // Each group adds five values, so indexes 0 to 4 exist; with
                                    // two groups, imp to imp5 still take only the first group's
                                    // five.
                                    this._weightData.imp = calcImps.get(0);
                                    this._weightData.imp2 = calcImps.get(1);
                                    this._weightData.imp3 = calcImps.get(2);
                                    this._weightData.imp4 = calcImps.get(3);
                                    this._weightData.imp5 = calcImps.get(4);
                                    this._weightData.impendences = calcImps;
                                    imps = calcImps;
                                }
                            }
                        }
                    }
                    // The final list, converted or raw, replaces the one set above before the
                    // algorithm runs.
                    this._weightData.impendences = imps;
                    // Runs on the live object, so the clone posted next includes whatever calc
                    // sets on it.
                    ICAlgorithmManager.calc(this.userInfo, this._weightData);
                    // The acknowledgement echoes this packet's index in a 0xB0 reply and is queued
                    // before the event is posted.
                    this.replyDevice(pkIndex, true);
                    this.postUploadData(ICConstant.ICMeasureStep.ICMeasureStepMeasureOver, this._weightData.clone());
                    // Marks the measurement closed, so the next live packet starts a new object.
                    this._bStabilized = true;
                    this._nLastState = 0;
                } else if (cmd == 0xA4 || cmd == 0xA5) {
                    if (this._deviceInfoDict == null) {
                        this._deviceInfoDict = new HashMap<>();
                    }
                    int recordTime = (int)item.get("time");
                    int kg_precision = (int)item.get("precision_kg");
                    int lb_precision = (int)item.get("precision_lb");

                    int weight_g = (int)item.get("weight_g");
                    double weight_kg = (double)item.get("weight_kg");
                    double weight_lb = (double)item.get("weight_lb");
                    double weight_st_lb = (double)item.get("weight_st_lb");
                    int weight_st = (int)item.get("weight_st");
                    int bfaType = (int)item.get("bfaType");
                    int hr = (int)item.get("hr");
                    List<Double> imps = (List<Double>)item.get("imps");
                    int userId = 0;
                    if (cmd == 0xA5) {
                        userId = (int) item.get("userId");
                    }
                    // Only the last record time is remembered: a record with the same time is
                    // acknowledged again but not uploaded twice.
                    if (this._nHistoryTime == recordTime) {
                        this.replyDevice(pkIndex, true);
                        return;
                    }
                    this._nHistoryTime = recordTime;
                    ICWeightHistoryData data = new ICWeightHistoryData();
                    // Same algorithm type fallback as for a final result.
                    if (bfaType == 0) {
                        if (this._deviceInfo.bfaType == ICConstant.ICBFAType.ICBFATypeUnknown) {
                            data.bfa_type = this.self.userInfo.bfaType;
                        } else {
                            data.bfa_type = this._deviceInfo.bfaType;
                        }
                    } else {
                        data.bfa_type = ICCommon.getBFAType(bfaType);
                    }
                    data.userId = userId;
                    data.kg_scale_division = this._deviceInfo.kg_scale_division;
                    data.lb_scale_division = this._deviceInfo.lb_scale_division;
                    data.electrode = this._deviceInfo.pole;
                    data.impendenceProperty = this._deviceInfo.impendenceProperty;
                    data.impendenceType = this._deviceInfo.impendenceType;
                    data.hr = hr;
                    data.precision_kg = kg_precision;
                    data.precision_st_lb = lb_precision;
                    data.precision_lb = lb_precision;
                    data.weight_g = weight_g;
                    data.weight_kg = weight_kg;
                    data.weight_lb = weight_lb;
                    data.weight_st = weight_st;
                    data.weight_st_lb = weight_st_lb;
                    // History keeps the device's record time, unlike live results, which use the
                    // phone clock.
                    data.time = recordTime;
                    data.electrode = this._deviceInfo.pole;
                    if (imps.size() > 0) {
                        data.imp = imps.get(0);
                    }
                    if (imps.size() > 1) {
                        data.imp2 = imps.get(1);
                    }
                    if (imps.size() > 2) {
                        data.imp3 = imps.get(2);
                    }
                    if (imps.size() > 3) {
                        data.imp4 = imps.get(3);
                    }
                    if (imps.size() > 4) {
                        data.imp5 = imps.get(4);
                    }
                    data.impendences = imps;
                    // The impedance conversion repeats the final-result rules on the history
                    // object; the two copies must change together for live and stored results to
                    // match.
                    if (data.bfa_type.getValue() == 10) {
                        if (imps.size() == 6) {
                            double imp1 = imps.get(0);
                            double imp2 = imps.get(1);
                            double imp3 = imps.get(2);
                            double imp4 = imps.get(3);
                            double imp5 = imps.get(4);
                            double imp6 = imps.get(5);
                            if (imp1 > 10 && imp2 > 10 && imp3 > 10 && imp4 > 10 && imp5 > 10 && imp6 > 10) {
                                double imp15 = imp2 + imp3 + imp4 + imp5 - imp1 * 2 - imp6 * 2;
                                double rll = imp15 / 4.0;
                                double rlh = (imp1 + imp3 - imp5) / 2.0;
                                double rrh = (imp1 + imp5 - imp3) / 2.0;
                                double rra = (imp6 + imp4 - imp5) / 2.0;
                                double raa = (imp6 + imp5 - imp4) / 2.0;
                                data.imp = rll;
                                data.imp2 = rlh;
                                data.imp3 = rrh;
                                data.imp4 = rra;
                                data.imp5 = raa;
                                data.electrode = 8;
                                imps = new ArrayList<>();
                                imps.add(rll);
                                imps.add(rlh);
                                imps.add(rrh);
                                imps.add(rra);
                                imps.add(raa);
                            } else {
                                if (imp6 > 10 && this._deviceInfo.isSupportChangePole) {
                                    data.imp = imp6;
                                    data.bfa_type = ICConstant.ICBFAType.ICBFATypeWLA08;
                                    data.electrode = 4;
                                    imps = new ArrayList<>();
                                    imps.add(imp6);
                                    imps.add(0.0);
                                    imps.add(0.0);
                                    imps.add(0.0);
                                    imps.add(0.0);
                                }
                            }
                        }
                    } else if (data.bfa_type.getValue() != 17) {
                        if (this._deviceInfo.pole == 8) {
                            if (data.bfa_type.getValue() == 8 && imps.size() >= 6) {
                                double imp1 = imps.get(0);
                                double imp2 = imps.get(1);
                                double imp3 = imps.get(2);
                                double imp4 = imps.get(3);
                                double imp5 = imps.get(4);
                                double imp6 = imps.get(5);
                                imps = new ArrayList<>();
                                if (imp1 > 10 && imp2 > 10 && imp3 > 10 && imp4 > 10 && imp5 > 10 && imp6 > 10) {
                                    data.electrode = 8;
                                    data.bfa_type = ICConstant.ICBFAType.ICBFATypeWLA10;
                                } else {
                                    if (imp6 > 10) {
                                        data.imp = imp6;
                                        data.electrode = 4;
                                        imps.add(imp6);
                                    }
                                }
                            } else {
                                int length = imps.size();
                                if (length > 0 && length % 6 == 0) {
                                    List<Double> calcImps = new ArrayList<>();
                                    for (int j = 0; j < imps.size() / 6; j++) {
                                        double imp1 = imps.get(j * 6 + 0);
                                        double imp2 = imps.get(j * 6 + 1);
                                        double imp3 = imps.get(j * 6 + 2);
                                        double imp4 = imps.get(j * 6 + 3);
                                        double imp5 = imps.get(j * 6 + 4);
                                        double imp6 = imps.get(j * 6 + 5);
                                        if (imp1 > 10 && imp2 > 10 && imp3 > 10 && imp4 > 10 && imp5 > 10 && imp6 > 10) {
                                            double imp15 = imp2 + imp3 + imp4 + imp5 - imp1 * 2 - imp6 * 2;
                                            double rll = imp15 / 4.0;
                                            double rlh = (imp1 + imp3 - imp5) / 2.0;
                                            double rrh = (imp1 + imp5 - imp3) / 2.0;
                                            double rra = (imp6 + imp4 - imp5) / 2.0;
                                            double raa = (imp6 + imp5 - imp4) / 2.0;
                                            calcImps.add(rll);
                                            calcImps.add(rlh);
                                            calcImps.add(rrh);
                                            calcImps.add(rra);
                                            calcImps.add(raa);
                                        } else {
                                            if (this._deviceInfo.isSupportChangePole) {
                                                calcImps.add(imp6);
                                                calcImps.add(0.0);
                                                calcImps.add(0.0);
                                                calcImps.add(0.0);
                                                calcImps.add(0.0);
                                                break;
                                            } else {
                                                calcImps.add(0.0);
                                                calcImps.add(0.0);
                                                calcImps.add(0.0);
                                                calcImps.add(0.0);
                                                calcImps.add(0.0);
                                            }
                                        }
                                    }
                                    data.imp = calcImps.get(0);
                                    data.imp2 = calcImps.get(1);
                                    data.imp3 = calcImps.get(2);
                                    data.imp4 = calcImps.get(3);
                                    data.imp5 = calcImps.get(4);
                                    data.impendences = calcImps;
                                    imps = calcImps;
                                }
                            }
                        }
                    }
                    data.impendences = imps;
                    // Acknowledged before upload, as for a final result.
                    this.replyDevice(pkIndex, true);
                    this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadHistoryData, data.clone());
                } else if (cmd ==0xA6) {
                    int dataType = (int)item.get("data_type");
                    if (dataType == 1) {
                        int state = (int)item.get("state");
                        Map map = new HashMap();
                        map.put("state", state);
                        map.put("type", 10);
                        this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, map);
                    }
                } else if (cmd == 0xA1 || cmd == 0xAA) {
                    this._bStabilized = false;
                    // The whole item becomes the map handed to the decoder for later packets.
                    this._deviceInfoDict = item;
                    // Stopping the watchdog here keeps the connection; a device that never sends
                    // this packet is cut off three seconds after indicate is enabled.
                    if (this._timer != null) {
                        this._timer.stop();
                        this._timer = null;
                    }
                    int kg_division = (int)item.get("kg_division");
                    int lb_division = (int)item.get("lb_division");
                    int supportHr = (int)item.get("supportHr");
                    int supportGravity = (int)item.get("supportGravity");
                    int supportBanlance = (int)item.get("supportBanlance");
                    int supportOTA = (int)item.get("supportOTA");
                    int supportOffline = (int)item.get("supportOffline");
                    int calc_type = (int)item.get("calc_type");
                    int supportUserInfo = (int)item.get("supportUserInfo");
                    int userCount_max = (int)item.get("userCount_max");
                    int unit_support_kg = (int)item.get("unit_support_kg");
                    int unit_support_lb = (int)item.get("unit_support_lb");
                    int unit_support_st = (int)item.get("unit_support_st");
                    int unit_support_jin = (int)item.get("unit_support_jin");
                    int pole = (int)item.get("pole");
                    int freq_count = (int)item.get("freq_count");
                    int fun_open_imp = (int)item.get("fun_open_imp");
                    int fun_open_banlance = (int)item.get("fun_open_banlance");
                    int fun_open_hr = (int)item.get("fun_open_hr");
                    int fun_open_gravity = (int)item.get("fun_open_gravity");
                    int batter_type = (int)item.get("batter_type");
                    int alg_type = (int)item.get("alg_type");
                    int imp_property = (int)item.get("imp_property");
                    int imp_precision = (int)item.get("imp_precision");
                    int imp_count = (int)item.get("imp_count");
                    int alg_type2 = (int)item.get("alg_type2");
                    int pole_support = (int)item.get("pole_support");
                    int battery = (int)item.get("battery");
                    int wifi_test_state = (int)item.get("wifi_test_state");
                    int sound_language_code = (int)item.get("sound_language_code");
                    int sound_volume = (int)item.get("sound_volume");
                    int sound_broadcast_enable = (int)item.get("sound_broadcast_enable");
                    ArrayList sound_support_sound_language_list = (ArrayList)item.get("sound_support_sound_language_list");
                    this._deviceInfo.kg_scale_division = kg_division;
                    this._deviceInfo.lb_scale_division = lb_division;
                    // Each capability flag is true for any positive value.
                    this._deviceInfo.isSupportHr = supportHr > 0;
                    this._deviceInfo.isSupportBalance = supportBanlance > 0;
                    this._deviceInfo.isSupportGravity = supportGravity > 0;
                    this._deviceInfo.isSupportOTA = supportOTA > 0;
                    this._deviceInfo.isSupportOffline = supportOffline > 0;
                    this._deviceInfo.bfDataCalcType = calc_type;
                    this._deviceInfo.isSupportUserInfo = supportUserInfo > 0;
                    this._deviceInfo.maxUserCount = userCount_max;
                    this._deviceInfo.isSupportUnitKg = unit_support_kg > 0;
                    this._deviceInfo.isSupportUnitLb = unit_support_lb > 0;
                    this._deviceInfo.isSupportUnitStLb = unit_support_st > 0;
                    this._deviceInfo.isSupportUnitJin = unit_support_jin > 0;
                    // Pole flag 1 means eight electrodes; any other value means four.
                    this._deviceInfo.pole = pole == 1 ? 8 : 4;
                    this._deviceInfo.impendenceType = freq_count;
                    this._deviceInfo.impendenceCount = imp_count;
                    this._deviceInfo.impendencePrecision = imp_precision;
                    // isSupportChangePole later lets results fall back to four electrodes when
                    // readings are invalid.
                    this._deviceInfo.isSupportChangePole = pole_support > 0;
                    this._deviceInfo.enableMeasureBalance = fun_open_banlance > 0;
                    this._deviceInfo.enableMeasureImpendence = fun_open_imp > 0;
                    this._deviceInfo.enableMeasureGravity = fun_open_gravity > 0;
                    this._deviceInfo.enableMeasureHr = fun_open_hr > 0;
                    this._deviceInfo.batteryType = batter_type;
                    // An algorithm code of 0 is kept as Unknown, which makes later results fall
                    // back to the user's type.
                    this._deviceInfo.bfaType = alg_type == 0 ? ICConstant.ICBFAType.ICBFATypeUnknown : ICCommon.getBFAType(alg_type);
                    this._deviceInfo.bfaType2 = alg_type2 == 0 ? ICConstant.ICBFAType.ICBFATypeUnknown : ICCommon.getBFAType(alg_type2);
                    this._deviceInfo.impendenceProperty = imp_property;
                    ICScaleSoundSettingData soundSettingData = new ICScaleSoundSettingData();
                    soundSettingData.soundLanguageCode  = sound_language_code;
                    soundSettingData.soundVolume = sound_volume;
                    soundSettingData.soundBroadcastOn = sound_broadcast_enable == 1;
                    // A missing language list becomes an empty one, so listeners get a non-null
                    // list.
                    if (sound_support_sound_language_list == null) {
                        sound_support_sound_language_list = new ArrayList();
                    }
                    soundSettingData.listSoundSupportLanguage = sound_support_sound_language_list;
                    this._deviceInfo.icScaleSoundSettingData = soundSettingData;
                    // The acknowledgement is queued ahead of the user info and user list.
                    this.replyDevice(pkIndex, true);
                    // User data goes out on every configuration packet once notifications are on.
                    this.checkAndWriteUser();
                    boolean isNeedCallConnect = false;
                    if (!this._isFirstRev) {
                        isNeedCallConnect = true;
                        this._isFirstRev = true;
                    }
                    if (isNeedCallConnect) {
                        this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
                    }
                    // Sent only when the device information service was found, so the identity
                    // fields have been read.
                    if (!this._noDeviceInfo) {
                        this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadDeviceInfo, this._deviceInfo.clone());
                    }
                    // Battery level is reported as a type-11 data event only for battery types 1
                    // and 2.
                    if (batter_type == 1 || batter_type == 2) {
                        Map data = new HashMap();
                        data.put("battery", battery);
                        data.put("type", 11);
                        this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, data);
                    }
                }
            }
            // An empty decode result is logged with the raw bytes in hex.
            if (itemList.size() == 0) {
                ICLoggerHandler.logWarn(this.device.getMacAddr(), "decode failed:%s", ICCommon.byte2hex(packetData.data));
            }
        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusImperfect) {

        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError) {
            ICLoggerHandler.logWarn(this.device.getMacAddr(), "verify data error");
            return;
        }
    }

    /**
     * Queues a 0xB0 acknowledgement of a received packet: state 0 when replyData is true, 1
     * otherwise, with the received index in reply_package_index and a fresh outgoing index.
     * Example: answering index 7 while the counter is 255 sends package_index 255 and leaves the
     * counter at 0.
     */
    private void replyDevice(int package_index, boolean replyData) {

        Map data = new HashMap();
        data.put("reply_package_index", package_index);
        data.put("state", !replyData ? 1 : 0);

        data.put("package_index", this._package_index);
        data.put("unit", this.self.userInfo.weightUnit.getValue());
        this._package_index += 1;
        if (this._package_index > 0xff) {
            this._package_index = 0;
        }
        // An encoding that yields no packets sends nothing, but the counter has already advanced.
        List<byte[]> packets = this._protocolHandler.encodeData(data, 0xB0);
        if (packets == null || packets.size() <= 0) {
            return;
        }
        this.addWriteDatasNoEventId(packets);
    }


    /**
     * Queues the current time, UTC offset, unit, language and the active user's profile, and
     * returns the package index it used so a setting can wait for its 0xA0 reply. The index is
     * returned even when encoding yields no packets.
     */
    private int updateInfo(ICConstant.ICWeightUnit unit, int lang) {

        int time = (int)(System.currentTimeMillis() / 1000);
        TimeZone tz = TimeZone.getDefault();
        // Raw offset in seconds, without daylight saving; for example a zone at UTC+8 sends 28800.
        int utc_offset = tz.getRawOffset() / 1000;

        Map data = new HashMap();
        // Captured before the increment so the caller can match the reply to this command.
        int curPkIndex = this._package_index;
        data.put("package_index", this._package_index);
        data.put("unit", unit.getValue());

        this._package_index += 1;
        if (this._package_index > 0xff) {
            this._package_index = 0;
        }

        data.put("time", time);
        data.put("utc_offset", utc_offset);

        data.put("user_index", this.self.userInfo.userIndex);
        data.put("height", this.self.userInfo.height);
        data.put("weight", this.self.userInfo.weight);
        // Sex is sent as 1 only for the enum's second constant, and 0 for every other.
        data.put("sex", this.self.userInfo.sex.ordinal() == 1 ? 1 : 0);
        data.put("age", this.self.userInfo.age);

        data.put("target_weight", this.self.userInfo.targetWeight);
        data.put("userId", this.self.userInfo.userId);
        data.put("nickname", this.self.userInfo.nickName);
        data.put("peopleType", this.self.userInfo.peopleType.ordinal());
        data.put("fun_open_imp", this.self.userInfo.enableMeasureImpendence ? 0x01 : 0x00);

        data.put("fun_open_banlance", this.self.userInfo.enableMeasureBalance ? 0x01 : 0x00);
        data.put("fun_open_hr", this.self.userInfo.enableMeasureHr ? 0x01 : 0x00);
        data.put("fun_open_gravity", this.self.userInfo.enableMeasureGravity ? 0x01 : 0x00);
        data.put("lang", lang);

        // Command by device type: 0xB1 normally, 0xB8 for type 0x2B, and 0xBA for type 0x28 with
        // protocol version 1.
        int device_type = getDeviceType();
        int writeCmd = 0xB1;
        if (device_type == 0x2b) {
            writeCmd = 0xB8;
        }
        if (device_type == 0x28 && this.self.scanInfo.protocol_ver == 1) {
            writeCmd = 0xBA;
        }
        List<byte[]> packets = this._protocolHandler.encodeData(data, writeCmd);
        if (packets == null || packets.size() <= 0) {
            return curPkIndex;
        }
        this.addWriteDatasNoEventId(packets);

        return curPkIndex;
    }

    /**
     * Builds the type code from the scanned subtype: ORed with 0x20 for connect devices and with
     * 0xA0 otherwise. Example: subtype 0x0B gives 0x2B when connecting, and subtype 0x08 gives
     * 0x28.
     */
    private int getDeviceType() {
        if (this.self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
            return self.scanInfo.deviceSubType | 0x20;
        }
        return self.scanInfo.deviceSubType | 0xA0;
    }

    /**
     * Queues the server address with command 0xB5; type 0x2B uses 0xB7 and also takes a package
     * index and unit, so other types leave the counter unchanged.
     */
    private void setServerUrl(String serverUrl) {
        int device_type = getDeviceType();
        int writeCmd = 0xB5;
        Map data = new HashMap();

        data.put("device_type", device_type);
        data.put("url", serverUrl);


        if (device_type == 0x2B) {
            data.put("package_index",this._package_index);
            data.put("unit", this.self.userInfo.weightUnit.getValue());
            this._package_index += 1;
            if (this._package_index > 0xFF) {
                this._package_index = 0;
            }
            writeCmd = 0xB7;
        }

        List<byte[]> packets = this._protocolHandler.encodeData(data, writeCmd);
        if (packets == null || packets.size() <= 0) {
            return;
        }
        this.addWriteDatasNoEventId(packets);
    }

    /**
     * Queues the list of display items with command 0xB6, taking the next package index.
     */
    private void setUIItems(List<Integer> items) {
        int device_type = getDeviceType();
        int writeCmd = 0xB6;

        Map data = new HashMap();
        data.put("device_type", device_type);
        data.put("items", items);
        data.put("package_index",this._package_index);
        data.put("unit", this.self.userInfo.weightUnit.getValue());
        this._package_index += 1;
        if (this._package_index > 0xFF) {
            this._package_index = 0;
        }

        List<byte[]> packets = this._protocolHandler.encodeData(data, writeCmd);
        if (packets == null || packets.size() <= 0) {
            return;
        }
        this.addWriteDatasNoEventId(packets);
    }

    /**
     * Queues the network name and password with command 0xB5 and the next package index; the
     * caller checks that the subtype supports it.
     */
    private void configWifi(String ssid, String password) {
        int device_type = getDeviceType();
        int writeCmd = 0xB5;

        Map data = new HashMap();


        data.put("device_type", device_type);
        data.put("ssid", ssid);
        data.put("password", password);
        data.put("package_index",this._package_index);
        data.put("unit", this.self.userInfo.weightUnit.getValue());
        this._package_index += 1;
        if (this._package_index > 0xFF) {
            this._package_index = 0;
        }

        List<byte[]> packets = this._protocolHandler.encodeData(data, writeCmd);
        if (packets == null || packets.size() <= 0) {
            return;
        }
        this.addWriteDatasNoEventId(packets);
    }

    /**
     * Queues the language code, volume and broadcast flag with command 0xB7. The packets go
     * straight to the queue, where an empty list is logged and dropped.
     */
    private void updateSoundSetting(ICScaleSoundSettingData settingData) {
        int device_type = getDeviceType();
        int writeCmd = 0xB7;

        Map data = new HashMap();


        data.put("device_type", device_type);
        data.put("language_code", settingData.soundLanguageCode);
        data.put("volume", settingData.soundVolume);
        data.put("broadcast_enable", settingData.soundBroadcastOn ? 1 : 0);
        data.put("package_index",this._package_index);
        data.put("unit", this.self.userInfo.weightUnit.getValue());
        this._package_index += 1;
        if (this._package_index > 0xFF) {
            this._package_index = 0;
        }

        List<byte[]> packets = this._protocolHandler.encodeData(data, writeCmd);
        this.addWriteDatasNoEventId(packets);
    }

    /**
     * Sends every user in userInfoList as one command: 0xB2 normally, 0xB4 for type 0x2B, and 0xBB
     * for type 0x28 with protocol version 1. The payload's protocol_ver is 0 whatever the scan
     * reported.
     */
    private void updateUserList() {
        List<ICUserInfo> userList = this.userInfoList;
        List<Map> tempUserList = new ArrayList<>();
        // Each user map uses the same keys and encodings as the single-user fields in updateInfo,
        // without lang or the time fields.
        for (ICUserInfo user : userList) {
            Map data = new HashMap();
            data.put("user_index", user.userIndex);
            data.put("userId", user.userId);
            data.put("height", user.height);
            data.put("weight", user.weight);
            data.put("nickname", user.nickName);
            data.put("peopleType", user.peopleType.ordinal());
            data.put("target_weight", user.targetWeight);

            data.put("sex", user.sex.ordinal() == 1 ? 0x01 : 0x00);
            data.put("age", user.age);
            data.put("fun_open_imp", user.enableMeasureImpendence ? 0x01 : 0x00);
            data.put("fun_open_banlance", user.enableMeasureBalance ? 0x01 : 0x00);
            data.put("fun_open_hr", user.enableMeasureHr ? 0x01 : 0x00);
            data.put("fun_open_gravity", user.enableMeasureGravity ? 0x01 : 0x00);
            tempUserList.add(data);
        }

        int device_type = getDeviceType();
        Map data = new HashMap();


        data.put("users", tempUserList);
        data.put("protocol_ver", 0);
        data.put("package_index",this._package_index);
        data.put("unit", this.self.userInfo.weightUnit.getValue());
        this._package_index += 1;
        if (this._package_index > 0xFF) {
            this._package_index = 0;
        }

        int writeCmd = 0xB2;
        if (device_type == 0x2b) {
            writeCmd = 0xB4;
        }
        if (device_type == 0x28 && this.self.scanInfo.protocol_ver == 1) {
            writeCmd = 0xBB;
        }
        List<byte[]> packets = this._protocolHandler.encodeData(data, writeCmd);
        if (packets == null || packets.size() <= 0) {
            return;
        }
        this.addWriteDatasNoEventId(packets);
    }

    /**
     * Any adapter state change ends the worker.
     */
    @Override
    public void onBleStateChange(ICConstant.ICBleState bleState) {
        postWorkerOver();
    }

    /**
     * Connected leads to service discovery; any other state ends the worker and reports the
     * disconnect.
     */
    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState connectState, Exception exception) {
        if (connectState == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            // 连接成功, 查找服务
            this.discoverServices();
        } else {
            /**
             * 在这里判断是否断开连接 ,如果断开连接, 需要调用postWorkerOver
             */
            this._bStabilized = false;
            postWorkerOver();
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    /**
     * A failed discovery cancels the connection; otherwise the device information service is
     * explored first when listed, else the scale service directly.
     */
    @Override
    public void onDiscoverServices(List<String> services, Exception exception) {
        if (exception != null) {
            this.cancelConnect();
            return;
        }
        // Both letter cases are checked, so the UUID list may use either.
        if (services.contains(DEVINFO_SERVICE_UUID) || services.contains(DEVINFO_SERVICE_UUID.toLowerCase())) {
            _noDeviceInfo = false;
            // The scale service is discovered only after every information characteristic has been
            // read.
            this.discoverCharacteristics(DEVINFO_SERVICE_UUID);
        } else {
            this.discoverCharacteristics(SERVICE_UUID);
        }
    }

    /**
     * For the device information service, collects every characteristic and reads the first, with
     * later reads chained from onUploadData. For the scale service, checks the write type and then
     * enables indicate.
     */
    @Override
    public void onDiscoverCharacteristics(String serviceUUID, List<ICBleCharacteristicModel> characteristics, Exception exception) {
        if (exception != null) {
            this.cancelConnect();
            return;
        }
        if (serviceUUID.equalsIgnoreCase(DEVINFO_SERVICE_UUID)) {
            for (ICBleCharacteristicModel characteristic : characteristics) {
                // Every characteristic of the service is queued for reading, including ones not
                // matched later.
                this._deviceInfoUUIDs.add(characteristic.characteristic);
            }
            this.readData(DEVINFO_SERVICE_UUID, this._deviceInfoUUIDs.get(_deviceInfoUUIDsReadIndex));
            _deviceInfoUUIDsReadIndex++;
        } else if (serviceUUID.equalsIgnoreCase(SERVICE_UUID)) {
            for (ICBleCharacteristicModel characteristic : characteristics) {
                if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_WRITE_UUID)) {
                    if ((characteristic.property & ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue()) == 1) {
                        _isWriteWithResp = false;
                    }
                    break;
                }
            }
            // Indicate is enabled before notify; the notify step follows its confirmation.
            this.setNotify(true, SERVICE_UUID, CHARACTERISTICS_INDICATE_UUID);
        }
    }

    /**
     * Routes incoming bytes by service: device information reads fill _deviceInfo and chain the
     * next read, and scale service data is fed to the protocol handler and handled as a packet.
     * Any error cancels the connection.
     */
    @Override
    public void onUploadData(byte[] data, String serviceUUID, ICBleCharacteristicModel characteristic, Exception exception) {
        if (exception != null) {
            ICLoggerHandler.logInfo(this.device.macAddr, "upload data error," + exception.getMessage());
            this.cancelConnect();
            return;
        }

        if (serviceUUID.equalsIgnoreCase(DEVINFO_SERVICE_UUID)) {
            if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_MAC_UUID)) {
                // The characteristic's bytes are not used; the address already known for the
                // device is stored.
                _deviceInfo.mac = this.device.macAddr;
            } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_MODEL_UUID)) {
                _deviceInfo.model = new String(data);
                // NUL characters are stripped from each text value, since the bytes are turned
                // into a string as they are.
                _deviceInfo.model = _deviceInfo.model.replaceAll("\00","");
            } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_SN_UUID)) {
                // An empty or missing serial becomes an empty string.
                if (data == null || data.length == 0) {
                    _deviceInfo.sn = "";
                } else {
                    _deviceInfo.sn = new String(data);
                    _deviceInfo.sn = _deviceInfo.sn.replaceAll("\00","");
                }
            } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_FIRMWAREVER_UUID)) {
                _deviceInfo.firmwareVer = new String(data);
                _deviceInfo.firmwareVer = _deviceInfo.firmwareVer.replaceAll("\00","");
            } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_HARDWAREVER_UUID)) {
                _deviceInfo.hardwareVer = new String(data);
                _deviceInfo.hardwareVer = _deviceInfo.hardwareVer.replaceAll("\00","");
            } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_SOFTWAREVER_UUID)) {
                _deviceInfo.softwareVer = new String(data);
                _deviceInfo.softwareVer = _deviceInfo.softwareVer.replaceAll("\00","");
            } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_MANFNAME_UUID)) {
                _deviceInfo.manufactureName = new String(data);
                _deviceInfo.manufactureName = _deviceInfo.manufactureName.replaceAll("\00","");
            }
            // all device info characteristics read, continue with the scale service
            if (this._deviceInfoUUIDsReadIndex >= this._deviceInfoUUIDs.size()) {
                discoverCharacteristics(SERVICE_UUID);
            } else {
                // Example: with seven characteristics, the index is 7 after the seventh request,
                // so the seventh result moves on to the scale service.
                this.readData(DEVINFO_SERVICE_UUID, this._deviceInfoUUIDs.get(_deviceInfoUUIDsReadIndex));
                _deviceInfoUUIDsReadIndex++;
            }
        } else if (serviceUUID.equalsIgnoreCase(SERVICE_UUID)) {
            // Each notification goes through the handler, and its status decides whether
            // handlePacketData decodes it.
            ICBleProtocolPacketData protocolData = this._protocolHandler.addData(data);
            this.handlePacketData(protocolData, characteristic.characteristic);
        }
    }

    /**
     * Passes the change to the base class, then, once ready, sends the new unit, language and
     * profile to the device.
     */
    @Override
    public void onUpdateUserInfo(ICUserInfo user, ICUserInfo oldUser) {
        super.onUpdateUserInfo(user, oldUser);
        // Keeps _lastUploadUnit in step with the app's unit before the ready check, so it is not
        // echoed as a device change later.
        _lastUploadUnit = user.weightUnit;
        // Before ready nothing is sent here; checkAndWriteUser sends the profile once
        // notifications are on.
        if (!this._isReady) {
            return;
        }
        this.updateInfo(user.weightUnit, user.lang);
    }

    /**
     * Resends the whole user list when ready and the device supports user info; otherwise nothing
     * is sent.
     */
    @Override
    public void onUpdateUserInfoList(List<ICUserInfo> userList) {
        if (!this._isReady) {
            return;
        }
        if (!this._deviceInfo.isSupportUserInfo) {
            return;
        }
        this.updateUserList();
    }

    /**
     * Answers each setting with a callback: failure before ready, not supported for broadcast
     * devices, and otherwise by type. Only the unit setting waits for the device; the others
     * report success once the command is queued, not when the device accepts it.
     */
    @Override
    public void onSettingCmdEvent(Integer eventId, ICSettingPublishEvent.ICSettingPublishCode type, Object data) {
        if (!this._isReady) {
            this.self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
            return;
        }

        if (this.self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            this.self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
            return;
        }

        if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleUnit) {
            ICConstant.ICWeightUnit weightUnit = (ICConstant.ICWeightUnit)data;
            // The unit is stored first, so packets sent from now on, replies included, carry it.
            this.self.userInfo.weightUnit = weightUnit;
            this._lastUploadUnit = weightUnit;
            int package_index = this.updateInfo(weightUnit, this.userInfo.lang);
            String key = "EVE_ID:"+package_index;
            // The event id waits under the index of the command just queued; the 0xA0 reply with
            // that index gives the callback.
            _settings.put(key, eventId);
        } else if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleConfigWifi) {
            // Only subtype 0x0B accepts network setup.
            if (this.self.scanInfo.deviceSubType != 0x0B) {
//                不支持wifi功能
                this.self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
                return;
            }
            // The map must hold ssid and password entries.
            HashMap<String, Object> hashMap = (HashMap<String, Object>) data;
            String ssid = hashMap.get("ssid").toString();
            String password = hashMap.get("password").toString();
            this.configWifi(ssid, password);
            // Reported as success right after queuing; a failed write is retried by the queue, not
            // reported here.
            this.self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleServerUrl) {
            HashMap<String, Object> hashMap = (HashMap<String, Object>) data;
            // The map must hold a server entry.
            String server = hashMap.get("server").toString();
            this.setServerUrl(server);
            this.self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleSoundSetting) {
//            设置声音
            ICScaleSoundSettingData settingData = (ICScaleSoundSettingData)data;
            this.updateSoundSetting(settingData);
            this.self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleUIItem) {
            HashMap<String, Object> hashMap = (HashMap<String, Object>)data;
            // items must be a list of integers under the items key.
            List<Integer> items = (List<Integer>)hashMap.get("items");
            this.setUIItems(items);
            this.self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else {
            // Any other setting type is answered as not supported.
            this.self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
        return;
    }

    /**
     * Handles notification confirmations on the scale service in order: indicate starts the
     * watchdog, marks the worker ready and enables notify; notify marks all notifications on and
     * sends user data.
     */
    @Override
    public void onUpdateNotificationState(String serviceUUID, ICBleCharacteristicModel characteristic, Exception exception) {
        if (serviceUUID.equalsIgnoreCase(SERVICE_UUID)) {
            if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_INDICATE_UUID)) {
                // A failed indicate setup cancels the connection, and no watchdog is started.
                if (exception != null) {
                    this.cancelConnect();
                    return;
                }
                // The watchdog gives the device three seconds to send its configuration packet;
                // expiry cancels the connection.
                this._timer = ICTimer.create(3000, new ICTimer.ICTimerCallBack() {
                    @Override
                    public void onCallBack() {
                        // The callback clears the field before cancelling, so the configuration
                        // handler finds no timer to stop.
                        if (_timer != null) {
                            _timer.stop();
                            _timer = null;
                        }
                        cancelConnect();
                    }
                });
                this._timer.start();
                // Ready is set before notify is enabled, so write results are processed from here
                // on.
                this._isReady = true;
                this.setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
            } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_NOTIFY_UUID)) {
                ICLoggerHandler.logInfo(this.device.macAddr, "notify enabled");
                // The notify confirmation opens the gate for user data and sends it at once.
                this._isAllNotify = true;
                this.checkAndWriteUser();
            }
        }
    }

    /**
     * Ignored before ready and after stop; otherwise a failure retries the packet and a success
     * moves the queue on.
     */
    @Override
    public void onWriteResult(String serviceUUID, ICBleCharacteristicModel characteristic, Exception exception) {
        if (!this._isReady) {
            return;
        }
        if (exception != null) {
            this.writeNext(false);
        } else {
            this.writeNext(true);
        }
    }

    /**
     * Broadcast devices only stop scanning and end the worker. Connected devices first clear
     * ready, so later write results are ignored, then disable notify and indicate with 100 ms
     * pauses before the base stop.
     */
    @Override
    public void stop() {
        if (this.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            this.bStop = true;
            this.stopScan();
            this.postWorkerOver();
        } else {
            this._isReady = false;
            if (this.state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
                this.setNotify(false, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
                try {
                    // Blocks the calling thread briefly between the two notification changes.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                this.setNotify(false, SERVICE_UUID, CHARACTERISTICS_INDICATE_UUID);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            super.stop();
        }
    }
}
