/*
 * Drives a jump-rope base station over BLE, either by listening to its broadcasts or by connecting
 * and using one notify and one write characteristic of a single service. Incoming notification
 * bytes go through a protocol codec, and each decoded entry is dispatched by opcode. Opcodes cover
 * live skip data, final results (which are acknowledged back to the station), node connect and
 * disconnect events, and battery reports. Setting events become command dictionaries that the same
 * codec encodes into packets, written without response. A separate queue sends lists of packets
 * with response, one packet per write result. Settings are refused until the worker counts as
 * connected.
 */
package cn.galvilio.icdevicemanager.manager.worker.skip;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICSkipData;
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

/**
 * Worker for one station: holds the skip session being built from notifications, the write queue,
 * and the codec instance shared by every encode and decode call.
 */
public class ICBaseStationWorker extends ICBaseWorker {

    /**
     * True when the scanned broadcast name equals "tmts", ignoring case; set once in initWorker.
     */
    private boolean isShouba = false;

    /**
     * Every command is written to this service's write characteristic, and notifications are taken
     * only from it; data from other services is ignored in onUploadData.
     */
    private final static String SERVICE_UUID = "0000FFC0-0000-1000-8000-00805F9B34FB";
    private final static String CHARACTERISTICS_NOTIFY_UUID = "0000FFF4-0000-1000-8000-00805F9B34FB";
    private final static String CHARACTERISTICS_WRITE_UUID = "0000FFF1-0000-1000-8000-00805F9B34FB";

    /**
     * Service whose characteristics below are listed for reading device information.
     */
    private final static String DEVINFO_SERVICE_UUID = "0000180a-0000-1000-8000-00805f9b34fb";

    private final static String CHARACTERISTICS_MAC_UUID = "00002a23-0000-1000-8000-00805f9b34fb";
    private final static String CHARACTERISTICS_MODEL_UUID = "00002a24-0000-1000-8000-00805f9b34fb";
    private final static String CHARACTERISTICS_SOFTWAREVER_UUID = "00002a28-0000-1000-8000-00805f9b34fb";
    private final static String CHARACTERISTICS_FIRMWAREVER_UUID = "00002a26-0000-1000-8000-00805f9b34fb";
    private final static String CHARACTERISTICS_HARDWAREVER_UUID = "00002a27-0000-1000-8000-00805f9b34fb";
    private final static String CHARACTERISTICS_MANFNAME_UUID = "00002a29-0000-1000-8000-00805f9b34fb";

    /**
     * Skip session shared across packets: created on the first live or final entry, updated in
     * place by each entry, and set back to null after final data is posted, so the next session
     * starts from a new object.
     */
    ICSkipData _skipData;
    boolean _bStabilized;
    /**
     * Updated from the device-sent time of each final-data entry.
     */
    private int _lastTime = 0;  // 最后一次上传的时间
    private int _lastUploadTime = 0;
    boolean _isCall;
    boolean _isConnected;
    /**
     * Filled in initWorker with the six device-information characteristics, in declaration order.
     */
    private ArrayList<String> _deviceInfoUUIDs;     // 需要读取特定信息的 uuid 列表
    private int _deviceInfoUUIDsReadIndex; 		// 读取特定信息的当前进度index
    private ICDeviceInfo _deviceInfo; 		// 设备信息
    /**
     * Starts at -1 in initWorker, which marks the level as not yet known.
     */
    int _battery;   // 电量

    // 写help
    private boolean _isWriting;
    /**
     * FIFO of packet lists sent with response; the head object is the one being sent, and
     * _writeIndex points at its current packet.
     */
    private ArrayList<ICBleWriteDataObject> _writeDatas;
    private Integer _writeIndex;
    /**
     * Stopped and cleared both in dealloc and on any non-connected state, so no tick outlives the
     * connection.
     */
    private ICTimer _delayTimer;

    // 协议
    private ICBleProtocol _protocolHandler;

    /**
     * Resets all per-connection state, builds the list of device-information characteristics, and
     * creates the codec before choosing between broadcast and connect mode. The codec must exist
     * before scanning starts or notifications arrive, since every incoming chunk goes through it.
     */
    @Override
    public void initWorker() {
        _isConnected = false;

        // scanInfo.broadcastName must be non-null here, because equalsIgnoreCase is called on it.
        isShouba = this.scanInfo.broadcastName.equalsIgnoreCase("tmts");

        _deviceInfoUUIDs = new ArrayList<>();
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
        _writeDatas = new ArrayList<>();
        _writeIndex = 0;

        _battery = -1;

        // One codec per worker, created for the jump-rope station protocol version; addData,
        // decodeData and encodeData all go through this instance.
        _protocolHandler = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerJumpRopeSt);
        // Broadcast mode has no GATT link, so the worker is marked connected and announced at
        // once, then scanning supplies the data. Otherwise connect() starts the chain
        // onConnectState → onDiscoverServices → onDiscoverCharacteristics.
        if(self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast){
            _isConnected = true;
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
            startScan();
        } else {
            connect();
        }
    }

    /**
     * Stops the delay timer before the base teardown, so it cannot fire on a released worker.
     */
    @Override
    public void dealloc() {

        if(_delayTimer != null) {
            _delayTimer.stop();
            _delayTimer = null;
        }

        super.dealloc();
    }

    ////////////////////////////////////////////////////////////////
    // MARK: 写包数据
    ////////////////////////////////////////////////////////////////
    private void addWriteDatasNoEventId(List<byte[]> datas){
        // Wraps a bare packet list as a queue entry with event id 0.
        ICBleWriteDataObject obj =  new ICBleWriteDataObject();
        obj.eventId = 0;
        obj.datas = datas;
        addWriteDatas(obj);
    }
    /**
     * Appends an entry and starts sending only if the queue was empty before; a non-empty queue is
     * drained by writeNext as write results arrive. Example: entry A with 3 packets is mid-send,
     * and entry B is added; B is only appended and gets its first write after A's third result. A
     * null entry or an empty packet list is logged and dropped.
     */
    private void addWriteDatas(ICBleWriteDataObject obj){
        if(obj == null || obj.datas.size() == 0) {
            ICLoggerHandler.logWarn(self.device.macAddr, "write data is empty");
            return;
        }

        // Size before the add; 0 means nothing was pending, so this entry's first packet must be
        // written now.
        int startIndex = _writeDatas.size();
        _writeDatas.add(obj);
        if(_isWriting) {

        } else if(startIndex == 0) {
            // 开始下发第一个包
            _writeIndex = 0;
            List<byte[]> datas = _writeDatas.get(0).datas;
            _isWriting = true;
            writeData(datas.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * Called from onWriteResult after every write result. It steps to the next packet of the head
     * entry; once past the head's last packet, it removes the head and starts packet 0 of the next
     * entry, or stops when none is left. Example: the head has 2 packets; after packet 0 the index
     * becomes 1 and packet 1 is sent; after that result the index becomes 2 ≥ 2, so the head is
     * removed and the index returns to 0.
     */
    private void writeNext() {
        int count = _writeDatas.size();
        // A result with nothing queued only resets the index and the writing flag.
        if (count == 0) {
            _writeIndex = 0;
            _isWriting = false;
            return;
        }
        _writeIndex += 1;
        _isWriting = false;
        List<byte[]> datas;
        datas = _writeDatas.get(0).datas;
        if (_writeIndex >= datas.size()) {
            // 数据下发完毕, 移除改数据对象
            _writeIndex = 0;
            _writeDatas.remove(0);
            if (_writeDatas.size() == 0) {
                datas = null;
            } else {
                datas = _writeDatas.get(0).datas;
            }
        }

        if (datas != null) {
            _isWriting = true;
            writeData(datas.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    /// 热量与燃脂计算
    ////////////////////////////////////////////////////////////////////////////
    private double calcCalories(long time, double weight){
        // Zero or negative time, or non-positive weight, yields 0. Otherwise the result is weight
        // × 12 per 3600 units of time. Example: time 600, weight 60 → 600 × 720 × 1000 / 3600 /
        // 1000 = 120.0, then truncateToTenth.
        if(time < 1 || weight <= 0) {
            return 0;
        }
        // Double arithmetic: the weight keeps its fraction and nothing is cut before the ceil.
        return ICCommon.truncateToTenth(time * (weight * 12) * 1000 / 3600 / 1000);
    }
    private double calcFatBurned(long time, double calories) {
        // Rate of calories scaled to 3600 units of time; zero or negative input yields 0. Example:
        // 120 calories over time 600 → 120 / 600 × 3600 = 720. Fed from calcCalories, this comes
        // back to about weight × 12 (60 kg → 720).
        if(time < 1 || calories <= 0) {
            return 0;
        }
        return ICCommon.truncateToTenth(calories / time * 3600);
    }

    ////////////////////////////////////////////////////////////////////////////
    // api
    ////////////////////////////////////////////////////////////////////////////
    void writeResp(int cmd, int opcode, int nodeId, int success) {
        // Builds an acknowledgement under codec command 0xa1 and writes each packet directly,
        // without response, bypassing the write queue.
        Map<String, Object> dict = new HashMap<>();
        dict.put("cmd", cmd);
        dict.put("opcode", opcode);
        dict.put("nodeId", nodeId);
        dict.put("success", success);
        List<byte[]> packets = _protocolHandler.encodeData(dict, 0xa1);
        for (byte[] item : packets) {
            writeData(item, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    void stopSkip(int type){
        // Unlike the other commands, device_type is fixed at 0x60 instead of coming from
        // getDeviceType.
        Map<String, Object> dict = new HashMap<>();
        dict.put("device_type", 0x60);
        dict.put("type", type);
        List<byte[]> packets = _protocolHandler.encodeData(dict, 0xc2);
        for (byte[] item : packets) {
            writeData(item, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Sends a node query (command 0xe1, type 1) directly, without response.
     */
    void queryNode(){
        Map<String, Object> dict = new HashMap<>();
        dict.put("device_type", getDeviceType());
        dict.put("type", 1);
        List<byte[]> packets = _protocolHandler.encodeData(dict, 0xe1);
        for (byte[] item : packets) {
            writeData(item, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Encodes a new name under command 0xc4; the settings path passes 0xffff for both srcId and
     * dstId.
     */
    void changeName(String name, int srcId, int dstId) {
        Map<String, Object> dict = new HashMap<>();
        dict.put("device_type", getDeviceType());
        dict.put("name", name);
        dict.put("dstId", dstId);
        dict.put("srcId", srcId);
        List<byte[]> packets = _protocolHandler.encodeData(dict, 0xc4);
        for (byte[] item : packets) {
            writeData(item, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Encodes a bind request under command 0xc5 with the station number; the settings path passes
     * 0xffff for both ids.
     */
    void bindDevice(int srcId, int dstId, int st_no) {
        Map<String, Object> dict = new HashMap<>();
        dict.put("device_type", getDeviceType());
        dict.put("srcId", srcId);
        dict.put("dstId", dstId);
        dict.put("st_no", st_no);
        List<byte[]> packets = _protocolHandler.encodeData(dict, 0xc5);
        for (byte[] item : packets) {
            writeData(item, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }
    void updateInfo(int mode, int param) {
        // The current timestamp is cast to int, and send_interval is always 10. It is called with
        // mode 0 and param 0 right after discovery, and with enum ordinal + 1 from the skip-mode
        // setting.
        int ts = (int)ICCommon.getTimestamp();
        Map<String, Object> dict = new HashMap<>();
        dict.put("device_type", getDeviceType());
        dict.put("time", ts);
        dict.put("send_interval", 10);
        dict.put("mode", mode);
        dict.put("param", param);
        List<byte[]> packets = _protocolHandler.encodeData(dict, 0xc0);
        for (byte[] item : packets) {
            writeData(item, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    void handlePacketData(ICBleProtocolPacketData packet, String characteristic) {
        // Only a packet whose status is perfect is decoded; any other status is logged with its
        // value. Every decoded entry must carry cmd, opcode, nodeId and nodeInfo, because the int
        // casts unbox them and a missing key throws.
        if (packet.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            List<Map<String, Object>> sets = _protocolHandler.decodeData(packet.data, 0);
            ICConstant.ICSkipMode mode;
            int firstNodeId = 0;
            for (Map<String, Object> dict : sets) {
                ICLoggerHandler.logInfo(self.device.macAddr, "decode data:%s", ICCommon.convertDictToString(dict));
                int cmd = (int) dict.get("cmd");
                int opcode = (int) dict.get("opcode");
                int nodeId = (int) dict.get("nodeId");
                int nodeInfo = (int) dict.get("nodeInfo");
                // Live frame: overwrites the shared session with current values and posts it, not
                // yet stabilized.
                if (opcode == 0xf5) {					// 返回跳绳数据
                    int data_type = (int) dict.get("mode");
                    int data_param = (int) dict.get("param");
                    int data_count_time = (int) dict.get("count_time");
                    int data_count = (int) dict.get("count");
                    int data_freq_count = (int) dict.get("freq_count");
                    int data_battery = (int) dict.get("battery");

                    if (_skipData == null) {
                        _skipData = new ICSkipData();
                        _skipData.skip_count = -1;
                    }

                    // Default for any mode value above 3, which leaves the mode as freedom.
                    mode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                    switch(data_type) {
                        // Mode 0 skips only this entry. Later entries in the same packet are still
                        // handled.
                        case 0:
                            continue;
                        case 1:
                            mode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                            break;
                        case 2:
                            mode = ICConstant.ICSkipMode.ICSkipModeTiming;
                            break;
                        case 3:
                            mode = ICConstant.ICSkipMode.ICSkipModeCount;
                            break;
                        default:
                            break;
                    }

                    // Each live frame overwrites the node id, battery, mode, counts and setting,
                    // so the shared object always reflects the latest frame.
                    _skipData.nodeId = nodeId;
                    _skipData.battery = data_battery;
                    _skipData.nodeInfo = nodeInfo;
                    _skipData.mode = mode;
                    // Live data is stamped with the local clock, while final data uses the time
                    // the device sent.
                    _skipData.time = (int) ICCommon.getTimestamp();
                    _skipData.elapsed_time = data_count_time;     // 已跳时间
                    _skipData.skip_count = data_count;
                    _skipData.setting = data_param;
                    _skipData.freq_count = data_freq_count;
                    _skipData.actual_time = data_count_time;
                    // Live frames carry no averages, fastest rate or best run, so these are zeroed
                    // each time.
                    _skipData.avg_freq = 0;
                    _skipData.fastest_freq = 0;
                    _skipData.most_jump = 0;
                    // self.userInfo must be set here; its weight drives both the calorie and the
                    // fat-burn figures.
                    _skipData.calories_burned = calcCalories(data_count_time, self.userInfo.weight);
                    _skipData.fat_burn_efficiency = calcFatBurned(data_count_time, _skipData.calories_burned);
                    _skipData.isStabilized = false;
                    // A clone is posted because the same object is mutated by the next frame.
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _skipData.clone());

                } else if (opcode == 0xf6) {//运动结束, 最终数据
                    int data_type = (int) dict.get("mode");
                    int data_param = (int) dict.get("param");
                    int data_count_time = (int) dict.get("count_time");
                    int data_send_ts = (int) dict.get("time");
                    int data_count = (int) dict.get("count");
                    int data_avg_freq = (int) dict.get("avg");
                    int data_fastest_freq = (int) dict.get("fast");
                    int data_freq_count = (int) dict.get("freq_count");
                    String node_mac = (String) dict.get("mac");
                    // A 12-character MAC without separators is reformatted; null and other lengths
                    // pass through unchanged.
                    if(node_mac != null && node_mac.length() == 12) {
                        node_mac = ICCommon.prettyMacAddr(node_mac);
                    }

                    // Final data can arrive without any earlier live frame, so the session object
                    // may need creating here.
                    if (_skipData == null) {
                        _skipData = new ICSkipData();
                    }
                    // Holds the node id of the first final-data entry in this packet; later
                    // entries leave it unchanged.
                    if (firstNodeId == 0) {
                        firstNodeId = nodeId;
                    }
                    _skipData.nodeId = nodeId;
                    _skipData.nodeInfo = nodeInfo;
                    _skipData.nodeMac = node_mac;
                    _skipData.time = data_send_ts;
                    // Marks this upload as the finished result of the session, unlike live frames.
                    _skipData.isStabilized = true;
                    // 记录上次上传的数据
                    _lastTime = data_send_ts;
                    _skipData.freq_count = data_freq_count;
                    _skipData.most_jump = 0;

                    // 未知模式时保留原有模式
                    switch(data_type) {
                        case 1:
                            _skipData.mode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                            break;
                        case 2:
                            _skipData.mode = ICConstant.ICSkipMode.ICSkipModeTiming;
                            break;
                        case 3:
                            _skipData.mode = ICConstant.ICSkipMode.ICSkipModeCount;
                            break;
                        default:
                            break;
                    }
                    // No per-interval rate list comes with final data, so any earlier one is
                    // cleared.
                    _skipData.freqs = null;
                    _skipData.avg_freq = data_avg_freq;
                    _skipData.fastest_freq = data_fastest_freq;
                    _skipData.elapsed_time = data_count_time;     // 已跳时间
                    _skipData.actual_time = data_count_time;
                    _skipData.skip_count = data_count;
                    _skipData.setting = data_param;
                    _skipData.calories_burned = calcCalories(data_count_time, self.userInfo.weight);
                    _skipData.fat_burn_efficiency = calcFatBurned(data_count_time, _skipData.calories_burned);
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _skipData.clone());
                    _skipData = null;	// 清掉

                    // Acknowledges each final-data entry back to its node with command 0xe1,
                    // opcode 0xf6 and success 1; live frames are not acknowledged.
                    writeResp(0xe1, 0xf6, nodeId, 1);
                } else if (opcode == 0xff) {
                    // 节点信息
                    for (Map json : (List<Map>) dict.get("nodes")) {
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, json);
                    }
                } else if (opcode == 0xf4) {
                    // 节点断开
                    Map json = new HashMap();
                    // Only the node id is reported for a node that dropped.
                    json.put("nodeId", nodeId);
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, json);
                } else if (opcode == 0xf1) {
                    // 节点连接成功信息
                    Map json = new HashMap();
                    json.put("nodeId", nodeId);
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, json);
                } else if (opcode == 0xf7) {
                    // 上传电量
                    int data_battery = (int) dict.get("battery");
                    Map json = new HashMap();
                    // Battery is posted as a plain map tagged with type 0xff2f, not as skip data.
                    json.put("type", 0xff2f);
                    json.put("nodeId", nodeId);
                    json.put("battery", data_battery);
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, json);
                }
            }
            // An empty decode result means the loop above did nothing, so it is logged as a
            // failure.
            if (sets.size() == 0) {
                ICLoggerHandler.logWarn(self.device.macAddr, "decode failed");
            }
        } else {
            ICLoggerHandler.logError(self.device.macAddr, "decode failed: status = %d", packet.status);
        }
    }

    /**
     * ORs the scanned subtype with 0x60 in connect mode and 0xe0 otherwise. Example: subtype 0x02
     * → 0x62 when connected, 0xe2 in broadcast.
     */
    private int getDeviceType() {
        if (self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
            return self.scanInfo.deviceSubType | 0x60;
        } else {
            return self.scanInfo.deviceSubType | 0xe0;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // MARK: over write
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        // Any adapter state change ends the worker, whatever the new state is.
        postWorkerOver();
    }

    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState state, Exception e) {
        // Connected → service discovery. Any other state stops the timer, clears the stabilized
        // flag, ends the worker and posts a disconnect.
        if(state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
        } else {
            if(_delayTimer != null){
                _delayTimer.stop();
                _delayTimer = null;
            }
            _bStabilized = false;
            postWorkerOver();
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    @Override
    public void onDiscoverServices(List<String> serviceUUIDs, Exception e){
        // A failed or empty discovery drops the connection; otherwise only this worker's service
        // is searched.
        if (e != null || serviceUUIDs == null){
            cancelConnect();
        } else {
            discoverCharacteristics(SERVICE_UUID);
        }
    }

    @Override
    public void onDiscoverCharacteristics(String serviceUUID, List<ICBleCharacteristicModel> characteristics, Exception e){
        // Only this worker's service finishes setup: notifications are enabled, an initial info
        // command with mode 0 and param 0 is sent, and the worker is marked connected and
        // announced. Discovery results for other services do nothing.
        if (serviceUUID.equalsIgnoreCase(SERVICE_UUID)) {
            for (ICBleCharacteristicModel ch : characteristics) {
                if(ch.characteristic.equalsIgnoreCase(CHARACTERISTICS_WRITE_UUID)){
                    if((ch.property & ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue()) == 1){
                        break;
                    }
                }
            }
            setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
            updateInfo(0, 0);
            _isConnected = true;
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
        }
    }

    @Override
    public void onUpdateNotificationState(String serviceUUID, ICBleCharacteristicModel characteristic, Exception e){
        super.onUpdateNotificationState(serviceUUID, characteristic, e);
    }

    @Override
    public void onUploadData(byte[] data, String serviceUUID, ICBleCharacteristicModel ch, Exception error) {
        // Each chunk goes to the codec's addData with nodeId 0xffff, and the returned packet
        // status decides whether handlePacketData decodes it; ch must be non-null.
        if (serviceUUID.equalsIgnoreCase(SERVICE_UUID)) {

            HashMap dict = new HashMap<>();
            dict.put("nodeId", 0xffff);
            ICBleProtocolPacketData packet = _protocolHandler.addData(data, dict);
            handlePacketData(packet, ch.characteristic);
        }
    }

    @Override
    public void onSettingCmdEvent(Integer eventId, ICSettingPublishEvent.ICSettingPublishCode type, Object value) {
        // Settings are refused until characteristic discovery sets _isConnected. In broadcast mode
        // initWorker sets it at once, so settings go on to the broadcast check below.
        if (!_isConnected) {
            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
            return;
        }
        // User info is stored and push_type set to 1 before the broadcast check, so broadcast
        // workers keep it too; its weight is later used for the calorie figures.
        if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetUserInfo) {
            self.push_type = 1;
            self.userInfo = ((ICUserInfo)value).clone();
        }

        if(self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast){
            self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
            return;
        }

        // Type 0 reads mode and setting from the map; any other type needs an ICSkipParam under
        // "ext", and a missing one fails the setting.
        if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetSkipMode) {
            Map valueDict = (Map) value;
            int settingType = (int) valueDict.get("type");
            if (settingType == 0) {
                ICConstant.ICSkipMode mode = (ICConstant.ICSkipMode) valueDict.get("mode");
                int setting = (int) valueDict.get("setting");
                updateInfo(mode.ordinal() + 1, setting);
            } else {
                ICSkipParam extParam = (ICSkipParam) valueDict.get("ext");
                if (extParam == null) {
                    postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                    return;
                } else {
                    updateInfo(extParam.mode.ordinal() + 1, extParam.param);
                }
            }
            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetSkipStop) {
            Map valueDict = (Map) value;
            // The stop type is unboxed from the map, so a missing "type" key throws.
            stopSkip((Integer) valueDict.get("type"));
            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeQueryNode) {
            queryNode();
            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeChangeStName) {
            Map valueDict = (Map) value;
            // The station is renamed with 0xffff as both source and destination ids.
            changeName((String) valueDict.get("name"), 0xffff, 0xffff);
            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeBindDevice) {
            Map valueDict = (Map) value;
            // Binding uses 0xffff for both ids and the caller's station number.
            bindDevice(0xffff, 0xffff, (Integer) valueDict.get("st_no"));
            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else {
            self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }

    }

    /**
     * Every result, error or not, advances the write queue.
     */
    @Override
    public void onWriteResult(String serviceUUID, ICBleCharacteristicModel characteristic, Exception e) {
        writeNext();
    }

    /**
     * Broadcast mode sets the stop flag, stops scanning and ends the worker. Connect mode turns
     * notifications off if the link is up, then blocks the calling thread for 150 ms before the
     * base stop. An interrupt during the wait is printed and the stop still goes ahead.
     */
    @Override
    public void stop(){
        if(scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast){
            this.bStop = true;
            stopScan();
            postWorkerOver();
        } else {
            if(state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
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
