/*
 * Runs one skip device session over BLE and turns what the device sends into worker upload events.
 * The device is reached either by scanning its broadcasts or through a GATT connection. initWorker
 * picks the mode. In connect mode the callbacks run in order: connect, service discovery,
 * characteristic discovery, notify enable and a time sync; only then is connected reported and
 * setting commands accepted. Notify bytes pass through the one ICBleProtocol handler.
 * handlePacketData then maps each decoded record by opcode to live, final or history skip data,
 * node presence or battery events, and acknowledges final and history records. Setting commands
 * are encoded by the same handler and written straight to the write characteristic.
 */
package cn.galvilio.icdevicemanager.manager.worker.skip;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICSkipData;
import cn.galvilio.icdevicemanager.model.data.ICSkipFreqData;
import cn.galvilio.icdevicemanager.model.device.ICDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICSkipParam;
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

import static cn.galvilio.icbleprotocol.ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerJumpRopeSt;
import static cn.galvilio.icbleprotocol.ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICSkipMode.ICSkipModeCount;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICSkipMode.ICSkipModeFreedom;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICSkipMode.ICSkipModeTiming;
import static cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetUserInfo;
import static cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected;
import static cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected;
import static cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData;
import static cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadHistoryData;

/**
 * Per-session state lives in the fields below and is reset by initWorker; self, state, bStop and
 * the BLE operations (writeData, setNotify, startScan and so on) are inherited from ICBaseWorker.
 */
public class ICBaseStSkipWorker extends ICBaseWorker {

    /**
     * Single service that holds both the write characteristic for commands and the notify
     * characteristic for device data; UUIDs are compared case-insensitively in the callbacks.
     */
    private final static String SERVICE_UUID = "0000FFC0-0000-1000-8000-00805F9B34FB";

    private final static String CHARACTERISTICS_WRITE_UUID = "0000FFF1-0000-1000-8000-00805F9B34FB";
    private final static String CHARACTERISTICS_NOTIFY_UUID = "0000FFF4-0000-1000-8000-00805F9B34FB";


    /**
     * Standard Device Information service; the characteristic UUIDs below are loaded into
     * _deviceInfoUUIDs by initWorker.
     */
    private final static String DEVINFO_SERVICE_UUID = "0000180a-0000-1000-8000-00805f9b34fb";

    private final static String CHARACTERISTICS_MAC_UUID = "00002a23-0000-1000-8000-00805f9b34fb";
    private final static String CHARACTERISTICS_MODEL_UUID = "00002a24-0000-1000-8000-00805f9b34fb";
    private final static String CHARACTERISTICS_SOFTWAREVER_UUID = "00002a28-0000-1000-8000-00805f9b34fb";
    private final static String CHARACTERISTICS_FIRMWAREVER_UUID = "00002a26-0000-1000-8000-00805f9b34fb";
    private final static String CHARACTERISTICS_HARDWAREVER_UUID = "00002a27-0000-1000-8000-00805f9b34fb";
    private final static String CHARACTERISTICS_MANFNAME_UUID = "00002a29-0000-1000-8000-00805f9b34fb";

    /**
     * Device information characteristics in the order initWorker adds them, with the read position
     * starting at 0.
     */
    private ArrayList<String> _deviceInfoUUIDs;
    private int _deviceInfoUUIDsReadIndex;

    private ICTimer _delayTimer;
    private ICDeviceInfo _deviceInfo;
    /**
     * Set to the device time of the last 0xF6 or 0xF9 final record; 0xF8 history records leave it
     * unchanged.
     */
    private int _lastTime = 0;
    private int _lastUploadTime = 0;
    /**
     * Skip record carried across successive 0xF5 live packets, then completed and set back to null
     * by a 0xF6 or 0xF9 final record.
     */
    ICSkipData _skipData;
    boolean _isConnected;
    boolean _bStabilized;
    boolean _isCall;
    int _battery;

    /**
     * With-response write queue: each entry is a list of packets, _writeIndex points into the head
     * entry, and _isWriting is true while a packet waits for onWriteResult.
     */
    private boolean _isWriting;
    private ArrayList<ICBleWriteDataObject> _writeDatas;
    private Integer _writeIndex;

    private boolean isShouba = false;

    private ICBleProtocol _protocolHandler;

    /**
     * Node id taken from the hex field of the broadcast name; it is stamped into every packet
     * handed to the protocol handler and into the time-sync command.
     */
    private int nodeId = 0;
    /**
     * Must run before any other method, because it builds the protocol handler, the write queue
     * and the device info list that the callbacks use.
     */
    @Override
    public void initWorker() {
        _isConnected = false;
        isShouba = self.scanInfo.broadcastName.equalsIgnoreCase("tmts");
        // device info
        _deviceInfoUUIDs = new ArrayList<String>();
        _deviceInfoUUIDs.add(CHARACTERISTICS_MAC_UUID);
        _deviceInfoUUIDs.add(CHARACTERISTICS_MODEL_UUID);
        _deviceInfoUUIDs.add(CHARACTERISTICS_SOFTWAREVER_UUID);
        _deviceInfoUUIDs.add(CHARACTERISTICS_FIRMWAREVER_UUID);
        _deviceInfoUUIDs.add(CHARACTERISTICS_HARDWAREVER_UUID);
        _deviceInfoUUIDs.add(CHARACTERISTICS_MANFNAME_UUID);
        _deviceInfoUUIDsReadIndex = 0;
        _deviceInfo = new ICDeviceInfo();
        _bStabilized = false;
        _isCall = false;
        _isWriting = false;
        _writeDatas = new ArrayList<ICBleWriteDataObject>();
        _writeIndex = 0;
        // The broadcast name must contain an underscore followed by a hex field, or this throws;
        // for a name ending in "_1A" the node id is 26.
        nodeId = Integer.parseInt(self.scanInfo.broadcastName.split("_")[1], 16);
        _battery = -1;
        // Every command encoder and every packet decoder in this worker uses this one handler, so
        // incoming notify chunks and outgoing commands share its state.
        _protocolHandler = ICBleProtocol.create(ICBleProtocolVerJumpRopeSt);
        // In broadcast mode there is no GATT link, so the worker is connected at once and only
        // scans. Connect mode waits for service discovery before reporting connected.
        if (self.scanInfo.communication_type == ICDeviceCommunicationTypeBroadcast) {
            _isConnected = true;
            postWorkerEvent(ICWUploadEventTypeConnected, null);
            startScan();
        }
        else {
            this.connect();
        }
    }

    @Override
    public void dealloc() {

        // The timer is stopped before the base class is torn down, so no timer callback runs
        // against a released worker.
        if (_delayTimer != null) {
            _delayTimer.stop();
            _delayTimer = null;
        }

        super.dealloc();
    }


    /**
     * Wraps packets in a queue entry with eventId 0.
     */
    private void addWriteDatasNoEventId(List<byte[]>datas) {
        ICBleWriteDataObject obj = new ICBleWriteDataObject();
        obj.eventId = 0;
        obj.datas = datas;
        addWriteDatas(obj);
    }

    /**
     * Entries with no packets are logged and dropped, so the queue never holds an empty list that
     * writeNext could index.
     */
    private void addWriteDatas(ICBleWriteDataObject obj) {
        if (obj == null || obj.datas.size() == 0) {
            ICLoggerHandler.logWarn(self.device.macAddr, "write data is empty");
            return;
        }
        int count = _writeDatas.size();
        _writeDatas.add(obj);
        // A write starts only when the queue was empty and idle; otherwise the new entry waits
        // until onWriteResult drains the entries ahead of it.
        if (_isWriting == false && count == 0) {
            _writeIndex = 0;
            List<byte[]> writeDatas = _writeDatas.get(0).datas;
            _isWriting = true;
            writeData(writeDatas.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * Called on every write result: moves to the next packet of the head entry, drops the entry
     * once all its packets are sent, then starts the next entry from packet 0. With one entry of
     * two packets, the first result sends packet 1, the second removes the entry and clears
     * _isWriting.
     */
    private void writeNext() {
        if (_writeDatas.size() == 0) {
            _writeIndex = 0;
            _isWriting = false;
            return;
        }
        _writeIndex++;
        _isWriting = false;
        List<byte[]> writeDatas = _writeDatas.get(0).datas;
        // After the last packet of an entry the index is back at 0, so the next entry starts from
        // its first packet.
        if (_writeIndex >= writeDatas.size()) {
            _writeIndex = 0;
            _writeDatas.remove(0);
            if (_writeDatas.size() != 0) {
                writeDatas = _writeDatas.get(0).datas;
            }
            else {
                writeDatas = null;
            }
        }
        if (writeDatas != null) {
            _isWriting = true;
            writeData(writeDatas.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * Calories = weight × time × 12 / 3600, with the ×1000 and /1000 steps cancelling, then passed
     * through ICCommon.truncateToTenth. For 60 kg over 60 s: 12×60 = 720, ×60000 = 43,200,000,
     * /3600 = 12000, /1000 = 12.0. Times under 1 or a weight of 0 or less give 0.0.
     */
    private double calcCalories(long time, double weight){
        if(time < 1 || weight <= 0){
            return 0.0;
        }
        double result = ( 12 * weight ) * (1000 * time) / 3600;
        return ICCommon.truncateToTenth(result / 1000);
    }

    /**
     * Scales calories per unit of time up by 3600: 12.0 calories over 60 gives 12.0 / 60 × 3600 =
     * 720.0. The guard returns 0.0 for times under 1, which also keeps the division off zero.
     */
    private double calcFatBurned(long time, double calories) {
        if (time < 1  || calories <= 0) {
            return 0.0;
        }

        return ICCommon.truncateToTenth(calories / time * 3600);
    }

    /**
     * Acknowledges a device record by encoding cmd, opcode, nodeId and the code under the
     * "success" key as command 0xA1. It writes without response and bypasses the with-response
     * queue.
     */
    void writeResp(int cmd, int opcode, int nodeId, int code) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("cmd", cmd);
        map.put("opcode", opcode);
        map.put("nodeId", nodeId);
        map.put("success", code);
        List<byte[]> writeDatas = _protocolHandler.encodeData(map, 0xa1);
        for (byte[] data : writeDatas) {
            writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }

    }

    /**
     * Unlike the other commands, device_type here is the fixed value 0x60 rather than
     * getDeviceType(); type comes straight from the setting data.
     */
    void stopSkip(int type) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("device_type", 0x60);
        map.put("type", type);
        List<byte[]> writeDatas = _protocolHandler.encodeData(map, 0xC2);
        for (byte[] data : writeDatas) {
            writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Encodes command 0xE1 with type 1; node records the device sends back arrive as opcode 0xFF
     * in handlePacketData.
     */
    void queryNode() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("device_type", getDeviceType());
        map.put("type", 1);
        List<byte[]> writeDatas = _protocolHandler.encodeData(map, 0xE1);
        for (byte[] data : writeDatas) {
            writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Encodes command 0xC4 carrying the new name with the given source and destination ids.
     */
    void changeName(String name, int srcId, int dstId) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("device_type", getDeviceType());
        map.put("name", name);
        map.put("dstId", dstId);
        map.put("srcId", srcId);
        List<byte[]> writeDatas = _protocolHandler.encodeData(map, 0xC4);
        for (byte[] data : writeDatas) {
            writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Encodes command 0xC5; st_id goes into the map under the key "st_no".
     */
    void bindDevice(int srcId, int dstId, int st_id) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("device_type", getDeviceType());
        map.put("srcId", srcId);
        map.put("dstId", dstId);
        map.put("st_no", st_id);
        List<byte[]> writeDatas = _protocolHandler.encodeData(map, 0xC5);
        for (byte[] data : writeDatas) {
            writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Sends the current timestamp, narrowed to int, together with this worker's nodeId as command
     * 0xC1; it is called once after notifications are enabled.
     */
    void updateTime() {
        int time = (int) ICCommon.getTimestamp();
        HashMap<String, Object> map = new HashMap<>();
        map.put("device_type", getDeviceType());
        map.put("time", time);
        map.put("nodeId", nodeId);
        List<byte[]> writeDatas = _protocolHandler.encodeData(map, 0xC1);
        for (byte[] data : writeDatas) {
            writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Encodes command 0xC0 with the current time, the requested mode code and parameter, and a
     * fixed send_interval of 10.
     */
    void updateInfo(int mode, int param) {
        int time = (int) ICCommon.getTimestamp();
        HashMap<String, Object> map = new HashMap<>();
        map.put("device_type", getDeviceType());
        map.put("time", time);
        map.put("send_interval", 10);
        map.put("mode", mode);
        map.put("param", param);
        List<byte[]> writeDatas = _protocolHandler.encodeData(map, 0xC0);
        for (byte[] data : writeDatas) {
            writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Decodes one packet into a list of records and branches on each record's opcode. 0xF5 updates
     * the shared live record. 0xF6 and 0xF9 complete and clear it, then acknowledge. 0xF8 builds a
     * separate history record and acknowledges it. 0xFF, 0xF1 and 0xF4 report node presence, and
     * 0xF7 reports battery. Records with other opcodes are ignored.
     */
    void handlePacketData(ICBleProtocolPacketData packetData, String cUUID) {
        if (packetData.status == ICBlePacketStatusPerfect) {
            List<Map<String, Object>> list = _protocolHandler.decodeData(packetData.data, 0);
            for (Map<String, Object> map: list) {
                ICLoggerHandler.logInfo(self.device.macAddr, "decode data:%s", ICCommon.convertDictToString(map));
                // Each key read with an int cast must be present in the decoded map, since
                // unboxing a missing value throws NullPointerException.
                int cmd =(int) map.get("cmd");
                int opcode =(int) map.get("opcode");
                int nodeId =(int) map.get("nodeId");
                int nodeInfo =(int) map.get("nodeInfo");
                // Live progress record: the result is posted with isStabilized false, and
                // _skipData stays set so later packets keep updating the same object.
                if (opcode == 0xF5) {
                    int mode =(int) map.get("mode");
                    int param =(int) map.get("param");
                    int count_time =(int) map.get("count_time");
                    int count =(int) map.get("count");
                    int freq_count =(int) map.get("freq_count");
                    int battery =(int) map.get("battery");

                    // A fresh live record starts with skip_count -1 until the first count is
                    // copied in below.
                    if (_skipData == null) {
                        _skipData = new ICSkipData();
                        _skipData.skip_count = -1;
                    }

                    // Mode codes above 3 fall to the default branch and leave the Freedom value
                    // set here.
                    ICConstant.ICSkipMode skipMode = ICSkipModeFreedom;
                    switch (mode) {
                        // Mode 0 means idle. This record is skipped; the remaining decoded records
                        // are still handled.
                        case 0:
                            continue;
                        case 1:
                            skipMode = ICSkipModeFreedom;
                            break;
                        case 2:
                            skipMode = ICSkipModeTiming;
                            break;
                        case 3:
                            skipMode = ICSkipModeCount;
                            break;
                        default:
                            break;
                    }

                    _skipData.nodeId = nodeId;
                    _skipData.battery = battery;
                    _skipData.nodeInfo = nodeInfo;
                    _skipData.mode = skipMode;
                    _skipData.time = (int) ICCommon.getTimestamp();
                    _skipData.elapsed_time = count_time;
                    _skipData.skip_count = count;
                    _skipData.setting = param;
                    _skipData.freq_count = freq_count;
                    _skipData.actual_time = count_time;
                    _skipData.avg_freq = 0;
                    _skipData.fastest_freq = 0;
                    _skipData.most_jump = 0;
                    // Calories depend on the weight in self.userInfo, which setting commands
                    // replace; the live frequency fields are reset to 0 each packet.
                    _skipData.calories_burned = calcCalories(_skipData.elapsed_time, self.userInfo.weight);
                    _skipData.fat_burn_efficiency = calcFatBurned(_skipData.elapsed_time, _skipData.calories_burned);
                    _skipData.isStabilized = false;
                    // The posted value is the result of clone(), not _skipData itself, because
                    // _skipData keeps being updated by later packets.
                    postWorkerEvent(ICWUploadEventTypeUploadData, _skipData.clone());

                } else if (opcode == 0xF6) {
                    int mode =(int) map.get("mode");
                    int param =(int) map.get("param");
                    int count_time =(int) map.get("count_time");
                    int time =(int) map.get("time");
                    int count =(int) map.get("count");
                    int avg =(int) map.get("avg");
                    int fast =(int) map.get("fast");
                    int freq_count =(int) map.get("freq_count");

                    if (_skipData == null) {
                        _skipData = new ICSkipData();
                    }

                    if (_skipData.nodeId == 0) {
                        _skipData.nodeId = nodeId;
                    }

                    _skipData.nodeId = nodeId;
                    _skipData.nodeInfo = nodeInfo;
                    _skipData.time = time;
                    _skipData.isStabilized = true;
                    _lastTime = time;

                    _skipData.freq_count = freq_count;
                    _skipData.most_jump = 0;

                    // An unknown mode code keeps whatever mode the live record already held.
                    switch (mode) {
                        case 1:
                            _skipData.mode = ICSkipModeFreedom;
                            break;
                        case 2:
                            _skipData.mode = ICSkipModeTiming;
                            break;
                        case 3:
                            _skipData.mode = ICSkipModeCount;
                            break;
                        default:
                            break;
                    }

                    _skipData.freqs = null;
                    _skipData.avg_freq = avg;
                    _skipData.fastest_freq = fast;
                    _skipData.elapsed_time = count_time;
                    _skipData.actual_time = count_time;
                    _skipData.skip_count = count;
                    _skipData.setting = param;
                    _skipData.calories_burned = calcCalories(_skipData.elapsed_time, self.userInfo.weight);
                    _skipData.fat_burn_efficiency = calcFatBurned(_skipData.elapsed_time, _skipData.calories_burned);

                    postWorkerEvent(ICWUploadEventTypeUploadData, _skipData.clone());
                    // Clearing here makes the next 0xF5 packet start a new record with skip_count
                    // -1.
                    _skipData = null;

                    // Acknowledges the final result by echoing opcode 0xF6 with code 0x01 for that
                    // node.
                    writeResp(0xE1, 0xF6, nodeId, 0x01);

                } else if (opcode == 0xFF) {
                    // Node list reply, such as the answer to queryNode; each node map is posted as
                    // its own connected event.
                    List<Map> nodes =(List<Map>) map.get("nodes");
                    for (Map node: nodes) {
                        postWorkerEvent(ICWUploadEventTypeConnected, node);
                    }
                } else if (opcode == 0xF4) {
                    Map<String, Object> datas = new HashMap<>();
                    datas.put("nodeId", nodeId);
                    postWorkerEvent(ICWUploadEventTypeDisConnected, datas);
                } else if (opcode == 0xF1) {

                    Map<String, Object> datas = new HashMap<>();
                    datas.put("nodeId", nodeId);
                    postWorkerEvent(ICWUploadEventTypeConnected, datas);
                } else if (opcode == 0xf7) {
                    int battery =(int) map.get("battery");

                    HashMap<String, Object> dic = new HashMap<>();
                    dic.put("type", 0xff1f);
                    dic.put("nodeId", nodeId);
                    dic.put("battery",battery);
                    postWorkerEvent(ICWUploadEventTypeUploadData, dic);
                } else if (opcode == 0xf9) {
                    int mode =(int) map.get("mode");
                    int param =(int) map.get("param");
                    int count_time =(int) map.get("count_time");
                    int time =(int) map.get("time");
                    int realTime =(int) map.get("realTime");
                    int count =(int) map.get("count");
                    int avg =(int) map.get("avg");
                    int fast =(int) map.get("fast");
                    int freq_count =(int) map.get("freq_count");
                    int mostJump =(int) map.get("mostJump");
                    int mostJumpTime =(int) map.get("mostJumpTime");
                    List durations =(List) map.get("durations");

                    if (_skipData == null) {
                        _skipData = new ICSkipData();
                    }

                    if (_skipData.nodeId == 0) {
                        _skipData.nodeId = nodeId;
                    }

                    _skipData.nodeId = nodeId;
                    _skipData.nodeInfo = nodeInfo;
                    _skipData.time = time;
                    _skipData.isStabilized = true;
                    _lastTime = time;

                    _skipData.freq_count = freq_count;
                    _skipData.most_jump = mostJump;

                    switch (mode) {
                        case 1:
                            _skipData.mode = ICSkipModeFreedom;
                            break;
                        case 2:
                            _skipData.mode = ICSkipModeTiming;
                            break;
                        case 3:
                            _skipData.mode = ICSkipModeCount;
                            break;
                        default:
                            break;
                    }
                    List<ICSkipFreqData> freqs = new ArrayList<>();
                    // durations is a flat list read in pairs of duration then skip count, so it
                    // must have an even length: [30, 50, 20, 40] becomes two entries, (30, 50) and
                    // (20, 40).
                    for (int i = 0; i < durations.size(); i += 2) {
                        ICSkipFreqData data = new ICSkipFreqData();
                        data.duration = (int)durations.get(i);
                        data.skip_count = (int)durations.get(i + 1);
                        freqs.add(data);
                    }
                    _skipData.freqs = freqs;
                    _skipData.avg_freq = avg;
                    _skipData.fastest_freq = fast;
                    _skipData.elapsed_time = count_time;
                    // elapsed_time holds the counted time used for calories, while actual_time
                    // holds the separate realTime value.
                    _skipData.actual_time = realTime;
                    _skipData.skip_count = count;
                    _skipData.setting = param;
                    _skipData.calories_burned = calcCalories(_skipData.elapsed_time, self.userInfo.weight);
                    _skipData.fat_burn_efficiency = calcFatBurned(_skipData.elapsed_time, _skipData.calories_burned);
                    postWorkerEvent(ICWUploadEventTypeUploadData, _skipData.clone());
                    _skipData = null;
                    writeResp(0xE1, 0xF8, nodeId, 0x03);

                } else if (opcode == 0xf8) {
                    int mode =(int) map.get("mode");
                    int param =(int) map.get("param");
                    int count_time =(int) map.get("count_time");
                    int time =(int) map.get("time");
                    int realTime =(int) map.get("realTime");
                    int count =(int) map.get("count");
                    int avg =(int) map.get("avg");
                    int fast =(int) map.get("fast");
                    int freq_count =(int) map.get("freq_count");
                    int mostJump =(int) map.get("mostJump");
                    int mostJumpTime =(int) map.get("mostJumpTime");
                    List durations =(List) map.get("durations");

                    ICSkipData skipData = new ICSkipData();

                    if (skipData.nodeId == 0) {
                        skipData.nodeId = nodeId;
                    }

                    skipData.nodeId = nodeId;
                    skipData.nodeInfo = nodeInfo;
                    skipData.time = time;
                    skipData.isStabilized = true;
                    skipData.freq_count = freq_count;
                    skipData.most_jump = mostJump;

                    switch (mode) {
                        case 1:
                            skipData.mode = ICSkipModeFreedom;
                            break;
                        case 2:
                            skipData.mode = ICSkipModeTiming;
                            break;
                        case 3:
                            skipData.mode = ICSkipModeCount;
                            break;
                        default:
                            break;
                    }
                    List<ICSkipFreqData> freqs = new ArrayList<>();
                    for (int i = 0; i < durations.size(); i += 2) {
                        ICSkipFreqData data = new ICSkipFreqData();
                        data.duration = (int)durations.get(i);
                        data.skip_count = (int)durations.get(i + 1);
                        freqs.add(data);
                    }
                    skipData.freqs = freqs;
                    skipData.avg_freq = avg;
                    skipData.fastest_freq = fast;
                    skipData.elapsed_time = count_time;
                    skipData.actual_time = realTime;
                    skipData.skip_count = count;
                    skipData.setting = param;
                    skipData.calories_burned = calcCalories(skipData.elapsed_time, self.userInfo.weight);
                    skipData.fat_burn_efficiency = calcFatBurned(skipData.elapsed_time, skipData.calories_burned);
                    postWorkerEvent(ICWUploadEventTypeUploadHistoryData, skipData.clone());
                    writeResp(0xE1, 0xF8, nodeId, 0x03);

                }
            }

            // A Perfect packet that decodes to no records is only logged; no event is posted.
            if (list.size() == 0) {
                ICLoggerHandler.logWarn(self.device.macAddr, "decode failed");
            }
        } else {
            // Any status other than Perfect skips decoding entirely and only logs the status.
            ICLoggerHandler.logError(self.device.macAddr, "decode failed: status = %s", packetData.status);
        }
    }

    /**
     * Connect mode ORs the sub type into 0x60 and other modes into 0xE0, so the two differ only in
     * bit 0x80: sub type 2 gives 0x62 when connected and 0xE2 otherwise.
     */
    private int getDeviceType() {
        if (self.scanInfo.communication_type == ICDeviceCommunicationTypeConnect) {
            return 0x60 | self.scanInfo.deviceSubType;
        }
        else {
            return 0xe0 | self.scanInfo.deviceSubType;
        }
    }

    // Override 父类方法
    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        // Any adapter state change ends the worker, whatever the new state.
        postWorkerOver();
    }

    /**
     * Success moves on to service discovery. Any other state stops the timer, clears the
     * stabilized flag, ends the worker and reports a disconnect with no payload.
     */
    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState state, Exception error) {
        if (state == ICDeviceConnectStateConnected) {
            discoverServices();
        }
        else {
            if (_delayTimer != null) {
                _delayTimer.stop();
                _delayTimer = null;
            }
            _bStabilized = false;
            postWorkerOver();
            postWorkerEvent(ICWUploadEventTypeDisConnected, null);
        }
    }

    @Override
    public void onDiscoverServices(List<String> serviceUUIDs, Exception error) {
        // A discovery error or a null list drops the connection, so characteristic discovery never
        // runs.
        if (error != null || serviceUUIDs == null) {
            cancelConnect();
            return;
        }

        // Only the main service's characteristics are requested; onDiscoverCharacteristics ignores
        // other services.
        discoverCharacteristics(SERVICE_UUID);
    }


    @Override
    public void onDiscoverCharacteristics(String serviceUUID, List<ICBleCharacteristicModel> characteristics, Exception error) {
        if (serviceUUID.equalsIgnoreCase(SERVICE_UUID)) {
            for (ICBleCharacteristicModel characteristic : characteristics) {
                boolean isFind = characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_WRITE_UUID) && ((characteristic.property & ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue()) == 1);
                if (isFind) {
                    break;
                }
            }
            // Notifications must be on before the time sync and before connected is reported,
            // because device records arrive only through onUploadData.
            setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
            try {
                // Blocks the calling thread for 100 ms between enabling notifications and sending
                // the time sync.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            updateTime();

            // From here on onSettingCmdEvent accepts commands; before this point they are answered
            // with Failed.
            _isConnected = true;
            postWorkerEvent(ICWUploadEventTypeConnected, null);
        }
    }

    @Override
    public void onUpdateNotificationState(String serviceUUID, ICBleCharacteristicModel characteristic, Exception error) {
        super.onUpdateNotificationState(serviceUUID, characteristic, error);
    }

    /**
     * Only data from the main service is handled. Each chunk goes to the protocol handler with
     * this worker's nodeId, and the returned packet's status decides in handlePacketData whether
     * it is decoded.
     */
    @Override
    public void onUploadData(byte[] data, String serviceUUID, ICBleCharacteristicModel characteristic, Exception error) {
        if (serviceUUID.equalsIgnoreCase(SERVICE_UUID)) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("nodeId", nodeId);
            ICBleProtocolPacketData result = _protocolHandler.addData(data, map);
            handlePacketData(result, characteristic.characteristic);
        }
    }

    @Override
    public void onSettingCmdEvent(Integer eventId, ICSettingPublishEvent.ICSettingPublishCode type, Object data) {
        // In connect mode, settings are refused until service setup has completed.
        if (!_isConnected) {
            postFeedBackSettingEvent(eventId, ICSettingCallBackCodeFailed);
            return;
        }
        // User info is stored and push_type set even in broadcast mode, before the not-supported
        // reply below, so later calorie figures use the new weight. In connect mode this type then
        // reaches the switch default and is answered FunctionIsNotSupport, even though the info
        // was stored.
        if (type == ICSettingPublishCodeSetUserInfo) {
            self.push_type = 1;
            self.userInfo = ((ICUserInfo)data).clone();
        }
        
        // Broadcast mode has no write path, so every command other than the user-info update above
        // gets no effect and a not-supported reply.
        if (self.scanInfo.communication_type == ICDeviceCommunicationTypeBroadcast) {
            self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
            return;
        }
        switch (type) {
            // Setting type 0 reads mode and setting directly from the map; any other type reads an
            // ICSkipParam under "ext" and fails when it is absent.
            case ICSettingPublishCodeSetSkipMode: {
                Map<String, Object> map = (Map<String, Object>) data;
                int settingType = (int) map.get("type");
                if (settingType == 0) {
                    ICConstant.ICSkipMode mode = (ICConstant.ICSkipMode) map.get("mode");
                    int param = (int) map.get("setting");
                    // The mode code sent is ordinal() + 1, so the ICSkipMode constant order must
                    // match the 1, 2, 3 device codes that handlePacketData decodes.
                    updateInfo(mode.ordinal() + 1, param);
                } else {
                    ICSkipParam param = (ICSkipParam) map.get("ext");
                    if (param == null) {
                        postFeedBackSettingEvent(eventId, ICSettingCallBackCodeFailed);
                        return;
                    }
                    updateInfo(param.mode.ordinal() + 1, param.param);
                }
                // Success is reported once the packets are handed to writeData, not after any
                // reply from the device; the same holds for the cases below.
                postFeedBackSettingEvent(eventId, ICSettingCallBackCodeSuccess);
            }
            break;
            case ICSettingPublishCodeSetSkipStop: {
                Map<String, Object> map = (Map<String, Object>) data;
                stopSkip((int)map.get("type"));
                postFeedBackSettingEvent(eventId, ICSettingCallBackCodeSuccess);
            }
            break;
            case ICSettingPublishCodeQueryNode:
                queryNode();
                postFeedBackSettingEvent(eventId, ICSettingCallBackCodeSuccess);
                break;
            case ICSettingPublishCodeBindDevice:{
                Map<String, Object> map = (Map<String, Object>) data;
                // Both source and destination ids are passed as 65535; only st_no comes from the
                // caller.
                bindDevice(65535, 65535, (int) map.get("st_no"));
                postFeedBackSettingEvent(eventId, ICSettingCallBackCodeSuccess);
            }
                break;
            case ICSettingPublishCodeChangeStName: {
                Map<String, Object> map = (Map<String, Object>) data;
                // Both ids are passed as 65535; only the name comes from the caller.
                changeName((String)map.get("name"), 65535, 65535);
                postFeedBackSettingEvent(eventId, ICSettingCallBackCodeSuccess);
            }
                break;
            // Setting types without a case here, including the user-info update, are answered
            // FunctionIsNotSupport.
            default:
                self.postFeedBackSettingEvent(eventId, ICSettingCallBackCodeFunctionIsNotSupport);
                break;
        }
    }

    /**
     * Each write result, success or error, advances the with-response queue by one packet.
     */
    @Override
    public void onWriteResult(String serviceUUID, ICBleCharacteristicModel characteristic, Exception error) {
        writeNext();
    }

    /**
     * Broadcast mode sets bStop, stops scanning and ends the worker. Connect mode turns off
     * notifications while still connected, waits 150 ms, then leaves the rest of the shutdown to
     * the base class.
     */
    @Override
    public void stop() {
        if (self.scanInfo.communication_type == ICDeviceCommunicationTypeBroadcast) {
            bStop = true;
            stopScan();
            postWorkerOver();
        }
        else {
            if (state == ICDeviceConnectStateConnected) {
                setNotify(false, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
            }
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            super.stop();
        }
    }
}
